/*
 * Holds one Flickr album whose title and photo list are filled in by its connection on first
 * request, guarded by a read-write lock. Each getter reads under the read lock. If the field is
 * still null, it takes the write lock and asks the connection to load this album. The set...Data
 * methods take no lock themselves, and albums sort by the string order of their IDs.
 */
package chronology.Services.Flickr.ImageService.Flickr;

import chronology.Services.Flickr.ImageService.Album;
import chronology.Services.Flickr.ImageService.PhotoInfo;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A Flickr photoset. Fields not yet read are loaded through the connection on first use.
 */
class FlickrAlbum implements Album {
    FlickrAlbum(FlickrConnection connection,
                String id) {
        m_connection = connection;
        m_id = id;
    }

    /**
     * Returns false at once, without waiting, when another thread holds either lock. A true result
     * must be paired with writeUnlock.
     */
    public boolean tryWriteLock() {
        return lock.writeLock().tryLock();
    }

    public void writeUnlock() {
        lock.writeLock().unlock();
    }

    @Override
    public String getID() {
        return m_id;
    }

    @Override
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

        // The read lock is released before the write lock is taken, because a
        // ReentrantReadWriteLock cannot upgrade a read lock to a write lock and asking for both
        // would deadlock.
        if ( result==null ) {
            lock.writeLock().lock();
            try
            {
                // Checked again because another thread may have filled the title between the two
                // locks. If the connection leaves the title null, null is returned.
                if ( m_title==null ) {
                    m_connection.getAlbumInformation(this);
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

    @Override
    public List<PhotoInfo> getPhotos() {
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
                // The same re-check as for the title, so two threads never both load the photos.
                if ( m_photos==null ) {
                    m_connection.getAlbumPhotoInfos(this);
                }
                result = m_photos;
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }

        if ( result!=null ) {
            // The caller gets a read-only view of the album's own list, not a copy, so a later
            // setPhotosData refill shows through it.
            result = Collections.unmodifiableList(result);
        }
        return result;
    }

    @Override
    public int compareTo(Album album) {
        // IDs are compared as strings, so "10" sorts before "9".
        return m_id.compareTo(album.getID());
    }

    public void setOwnerData(FlickrUser owner) {
        m_owner = owner;
    }

    public void setPrimaryData(FlickrPhotoInfo primary) {
        m_primary = primary;
    }

    public void setPhotoNumData(Integer photo_num) {
        m_photo_num = photo_num;
    }

    public void setTitleData(String title) {
        m_title = title;
    }

    public void setDescriptionData(String description) {
        m_description = description;
    }

    public void setPhotosData(List<PhotoInfo> photos) {
        // The list is created once and then cleared and refilled in place. The album keeps the
        // same list object and copies the given elements rather than holding the caller's list.
        if ( m_photos==null ) {
            m_photos = new LinkedList<>();
        }
        m_photos.clear();
        m_photos.addAll(photos);
    }

    private final FlickrConnection m_connection;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final String m_id;

    private FlickrUser m_owner = null;
    private FlickrPhotoInfo m_primary = null;
    private Integer m_photo_num = null;
    private String m_title = null;
    private String m_description = null;
    private List<PhotoInfo> m_photos = null;
}
