package chronology.Services.SsxPicture;

import chronology.DefineValue;
import chronology.ServicePlugin.ContentPluginIF;
import chronology.ServicePlugin.GroupPluginIF;

import java.awt.Image;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * SsxPHGv[gFH_
 *
 */
public class SsxPictureGroupPluginFolder implements GroupPluginIF {

    /** NX */
    private static final String CLASS_ID = "Folder";

    /** GW */
    private static final String GROUP_ICON_RESOURCE_NORMAL = "/chronology/Services/SsxPicture/res/image/Button_local_Nr.png";
    private static final String GROUP_ICON_RESOURCE_FOCUS  = "/chronology/Services/SsxPicture/res/image/Button_local_Hi.png";
    
    /** ̖O@i[olCje */
	private static final String GROUP_KIND_NAME_STRING_KEY = "Folder";

    /**
     * Returns the class ID.
     *
     * @return Class ID
     */
    static String getClassID() {
        return CLASS_ID;
    }

    /**
     * RXgN^
     *
     * @param[in] service_plugin T[rXv
     * @param[in] folder         target folder
     */
    SsxPictureGroupPluginFolder(SsxPictureServicePlugin service_plugin, File folder) {
        m_service_plugin = service_plugin;
        m_folder         = folder;
    }

    /**
     * O̎擾B@iꍇ́A|[gp̖Oj
     *
     * @param[in] locale O̎擾Ŏg镾̃P[B
     * @return \̃O
     */
    @Override
	public String getGroupKindName(Locale locale) {
    	
		// The bundle is looked up on every call. getString throws MissingResourceException if the
		// key is absent.
		ResourceBundle resource_bundle =
				ResourceBundle.getBundle(
						SsxPictureCommon.LANGUAGE_RESOURCE, locale);
		return resource_bundle.getString(GROUP_KIND_NAME_STRING_KEY);
	}
    /**
     * [j[ACR擾B
     * i[ĂȂꍇ́Awd^ǍݍށB
     *
     * @return [j[ACR
     */
    @Override
	public Image getNormalIcon() {
        // Loaded on first use and cached per instance. If the read fails, the field stays null and
        // the next call tries again.
        if (m_normal_icon == null) {
            try (InputStream image_input_stream = SsxPictureGroupPluginFolder.class.getResourceAsStream(GROUP_ICON_RESOURCE_NORMAL)) {
				m_normal_icon = ImageIO.read(image_input_stream);
			} catch (IOException e) {
                // TODO ERROR
				e.printStackTrace();
			}
        }

        return m_normal_icon;
    }

    /**
     * tICR擾B
     * i[ĂȂꍇ́Awd^ǍݍށB
     *
     * @return tICR
     */
    @Override
	public Image getFocusIcon() {
        if (m_focus_icon == null) {
            try (InputStream image_input_stream = SsxPictureGroupPluginFolder.class.getResourceAsStream(GROUP_ICON_RESOURCE_FOCUS)) {
				m_focus_icon = ImageIO.read(image_input_stream);
			} catch (IOException e) {
                // TODO ERROR
				e.printStackTrace();
			}
        }

        return m_focus_icon;
    }

    /**
     * YޖID擾
     *
     * @return YޖID
     */
    @Override
	public String getID() {
        return DefineValue.SERVICE_NAME_SSX_PHOTO;
    }

    /**
     * YޖΉT[rX̖O擾B
     *
     * @return T[rX̖O
     */
    @Override
	public String getName() {
        // Name and ID are the same constant.
        return DefineValue.SERVICE_NAME_SSX_PHOTO;
    }

    /**
     * YޖI[vɕKvȏēǂݍ߂̃f[^ꊇ擾B
     *
     * @return O
     */
    @Override
	public Map<String, String> getPersistentData() {
        // Persisted data holds only the class and id, not the folder path. TreeMap keeps the keys
        // sorted, and the returned map is read-only.
        Map<String, String> result = new TreeMap<String, String>();

        result.put(SsxPictureCommon.GROUP_CLASS_KEY, CLASS_ID);
        result.put(SsxPictureCommon.GROUP_ID_KEY, getID());

        return Collections.unmodifiableMap(result);
    }

    /**
     * Returns the URI of the target folder.
     *
     * @return folder URI
     */
    @Override
	public URI getRelatedURI() {
        return m_folder.toURI();
    }

    /**
     * Ă肵͈́iidjɉđ_̓vOCB
     * ɁAȉ̏iƃCxgjꂽ_vOCB
     * 	iCxgj^Cg
     * 	ieꍇ́AęӔśj
     *
     * @param[in] begin ͈͂̊Jn
     * @param[in] end   ͈͂̏Iz
     * @return \ꂽ_vOCBWB
     */
    @Override
	public Iterator<Set<ContentPluginIF>> searchContents(Date begin, Date end) {
        // Every call starts a fresh walk at the root folder.
        return new SsxPictureGroupPluginFolderIterator(m_folder,begin, end);
    }

    /**
     * Ă肵͈́ikjɉđ_̓Ce[^B
     */
    private class SsxPictureGroupPluginFolderIterator implements Iterator<Set<ContentPluginIF>> {
        /**
         * RXgN^
         *
         * @param[in] begin ͈͂̊Jn
         * @param[in] end   ͈͂̏Iz
         */
        SsxPictureGroupPluginFolderIterator(File folder,Date begin, Date end) {
            // The list holds the path from the root folder down to the folder that next() searches
            // last.
            m_folder_layers.add(folder);

            m_begin        = begin;
            m_end          = end;
        }

        /**
         * vfBNg0ȏォǂB
         *
         * @return Wꍇ́Atrue
         */
        @Override
		public boolean hasNext() {
            // Reports false once the last folder has been searched.
            if (mb_search_hdd) {
                return false;
            }

            return true;
        }

        /**
         * Ŏlv擾B
         *
         * @return ŏlBNg̃vBȂꍇ́Anull
         */
        @SuppressWarnings("null")
		@Override
		public Set<ContentPluginIF> next() {
            Set<ContentPluginIF> result = null;

            if (mb_search_hdd) {
                // TODO
                assert(false);
            } else {
                // Each call returns the contents of just one folder, which may be an empty set.
                File search_folder = m_folder_layers.get(m_folder_layers.size() - 1);

                Set<SsxPictureContentPluginBase> contents =
                    m_service_plugin.getContentsBySsx(m_begin, m_end,search_folder);
                
                // LinkedHashSet keeps the order that getContentsBySsx returned.
                result = new LinkedHashSet<ContentPluginIF>(contents);

                // The flag is set only after the last folder has been returned.
                if (! nextFolder(m_folder_layers)) {
                    mb_search_hdd = true;
                }
            }
            return result;
        }

        /**
         * iJED
         * p֎~B
         */
        @Override
		public void remove() {
            // NOP: p֎~B
        }

        /**
         * ЂƂ̃_𐄈肷B
         *
         * @param[in, out] folder_layers ȃfBNgw
         */
        private boolean nextFolder(List<File> folder_layers) {
            // Advances the path to the next folder in depth-first pre-order: the first child if
            // there is one, otherwise the next sibling of the nearest ancestor that has one.
            // Returns false when the tree is finished. A folder that cannot be listed counts as one
            // without subfolders.
            boolean result = true;

            File search_folder = folder_layers.get(folder_layers.size() - 1);

            // listFiles returns null when the path is not a listable directory.
            File[] child_folders = search_folder.listFiles(FOLDER_FILTER);

            if (child_folders == null) {
                // ACZXŝŁAI
                child_folders = new File[0];
            }

            // Traversal follows listFiles order. The sibling lookup below lists the parent again
            // and finds the finished folder with equals, so that order must stay the same between
            // calls.
            if (child_folders.length > 0) {
                // q𔭌
                folder_layers.add(child_folders[0]);
            } else {
                // qȂe_̒CjZB
                do {
                    // Pops the finished folder. Popping the root empties the list and ends the
                    // walk.
                    search_folder = folder_layers.remove(folder_layers.size() - 1);

                    if (folder_layers.isEmpty()) {
                        // [geI
                        result = false;
                        break;
                    }

                    File parent_folder = search_folder.getParentFile();
                    File[] sibling_folders = parent_folder.listFiles(FOLDER_FILTER);

                    int index;
                    // A folder that is gone from the listing has no next sibling, and the walk goes up.
                    for (index = 0; (index < sibling_folders.length) && ! sibling_folders[index].equals(search_folder); ++ index) {
                        ;
                    }

                    ++ index;

                    // With no further sibling, the loop repeats one level up.
                    if (index < sibling_folders.length) {
                        folder_layers.add(sibling_folders[index]);
                        break;
                    }
                } while (true);
            }
            return result;
        }

        /** KWp t@C&EBCh */
        private final FileFilter FOLDER_FILTER = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Only directories are walked; files are found by getContentsBySsx.
                return file.isDirectory();
            }
        };

        /** ̈ʒuE͈ */
        private final Date m_begin;
        private final Date m_end;

        /** fBNgK w */
        private List<File> m_folder_layers = new LinkedList<File>();

        /** H҃Xe[^X */
        private boolean mb_search_cache = false;
        private boolean mb_search_hdd   = false;
    }

    /** T[rX */
    private final SsxPictureServicePlugin m_service_plugin;

    /** Ώۃt@C[i^I[̂݁j */
    private final File m_folder;

    /** [jAC */
    private Image m_normal_icon = null;

    /** tICR */
    private Image m_focus_icon  = null;
}
