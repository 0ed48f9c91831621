/*
 * Holds one rendition of a photo: its size category, pixel width and height, and two strings, all
 * fixed at construction and returned unchanged by the Photo getters.
 */
package chronology.Services.Flickr.ImageService.Flickr;

import chronology.Services.Flickr.ImageService.Photo;

class FlickrPhoto implements Photo {
    /**
     * Values are stored as given, with no checks, so null strings and zero or negative sizes are
     * kept as they are.
     */
    FlickrPhoto(ImageSize image_size, int width, int height, String source, String url) {
        m_image_size = image_size;
        m_width = width;
        m_height = height;
        m_source = source;
        m_url = url;
    }

    @Override
    public ImageSize getImageSize() {
        return m_image_size;
    }

    @Override
    public int getWidth() {
        return m_width;
    }

    @Override
    public int getHeight() {
        return m_height;
    }

    @Override
    public String getSource() {
        return m_source;
    }

    @Override
    public String getUrl() {
        return m_url;
    }

    private final ImageSize m_image_size;

    private final int m_width;
    private final int m_height;

    private final String m_source;
    private final String m_url;
}
