/*
 * Caches the details of one photo identified by an id, loading each group of fields from a
 * FlickrConnection the first time a getter finds it null. Each lazy getter copies its field under
 * the read lock; if the copy is null, it takes the write lock, rechecks, hands this object to a
 * connection call and rereads the field. Most single-value getters and getTags share the
 * getPhotoInformation call, while albums, comments, EXIF entries and sizes each have their own
 * call. The set*Data methods take no lock themselves and are where values enter the fields.
 * Collections come back as read-only views of the internal sets and lists.
 */
package chronology.Services.Flickr.ImageService.Flickr;

import chronology.Services.Flickr.ImageService.Album;
import chronology.Services.Flickr.ImageService.Comment;
import chronology.Services.Flickr.ImageService.Exif;
import chronology.Services.Flickr.ImageService.Photo;
import chronology.Services.Flickr.ImageService.Photo.ImageSize;
import chronology.Services.Flickr.ImageService.PhotoInfo;
import chronology.Services.Flickr.ImageService.Tag;
import chronology.Services.Flickr.ImageService.User;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class FlickrPhotoInfo implements PhotoInfo {

    /**
     * Only the connection and id are set here; every other field starts null, meaning not yet
     * loaded, and is filled later through the setters.
     */
    FlickrPhotoInfo(FlickrConnection connection,
                    String id) {
        m_connection = connection;
        m_id = id;
    }

    /**
     * Removes this photo's entry, keyed by id, from the shared resource manager; the fields cached
     * in this object are left as they are.
     */
    public void destroy() {
        FlickrImageServiceResourceManager.getInstance().removePhotoInfo(m_id);
    }

    /**
     * Returns false at once, without waiting, if any thread holds the read or write lock.
     * writeUnlock may follow only a true result, because ReentrantReadWriteLock throws
     * IllegalMonitorStateException when a thread that does not hold the write lock unlocks it.
     */
    public boolean tryWriteLock() {
        return lock.writeLock().tryLock();
    }

    public void writeUnlock() {
        lock.writeLock().unlock();
    }

    /**
     * Follows the same lazy-load pattern as the other getters, using the shared
     * getPhotoInformation call.
     */
    public boolean canComment() {
        Boolean can_comment = null;

        // The field is copied under the read lock, so the null test sees a value consistent with
        // writes made under the write lock.
        lock.readLock().lock();
        try
        {
            can_comment = m_can_comment;
        }
        finally
        {
            lock.readLock().unlock();
        }

        // The read lock has to be released before the write lock is requested, because
        // ReentrantReadWriteLock cannot upgrade a held read lock and the thread would wait on
        // itself.
        if ( can_comment==null ) {
            lock.writeLock().lock();
            try
            {
                // Rechecked because another thread may have loaded the value between the release
                // of the read lock and the acquisition of the write lock; without this check the
                // connection would be called twice.
                if ( m_can_comment==null ) {
                    // Called with the write lock held, so readers block until the load finishes
                    // and then see whatever it stored.
                    m_connection.getPhotoInformation(this);
                }
                // Reread after the load; if the connection left the field null, the next call
                // tries to load it again.
                can_comment = m_can_comment;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        return can_comment;
    }

    /**
     * Albums are fetched with their own getPhotoAlbums call, not with getPhotoInformation.
     */
    public Set<Album> getAlbums() {
        Set<Album> result = null;

        lock.readLock().lock();
        try
        {
            result = m_albums;
        }
        finally
        {
            lock.readLock().unlock();
        }

        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_albums==null ) {
                    m_connection.getPhotoAlbums(this);
                }
                result = m_albums;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        // The view wraps the internal set, which setAlbumsData refills in place, so later loads
        // show through in a view already handed out; callers cannot modify it. Null passes through
        // unchanged when nothing was loaded.
        if ( result!=null ) {
            result = Collections.unmodifiableSet(result);
        }
        return result;
    }

    /**
     * Resolves the count in three steps: a stored count first, then the size of already loaded
     * comments, then a getPhotoInformation load. For example, with no count stored and getComments
     * having loaded 4 comments, it returns 4 without any connection call.
     */
    public int getCommentNum() {
        Integer result = null;

        lock.readLock().lock();
        try
        {
            result = m_comment_num;
        }
        finally
        {
            lock.readLock().unlock();
        }

        if ( result==null ) {
            // use the already loaded comments, if any, before asking the server
            lock.readLock().lock();
            try
            {
                if ( m_comments!=null ) {
                    result = Integer.valueOf(m_comments.size());
                }
            }
            finally
            {
                lock.readLock().unlock();
            }

            // Only m_comment_num is rechecked under the write lock, so a comment list loaded by
            // another thread in the meantime does not stop the information load.
            if ( result==null ) {
                lock.writeLock().lock();
                try
                {
                    if ( m_comment_num==null ) {
                        m_connection.getPhotoInformation(this);
                    }
                    result = m_comment_num;
                }
                finally
                {
                    lock.writeLock().unlock();
                }
            }
        }

        return result;
    }

    /**
     * Comments are fetched with getPhotoComments, and the list keeps the order in which they were
     * stored.
     */
    public List<Comment> getComments() {
        List<Comment> result = null;

        lock.readLock().lock();
        try
        {
            result = m_comments;
        }
        finally
        {
            lock.readLock().unlock();
        }

        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_comments==null ) {
                    m_connection.getPhotoComments(this);
                }
                result = m_comments;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        if ( result!=null ) {
            result = Collections.unmodifiableList(result);
        }
        return result;
    }

    /**
     * Unlike the other getters, this one never calls the connection: the value exists only after
     * setDate, and null is returned until then.
     */
    public Date getDateStart() {
        Date result = null;
        lock.readLock().lock();
        try
        {
            result = m_date;
        }
        finally
        {
            lock.readLock().unlock();
        }
        return result;
    }

    /**
     * Start and end are the same value, so this date is a single instant rather than a range.
     */
    public Date getDateEnd() {
        return getDateStart();
    }

    /**
     * Loaded with getPhotoInformation; getDateTakenEnd returns this same value.
     */
    public Date getDateTakenStart() {
        Date result = null;
        lock.readLock().lock();
        try
        {
            result = m_date_taken;
        }
        finally
        {
            lock.readLock().unlock();
        }

        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_date_taken==null ) {
                    m_connection.getPhotoInformation(this);
                }
                result = m_date_taken;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        return result;
    }

    public Date getDateTakenEnd() {
        return getDateTakenStart();
    }

    /**
     * Shares the getPhotoInformation load; a null result means the load left the field unset and
     * the next call will retry.
     */
    public Date getDateUpload() {
        Date result = null;
        lock.readLock().lock();
        try
        {
            result = m_date_upload;
        }
        finally
        {
            lock.readLock().unlock();
        }

        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_date_upload==null ) {
                    m_connection.getPhotoInformation(this);
                }
                result = m_date_upload;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        return result;
    }

    public String getDescription() {
        String result = null;
        lock.readLock().lock();
        try
        {
            result = m_description;
        }
        finally
        {
            lock.readLock().unlock();
        }

        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_description==null ) {
                    m_connection.getPhotoInformation(this);
                }
                result = m_description;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        return result;
    }

    /**
     * EXIF entries are loaded through their own getPhotoExifs call.
     */
    public Set<Exif> getExifs() {
        Set<Exif> result = null;

        lock.readLock().lock();
        try
        {
            result = m_exifs;
        }
        finally
        {
            lock.readLock().unlock();
        }

        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_exifs==null ) {
                    m_connection.getPhotoExifs(this);
                }
                result = m_exifs;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        if ( result!=null ) {
            result = Collections.unmodifiableSet(result);
        }
        return result;
    }

    public Date getLastUpdate() {
        Date result = null;
        lock.readLock().lock();
        try
        {
            result = m_last_update;
        }
        finally
        {
            lock.readLock().unlock();
        }
        
        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_last_update==null ) {
                    m_connection.getPhotoInformation(this);
                }
                result = m_last_update;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        return result;
    }

    public String getOriginalFormat() {
        String result = null;
        lock.readLock().lock();
        try
        {
            result = m_original_format;
        }
        finally
        {
            lock.readLock().unlock();
        }

        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_original_format==null ) {
                    m_connection.getPhotoInformation(this);
                }
                result = m_original_format;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        return result;
    }

    /**
     * The owner is stored as a FlickrUser and returned through the User interface.
     */
    public User getOwner() {
        User result = null;
        lock.readLock().lock();
        try
        {
            result = m_owner;
        }
        finally
        {
            lock.readLock().unlock();
        }

        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_owner==null ) {
                    m_connection.getPhotoInformation(this);
                }
                result = m_owner;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        return result;
    }

    /**
     * Returns the first available size whose ImageSize is the same reference as the argument under
     * ==, or null if none matches or no sizes could be loaded. The sizes sit in a HashSet, so when
     * two entries share a size, which one is found is not defined.
     */
    public Photo getPhoto(ImageSize size) {
        Photo result = null;
        // Going through getPhotos loads a missing size list first and handles the locking; the
        // loop then runs over a read-only view without holding any lock.
        Set<Photo> photos = getPhotos();
        if ( photos!=null ) {
            for ( Photo photo : photos ) {
                if ( photo.getImageSize()==size ) {
                    result = photo;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The size list comes from getSizes, not from getPhotoInformation.
     */
    public Set<Photo> getPhotos() {
        Set<Photo> result = null;

        lock.readLock().lock();
        try
        {
            result = m_photos;
        }
        finally
        {
            lock.readLock().unlock();
        }

        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_photos==null ) {
                    m_connection.getSizes(this);
                }
                result = m_photos;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        if ( result!=null ) {
            result = Collections.unmodifiableSet(result);
        }
        return result;
    }

    /**
     * Filled by the shared information load; the stored Integer is returned as an int.
     */
    public int getRotation() {
        Integer rotation = null;
        lock.readLock().lock();
        try
        {
            rotation = m_rotation;
        }
        finally
        {
            lock.readLock().unlock();
        }

        if ( rotation==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_rotation==null ) {
                    m_connection.getPhotoInformation(this);
                }
                rotation = m_rotation;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        return rotation;
    }

    /**
     * Although tags are a collection, they are filled by getPhotoInformation like the single
     * values.
     */
    public Set<Tag> getTags() {
        Set<Tag> result = null;
        lock.readLock().lock();
        try
        {
            result = m_tags;
        }
        finally
        {
            lock.readLock().unlock();
        }

        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_tags==null ) {
                    m_connection.getPhotoInformation(this);
                }
                result = m_tags;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        if ( result!=null ) {
            result = Collections.unmodifiableSet(result);
        }
        return result;
    }

    /**
     * Reads m_photo_url, which is set through setPhotoPage.
     */
    public String getPhotoPage() {
        String result = null;
        lock.readLock().lock();
        try
        {
            result = m_photo_url;
        }
        finally
        {
            lock.readLock().unlock();
        }

        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_photo_url==null ) {
                    m_connection.getPhotoInformation(this);
                }
                result = m_photo_url;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        return result;
    }

    public String getTitle() {
        String result = null;
        lock.readLock().lock();
        try
        {
            result = m_title;
        }
        finally
        {
            lock.readLock().unlock();
        }

        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_title==null ) {
                    m_connection.getPhotoInformation(this);
                }
                result = m_title;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        return result;
    }

    public boolean isPublic() {
        Boolean is_public = null;
        lock.readLock().lock();
        try
        {
            is_public = m_is_public;
        }
        finally
        {
            lock.readLock().unlock();
        }

        if ( is_public==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_is_public==null ) {
                    m_connection.getPhotoInformation(this);
                }
                is_public = m_is_public;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        return is_public;
    }

    public String getID() {
        return m_id;
    }

    /**
     * Setters take no lock, so their writes are guarded only when the caller holds the write lock,
     * as inside a getter's connection call or between tryWriteLock and writeUnlock.
     */
    public void setOwnerData(FlickrUser owner) {
        m_owner = owner;
    }

    /**
     * Passing null marks the value as not loaded again, so the next canComment call reloads it.
     */
    public void setCanCommentData(Boolean can_comment) {
        m_can_comment = can_comment;
    }

    /**
     * The internal set is created once and then cleared and refilled, keeping the same instance so
     * that views handed out earlier see the new contents. albums must not be null, since addAll
     * would throw NullPointerException, and duplicates collapse by equals.
     */
    public void setAlbumsData(Set<Album> albums) {
        if ( m_albums==null ) {
            m_albums = new HashSet<>();
        }
        m_albums.clear();
        m_albums.addAll(albums);
    }

    public void setCommentNumData(Integer comment_num) {
        m_comment_num = comment_num;
    }

    /**
     * Same refill-in-place scheme, but a LinkedList keeps the given order and any duplicates. An
     * empty list still counts as loaded, so getComments does not call the connection again and
     * getCommentNum reports 0.
     */
    public void setCommentsData(List<Comment> comments) {
        if ( m_comments==null ) {
            m_comments = new LinkedList<>();
        }
        m_comments.clear();
        m_comments.addAll(comments);
    }

    public void setDateTakenData(Date taken_date) {
        m_date_taken = taken_date;
    }

    public void setDateUploadData(Date upload_date) {
        m_date_upload = upload_date;
    }

    public void setDescriptionData(String description) {
        m_description = description;
    }

    public void setExifsData(Set<Exif> exifs) {
        if ( m_exifs==null ) {
            m_exifs = new HashSet<>();
        }
        m_exifs.clear();
        m_exifs.addAll(exifs);
    }

    public void setLastUpdateData(Date last_update) {
        m_last_update = last_update;
    }

    public void setOriginalFormatData(String original_format) {
        m_original_format = original_format;
    }

    /**
     * An empty set counts as loaded, so getPhoto then returns null for every size without another
     * getSizes call.
     */
    public void setPhotosData(Set<Photo> photos) {
        if ( m_photos==null ) {
            m_photos = new HashSet<>();
        }
        m_photos.clear();
        m_photos.addAll(photos);
    }

    public void setRotationData(Integer rotation) {
        m_rotation = rotation;
    }

    public void setTagsData(Set<Tag> tags) {
        if ( m_tags==null ) {
            m_tags = new HashSet<>();
        }
        m_tags.clear();
        m_tags.addAll(tags);
    }

    public void setPhotoPage(String photo_url) {
        m_photo_url = photo_url;
    }

    public void setTitleData(String title) {
        m_title = title;
    }

    public void setIsPublicData(Boolean is_public) {
        m_is_public = is_public;
    }

    /**
     * The only place m_date is set; getDateStart and getDateEnd read it.
     */
    public void setDate(Date date) {
        m_date = date;
    }

    /**
     * Every lazy load goes through this connection, which receives this object.
     */
    private final FlickrConnection m_connection;

    /**
     * Guards all the cached fields below: getters read under the read lock and load under the
     * write lock.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private final String m_id;

    /**
     * Each field is null until loaded, and a null value is also what makes a getter attempt a
     * load.
     */
    private Date m_date = null;
    private FlickrUser m_owner = null;
    private Boolean m_can_comment = null;
    private Set<Album> m_albums = null;
    private Integer m_comment_num = null;
    private List<Comment> m_comments = null;
    private Date m_date_taken = null;
    private Date m_date_upload = null;
    private String m_description = null;
    private Set<Exif> m_exifs = null;
    private Date m_last_update = null;
    private String m_original_format = null;
    private Set<Photo> m_photos = null;
    private Integer m_rotation = null;
    private Set<Tag> m_tags = null;
    private String m_photo_url = null;
    private String m_title = null;
    private Boolean m_is_public = null;
}
