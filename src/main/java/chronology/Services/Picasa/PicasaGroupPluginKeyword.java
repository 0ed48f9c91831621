/*
 * Represents one keyword tag as a group whose ID and name are both the keyword. It has no web
 * link, and its icons are read lazily from classpath images. searchContents returns an iterator
 * that yields one set of cached images carrying the keyword within the date range, then web pages
 * from the service plugin until it returns null, then a final empty set. Persistent data holds
 * only the class ID and the keyword, with no user.
 */
package chronology.Services.Picasa;

import chronology.ServicePlugin.ContentPluginIF;
import chronology.ServicePlugin.GroupPluginIF;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

public class PicasaGroupPluginKeyword implements GroupPluginIF {

    PicasaGroupPluginKeyword(PicasaServicePlugin service_plugin, String keyword) {
        this.m_service_plugin = service_plugin;
        this.m_keyword = keyword;
    }

    /**
     * This is the same value stored under the class key in getPersistentData.
     */
    static String getClassID() {
        return CLASS_ID;
    }

    /**
     * Looks up the localized kind name under the key Keyword in the shared bundle.
     */
    public String getGroupKindName(Locale locale) {

        ResourceBundle resource_bundle = ResourceBundle.getBundle(PicasaCommon.LANGUAGE_RESOURCE, locale);
        return resource_bundle.getString(GROUP_KIND_NAME_STRING_KEY);
    }

    public String getID() {
        return this.m_keyword;
    }

    public String getName() {
        return this.m_keyword;
    }

    public Image getNormalIcon() {

        if (this.m_normal_icon == null) {

            // The icon is read once and cached; if reading fails the field stays null and the next
            // call tries again.
            try (InputStream image_input_stream = PicasaGroupPluginKeyword.class.getResourceAsStream(GROUP_ICON_RESOURCE_NORMAL)) {
                this.m_normal_icon = ImageIO.read(image_input_stream);
            }
            catch (IOException e) { 
                e.printStackTrace();
            }
        }

        return this.m_normal_icon;
    }

    public Image getFocusIcon() {

        if (this.m_focus_icon == null) {

            try (InputStream image_input_stream = PicasaGroupPluginKeyword.class.getResourceAsStream(GROUP_ICON_RESOURCE_FOCUS)) {
                this.m_focus_icon = ImageIO.read(image_input_stream);
            }
            catch (IOException e) { 
                e.printStackTrace();
            }
        }

        return this.m_focus_icon;
    }
    
    public Map<String, String> getPersistentData() {

        // A sorted, read-only map of two entries, since a keyword group needs no user to be found
        // again.
        Map<String, String> result = new TreeMap<String, String>();
        result.put(PicasaCommon.GROUP_CLASS_KEY, CLASS_ID);
        result.put(PicasaCommon.GROUP_ID_KEY, this.m_keyword);

        return Collections.unmodifiableMap(result);
    }

    /**
     * Keyword groups have no web page, so this is always null.
     */
    public URI getRelatedURI() {
        return null;
    }

    public Iterator<Set<ContentPluginIF>> searchContents(Date begin, Date end) {
        return new PicasaGroupPluginKeywordIterator(this.m_keyword, begin, end);
    }

    /**
     * Same two-phase order as the album iterator: one cached set first, then web pages until a
     * null page, which is replaced by an empty set.
     */
    private class PicasaGroupPluginKeywordIterator 
        implements Iterator<Set<ContentPluginIF>> {

        PicasaGroupPluginKeywordIterator(String keyword, Date begin, Date end) {
            this.m_keyword = keyword;
            this.m_begin = begin;
            this.m_end = end;
        }

        public boolean hasNext() {

            boolean result = true;

            if (this.mb_search_cache
                && this.mb_search_web) {
                result = false;
            }

            return result;
        }

        public Set<ContentPluginIF> next() {

            Set<ContentPluginIF> result = null;
            if (this.mb_search_cache) {

                if (this.mb_search_web) assert false;
                else {

                    // The page number advances only after a non-null page, so page numbers start
                    // at 0 and have no gaps.
                    result = this.getWebContents(this.m_search_web_page_no);
                    if (result == null) {

                        this.mb_search_web = true;
                        result = new TreeSet<ContentPluginIF>();
                    }
                    else this.m_search_web_page_no++;
                }
            }
            else {

                result = this.getCacheContents();
                this.mb_search_cache = true;
            }

            return result;
        }

        public void remove() {
        }

        private Set<ContentPluginIF> getCacheContents() {

            Set<PicasaContentPluginImage> caches = PicasaGroupPluginKeyword.this.m_service_plugin.getCachedImageContentsByKeyword(this.m_begin,
                                                                                                                                  this.m_end,
                                                                                                                                  this.m_keyword);
            // The TreeSet copy orders images by ID and merges any with equal IDs; the plugin has
            // to return a non-null set here.
            Set<ContentPluginIF> result = new TreeSet<ContentPluginIF>(caches);

            return result;
        }

        private Set<ContentPluginIF> getWebContents(int page_no) {

            Set<ContentPluginIF> result = null;
            Set<PicasaContentPluginImage> contents = PicasaGroupPluginKeyword.this.m_service_plugin.getWebImageContentsByKeyword(this.m_begin,
                                                                                                                                this.m_end,
                                                                                                                                this.m_keyword,
                                                                                                                                page_no);
            // A null page from the plugin stays null here, which is what tells next to end the web
            // phase.
            if (contents != null) result = new TreeSet<ContentPluginIF>(contents);

            return result;
        }

        private final Date m_begin;
        private final Date m_end;
        private final String m_keyword;

        /**
         * Phase flags are set in the order cache, web; hasNext turns false only once both are
         * true.
         */
        private boolean mb_search_cache = false;
        private boolean mb_search_web = false;
        private int m_search_web_page_no = 0;
    }

    private final String m_keyword;
    private final PicasaServicePlugin m_service_plugin;

    private Image m_normal_icon = null;
    private Image m_focus_icon = null;

    private static final String GROUP_ICON_RESOURCE_NORMAL = "/chronology/Services/Picasa/res/image/Button_Keyword_Nr.png";
    private static final String GROUP_ICON_RESOURCE_FOCUS = "/chronology/Services/Picasa/res/image/Button_Keyword_Hi.png";

    private static final String GROUP_KIND_NAME_STRING_KEY = "Keyword";
    private static final String CLASS_ID = "keyword";
}
