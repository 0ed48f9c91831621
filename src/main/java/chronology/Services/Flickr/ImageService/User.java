/*
 * Gives a user's ID, name, photo page and public photos, plus write-lock calls. Each true
 * tryWriteLock must be paired with exactly one writeUnlock.
 */
package chronology.Services.Flickr.ImageService;

import java.util.List;

/**
 * A user of an image service. Data not yet read is loaded from the service on first use.
 */
public interface User {
    /**
     * Drops this user from the pool of live objects.
     */
    void destroy();

    boolean tryWriteLock();

    void writeUnlock();

    String getID();

    String getName();

    String getUserPhotoPage();

    List<PhotoInfo> getPublicPhotos();
}
