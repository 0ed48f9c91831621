/*
 * Immutable record of one photo comment, fixed at construction. Owner and text have getters, while
 * the creation date is kept without one.
 */
package chronology.Services.Flickr.ImageService;

import java.util.Date;

/**
 * A comment on a photo: who wrote it, when, and its text.
 */
public class Comment {
    public Comment(User owner, Date create_date, String comment) {
        m_owner = owner;
        m_create_date = create_date;
        m_comment = comment;
    }

    public User getOwner() {
        return m_owner;
    }

    public String getComment() {
        return m_comment;
    }

    private final User m_owner;
    private final Date m_create_date;
    private final String m_comment;
}
