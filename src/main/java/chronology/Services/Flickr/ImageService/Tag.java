/*
 * Immutable pair of a tag string and its author, fixed at construction, with a getter only for the
 * tag text.
 */
package chronology.Services.Flickr.ImageService;

/**
 * A tag on a photo and the user who put it there.
 */
public class Tag {
    public Tag(User author, String tag) {
        m_author = author;
        m_tag = tag;
    }

    public String getTag() {
        return m_tag;
    }

    private final User m_author;
    private final String m_tag;
}
