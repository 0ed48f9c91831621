package chronology.Services.Picasa;

import chronology.ServicePlugin.Comment;
import chronology.ServicePlugin.GroupPluginIF;
import chronology.ServicePlugin.SearchMenuPluginIF;
import chronology.ServicePlugin.ServicePluginIF;

import com.google.gdata.client.photos.PicasawebService;
import com.google.gdata.data.Link;
import com.google.gdata.data.Person;
import com.google.gdata.data.photos.AlbumFeed;
import com.google.gdata.data.photos.CommentEntry;
import com.google.gdata.data.photos.PhotoEntry;
import com.google.gdata.data.photos.PhotoFeed;
import com.google.gdata.data.photos.TagEntry;
import com.google.gdata.util.ServiceException;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

// Picasa service plugin
public class PicasaServicePlugin implements ServicePluginIF
{
    // Maximum display contents number
    private static final int MAX_DISPLAY_CONTENTS = 50;

    // Maximum cache contents number
    private static final int MAX_CACHE_CONTENTS = 300;

    // Photo page size by keyword
    private static final int  PAGE_SIZE_PHOTO_BY_KEYWORD = 100;

    // Photo page size by album
    private static final int  PAGE_SIZE_PHOTO_BY_ALBUM = 100;

    // Tag page size
    private static final int  PAGE_SIZE_TAG = 100;

    // Comment page size
    private static final int  PAGE_SIZE_COMMENT = 100;


    /*---- Plugin information ----*/
    // This service ID
    private static final String SERVICE_ID = "Picasa";

    // This service formal name key
    private static final String SERVICE_FORMAL_NAME_KEY = "ServiceName";

    // This service name
    private static final String SERVICE_NAME = "Picasa";

    // Service related URI
    private static final String SERVICE_RELATED_URI = "http://picasaweb.google.com/";

    // Service image resource name
    private static final String SERVICE_IMAGE_RESOURCE
        = "/chronology/Services/Picasa/res/image/PicasaLogo.png";


    /*---- Web link information ----*/
    // Web link icon resource name for normal state
    private static final String WEB_LINK_ICON_RESOURCE_NORMAL
        = "/chronology/Services/Picasa/res/image/WebLink_Icon_Nr.png";

    // Web link icon resource name for highlight state
    private static final String WEB_LINK_ICON_RESOURCE_HIGHLIGHT
        = "/chronology/Services/Picasa/res/image/WebLink_Icon_Hi.png";

    // Web link icon resource name for press state
    private static final String WEB_LINK_ICON_RESOURCE_PRESS
        = "/chronology/Services/Picasa/res/image/WebLink_Icon_Hi.png";

    // Web link icon resource name for disable state
    private static final String WEB_LINK_ICON_RESOURCE_DISABLE
        = "/chronology/Services/Picasa/res/image/WebLink_Icon_Nr.png";


    /*---- Search menu information ----*/
    // Search menu icon resource name for normal state
    private static final String SEARCH_MENU_ICON_RESOURCE_NORMAL
        = "/chronology/Services/Picasa/res/image/WebLink_Icon_Nr.png";

    // Search menu icon resource name for highlight state
    private static final String SEARCH_MENU_ICON_RESOURCE_HIGHLIGHT
        = "/chronology/Services/Picasa/res/image/WebLink_Icon_ServiceSelectWindow.png";


    /*---- Service instances ----*/
    // Service logo image(Singleton)
    private Image m_service_image = null;

    // Web link icon images(Singleton)
    private final EnumMap<ButtonIconType, Image> m_web_link_icons
        = new EnumMap<ButtonIconType, Image>(ButtonIconType.class);

    // Search menu images(Singleton)
    private final EnumMap<FocusIconType, Image> m_search_menu_icons
        = new EnumMap<FocusIconType, Image>(FocusIconType.class);

    // Service object
    private final PicasawebService m_service = new PicasawebService("ExampleVendor-xChronology-1");

