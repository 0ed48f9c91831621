/*
 * Wraps one PhotoEntry from a photo feed as a content item whose dates, title, ID, full image and
 * thumbnail are all read from that entry, and whose user name, user URI and user matching come
 * from its authors. The entry and the optional user id, name and URI are filled in by setters
 * after construction, so setPhotoEntry has to run before most getters return anything and before
 * either iterator is created. Two inner iterators page through related data through the shared
 * service plugin: one yields comment pages, the other yields user groups, then album groups, then
 * tag pages. Equality, hashing and ordering all go by the entry ID.
 */
package chronology.Services.Picasa;

import chronology.Model.MusicAlbumInfo;
import chronology.ServicePlugin.Comment;
import chronology.ServicePlugin.ContentPluginIF;
import chronology.ServicePlugin.GroupPluginIF;

import com.google.gdata.data.Content;
import com.google.gdata.data.Link;
import com.google.gdata.data.MediaContent;
import com.google.gdata.data.Person;
import com.google.gdata.data.TextConstruct;
import com.google.gdata.data.media.mediarss.MediaKeywords;
import com.google.gdata.data.media.mediarss.MediaThumbnail;
import com.google.gdata.data.photos.PhotoEntry;
import com.google.gdata.util.ServiceException;

import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Natural ordering by ID is what the TreeSet copies in the group iterators use, so images are
 * sorted by ID and those with equal IDs collapse into one.
 */
