/*
 * Collects the conditions that searchPhotoInfos reads through the getters. Only tags, description,
 * taken dates, count and sort order can be set, and each setter simply overwrites the previous
 * value.
 */
package chronology.Services.Flickr.ImageService;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The conditions of a photo search. A condition left unset does not narrow the search.
 */
public class PhotoInfoQuery {
    public enum SortType {
        DATE_UPLOAD_ASC,
        DATE_UPLOAD_DESC,
        DATE_TAKEN_ASC,
        DATE_TAKEN_DESC,
        SCORE_ASC,
        SCORE_DESC
    }

    public PhotoInfoQuery() {
    }

    public void addTagCondition(String tag) {
        // Tags keep the order they were added in, and adding the same tag twice has no effect.
        m_tags.add(tag);
    }

    /**
     * Never null; empty when no tag is a condition.
     */
    public Set<String> getTagConditions() {
        // The result is a read-only view, so tags added later also appear in a set obtained
        // earlier.
        return Collections.unmodifiableSet(m_tags);
    }

    /**
     * No caller sets a title condition, so this is always null.
     */
    public String getTitleCondition() {
        return null;
    }

    public void setDescriptionCondition(String description) {
        m_description = description;
    }

    public String getDescriptionCondition() {
        return m_description;
    }

    /**
     * No caller sets upload date conditions, so this and getMaxDateUploadCondition are always null.
     */
    public Date getMinDateUploadCondition() {
        return null;
    }

    public Date getMaxDateUploadCondition() {
        return null;
    }

    public void setMinDateTakenCondition(Date date) {
        // A null date leaves that end of the taken range open.
        m_min_date_taken = date;
    }

    public Date getMinDateTakenCondition() {
        return m_min_date_taken;
    }

    public void setMaxDateTakenCondition(Date date) {
        m_max_date_taken = date;
    }

    public Date getMaxDateTakenCondition() {
        return m_max_date_taken;
    }

    public void setNumCondition(int num) {
        m_num = num;
    }

    /**
     * The most photos to return.
     */
    public int getNumCondition() {
        return m_num;
    }

    public void setSortType(SortType sort_type) {
        m_sort_type = sort_type;
    }

    public SortType getSortType() {
        return m_sort_type;
    }

    private final Set<String> m_tags = new LinkedHashSet<String>();
    private String m_description = null;
    private Date m_min_date_taken = null;
    private Date m_max_date_taken = null;
    /**
     * Without a setNumCondition call, a search asks for at most 100 photos. The value is not
     * checked, so zero or a negative number is stored as is.
     */
    private int m_num = 100;
    private SortType m_sort_type = SortType.SCORE_DESC;
}
