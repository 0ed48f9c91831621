/*
 * Describes one stored rendition of a photo, picked by ImageSize through PhotoInfo.getPhoto, with
 * its pixel width and height and two addresses.
 */
package chronology.Services.Flickr.ImageService;

/**
 * One size of a photo: its image's size, address and page.
 */
public interface Photo {
    enum ImageSize {
        SIZE_SQUARE,
        SIZE_THUMBNAIL,
        SIZE_SMALL,
        SIZE_MEDIUM,
        SIZE_LARGE,
        SIZE_ORIGINAL,
        SIZE_UNKNOWN
    }

    ImageSize getImageSize();

    int getWidth();

    int getHeight();

    /**
     * The address of the image itself.
     */
    String getSource();

    /**
     * The address of the page that shows the image.
     */
    String getUrl();
}
