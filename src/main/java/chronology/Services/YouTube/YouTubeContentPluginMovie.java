/*
 * Wraps one YouTube video feed entry as a content plugin. Dates, ID, title, author and page links
 * are read from the entry. The author name, the author profile URI and the thumbnail are fetched
 * on first use and then kept in fields. Profile lookups and comment fetches go through the service
 * plugin passed to the constructor. Ordering, equality and hashing all use the entry ID. Two inner
 * iterators hand out a fixed number of batches: comments in one step, and related groups in two
 * steps (author users first, then keyword tags).
 */
package chronology.Services.YouTube;

import chronology.Model.MusicAlbumInfo;
import chronology.ServicePlugin.Comment;
import chronology.ServicePlugin.ContentPluginIF;
import chronology.ServicePlugin.GroupPluginIF;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.Link;
import com.google.gdata.data.Person;
import com.google.gdata.data.TextConstruct;
import com.google.gdata.data.media.mediarss.MediaKeywords;
import com.google.gdata.data.media.mediarss.MediaThumbnail;
import com.google.gdata.data.youtube.UserProfileEntry;
import com.google.gdata.data.youtube.VideoEntry;
import com.google.gdata.data.youtube.YouTubeMediaGroup;

import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

public class YouTubeContentPluginMovie implements ContentPluginIF, Comparable<YouTubeContentPluginMovie>
{
    
    /**
     * Keeps both references for later lookups. Most getters check for a null entry and then return
     * null, an empty string or false instead of reading it.
     */
    YouTubeContentPluginMovie(YouTubeServicePlugin service_plugin, VideoEntry video_entry)
    {
        m_service_plugin = service_plugin;
        m_video_entry = video_entry;
    }

    @Override
    public MusicAlbumInfo getAlbum_info()
    {
        // A video carries no album data, so this always returns null.
        return null;
    }

    @Override
    public boolean canSave()
    {
        return true;
    }
    
    @Override
    public Iterator<List<Comment>> createRelatedCommentsIterator()
    {
        // Each call builds a fresh iterator with its own done flag, so the comments can be fetched
        // again by asking for a new iterator.
        return new YouTubeContentPluginMovieCommentIterator(m_video_entry);
    }

    @Override
    public Iterator<List<GroupPluginIF>> createRelatedGroupsIterator()
    {
        return new YouTubeContentPluginMovieRelatedGroupsIterator(m_video_entry);
    }
    
    /**
     * <P>接続コンテンツ プラグインの時刻を取得します。</P>
     * <P>時刻がない場合 <B>null</B> になります。</P>
     *
     * @return <p>接続コンテンツ プラグインの時刻を返します。</p>
     */
    public Date getStartDate()
    {
        // The recorded time is preferred and the published time is the fallback. The result is
        // null when the entry is null or has neither time.
        Date result = null;
        
        if (m_video_entry != null)
        {
            DateTime date_time = m_video_entry.getRecorded();
            if (date_time == null)
            {
                date_time = m_video_entry.getPublished();
            }
            if (date_time != null)
            {
                // DateTime.getValue gives milliseconds since the epoch, which is the unit the Date
                // constructor expects.
                result = new Date(date_time.getValue());
            }
        }
        
        return result;
    }
    
    /**
     * <P>接続コンテンツ プラグインの時刻を取得します。</P>
     * <P>時刻がない場合 <B>null</B> になります。</P>
     *
     * @return <p>接続コンテンツ プラグインの時刻を返します。</p>
     */
    public Date getEndDate()
    {
        // Uses the same recorded-then-published choice as getStartDate, so a video is a single
        // instant and its start and end are always equal.
        Date result = null;
        
        if (m_video_entry != null)
        {
            DateTime date_time = m_video_entry.getRecorded();
            if (date_time == null)
            {
                date_time = m_video_entry.getPublished();
            }
            if (date_time != null)
            {
                result = new Date(date_time.getValue());
            }
        }
        
        return result;
    }
    
    /**
     * <P>インターネットコンテンツからコンテンツを一意に指定するためのIDを取得する</P>
     * @return コンテンツを一意に指定するためのID
     */
    public String getID()
    {
        String result = null;
        
        if (m_video_entry != null)
        {
            result = m_video_entry.getId();
        }
        
        return result;
    }

