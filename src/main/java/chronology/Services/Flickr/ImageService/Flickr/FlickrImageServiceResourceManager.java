/*
 * Synchronized methods guard all three maps and the connection, so threads asking for the same ID
 * at once receive the same object.
 */
package chronology.Services.Flickr.ImageService.Flickr;

import java.util.HashMap;
import java.util.Map;

/**
 * The pool of live Flickr users, photos and albums: one object per ID, made with the connection
 * the first time the ID is asked for and kept until it is removed.
 */
public class FlickrImageServiceResourceManager {
    private static final FlickrImageServiceResourceManager s_instance = new FlickrImageServiceResourceManager();

    public static FlickrImageServiceResourceManager getInstance() {
        return s_instance;
    }

    /**
     * The connection that new objects load their data with.
     */
    synchronized void setConnection(FlickrConnection connection) {
        m_connection = connection;
    }

    public synchronized FlickrUser getUser(String id) {
        // computeIfAbsent builds the object with the connection current at that moment. An object
        // made before setConnection gets null, and a later setConnection does not reach objects
        // already made.
        return m_users.computeIfAbsent(id, key -> new FlickrUser(m_connection, key));
    }

    public synchronized FlickrPhotoInfo getPhotoInfo(String id) {
        return m_photo_infos.computeIfAbsent(id, key -> new FlickrPhotoInfo(m_connection, key));
    }

    public synchronized FlickrAlbum getAlbum(String id) {
        return m_albums.computeIfAbsent(id, key -> new FlickrAlbum(m_connection, key));
    }

    /**
     * Removing only drops the pool's reference. Holders keep the old object and the next request
     * for the ID builds a new one, so two objects for one ID can be alive at once.
     */
    public synchronized void removeUser(String id) {
        m_users.remove(id);
    }

    public synchronized void removePhotoInfo(String id) {
        m_photo_infos.remove(id);
    }

    private FlickrConnection m_connection = null;
    private final Map<String, FlickrUser> m_users = new HashMap<String, FlickrUser>();
    private final Map<String, FlickrPhotoInfo> m_photo_infos = new HashMap<String, FlickrPhotoInfo>();
    private final Map<String, FlickrAlbum> m_albums = new HashMap<String, FlickrAlbum>();
}