public class PicasaContentPluginImage 
    implements ContentPluginIF, Comparable<PicasaContentPluginImage> {

    /**
     * The service plugin is kept so the inner iterators can request comment and tag pages from it.
     */
    PicasaContentPluginImage(PicasaServicePlugin service_plugin) {
        this.m_service_plugin = service_plugin;
    }

    public boolean canSave() {
        return true;
    }

    /**
     * A photo is a single instant, so the end date is computed exactly as in getStartDate.
     */
    public Date getEndDate() {

        Date result = null;
        if (this.m_photo_entry != null) {

            try {
                result = this.m_photo_entry.getTimestamp();
                if (result != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(result);
                    // The timestamp is moved back by the default time zone's standard and daylight
                    // offsets at that instant; for example, in a zone at UTC+9 with no DST, a
                    // timestamp of 12:00 UTC becomes 03:00 UTC. A ServiceException leaves the
                    // result null.
                    result = new Date(result.getTime() - calendar.get(Calendar.ZONE_OFFSET) - calendar.get(Calendar.DST_OFFSET));
                }
            }
            catch (ServiceException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public String getID() {

        String result = null;

        if (this.m_photo_entry != null) {
            result = this.m_photo_entry.getId();
        }

        return result;
    }

    /**
     * The full image is downloaded again on every call, with no caching; the result is null when
     * the content is not MediaContent, the read fails, or ImageIO finds no reader for the data.
     */
    public Image getImage() {

        Image result = null;

        if (this.m_photo_entry != null) {
            Content content = this.m_photo_entry.getContent();
            if (content instanceof MediaContent) {
                MediaContent media_content = (MediaContent)content;
                try (InputStream input_stream = new URL(media_content.getUri()).openStream()) {
                    result = ImageIO.read(input_stream);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public Iterator<List<Comment>> createRelatedCommentsIterator() {
        return new PicasaContentPluginImageCommentIterator(this.m_photo_entry);
    }

    public Iterator<List<GroupPluginIF>> createRelatedGroupsIterator() {
        return new PicasaContentPluginImageRelatedGroupsIterator(this.m_photo_entry);
    }

    public URI getRelatedURI() {
        URI result = null;
        if (this.m_photo_entry != null) {
            Link html_link = this.m_photo_entry.getHtmlLink();
            try {
                // A malformed link href is printed and the method returns null.
                result = new URI(html_link.getHref());
            }
            catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public Date getStartDate() {

        Date result = null;
        if (this.m_photo_entry != null) {

            try {
                result = this.m_photo_entry.getTimestamp();
                if (result != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(result);
                    // Same offset shift as in getEndDate, so the start and end dates of a photo
                    // are always equal.
                    result = new Date(result.getTime() - calendar.get(Calendar.ZONE_OFFSET) - calendar.get(Calendar.DST_OFFSET));
                }
            }
            catch (ServiceException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public Image getThumbnail() {

        // Only the first listed thumbnail is downloaded, and it is cached; if the list is empty or
        // the download fails the field stays null, so the next call tries again.
        if (this.m_thumbnail == null 
            && this.m_photo_entry != null) {

            List<MediaThumbnail> thumbnails = this.m_photo_entry.getMediaThumbnails();
            if (!thumbnails.isEmpty()) {

                URL url = null;

                try {
                    url = new URL(thumbnails.get(0).getUrl());

                    try (InputStream is = new BufferedInputStream(url.openConnection().getInputStream())) {
                        this.m_thumbnail = ImageIO.read(is);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }

        return this.m_thumbnail;
    }

    public String getTitle() {

        // Defaults to an empty string rather than null when no entry is set.
        String result = "";
        if (this.m_photo_entry != null) {
            TextConstruct text_construct = this.m_photo_entry.getTitle();
            result = text_construct.getPlainText();
        }

        return result;
    }

    /**
     * Photos carry no music album info or play range, so these return null and zero.
     */
    public MusicAlbumInfo getAlbum_info(){
    	return null;
    }
    
	public long getPlay_range_L() {
		return 0;
	}
	public long getPlay_range_R() {
		return 0;
	}

    public String getUserName() {

        // Computed once from the first author's name and then cached; with no entry or no authors
        // it caches an empty string, so a later setPhotoEntry does not change the name unless
        // setUserName is called.
        if (this.m_user_name == null) {

            this.m_user_name = "";
            if (this.m_photo_entry != null) {

                List<Person> persons = this.m_photo_entry.getAuthors();
                if (!persons.isEmpty()) {

                    Person person = persons.get(0);
                    this.m_user_name = person.getName();
                }
            }
        }

        return this.m_user_name;
    } 
    
    public URI getUserRelatedURI() {

        // Unlike getUserName, a null result is not cached, so the URI is tried again on each call
        // until the first author's URI parses.
        if (this.m_user_related_uri == null
            && this.m_photo_entry != null) {

            List<Person> persons = this.m_photo_entry.getAuthors();
            if (!persons.isEmpty()) {

                Person person = persons.get(0);
                try {
                    this.m_user_related_uri = new URI(person.getUri());
                }
                catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }

        return this.m_user_related_uri;
    }

    @Override
     public boolean equals(Object obj) {

        if (this == obj) return true;

        if (obj instanceof PicasaContentPluginImage) {
            PicasaContentPluginImage other = (PicasaContentPluginImage)obj;
            // Two images are equal when their entry IDs are equal; both sides need a photo entry
            // so that getID is non-null.
            return other.getID().equals(this.getID());
        }
        else {
            return false;
        }
    }

    @Override
     public int hashCode() {
        // Consistent with equals and compareTo, all three using only the entry ID.
        return this.getID().hashCode();
    }

    public int compareTo(PicasaContentPluginImage image) {
        return this.getID().compareTo(image.getID());
    }

    void setPhotoEntry(PhotoEntry photo_entry) {
        this.m_photo_entry = photo_entry;
    }

    /**
     * True only when the entry's media keywords contain exactly this string; no entry or no
     * keyword block gives false.
     */
    boolean isIncludeKeyword(String keyword) {

        boolean result = false;
        if (this.m_photo_entry != null) {

            MediaKeywords media_keywords = this.m_photo_entry.getMediaKeywords();
            if (media_keywords != null) {

                List<String> keywords = media_keywords.getKeywords();
                result = keywords.contains(keyword);
            }
        }

        return result;
    }

    boolean isIncludeUser(String user_id) {

        boolean result = false;

        // A set user id takes precedence and is compared directly.
        if (this.m_user_id != null) {
            result = this.m_user_id.equals(user_id);
        }
        else if (this.m_photo_entry != null) {

            List<Person> persons = this.m_photo_entry.getAuthors();
            // Each author with a non-null email overwrites the result, so with several authors the
            // outcome is that of the last author that has an email.
            for (Person person : persons) {
                String id = person.getEmail();
                if (id != null) result = id.equals(user_id);
            }
            return result;
        }

        return result;
    }

    boolean isIncludeAlbum(String user_id, String album_id){

        boolean result = false;
        if (this.m_photo_entry != null) {
            // Matches when the entry's album ID equals album_id and the user matches by the
            // isIncludeUser rules; album_id has to be non-null.
            result = album_id.equals(this.m_photo_entry.getAlbumId())
                && this.isIncludeUser(user_id);
        }

        return result;
    }

    /**
     * Once set, this id replaces author-email matching in isIncludeUser and becomes the first user
     * group and album owner in the related-groups iterator.
     */
    void setUserId(String user_id) {
        this.m_user_id = user_id;
    }

    void setUserName(String user_name) {
        this.m_user_name = user_name;
    }

    void setUserRelatedUri(URI user_related_uri) {
        this.m_user_related_uri = user_related_uri;
    }

    private final PicasaServicePlugin m_service_plugin;

    ////// for photo entry
    private PhotoEntry m_photo_entry = null;
    /**
     * Optional owner id; while null, user matching and tag lookup fall back to the authors'
     * emails.
     */
    private String m_user_id = null;
    private String m_user_name = null;
    private URI m_user_related_uri = null;
    private Image m_thumbnail = null;

    /**
     * Each next asks the service plugin for one comment page; the first null page ends the
     * iteration and is turned into a final empty list, so a caller always receives at least one
     * list.
     */
    private class PicasaContentPluginImageCommentIterator 
        implements Iterator<List<Comment>> {

        PicasaContentPluginImageCommentIterator(PhotoEntry photo_entry) {

            ///// 아래, null인 경우가 있다.
            if (PicasaContentPluginImage.this.m_user_id != null) {
                this.m_iter_user_id = PicasaContentPluginImage.this.m_user_id;
            }

            // Reads the outer entry directly, so setPhotoEntry must already have run; a non-null
            // first-author email that differs from the set user id overrides it, and the set id is
            // used only when that author has no email.
            List<Person> persons = 
                PicasaContentPluginImage.this.m_photo_entry.getAuthors();
            if (!persons.isEmpty()) {

                Person person = persons.get(0);
                String user_id = person.getEmail();
                if (user_id != null && !user_id.equals(PicasaContentPluginImage.this.m_user_id)) {
                    this.m_iter_user_id = user_id;
                }
            }

            // These IDs come from the parameter, which is the outer entry when created by
            // createRelatedCommentsIterator.
            this.m_iter_album_id = photo_entry.getAlbumId();
            this.m_iter_photo_id = photo_entry.getGphotoId();
        }

        public boolean hasNext() {
            return !this.mb_search_end;
        }

        public List<Comment> next() {

            List<Comment> result = null;
            if (this.mb_search_end) assert false;
            else {

                result = PicasaContentPluginImage.this.m_service_plugin.getComments(this.m_iter_user_id,
                                                                                    this.m_iter_album_id,
                                                                                    this.m_iter_photo_id,
                                                                                    this.m_search_web_page_no);
                // The page number advances only after a non-null page; for example, if pages 0, 1
                // and 2 return lists and page 3 returns null, there are four next calls and the
                // last returns an empty list.
                if (result == null) {
                    this.mb_search_end = true;
                    result = new ArrayList<Comment>();
                }
                else this.m_search_web_page_no++;
            }
            return result;
        }

        public void remove() {
        }

        private boolean mb_search_end = false;
        private String m_iter_user_id;
        private final String m_iter_album_id;
        private final String m_iter_photo_id;
        private int m_search_web_page_no = 0;
    }

    /**
     * Yields related groups in three phases: one list of user groups, one list of album groups,
     * then tag pages until the service plugin returns null; hasNext stays true until all three
     * phases finish, so at least three next calls are made.
     */
    private class PicasaContentPluginImageRelatedGroupsIterator 
        implements Iterator<List<GroupPluginIF>> {
        
        PicasaContentPluginImageRelatedGroupsIterator(PhotoEntry photo_entry) {
            this.m_photo_entry = photo_entry;
        }

        public boolean hasNext() {

            if (this.mb_search_tag
                && this.mb_search_album
                && this.mb_search_user) return false;
            else return true;
        }

        public List<GroupPluginIF> next() {

            List<GroupPluginIF> result = new ArrayList<GroupPluginIF>();

            if (!this.mb_search_user) {

                // The set user id comes first, and author emails equal to it are skipped so that
                // id is not added a second time.
                if (PicasaContentPluginImage.this.m_user_id != null) {

                    GroupPluginIF group_plugin = new PicasaGroupPluginUser(PicasaContentPluginImage.this.m_service_plugin,  PicasaContentPluginImage.this.m_user_id);
                    result.add(group_plugin);
                }

                List<Person> persons = this.m_photo_entry.getAuthors();
                for (Person person : persons) {

                    String user_id = person.getEmail();
                    if (user_id != null && !user_id.equals(PicasaContentPluginImage.this.m_user_id)) {

                        GroupPluginIF group_plugin = new PicasaGroupPluginUser(PicasaContentPluginImage.this.m_service_plugin,  user_id);
                        result.add(group_plugin);
                    }
                }

                this.mb_search_user = true;
                return result;
            }

            if (!this.mb_search_album) {

                // Album groups pair this photo's album ID with each user from the user phase; with
                // no album ID the phase returns an empty list.
                if (PicasaContentPluginImage.this.m_user_id != null) {

                    String album_id = this.m_photo_entry.getAlbumId();
                    if (album_id != null) {
                        GroupPluginIF group_plugin = new PicasaGroupPluginAlbum(PicasaContentPluginImage.this.m_service_plugin,  PicasaContentPluginImage.this.m_user_id, album_id);
                        result.add(group_plugin);
                    }
                }

                List<Person> persons = this.m_photo_entry.getAuthors();
                for (Person person : persons) {

                    String user_id = person.getEmail();
                    if (user_id != null && !user_id.equals(PicasaContentPluginImage.this.m_user_id)) {

                        String album_id = m_photo_entry.getAlbumId();
                        if (album_id != null) {

                            GroupPluginIF group_plugin = new PicasaGroupPluginAlbum(PicasaContentPluginImage.this.m_service_plugin,  user_id, album_id);
                            result.add(group_plugin);
                        }
                    }
                }

                this.mb_search_album = true;
                return result;
            }

            if (this.mb_search_tag) assert false;
            else {

                // Tag paging works like comment paging: a null page ends the phase with an empty
                // list, otherwise the page number advances.
                result = this.getTags(this.m_search_tag_page_no);
                if (result == null) {
                    this.mb_search_tag = true;
                    result = new ArrayList<GroupPluginIF>();
                }
                else this.m_search_tag_page_no++;
            }

            return result;
        }

        public void remove() {
        }

        private List<GroupPluginIF> getTags(int page_no) {

            List<GroupPluginIF> result = null;

            // without a known user id, fall back to the first author's
            String user_id = PicasaContentPluginImage.this.m_user_id;
            // The first author's email can itself be null, in which case the service plugin
            // receives a null user id.
            if (user_id == null) {

                List<Person> persons = this.m_photo_entry.getAuthors();
                if (!persons.isEmpty()) {

                    Person person = persons.get(0);
                    user_id = person.getEmail();
                }
            }

            List<GroupPluginIF> caches = PicasaContentPluginImage.this.m_service_plugin.getTags(user_id,
                                                                                                this.m_photo_entry.getAlbumId(),
                                                                                                this.m_photo_entry.getGphotoId(),
                                                                                                page_no);

            // The tag list is copied into a new LinkedList, so the iterator's caller never holds
            // the list the plugin returned.
            if (caches != null) result = new LinkedList<GroupPluginIF>(caches);

            return result;
        }

        // photo entry 사진이 속한 조건
        private final PhotoEntry m_photo_entry;

        /**
         * Phase flags are set in the order user, album, tag; the page number counts only tag pages
         * already returned.
         */
        private boolean mb_search_user = false;
        private boolean mb_search_album = false;
        private boolean mb_search_tag = false;
        private int m_search_tag_page_no = 0;
    }
}