    /**
     * @return image for thumbnail
     */
    public Image getThumbnail()
    {
        // The thumbnail is loaded lazily from the first listed thumbnail URL. While the field is
        // still null, whether because of an earlier IOException or an undecodable image, each call
        // tries the download again.
        if (m_thumbnail == null && m_video_entry != null)
        {
            final YouTubeMediaGroup media_group = m_video_entry.getMediaGroup();
            if (media_group != null)
            {
                final List<MediaThumbnail> thumbnails = media_group.getThumbnails();
                if (!thumbnails.isEmpty())
                {
                    final MediaThumbnail thumbnail = thumbnails.get(0);
                    try
                    {
                        final URL url = new URL(thumbnail.getUrl());
                        final URLConnection url_connection = url.openConnection();
                        // The try-with-resources block closes the stream even when decoding
                        // throws.
                        try (final InputStream is = new BufferedInputStream(url_connection.getInputStream()))
                        {
                            // ImageIO.read returns null when no registered reader can decode the
                            // data. In that case the field stays null.
                            m_thumbnail = ImageIO.read(is);
                        }
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        return m_thumbnail;
    }
    
    /**
     * @return image for full size
     */
    public Image getImage()
    {
        // Never downloads anything and relies only on the cached thumbnail, so this returns null
        // until getThumbnail has loaded one. Image.getWidth(null) returns -1 while the size is not
        // yet known, which the positive check rules out. For example, a 120x90 thumbnail gives a
        // 240x180 scaled image.
        Image result = null;
        if (m_thumbnail != null)
        {
            final int width = m_thumbnail.getWidth(null);
            final int height = m_thumbnail.getHeight(null);
            if (width > 0 && height > 0)
            {
                result = m_thumbnail.getScaledInstance(width * 2, height * 2, Image.SCALE_SMOOTH);
            }
        }
        
        return result;
    }
    
    /**
     * @return video page URI
     */
    public URI getRelatedURI()
    {
        // The entry's HTML link href is parsed into a URI. A syntax error is printed and the
        // result stays null.
        URI result = null;
        if (m_video_entry != null)
        {
            final Link html_link = m_video_entry.getHtmlLink();
            try
            {
                result = new URI(html_link.getHref());
            } catch (URISyntaxException e)
            {
                e.printStackTrace();
            }
        }
        
        return result;
    }
    
    /**
     * @return video title
     */
    public String getTitle()
    {
        // Returns an empty string, not null, when there is no entry.
        String result = "";
        if (m_video_entry != null)
        {
            final TextConstruct text_construct = m_video_entry.getTitle();
            result = text_construct.getPlainText();
        }
        
        return result;
    }

    /**
     * @return user name
     */
    public String getUserName()
    {
        // The field is set to an empty string before the lookup. After the first call, even when
        // there are no authors, the lookup is never repeated. Only the first author's name is
        // used.
        if (m_user_name == null)
        {
            m_user_name = "";
            if (m_video_entry != null)
            {
                final List<Person> persons = m_video_entry.getAuthors();
                if (!persons.isEmpty())
                {
                    final Person person = persons.get(0);
                    m_user_name = person.getName();
                }
            }
        }
        
        return m_user_name;
    }
    
    /**
     * @return social web profile URI
     */
    public URI getUserRelatedURI()
    {
        // Only the first author is looked up, through the service plugin. While no profile is
        // found or its link does not parse, the field stays null and each call retries the lookup.
        if (m_user_related_uri == null && m_video_entry != null)
        {
            final List<Person> persons = m_video_entry.getAuthors();
            if (!persons.isEmpty())
            {
                final Person person = persons.get(0);
                final UserProfileEntry profile = m_service_plugin.getUserProfileEntryByPerson(person);
                if (profile != null)
                {
                    final Link user_link = profile.getHtmlLink();
                    try
                    {
                        m_user_related_uri = new URI(user_link.getHref());
                    } catch (URISyntaxException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        return m_user_related_uri;
    }
    
    /**
     * Both play range bounds are zero for a video.
     */
    public long getPlay_range_L()
    {
        return 0;
    }
    
    public long getPlay_range_R()
    {
        return 0;
    }

    
    /**
     * 時系列イベント プラグインの比較を行ないます。<BR><BR>
     * String.compareToでIDを比較します。<BR>
     *
     * @param movie 比較対象になる時系列イベント プラグインを設定します。
     * @return String.compareTo の比較結果を返します。
     */
    @Override
    public int compareTo(final YouTubeContentPluginMovie movie)
    {
        // Orders movies by ID string. The TreeSets built by the group plugins use this ordering,
        // so two movies with the same ID collapse into one element there. The method needs getID
        // to be non-null on both sides.
        return getID().compareTo(movie.getID());
    }

    /**
     * YouTubeContentPluginMovie object equals method, compares the movie IDs
     *
     * @param obj object to compare
     * @return return value is true equal, false not equal
     */
    @Override
    public boolean equals(final Object obj)
    {
        // Equality by ID matches compareTo and hashCode, so hashed and sorted collections agree on
        // duplicates.
        if (this == obj)
        {
            return true;
        }
        
        if (obj instanceof YouTubeContentPluginMovie)
        {
            final YouTubeContentPluginMovie other = (YouTubeContentPluginMovie) obj;
            return other.getID().equals(getID());
        }
        return false;
    }
    
    /**
     * YouTubeContentPluginMovie object use hashCode method
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        return getID().hashCode();
    }

    /**
     * The tags go into a sorted set, so adding the same tag twice has no effect. These tags are
     * kept apart from the entry's own keywords.
     */
    void addTag(final String tag)
    {
        m_tags.add(tag);
    }
    
    boolean isIncludeTag(final String tag)
    {
        return m_tags.contains(tag);
    }
    
    /**
     * An exact, case-sensitive match against the entry's media keyword list. The result is false
     * when the media group or keywords are absent.
     */
    boolean isIncludeKeyword(final String keyword)
    {
        boolean result = false;
        if (m_video_entry != null)
        {
            final YouTubeMediaGroup media_group = m_video_entry.getMediaGroup();
            if (media_group != null)
            {
                final MediaKeywords media_keywords = media_group.getKeywords();
                if (media_keywords != null)
                {
                    final List<String> keywords = media_keywords.getKeywords();
                    result = keywords.contains(keyword);
                }
            }
        }
        
        return result;
    }
    
    /**
     * The profile link only has to exist with a non-null href. The match itself uses each author's
     * URI, which must end with user_id. For example, with user_id "alice", the URI "x/alice" gives
     * the substring "alice" and matches. The URI "x/alice2" gives "alice2" and does not match. The
     * loop checks every author, and once result is true it stays true.
     */
    boolean isIncludeUser(final UserProfileEntry profile_entry, final String user_id)
    {
        boolean result = false;
        if (m_video_entry != null)
        {
            final Link link = profile_entry.getHtmlLink();
            if (link != null)
            {
                final String user_href = link.getHref();
                if (user_href != null)
                {
                    final List<Person> persons = m_video_entry.getAuthors();
                    for (Person person : persons)
                    {
                        String compare_person = person.getUri();
                        final int user_id_index = compare_person.lastIndexOf(user_id);
                        if (user_id_index >= 0)
                        {
                            compare_person = compare_person.substring(user_id_index);
                            if (user_id.equals(compare_person))
                            {
                                result = true;
                            }
                        }
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * A single-step iterator: the first next fetches every comment through the service plugin,
     * after which hasNext is false.
     */
    private class YouTubeContentPluginMovieCommentIterator implements Iterator<List<Comment>>
    {

        YouTubeContentPluginMovieCommentIterator(final VideoEntry video_entry)
        {
            m_video_entry = video_entry;
        }
        
        @Override
        public boolean hasNext()
        {
            return mb_search_end == false;
        }

        @Override
        public List<Comment> next()
        {
            List<Comment> result = null;
            if (mb_search_end)
            {
                // A call after the end trips the assertion only when assertions are enabled.
                // Otherwise it returns null.
                assert (false);
            }
            else
            {
                result = m_service_plugin.getComments(m_video_entry);
                mb_search_end = true;
            }
            return result;
        }

        @Override
        public void remove()
        {
        }
        
        private final VideoEntry m_video_entry;
        private boolean mb_search_end = false;
        
    }
    
    /**
     * A two-step iterator. The first next returns user groups and the second returns tag groups,
     * after which hasNext is false.
     */
    private class YouTubeContentPluginMovieRelatedGroupsIterator implements Iterator<List<GroupPluginIF>>
    {

        YouTubeContentPluginMovieRelatedGroupsIterator(final VideoEntry video_entry)
        {
            m_video_entry = video_entry;
        }
        
        @Override
        public boolean hasNext()
        {
            if (mb_search_tag && mb_search_user)
            {
                return false;
            }
            return true;
        }

        @Override
        public List<GroupPluginIF> next()
        {
            final List<GroupPluginIF> result = new ArrayList<GroupPluginIF>();
            // One user group is made per author whose profile the service plugin resolves. Authors
            // without a profile are skipped, so this batch can be empty.
            if (mb_search_user == false)
            {
                final List<Person> persons = m_video_entry.getAuthors();
                for (Person person : persons)
                {
                    final UserProfileEntry profile_entry = m_service_plugin.getUserProfileEntryByPerson(person);
                    if (profile_entry != null)
                    {
                        final GroupPluginIF group_plugin = new YouTubeGroupPluginUser(m_service_plugin, profile_entry.getUsername());
                        result.add(group_plugin);
                    }
                }
                mb_search_user = true;
                return result;
            }
            else if (mb_search_tag == false )
            {
                // Each media keyword of the entry becomes a tag group, not a keyword group. A
                // missing media group or keyword list gives an empty batch.
                final YouTubeMediaGroup media_group = m_video_entry.getMediaGroup();
                if (media_group != null)
                {
                    final MediaKeywords keywords = media_group.getKeywords();
                    if (keywords != null)
                    {
                        for (String keyword : keywords.getKeywords())
                        {
                            final GroupPluginIF group_plugin = new YouTubeGroupPluginTag(m_service_plugin, keyword);
                            result.add(group_plugin);
                        }
                    }
                }
                mb_search_tag = true;
            }
            else
            {
                // A third call returns an empty list when assertions are disabled.
                assert (false);
            }
            return result;
        }

        @Override
        public void remove()
        {
        }
        
        private final VideoEntry m_video_entry;
        private boolean mb_search_user = false;
        private boolean mb_search_tag = false;
        
    }

    /**
     * The service plugin is shared with the inner iterators, which reach it through the outer
     * instance.
     */
    private final YouTubeServicePlugin m_service_plugin;
    private final VideoEntry m_video_entry;
    private String m_user_name = null;
    private URI m_user_related_uri = null;
    private Image m_thumbnail = null;
    /**
     * Filled only by addTag and checked by isIncludeTag. The set is sorted and holds no
     * duplicates.
     */
    private final Set<String> m_tags = new TreeSet<String>();

}
