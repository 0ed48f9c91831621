/*
 * Forwards every image service call to one FlickrConnection built from the API key property. The
 * constructor hands that connection to the process-wide resource manager and the manager back to
 * the connection, so objects the pool makes load through this connection.
 */
package chronology.Services.Flickr.ImageService.Flickr;

import chronology.Services.Flickr.ImageService.Album;
import chronology.Services.Flickr.ImageService.ImageServiceBase;
import chronology.Services.Flickr.ImageService.PhotoInfo;
import chronology.Services.Flickr.ImageService.PhotoInfoQuery;
import chronology.Services.Flickr.ImageService.User;

import java.util.List;
import java.util.Set;

/**
 * The Flickr image service. Every call is passed on to a FlickrConnection, whose users, photos and
 * albums live in the FlickrImageServiceResourceManager.
 */
public class FlickrImageService extends ImageServiceBase {
    /**
     * The system property that gives the Flickr API key; the key is empty when it is not set.
     */
    public static final String API_KEY_PROPERTY = "flickr.api_key";

    public FlickrImageService() {
        m_connection = new FlickrConnection(System.getProperty(API_KEY_PROPERTY, ""));
        FlickrImageServiceResourceManager resource_manager = FlickrImageServiceResourceManager.getInstance();
        // The resource manager is shared by the whole process, so constructing another service
        // points it at the new connection. Objects already pooled keep the connection they were
        // made with.
        resource_manager.setConnection(m_connection);
        m_connection.setResourceManager(resource_manager);
    }

    @Override
    public List<String> getHotTags(int count) {
        return m_connection.getHotTags(count);
    }

    @Override
    public List<PhotoInfo> searchPhotoInfos(PhotoInfoQuery query) {
        return m_connection.searchPhotoInfos(query);
    }

    @Override
    public User getUser(String id) {
        return m_connection.getUser(id);
    }

    @Override
    public Album getAlbum(String id) {
        return m_connection.getAlbum(id);
    }

    @Override
    public Set<User> getUserByName(String name) {
        return m_connection.getUserByName(name);
    }

    private final FlickrConnection m_connection;
}
