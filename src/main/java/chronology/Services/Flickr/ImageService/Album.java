/*
 * Gives an album's ID, title and photos, and FlickrAlbum loads the last two on first request.
 */
package chronology.Services.Flickr.ImageService;

import java.util.List;

/**
 * An album of photos. Albums are ordered by ID.
 */
public interface Album extends Comparable<Album> {
    String getID();

    String getTitle();

    List<PhotoInfo> getPhotos();
}
