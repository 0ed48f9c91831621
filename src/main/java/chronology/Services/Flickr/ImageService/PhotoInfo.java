/*
 * Gives a photo's ID, albums, comments, owner, tags, page, title and one Photo per ImageSize. The
 * date taken is a start and end pair rather than a single instant.
 */
package chronology.Services.Flickr.ImageService;

import chronology.Services.Flickr.ImageService.Photo.ImageSize;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A photo of an image service with its information. Data not yet read is loaded from the service
 * on first use.
 */
public interface PhotoInfo {
    String getID();

    Set<Album> getAlbums();

    List<Comment> getComments();

    Date getDateTakenStart();

    Date getDateTakenEnd();

    User getOwner();

    Photo getPhoto(ImageSize size);

    Set<Tag> getTags();

    String getPhotoPage();

    String getTitle();
}
