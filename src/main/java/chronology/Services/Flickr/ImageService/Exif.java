/*
 * Immutable record of one Exif entry: tag space, numeric tag, label, and raw and cleaned value
 * strings, all fixed at construction.
 */
package chronology.Services.Flickr.ImageService;

/**
 * One Exif entry of a photo.
 */
public class Exif {
    public Exif(String tag_space, int tag, String label, String raw, String clean) {
        m_tag_space = tag_space;
        m_tag = tag;
        m_label = label;
        m_raw = raw;
        m_clean = clean;
    }

    private final String m_tag_space;
    private final int m_tag;
    private final String m_label;
    private final String m_raw;
    private final String m_clean;
}