    // Image content cache
    private final PicasaContentCache m_image_cache = new PicasaContentCache(MAX_CACHE_CONTENTS);


    /**
    * Get order
    * @return order
    */
    public int getOrder()
    {
        return 17000;
    }


    /**
    * Get search menus
    * @return search menus
    * @see SearchMenuPluginIF
    */
    public SearchMenuPluginIF[] getSearchMenus()
    {
        // New menu instances are built on every call, with e-mail search before keyword search.
        SearchMenuPluginIF[] result
            = { new PicasaSearchMenuPluginEMail(this), new PicasaSearchMenuPluginKeyword(this) };
        return result;
    }


    /**
    * Get maximum contents number that can be displayed
    * @return maximum contents number
    */
    public int getMaxDisplayContents()
    {
        return MAX_DISPLAY_CONTENTS;
    }


    /**
    * Get service image
    * @return image, If not found, return null
    */
    public Image getServiceImage()
    {
        Image result = m_service_image;

        // Loaded on first use. If the read throws or yields null, nothing usable is kept and the
        // next call tries again.
        if(result == null)
        { // First
            // Load service logo image
            try (InputStream image_input_stream = PicasaServicePlugin.class.getResourceAsStream(SERVICE_IMAGE_RESOURCE))
            {
                result = javax.imageio.ImageIO.read(image_input_stream);

                // Store in instance
                m_service_image = result;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
    * Get service ID
    * @return service ID
    */
    public String getServiceID()
    {
        return SERVICE_ID;
    }


    /**
    * Get service formal name
    * @param locale locale information
    * @return service formal name
    */
    public String getServiceFormalName(Locale locale)
    {
        // getBundle and getString throw MissingResourceException when the bundle or key is absent
        // for this locale and its fallbacks.
        ResourceBundle resource_bundle
            = ResourceBundle.getBundle(PicasaCommon.LANGUAGE_RESOURCE
                                           , locale );

        return resource_bundle.getString(SERVICE_FORMAL_NAME_KEY);
    }


    /**
    * Get service name
    * @return service name
    */
    public String getServiceName()
    {
        return SERVICE_NAME;
    }


    /**
    * Get web link icon
    * @param type web link icon type
    * @return icon image
    */
    public Image getWebLinkIcon(ButtonIconType type)
    {

        Image result = m_web_link_icons.get(type);
        // A null in the map reads as not loaded yet, so a failed or null read is retried on the
        // next call.
        if(result == null)
        { // Not read yet
            String resource_name = WEB_LINK_ICON_RESOURCE_NORMAL;
            switch(type)
            {
                case NORMAL:
                    resource_name = WEB_LINK_ICON_RESOURCE_NORMAL;
                    break;
                case HIGHLIGHT:
                    resource_name = WEB_LINK_ICON_RESOURCE_HIGHLIGHT;
                    break;
                // Pressed and disabled states reuse the highlight and normal images, but each type
                // is read and cached separately.
                case PRESS:
                    resource_name = WEB_LINK_ICON_RESOURCE_PRESS;
                    break;
                case DISABLE:
                    resource_name = WEB_LINK_ICON_RESOURCE_DISABLE;
                    break;
                // Any other type keeps the normal image.
                default:
                    // no operation
                    break;
            }

            try (InputStream image_input_stream = PicasaServicePlugin.class.getResourceAsStream(resource_name))
            {
                result = javax.imageio.ImageIO.read(image_input_stream);

                // Store
                m_web_link_icons.put(type, result);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
    * Get search menu icon
    * @param type search menu icon type
    * @return icon image
    */
    public Image getSearchMenuIcon(FocusIconType type)
    {
        Image result = m_search_menu_icons.get(type);
        if(result == null)
        { // Not read yet
            String resource_name = SEARCH_MENU_ICON_RESOURCE_NORMAL;
            switch(type)
            {
                case NORMAL:
                    resource_name = SEARCH_MENU_ICON_RESOURCE_NORMAL;
                    break;
                case HIGHLIGHT:
                    resource_name = SEARCH_MENU_ICON_RESOURCE_HIGHLIGHT;
                    break;
                // Types other than NORMAL and HIGHLIGHT use the normal image.
                default:
                    // no operation
                    break;
            }

            try (InputStream image_input_stream = PicasaServicePlugin.class.getResourceAsStream(resource_name))
            {
                result = javax.imageio.ImageIO.read(image_input_stream);

                // Store
                m_search_menu_icons.put(type, result);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
    * Get service related URI
    * @return service related URI
    */
    public URI getServiceRelatedURI()
    {
        URI result = null;
        try
        {
            // The constant is a well-formed URI, so the null return is only reached if it is
            // edited into an invalid one.
            result = new URI(SERVICE_RELATED_URI);
        }
        catch (URISyntaxException e)
        { // Error occurred

            e.printStackTrace();
        }
        return result;
    }


    /**
    * Get version
    * @return version
    */
    public int getVersion()
    {
        return 0;
    }


    /**
    * Create group plugin
    * @param groupData group plugin data
    * @return group plugin, If not found, return null
    */
    public GroupPluginIF createGroupPlugin(Map<String, String> groupData)
    {
        GroupPluginIF result = null;
        String class_value = groupData.get(PicasaCommon.GROUP_CLASS_KEY);
        String id_value = groupData.get(PicasaCommon.GROUP_ID_KEY);
        // Both class and id are required, and a missing key or unknown class returns null.
        // groupData itself must not be null.
        if(class_value != null && id_value != null)
        {
            // Switch by class
            if(class_value.equals(PicasaGroupPluginKeyword.getClassID()))
            { // PicasaGroupPluginKeyword class
                result = new PicasaGroupPluginKeyword(this, id_value);
            }
            else if(class_value.equals(PicasaGroupPluginAlbum.getClassID()))
            { // PicasaGroupPluginAlbum class
                final String user_id_value = groupData.get(PicasaCommon.USER_ID_KEY);

                // user_id is optional in the data and is passed on as null when absent.
                result = new PicasaGroupPluginAlbum(this, user_id_value, id_value);
            }
            else if(class_value.equals(PicasaGroupPluginUser.getClassID()))
            { // PicasaGroupPluginUser class
                result = new PicasaGroupPluginUser(this, id_value);
            }
        }
        return result;
    }


    /**
    * Initialize setting
    * @param settingData setting data
    */
    public void initialize(Map<String, String> settingData)
    {
        // PicasaServicePlugin information is not used by this method.
    }


    /**
    * Get setting dialogs data
    * @param filename      file name
    * @param dialogData    dialog data
    */
    public void getSettingDialogData(String filename, Map<String, String> dialogData)
    {
        // PicasaServicePlugin information is not used by this method.
    }


    /**
    * Reflect setting
    * @param dialogData dialog data
    * @return setting data after modification
    */
    public Map<String, String> reflectSetting(Map<String, String> dialogData)
    {
        // PicasaServicePlugin information is not used by this method.
        return dialogData;
    }


    /**
    * Get Photo feed by album ID
    * @param user_id ID of Photo user
    * @param album_id ID of Photo album
    * @return Photo feed, If not found, return null
    */
    PhotoFeed getPhotoFeed(String user_id, String album_id)
    {
        PhotoFeed result = null;
        try
        {
            // URL
            URL url = new URL("http://picasaweb.google.com/data/feed/api/"
                              + "user/" + URLEncoder.encode(user_id, "UTF-8")
                              + "/albumid/" + URLEncoder.encode(album_id, "UTF-8")
                              + "?kind=photo"+ "&max-results=0");
            // max-results=0 asks for the feed's metadata without any photo entries.
            result = m_service.getFeed(url, PhotoFeed.class);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ServiceException e)
        {
            e.printStackTrace();
        }
        return result;
    }


    /**
    * Get cached Image contents by album ID
    * @param begin begin date
    * @param end   end date
    * @param user_id ID of Photo user
    * @param album_id ID of Photo album
    * @return Image contents
    */
    synchronized Set<PicasaContentPluginImage> getCachedImageContentsByAlbumId(Date begin, Date end, String user_id, String album_id)
    {
        // Always returns a new set, empty when nothing matches. begin and end must not be null.
        Set<PicasaContentPluginImage> result = new TreeSet<PicasaContentPluginImage>();

        for(PicasaContentPluginImage image: m_image_cache.getItems())
        {
            Date content_start = image.getStartDate();
            Date content_end = image.getEndDate();

            // Overlap test with strict bounds: an item counts when it starts before end and ends
            // after begin, so one that only touches a bound is left out. Items with a missing
            // start or end are skipped.
            if(content_start != null && content_end != null
               && end.after(content_start) && content_end.after(begin))
            { // Contents is included in date period
                if(image.isIncludeAlbum(user_id, album_id))
                { // For this Photo user/album
                    result.add(image);
                }
            }
        }
        return result;
    }


    /**
    * Get Image contents from Web by album ID
    * @param begin begin date
    * @param end   end date
    * @param user_id ID of Photo user
    * @param album_id ID of Photo album
    * @param page_no    page number
    * @return Image contents, If not found, return null
    */
    public Set<PicasaContentPluginImage> getWebImageContentsByAlbumId(Date begin, Date end, String user_id, String album_id, int page_no)
    {
        // Stays null on any caught error as well as past the last page.
        Set<PicasaContentPluginImage> result = null;

        // Pages are zero-based while start-index is one-based: with 100 per page, page 0 asks from
        // entry 1 and page 2 from entry 201. user_id, album_id, begin and end must not be null,
        // since URLEncoder.encode and Date.after throw NullPointerException, which is not caught
        // here.
        try
        {
            // Get Photo feed
            URL url = new URL("http://picasaweb.google.com/data/feed/api/"
                              + "user/" + URLEncoder.encode(user_id, "UTF-8")
                              + "/albumid/" + URLEncoder.encode(album_id, "UTF-8")
                              + "?kind=photo"+ "&max-results=" + PAGE_SIZE_PHOTO_BY_ALBUM
                              + "&start-index=" + ((page_no * PAGE_SIZE_PHOTO_BY_ALBUM) + 1)); // Page
            PhotoFeed photo_feed = m_service.getFeed(url, PhotoFeed.class);

            // A null result means the page lies past the end. With 250 total results, page 2 still
            // returns a set (250 > 200), while page 3 returns null (250 > 300 is false).
            if(photo_feed.getTotalResults() > (page_no * PAGE_SIZE_PHOTO_BY_ALBUM))
            { // Results are found
                result = new TreeSet<PicasaContentPluginImage>(); // New Image set
                final List<PhotoEntry> entries = photo_feed.getEntries(PhotoEntry.class);
                for(PhotoEntry entry: entries)
                {
                    // Taken time
                    Date content_time = null;
                    try
                    {
                        content_time = entry.getTimestamp();

                        // Only photos strictly inside begin and end are kept. A timestamp equal to
                        // either bound is dropped, as is a photo with no timestamp.
                        if(content_time != null && end.after(content_time) && content_time.after(begin))
                        { // Contents is included in date period
                            PicasaContentPluginImage image = new PicasaContentPluginImage(this);
                            image.setPhotoEntry(entry);

                            // User information
                            final List<Person> persons = photo_feed.getAuthors();
                            // The author comes from the album feed, not from each photo, so every
                            // image gets the feed's first author name and URI along with the given
                            // user_id.
                            if(!persons.isEmpty())
                            {
                                Person person = persons.get(0);
                                image.setUserId(user_id);
                                image.setUserName(person.getName());
                                try
                                {
                                    URI uri = new URI(person.getUri());
                                    image.setUserRelatedUri(uri);
                                }
                                catch (URISyntaxException e)
                                {
                                    // Not care URI setting error
                                    e.printStackTrace();
                                }
                            }

                            // Cache
                            // Locks the plugin instance, the same monitor held by the synchronized
                            // cache lookups, so a lookup does not iterate the set while it is being
                            // checked or changed.
                            synchronized(this)
                            {
                                if(!m_image_cache.contains(image))
                                {
                                    // Store to cache
                                    m_image_cache.addCache(image);
                                    // Images already cached are left out of the result, so the set
                                    // holds only newly cached photos and can be empty even when the
                                    // page has entries.
                                    result.add(image);
                                }
                            }
                        }
                    }
                    catch (ServiceException e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ServiceException e)
        {
            e.printStackTrace();
        }

        return result;
    }


    /**
    * Get album feed by user ID
    * @param user_id ID of Photo user
    * @return Album feed, If not found, return null
    */
    AlbumFeed getAlbumFeed(String user_id)
    {
        AlbumFeed result = null;
        try
        {
            URL albumfeed_url = new URL("http://picasaweb.google.com/data/feed/api/"
                                            + "user/" + URLEncoder.encode(user_id, "UTF-8")
                                            + "?kind=album");
            // No max-results is given, so the number of albums returned is whatever the service's
            // default page holds.
            result = m_service.getFeed(albumfeed_url, AlbumFeed.class);
        }
        catch (IOException e)
        { // Error occurred
            e.printStackTrace();
        }
        catch (ServiceException e)
        { // Error occurred
            e.printStackTrace();
        }
        return result;
    }


    /**
    * Get no entry album feed by user ID
    * @param user_id ID of Photo user
    * @return Album feed, If not found, return null
    */
    AlbumFeed getNoEntryAlbumFeed(String user_id)
    {
        AlbumFeed result = null;
        try
        {
            URL albumfeed_url = new URL("http://picasaweb.google.com/data/feed/api/"
                                            + "user/" + URLEncoder.encode(user_id, "UTF-8")
                                            + "?kind=album"
                                            + "&max-results=0");
            // max-results=0 asks for the album feed's metadata without any album entries.
            result = m_service.getFeed(albumfeed_url, AlbumFeed.class);
        }
        catch (IOException e)
        { // Error occurred
            e.printStackTrace();
        }
        catch (ServiceException e)
        { // Error occurred
            e.printStackTrace();
        }
        return result;
    }


    /**
    * Get cached Image contents by user ID
    * @param begin begin date
    * @param end   end date
    * @param user_id ID of Photo user
    * @return Image contents
    */
    synchronized Set<PicasaContentPluginImage> getCachedImageContentsByUserId(Date begin, Date end, String user_id)
    {
        Set<PicasaContentPluginImage> result = new TreeSet<PicasaContentPluginImage>();

        for(PicasaContentPluginImage image: m_image_cache.getItems())
        {
            Date content_start = image.getStartDate();
            Date content_end = image.getEndDate();

            // Same strict overlap test as the album lookup, filtered by user instead.
            if(content_start != null && content_end != null
               && end.after(content_start) && content_end.after(begin))
            { // Contents is included in date period
                if(image.isIncludeUser(user_id))
                { // For this Photo user
                    result.add(image);
                }
            }
        }
        return result;
    }


    /**
    * Get cached Image contents by keyword
    * @param begin begin date
    * @param end   end date
    * @param keyword keyword
    * @return Image contents
    */
    synchronized Set<PicasaContentPluginImage> getCachedImageContentsByKeyword(Date begin, Date end, String keyword)
    {
        Set<PicasaContentPluginImage> result = new TreeSet<PicasaContentPluginImage>();

        for(PicasaContentPluginImage image: m_image_cache.getItems())
        {
            Date content_start = image.getStartDate();
            Date content_end = image.getEndDate();

            // Same strict overlap test as the album lookup, filtered by keyword instead.
            if(content_start != null && content_end != null
               && end.after(content_start) && content_end.after(begin))
            { // Contents is included in date period
                if(image.isIncludeKeyword(keyword))
                { // For this Photo keyword
                    result.add(image);
                }
            }
        }
        return result;
    }


    /**
    * Get Image contents from Web by keyword
    * @param begin begin date
    * @param end   end date
    * @param keyword keyword
    * @param page_no    page number
    * @return Image contents, If not found, return null
    */
    Set<PicasaContentPluginImage> getWebImageContentsByKeyword(Date begin, Date end, String keyword, int page_no)
    {
        Set<PicasaContentPluginImage> result = null;
        // Paging works as in the album query, with page_no zero-based and start-index one-based.
        // keyword must not be null, since URLEncoder.encode throws NullPointerException, which is
        // not caught.
        try
        {
            // Get Photo feed
            URL url = new URL("http://picasaweb.google.com/data/feed/api/all?kind=photo"
                              + "&max-results=" + PAGE_SIZE_PHOTO_BY_KEYWORD
                              + "&start-index=" + ((page_no * PAGE_SIZE_PHOTO_BY_KEYWORD) + 1) // Page
                              + "&q=" + URLEncoder.encode(keyword, "UTF-8"));
            PhotoFeed photo_feed = m_service.getFeed(url, PhotoFeed.class);

            // A page past the end returns null. Otherwise a set is returned, possibly empty.
            if(photo_feed.getTotalResults() > (page_no * PAGE_SIZE_PHOTO_BY_KEYWORD))
            { // Results are found
                result = new TreeSet<PicasaContentPluginImage>(); // New Image set

                final List<PhotoEntry> entries = photo_feed.getEntries(PhotoEntry.class);
                for(PhotoEntry entry: entries)
                {
                    // Taken time
                    Date content_time;
                    try
                    {
                        content_time = entry.getTimestamp();

                        if(content_time != null && end.after(content_time) && content_time.after(begin))
                        { // Contents is included in date period
                            // Unlike the album query, no user information is set on these images.
                            PicasaContentPluginImage image = new PicasaContentPluginImage(this);
                            image.setPhotoEntry(entry);

                            // Cache
                            synchronized(this)
                            {
                                if(!m_image_cache.contains(image))
                                {
                                    // Store to cache
                                    m_image_cache.addCache(image);
                                    result.add(image);
                                }
                            }
                        }
                    }
                    catch (ServiceException e1)
                    {
                        e1.printStackTrace();
                    }
                }
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ServiceException e)
        {
            e.printStackTrace();
        }

        return result;
    }


    /**
    * Get tags
    * @param user_id ID of Photo user
    * @param album_id ID of Photo album
    * @param photo_id ID of Photo
    * @param page_no    page number
    * @return list of tag plugin, If not found, return null
    */
    List<GroupPluginIF> getTags(String user_id, String album_id, String photo_id, int page_no)
    {
        List<GroupPluginIF> result = null;

        // Tags page the same way as photos: page_no is zero-based and start-index one-based.
        try
        {
            // Get Photo feed
            URL url = new URL("http://picasaweb.google.com/data/feed/api/"
                              + "user/" + URLEncoder.encode(user_id, "UTF-8")
                              + "/albumid/" + URLEncoder.encode(album_id, "UTF-8")
                              + "/photoid/" + URLEncoder.encode(photo_id, "UTF-8")
                              + "?kind=tag"
                              + "&max-results=" + PAGE_SIZE_TAG
                              + "&start-index=" + ((page_no * PAGE_SIZE_TAG) + 1)); // Page
            PhotoFeed photo_feed = m_service.getFeed(url, PhotoFeed.class);

            // A page past the end returns null rather than an empty list.
            if(photo_feed.getTotalResults() > (page_no * PAGE_SIZE_TAG))
            { // Results are found
                result = new LinkedList<GroupPluginIF>(); // New tag list

                final List<TagEntry> entries = photo_feed.getEntries(TagEntry.class);
                for(TagEntry entry: entries)
                {
                    String tag = entry.getTitle().getPlainText();
                    // Tags without plain text are skipped, and each remaining tag becomes a
                    // keyword group plugin.
                    if(tag != null)
                    {
                        PicasaGroupPluginKeyword group_plugin_tag
                            = new PicasaGroupPluginKeyword(this, tag);
                        result.add(group_plugin_tag);
                    }
                }
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ServiceException e)
        {
            e.printStackTrace();
        }
        return result;
    }


    /**
    * Get comments
    * @param user_id ID of Photo user
    * @param album_id ID of Photo album
    * @param photo_id ID of Photo
    * @param page_no    page number
    * @return list of comment, If not found, return null
    */
    List<Comment> getComments(String user_id, String album_id, String photo_id, int page_no)
    {
        List<Comment> result = null;

        try
        {
            // Get Photo feed
            URL url = new URL("http://picasaweb.google.com/data/feed/api/"
                              + "user/" + URLEncoder.encode(user_id, "UTF-8")
                              + "/albumid/" + URLEncoder.encode(album_id, "UTF-8")
                              + "/photoid/" + URLEncoder.encode(photo_id, "UTF-8")
                              + "?kind=comment"
                              + "&max-results=" + PAGE_SIZE_COMMENT
                              + "&start-index=" + ((page_no * PAGE_SIZE_COMMENT) + 1)); // Page
            PhotoFeed photo_feed = m_service.getFeed(url, PhotoFeed.class);

            // A page past the end returns null rather than an empty list.
            if(photo_feed.getTotalResults() > (page_no * PAGE_SIZE_COMMENT))
            { // Results are found
                result = new LinkedList<Comment>(); // New comment list

                final List<CommentEntry> entries = photo_feed.getEntries(CommentEntry.class);
                for(CommentEntry entry: entries)
                {
                    String text = entry.getPlainTextContent();

                    URI comment_related_uri = null;
                    Link self_link = entry.getSelfLink();
                    if(self_link != null)
                    { // Link is found
                        try
                        {
                            comment_related_uri = new URI(self_link.getHref());
                        }
                        catch (URISyntaxException e)
                        {
                            // Not care URI setting error
                            e.printStackTrace();
                        }
                    }

                    // User information
                    String user_name = null;
                    URI user_related_uri = null;
                    GroupPluginIF user_related_group = null; // User plugin
                    final List<Person> persons = entry.getAuthors();
                    // Only the first author is used. With no authors, the comment keeps a null
                    // name, URI and user group.
                    if(!persons.isEmpty())
                    {
                        Person person = persons.get(0);
                        user_name = person.getName();
                        try
                        {
                            // An author may have no URI.
                            user_related_uri = (person.getUri() != null) ? new URI(person.getUri()) : null;
                        }
                        catch (URISyntaxException e)
                        {
                            // Not care URI setting error
                            e.printStackTrace();
                        }
                        // User ID
                        String comment_user_id = person.getEmail();
                        // The user ID comes from the author e-mail when present, and otherwise
                        // from the author URI.
                        if(comment_user_id == null)
                        {
                            String uri_string = person.getUri();
                            if(uri_string != null)
                            {
                                final String USER_URI_PREFIX = "http://picasaweb.google.com/";
                                if(uri_string.startsWith(USER_URI_PREFIX))
                                {
                                    comment_user_id = uri_string.substring(USER_URI_PREFIX.length());
                                    if(comment_user_id != null)
                                    {
                                        if(comment_user_id.indexOf('/') >= 0)
                                        { // Includes '/'
                                            // Not ID
                                            comment_user_id = null;
                                        }
                                    }
                                }
                            }
                        }
                        // Without a user ID the comment has no user group, though the name and URI
                        // may still be set.
                        if(comment_user_id != null)
                        { // User ID is found
                            user_related_group = new PicasaGroupPluginUser(this, comment_user_id);
                        }
                    }

                    // new comment
                    final Comment comment
                        = new Comment(text, comment_related_uri, user_name, user_related_uri
                                          , user_related_group);
                    result.add(comment);
                }
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ServiceException e)
        {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Bounded cache of fetched images: the sorted set answers lookups, while a ring of the same
     * capacity remembers insertion order for eviction.
     */
    private class PicasaContentCache
    {
        // Remove number
        private static final int NUM_OF_REMOVE = 10;

        private final Set<PicasaContentPluginImage> m_set;
        private final int m_cache_size;

        // FIFO
        private final PicasaContentPluginImage[] m_fifo;
        private int m_fifo_write_index = 0;

        /**
        * Constructor
        * @param cache_size maximum cache size
        */
        private PicasaContentCache(int cache_size)
        {
            // Items must be mutually comparable, and membership and duplicate detection follow
            // that ordering rather than identity.
            m_set = new TreeSet<PicasaContentPluginImage>();

            m_cache_size = cache_size;
            // There is one FIFO slot per cached item, so the ring and the set share the same
            // capacity.
            m_fifo = new PicasaContentPluginImage[cache_size];
        }

        /**
        * Add cache
        * @param image_content Image content
        */
        private void addCache(PicasaContentPluginImage image_content)
        {
            // Once the set holds cache_size items, ten FIFO slots are cleared before the new item
            // goes in. With a size of 300 and ten distinct items in those slots, a full cache
            // drops to 290 and the new item makes it 291.
            if(m_set.size() >= m_cache_size)
            { // Cache size over
                // Remove oldest items
                List<PicasaContentPluginImage> remove_list
                    = new ArrayList<PicasaContentPluginImage> (NUM_OF_REMOVE);
                // The write index points at the slot that will be overwritten next. Once the ring
                // has wrapped, that slot holds the oldest entry, so reading forward from it walks
                // from oldest to newer.
                int fifo_read_index = m_fifo_write_index;
                for(int counter = 0; counter < NUM_OF_REMOVE; counter++)
                {
                    // Get content
                    final PicasaContentPluginImage content = m_fifo[fifo_read_index];
                    // An empty slot is skipped but still uses up one of the ten steps, so fewer
                    // than ten items may be removed.
                    if(content != null)
                    { // Content is found
                        // Add remove list
                        remove_list.add(content);

                        // Remove content
                        m_fifo[fifo_read_index] = null;
                    }

                    // Increment read index
                    fifo_read_index++;
                    // Wraps the read index: with 300 slots, reading from 295 visits 295 to 299 and
                    // then 0 to 4.
                    fifo_read_index %= m_cache_size;
                }
                // The set is trimmed in one call after the loop, and the cleared slots are the
                // ones the following writes refill.
                m_set.removeAll(remove_list);
            }

            // Add content
            m_set.add(image_content);

            // Store FIFO
            m_fifo[m_fifo_write_index] = image_content;

            // Increment write index
            m_fifo_write_index++;
            // Same wrap for writes. cache_size must be at least 1, or the modulo divides by zero.
            m_fifo_write_index %= m_cache_size;
        }

        /**
        * Get cache items
        * @return cache items
        */
        private Set<PicasaContentPluginImage> getItems()
        {
            // Returns a read-only view, not a copy, so it reflects later additions. The plugin
            // iterates it inside its synchronized methods, which share the lock taken around
            // addCache.
            return Collections.unmodifiableSet(m_set);
        }

        /**
        * Check cache exists
        * @param image  Image content
        * @return true if cache is found.
        */
        private boolean contains(PicasaContentPluginImage image)
        {
            return m_set.contains(image);
        }
    }
}
