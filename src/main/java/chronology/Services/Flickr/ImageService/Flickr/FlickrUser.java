/*
 * Caches the details of one user identified by an id, loading each field from a FlickrConnection
 * on first access. A getter copies its field under the read lock; if the copy is null, it takes
 * the write lock, rechecks, passes this object to the matching connection call and rereads the
 * field. Name, real name, photo page, photo count and the two first dates share getPeopleInfo,
 * while public photos, favorites, albums, tags and popular tags each have their own call. The
 * set*Data methods take no lock, and list results are returned as read-only views of the internal
 * lists.
 */
package chronology.Services.Flickr.ImageService.Flickr;

import chronology.Services.Flickr.ImageService.Album;
import chronology.Services.Flickr.ImageService.PhotoInfo;
import chronology.Services.Flickr.ImageService.User;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class FlickrUser implements User {

    /**
     * Only the connection and id are set; the cached fields start null, which the getters treat as
     * not yet loaded.
     */
    FlickrUser(FlickrConnection connection,
               String id) {
        m_connection = connection;
        m_id = id;
    }

    @Override
    public void destroy() {
        // Removes this user, keyed by id, from the shared resource manager without clearing the
        // cached fields.
        FlickrImageServiceResourceManager.getInstance().removeUser(m_id);
    }

    @Override
    public boolean tryWriteLock() {
        // Fails at once rather than waiting when either lock is held; writeUnlock may follow only
        // a true result, or ReentrantReadWriteLock throws IllegalMonitorStateException.
        return lock.writeLock().tryLock();
    }

    @Override
    public void writeUnlock() {
        lock.writeLock().unlock();
    }

    public String getName() {
        String result = null;
        lock.readLock().lock();
        try
        {
            result = m_name;
        }
        finally
        {
            lock.readLock().unlock();
        }

        // The read lock is already released here because ReentrantReadWriteLock cannot upgrade a
        // read lock to a write lock. The recheck inside covers a load done by another thread in
        // between, so getPeopleInfo is not repeated.
        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_name==null ) {
                    m_connection.getPeopleInfo(this);
                }
                result = m_name;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        // Null is returned when the load left the name unset, and the next call will try again.
        return result;
    }

    public String getRealName() {
        String result = null;
        lock.readLock().lock();
        try
        {
            result = m_real_name;
        }
        finally
        {
            lock.readLock().unlock();
        }

        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_real_name==null ) {
                    m_connection.getPeopleInfo(this);
                }
                result = m_real_name;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        return result;
    }

    public String getUserPhotoPage() {
        String result = null;
        lock.readLock().lock();
        try
        {
            result = m_user_photo_url;
        }
        finally
        {
            lock.readLock().unlock();
        }

        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_user_photo_url==null ) {
                    m_connection.getPeopleInfo(this);
                }
                result = m_user_photo_url;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        return result;
    }

    /**
     * Prefers a stored count, then the size of an already loaded public photo list, then a
     * getPeopleInfo load. For example, with no count stored and getPublicPhotos having loaded 25
     * entries, it returns 25 without a connection call; an empty loaded list gives 0.
     */
    public int getPhotoNum() {
        Integer photo_num = null;
        lock.readLock().lock();
        try
        {
            photo_num = m_photo_num;
        }
        finally
        {
            lock.readLock().unlock();
        }

        if ( photo_num==null ) {
            // use the already loaded photos, if any, before asking the server
            lock.readLock().lock();
            try
            {
                if ( m_photos!=null ) {
                    photo_num = Integer.valueOf(m_photos.size());
                }
            }
            finally
            {
                lock.readLock().unlock();
            }

            if ( photo_num==null ) {
                lock.writeLock().lock();
                try
                {
                    // Only the count is rechecked here, so a photo list loaded meanwhile by
                    // another thread does not skip the load.
                    if ( m_photo_num==null ) {
                        m_connection.getPeopleInfo(this);
                    }
                    photo_num = m_photo_num;
                }
                finally
                {
                    lock.writeLock().unlock();
                }
            }
        }
        // A count that could not be loaded is returned as 0.
        return (photo_num!=null) ? photo_num.intValue() : 0;
    }

    /**
     * Loads through getPublicPhotos; the same list also backs the count fallback in getPhotoNum
     * and the hasPhotoData test.
     */
    public List<PhotoInfo> getPublicPhotos() {
        List<PhotoInfo> result = null;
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
                    m_connection.getPublicPhotos(this);
                }
                result = m_photos;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        // The read-only view wraps the internal list, which setPhotosData refills in place, so a
        // view held by a caller changes with later loads.
        if ( result!=null ) {
            result = Collections.unmodifiableList(result);
        }
        return result;
    }

    /**
     * Albums for this user come from getUserAlbums and keep the order in which they were stored.
     */
    public List<Album> getAlbums() {
        List<Album> result = null;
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
                    m_connection.getUserAlbums(this);
                }
                result = m_albums;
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
     * Plain tags and popular tags are kept in separate lists, filled by separate calls,
     * getUserTags and getUserPopularTags.
     */
    public List<String> getTags() {
        List<String> result = null;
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
                    m_connection.getUserTags(this);
                }
                result = m_tags;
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

    public List<String> getPopularTags() {
        List<String> result = null;
        lock.readLock().lock();
        try
        {
            result = m_popular_tags;
        }
        finally
        {
            lock.readLock().unlock();
        }
        
        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_popular_tags==null ) {
                    m_connection.getUserPopularTags(this);
                }
                result = m_popular_tags;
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
     * Favorites use their own list and getFavoritePhotos call, independent of the public photo
     * list.
     */
    public List<PhotoInfo> getFavoritePhotos() {

        List<PhotoInfo> result = null;
        lock.readLock().lock();
        try
        {
            result = m_favorite_photos;
        }
        finally
        {
            lock.readLock().unlock();
        }
        
        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_favorite_photos==null ) {
                    m_connection.getFavoritePhotos(this);
                }
                result = m_favorite_photos;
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
     * Both first-date getters share the getPeopleInfo load with the name fields.
     */
    public Date getFirstDateUpload() {
        
        Date result = null;
        lock.readLock().lock();
        try
        {
            result = m_first_date_upload;
        }
        finally
        {
            lock.readLock().unlock();
        }
        
        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_first_date_upload==null ) {
                    m_connection.getPeopleInfo(this);
                }
                result = m_first_date_upload;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        return result;
    }

    public Date getFirstDateTaken() {
        
        Date result = null;
        lock.readLock().lock();
        try
        {
            result = m_first_date_taken;
        }
        finally
        {
            lock.readLock().unlock();
        }
        
        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                if ( m_first_date_taken==null ) {
                    m_connection.getPeopleInfo(this);
                }
                result = m_first_date_taken;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
        return result;
    }

    public String getID() {
        return m_id;
    }

    /**
     * Takes no lock, so the write is guarded only when the caller holds the write lock, as inside
     * a getter's connection call or between tryWriteLock and writeUnlock. Setting null makes the
     * next getName reload.
     */
    public void setNameData(String name) {
        m_name = name;
    }

    public void setPhotoNumData(Integer photo_num) {
        m_photo_num = photo_num;
    }

    /**
     * Creates the list once, then clears and refills it so that views handed out earlier stay
     * attached. photos must not be null, since addAll would throw NullPointerException; order and
     * duplicates are kept.
     */
    public void setPhotosData(List<PhotoInfo> photos) {
        if ( m_photos==null ) {
            m_photos = new LinkedList<>();
        }
        m_photos.clear();
        m_photos.addAll(photos);
    }

    /**
     * Returns false both when the list was never loaded and when it was loaded empty, so the two
     * cases cannot be told apart. It reads without the lock and never triggers a load.
     */
    public boolean hasPhotoData() {
        if ( m_photos==null ) {
            return false;
        }
        return !m_photos.isEmpty();
    }

    /**
     * Same refill-in-place scheme, so an empty list counts as loaded and getPopularTags will not
     * call the connection again.
     */
    public void setPopularTagsData(List<String> popular_tags) {
        if ( m_popular_tags==null ) {
            m_popular_tags = new LinkedList<>();
        }
        m_popular_tags.clear();
        m_popular_tags.addAll(popular_tags);
    }

    public void setRealNameData(String real_name) {
        m_real_name = real_name;
    }

    public void setUserPhotoPage(String user_url) {
        m_user_photo_url = user_url;
    }

    public void setTagsData(List<String> tags) {
        if ( m_tags==null ) {
            m_tags = new LinkedList<>();
        }
        m_tags.clear();
        m_tags.addAll(tags);
    }

    public void setAlbumsData(List<Album> albums) {
        if ( m_albums==null ) {
            m_albums = new LinkedList<>();
        }
        m_albums.clear();
        m_albums.addAll(albums);
    }

    /**
     * Refilled in place like the other lists; an empty input still marks favorites as loaded.
     */
    public void setFavoritePhotosData(List<PhotoInfo> favorite_photos) {
        if ( m_favorite_photos==null ) {
            m_favorite_photos = new LinkedList<>();
        }
        m_favorite_photos.clear();
        m_favorite_photos.addAll(favorite_photos);
    }

    public void setFirstDateTakenData(Date first_date_taken) {
        m_first_date_taken = first_date_taken;
    }

    public void setFirstDateUploadData(Date first_date_upload) {
        m_first_date_upload = first_date_upload;
    }

    /**
     * Source of every lazy load; each call receives this object.
     */
    private final FlickrConnection m_connection;

    /**
     * Guards the cached fields: readers share it, while loads hold it exclusively.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private final String m_id;

    /**
     * Null means not loaded, and a getter that finds null asks the connection again.
     */
    private String m_name = null;
    private String m_real_name = null;
    private String m_user_photo_url = null;
    private Integer m_photo_num = null;
    private List<PhotoInfo> m_photos = null;
    private List<PhotoInfo> m_favorite_photos = null;
    private List<Album> m_albums = null;
    private List<String> m_tags = null;
    private List<String> m_popular_tags = null;
    private Date m_first_date_upload = null;
    private Date m_first_date_taken = null;
}
