/*
 * Represents one user's photo album as a group. Its name and web link are fetched lazily together
 * from the album's photo feed by loadPhotoInfo, and its icons are read lazily from classpath
 * images. searchContents returns an iterator that first yields the images cached for this album
 * within the date range, then pages through web results until the service plugin returns null.
 * getPersistentData gives the class ID, user ID and album ID that identify the group.
 */
package chronology.Services.Picasa;

import chronology.ServicePlugin.ContentPluginIF;
import chronology.ServicePlugin.GroupPluginIF;

import com.google.gdata.data.Link;
import com.google.gdata.data.TextConstruct;
import com.google.gdata.data.photos.PhotoFeed;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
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

public class PicasaGroupPluginAlbum implements GroupPluginIF {

    PicasaGroupPluginAlbum(PicasaServicePlugin service_plugin, 
                           String user_id, String album_id) {

        this.m_service_plugin = service_plugin;
        this.m_user_id = user_id;
        this.m_album_id = album_id;
    }

    /**
     * This is the same value stored under the class key in getPersistentData.
     */
    static String getClassID() {
        return CLASS_ID;
    }

    /**
     * Looks up the localized kind name under the key Album in the shared bundle.
     */
    public String getGroupKindName(Locale locale) {

        ResourceBundle resource_bundle = ResourceBundle.getBundle(PicasaCommon.LANGUAGE_RESOURCE, locale);
        return resource_bundle.getString(GROUP_KIND_NAME_STRING_KEY);
    }

    public Image getNormalIcon() {

        if (this.m_normal_icon == null) {

            // The resource path is absolute, so loading it through the keyword class still finds
            // the album image; if reading fails the icon stays null and the next call tries again.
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
    
    /**
     * The ID is the album id alone; the owning user is kept separately in the persistent data.
     */
    public String getID() {
        return this.m_album_id;
    }
    
    public String getName() {
        // Stays null if the feed or its title is missing, in which case every call fetches the
        // feed again.
        if (this.m_name == null) this.loadPhotoInfo();
        return this.m_name;
    }

    public Map<String, String> getPersistentData() {

        // A sorted, read-only map of three entries; the user id is kept because both ids are
        // needed to fetch the album feed again.
        Map<String, String> result = new TreeMap<String, String>();
        result.put(PicasaCommon.GROUP_CLASS_KEY, CLASS_ID);
        result.put(PicasaCommon.USER_ID_KEY, this.m_user_id);
        result.put(PicasaCommon.GROUP_ID_KEY, this.m_album_id);

        return Collections.unmodifiableMap(result);
    }

    public URI getRelatedURI() {

        // Shares the single feed fetch with getName, so whichever getter is called first fills
        // both fields.
        if (this.m_related_uri == null) this.loadPhotoInfo();
        return this.m_related_uri;
    }

    public Iterator<Set<ContentPluginIF>> searchContents(Date begin, Date end) {
        return new PicasaGroupPluginAlbumIterator(this.m_user_id, 
                                                  this.m_album_id, 
                                                  begin, 
                                                  end);
    }

    /**
     * Synchronized and rechecking both fields, so when two getters race and the first fetch fills
     * both, the second caller skips the fetch; a missing title or link leaves only that field
     * null, and the next getter call for it fetches again.
     */
    private synchronized void loadPhotoInfo() {

        if (this.m_name == null
            || this.m_related_uri == null) {

            PhotoFeed photo_feed = this.m_service_plugin.getPhotoFeed(this.m_user_id,
                                                                      this.m_album_id);
            if (photo_feed != null) {

                TextConstruct title = photo_feed.getTitle();
                if (title != null) this.m_name = title.getPlainText();

                Link link = photo_feed.getHtmlLink();
                if (link != null) {

                    try {
                        this.m_related_uri = new URI(link.getHref());
                    } 
                    catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The first next returns the cached set, each later next one web page, and a null page ends
     * the iteration with one final empty set; hasNext is false only after both phases are done.
     */
    private class PicasaGroupPluginAlbumIterator implements Iterator<Set<ContentPluginIF>> {

        PicasaGroupPluginAlbumIterator(String user_id, String album_id, 
                                       Date begin, Date end) {

            this.m_user_id = user_id;
            this.m_album_id = album_id;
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

                    result = this.getWebContents(this.m_search_web_page_no);
                    // The page number advances only after a non-null page; for example, pages 0
                    // and 1 returning sets and page 2 returning null gives four next calls in
                    // total.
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

            Set<PicasaContentPluginImage> caches = PicasaGroupPluginAlbum.this.m_service_plugin.getCachedImageContentsByAlbumId(this.m_begin,
                                                                                                                               this.m_end,
                                                                                                                               this.m_user_id, 
                                                                                                                               this.m_album_id);
            // The TreeSet copy orders images by ID and merges any with equal IDs; the plugin has
            // to return a non-null set here.
            Set<ContentPluginIF> result = new TreeSet<ContentPluginIF>(caches);

            return result;
        }

        private Set<ContentPluginIF> getWebContents(int page_no) {

            Set<ContentPluginIF> result = null;
            Set<PicasaContentPluginImage> contents = PicasaGroupPluginAlbum.this.m_service_plugin.getWebImageContentsByAlbumId(this.m_begin,
                                                                                                                             this.m_end,
                                                                                                                             this.m_user_id, 
                                                                                                                             this.m_album_id,
                                                                                                                             page_no);
            if (contents != null) result = new TreeSet<ContentPluginIF>(contents);

            return result;
        }

        private final Date m_begin;
        private final Date m_end;
        private final String m_user_id;
        private final String m_album_id;

        /**
         * Phase flags are set in the order cache, web; the page number counts web pages already
         * returned.
         */
        private boolean mb_search_cache = false;
        private boolean mb_search_web = false;
        private int m_search_web_page_no = 0;
    }

    private final String m_user_id;
    private final String m_album_id;
    private final PicasaServicePlugin m_service_plugin;

    private Image m_normal_icon = null;
    private Image m_focus_icon = null;

    private String m_name = null;
    private URI m_related_uri = null;


    private static final String GROUP_ICON_RESOURCE_NORMAL = "/chronology/Services/Picasa/res/image/Button_Album_Nr.png";
    private static final String GROUP_ICON_RESOURCE_FOCUS = "/chronology/Services/Picasa/res/image/Button_Album_Hi.png";

    private static final String GROUP_KIND_NAME_STRING_KEY = "Album";
    private static final String CLASS_ID = "album";
}
