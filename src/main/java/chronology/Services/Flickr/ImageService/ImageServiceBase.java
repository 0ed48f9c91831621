/*
 * Abstract base that FlickrImageService implements by forwarding to its connection. Callers work
 * only with the User, Album and PhotoInfo interfaces.
 */
package chronology.Services.Flickr.ImageService;

import java.util.List;
import java.util.Set;

/**
 * An image service: users, albums and photo information, searched by conditions.
 */
public abstract class ImageServiceBase {
    /**
     * Returns up to count tags that are used most now.
     */
    public abstract List<String> getHotTags(int count);

    /**
     * Returns the photos that meet the query's conditions, in the query's sort order.
     */
    public abstract List<PhotoInfo> searchPhotoInfos(PhotoInfoQuery query);

    /**
     * Looks up a user by ID, and FlickrImageService passes this and getAlbum straight to its
     * connection.
     */
    public abstract User getUser(String id);

    public abstract Album getAlbum(String id);

    /**
     * Returns the users with this user name; the set is empty when there is none.
     */
    public abstract Set<User> getUserByName(String name);
}
