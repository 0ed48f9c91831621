/*
 * Fetches data from the Flickr REST API and writes it into the shared user, photo and album
 * objects held by a resource manager. Each public fetch method builds a GET URL from the service
 * address, the API key, a method name and its parameters. It opens that URL with
 * getContentInputStream, parses the XML reply through the single shared DocumentBuilder in
 * parseStream, and walks direct children with getElementFromChillds and getElementsFromChillds.
 * Parsed values go into cached objects got from m_global_info_pool, often under tryWriteLock and
 * writeUnlock, so setResourceManager must be called before any method that looks an object up.
 * Errors are printed and swallowed, which leaves the target unchanged or partly filled, and each
 * request's stream is closed in a finally block.
 */
package chronology.Services.Flickr.ImageService.Flickr;

import chronology.Services.Flickr.ImageService.Album;
import chronology.Services.Flickr.ImageService.Comment;
import chronology.Services.Flickr.ImageService.Exif;
import chronology.Services.Flickr.ImageService.Photo;
import chronology.Services.Flickr.ImageService.Photo.ImageSize;
import chronology.Services.Flickr.ImageService.PhotoInfo;
import chronology.Services.Flickr.ImageService.PhotoInfoQuery;
import chronology.Services.Flickr.ImageService.Tag;
import chronology.Services.Flickr.ImageService.User;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FlickrConnection
{
  /**
   * Base address for every call. Each request appends "?api_key=", the key, "&method=" and the
   * method's own parameters, then sends it as a plain GET through URLConnection.
   */
  private static final String s_service_url = "http://www.flickr.com/services/rest/";
  
  /**
   * Cap of 30 used in two places: the comment count stored by getPhotoInformation, and the number
   * of comment elements turned into Comment objects by getPhotoComments.
   */
  private static final int ms_max_num_of_comments = 30;
  
  /**
   * Set once in the constructor and concatenated into every request URL as it is, without URL
   * encoding.
   */
  private final String m_api_key;
  /**
   * One parser serves every request made through this connection. It is only used inside the
   * synchronized parseStream, because a DocumentBuilder must not parse on several threads at once.
   * If builder creation failed it stays null, and parseStream then throws a NullPointerException
   * that each caller's catch prints.
   */
  private final DocumentBuilder m_document_builder;
  
  /**
   * Cache that hands out the shared FlickrUser, FlickrPhotoInfo and FlickrAlbum objects. It is
   * null until setResourceManager runs, and getUser, getPhotoInfo, getAlbum and the
   * removePhotoInfo calls all dereference it.
   */
  private FlickrImageServiceResourceManager m_global_info_pool = null;
  
  public FlickrConnection(String key)
  {
    // The factory is configured before newDocumentBuilder is called, because feature settings only
    // affect builders created afterwards.
    DocumentBuilderFactory document_builder_factory = DocumentBuilderFactory.newInstance();
    // レスポンスのDTD・外部実体を処理しない
    try
    {
      // This feature name is specific to Xerces-based parsers. A parser that does not support it
      // throws ParserConfigurationException, which is printed, and construction goes on with only
      // the entity-reference setting below.
      document_builder_factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // With expansion off, an entity reference stays in the tree as its own node instead of being
    // replaced by its replacement text.
    document_builder_factory.setExpandEntityReferences(false);
    // A local variable is used because the final field must be assigned exactly once. If
    // newDocumentBuilder throws, the field ends up null.
    DocumentBuilder builder = null;
    try
    {
      builder = document_builder_factory.newDocumentBuilder();
    }
    catch (Exception e)
    {
      //エラー処理
      e.printStackTrace();
    }
    m_document_builder = builder;
    
    m_api_key = key;
  }
  
  private final int MAX_DOWNLOAD_THREAD_NUM = 6;
  
  private boolean m_firstFind = true;
  
  /**
   * Must be called before any lookup, since every getUser, getPhotoInfo and getAlbum call goes
   * straight to this pool.
   */
  protected void setResourceManager(FlickrImageServiceResourceManager resourceManager)
  {
    m_global_info_pool = resourceManager;
  }

  /**
   * Returns whatever the pool holds for this id. Callers in this class use the result without a
   * null check, calling tryWriteLock or setters on it directly.
   */
  public FlickrUser getUser(String id)
  {
    return m_global_info_pool.getUser(id);
  }
  
  public FlickrPhotoInfo getPhotoInfo(String id)
  {
    return m_global_info_pool.getPhotoInfo(id);
  }
  
  public FlickrAlbum getAlbum(String id)
  {
    return m_global_info_pool.getAlbum(id);
  }
  
  /**
   * Looks up users by exact user name. Each returned user element is mapped through the pool by
   * its id attribute, and its user name is written when the lock is obtained. On any failure the
   * set comes back empty or partly filled, never null.
   */
  public Set<User> getUserByName(String name)
  {
    Set<User> result = new HashSet<User>();
    
    StringBuilder request_url = new StringBuilder(s_service_url + "?api_key=" + m_api_key +
                                                  "&method=flickr.people.findByUsername");
    try
    {
      // UTF-8 is a charset every Java platform must support, so the empty catch is not expected to
      // run. The name is percent-encoded, so spaces and symbols in it cannot break the query
      // string.
      request_url.append("&username=" + URLEncoder.encode(name, "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {}
    
    //テスト
    System.out.println(" getUserByName()" + name);
    
    // Stays null if the connection fails, because getContentInputStream prints the error and
    // returns null. The whole parse is then skipped and an empty set is returned.
    InputStream is = null;

    try
    {
      is = getContentInputStream(request_url.toString());
      if (is != null)
      {
        Document document = parseStream(is);
        Element root_element = document.getDocumentElement();

        Element rsp_element;
        // Handles a reply whose document element is rsp itself, or one where rsp is a direct child
        // of the root.
        if (root_element.getTagName().equals("rsp"))
          rsp_element = root_element;
        else
          rsp_element = getElementFromChillds(root_element, "rsp");
        
        // Only a reply with stat="ok" is read. An error reply, or one with no rsp element, leaves
        // the result empty.
        if ( (rsp_element != null) && (rsp_element.getAttribute("stat").equals("ok")) )
        {
          List<Element> user_list = getElementsFromChillds(rsp_element, "user");
          for (Element user_element : user_list)
          {
            String id = user_element.getAttribute("id");
            if (id != null)
            {
              FlickrUser user = getUser(id);
              // When tryWriteLock returns false the user name is not written, but the user is
              // still added to the result with whatever data it already has.
              if (user.tryWriteLock())
              {
                try
                {
                  Element username_element = getElementFromChillds(user_element, "username");
                  if (username_element != null)
                  {
                    user.setNameData(username_element.getTextContent());
                  }
                }
                finally
                {
                  // The unlock is in a finally block so that an exception thrown by a setter
                  // cannot leave the cached user locked.
                  user.writeUnlock();
                }
              }
              result.add(user);
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      is = closeContentInputStream(is);
    }

    // Duplicate ids collapse through the HashSet's equals and hashCode on the pooled objects.
    return result;
  }
  
  /**
   * Pages through a user's public photos, 100 per request, and builds the list later passed to
   * setPhotosData. Each photo element updates the pooled FlickrPhotoInfo. A photo for which no
   * date can be worked out is dropped from the list and removed from the pool.
   */
  public void getPublicPhotos(FlickrUser user)
  {
    List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
    
    boolean is_complete = false;
    int page = 1;
    while (!is_complete)
    {
      StringBuilder request_url = new StringBuilder(s_service_url + "?api_key=" + m_api_key +
                                                    "&method=flickr.people.getPublicPhotos");
      request_url.append("&user_id=" + user.getID());
      request_url.append("&extras=date_upload,date_taken,last_update,original_format");
      // Paging example: if the first reply says pages="3", the checks give 3<=1 false, then 3<=2
      // false, then 3<=3 true. So pages 1, 2 and 3 are requested and the loop stops after the
      // third.
      request_url.append("&per_page=100&page=" + Integer.toString(page));

      InputStream is = null;
      // A page that cannot be read, or that has no photos element, ends the paging.
      is_complete = true;

      try
      {
        is = getContentInputStream(request_url.toString());
        if (is != null)
        {
          Document document = parseStream(is);
          Element root_element = document.getDocumentElement();
  
          Element photos_element = getElementFromChillds(root_element, "photos");
          if (photos_element != null)
          {
            String pages = photos_element.getAttribute("pages");
            // An absent pages attribute gives an empty string, and parseInt then throws
            // NumberFormatException. The catch below handles it, is_complete stays true, and the
            // loop ends.
            is_complete = Integer.parseInt(pages) <= page;

            List<Element> photo_list = getElementsFromChillds(photos_element, "photo");
            for (Element photo_element : photo_list)
            {
              String id = photo_element.getAttribute("id");
              if (id != null)
              {
                boolean b_photo_info_available = true;
                
                FlickrPhotoInfo photo_info = getPhotoInfo(id);
                // If the lock is not obtained, none of the fields below are rewritten and
                // b_photo_info_available stays true. The photo is then listed with the data it
                // already had.
                if (photo_info.tryWriteLock())
                {
                  try
                  {
                    String owner = photo_element.getAttribute("owner");
                    if (owner != null)
                    {
                      FlickrUser flickrUser = getUser(owner); 
                      photo_info.setOwnerData(flickrUser);
                    }
                    
                    String title = photo_element.getAttribute("title");
                    if (title != null)
                    {
                      photo_info.setTitleData(title);
                    }
                    
                    String is_public = photo_element.getAttribute("ispublic");
                    if (is_public != null)
                    {
                      // Flickr sends 1 or 0 here, so only the value 1 counts as public.
                      photo_info.setIsPublicData(Integer.parseInt(is_public) == 1);
                    }
                    
                    String date_upload = photo_element.getAttribute("dateupload");
                    Date uploadDate = null;
                    if (date_upload != null)
                    {
                      // The attribute is in Unix seconds. For example, "1000" becomes a Date of
                      // 1,000,000 ms after the epoch.
                      uploadDate = unixDateToDate(date_upload); 
                      photo_info.setDateUploadData(uploadDate);
                    }
                    
                    String date_taken = photo_element.getAttribute("datetaken");
                    String date_taken_granularity = photo_element.getAttribute("datetakengranularity");
                    Date takenDate = null;
                    // The guard tests date_upload and the granularity string, while the value
                    // parsed is date_taken. dateTakenToDate returns null for an unknown
                    // granularity, or for granularity 0 with fewer than 19 characters, and that
                    // null is what gets stored.
                    if ( (date_upload != null) && (date_taken_granularity != null) )
                    {
                      takenDate =  dateTakenToDate(date_taken, Integer.parseInt(date_taken_granularity));
                      photo_info.setDateTakenData(takenDate);
                    }
                    
                    String last_update = photo_element.getAttribute("lastupdate");
                    // The conversion runs before the check. An absent lastupdate attribute gives
                    // an empty string, for which unixDateToDate returns null, so lastUpdateDate is
                    // null in that case.
                    Date lastUpdateDate = unixDateToDate(last_update);
                    if (last_update != null)
                    {
                      photo_info.setLastUpdateData(lastUpdateDate);
                    }
                    
                    String original_format = photo_element.getAttribute("originalformat");
                    if (original_format != null)
                    {
                      photo_info.setOriginalFormatData(original_format);
                    }
                    
                    // The sort date prefers the taken date, then the upload date, then the
                    // last-update date. Example: granularity 8, which dateTakenToDate does not
                    // handle, yields a null taken date, so a present dateupload becomes the date.
                    Date date = null;
                    if (takenDate != null)
                    {
                      date = takenDate;
                    }
                    else if (uploadDate != null)
                    {
                      date = uploadDate;
                    }
                    else if (lastUpdateDate != null)
                    {
                      date = lastUpdateDate;
                    }
                    
                    if (date != null)
                    {
                      photo_info.setDate(date);
                    }
                    else
                    {
                      b_photo_info_available = false;
                    }
                  }
                  finally
                  {
                    photo_info.writeUnlock();
                  }
                }
                
                // The flag is false only when the lock was obtained and no date could be found.
                // Such an entry is removed from the pool so that no dateless photo stays cached.
                if (b_photo_info_available)
                  photos.add(photo_info);
                else
                  m_global_info_pool.removePhotoInfo(photo_info.getID());
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        is = closeContentInputStream(is);
      }
      
      // Incremented after the finally block, so the next request asks for the following page even
      // when this one failed. A failed page has already set is_complete to true, however.
      ++page;
    }
    
    // The list is handed over only after the paging loop ends. A page whose request failed adds
    // nothing and stops the paging.
    user.setPhotosData(photos);
  }
  
  /**
   * Same paging and per-photo handling as getPublicPhotos, but it uses the favorites list. The
   * collected list is passed to setFavoritePhotosData once the loop ends.
   */
  public void getFavoritePhotos(FlickrUser user)
  {
    List<PhotoInfo> photos = new ArrayList<PhotoInfo>();
    
    boolean is_complete = false;
    int page = 1;
    while (!is_complete)
    {
      StringBuilder request_url = new StringBuilder(s_service_url + "?api_key=" + m_api_key +
                                                    "&method=flickr.favorites.getPublicList");
      request_url.append("&user_id=" + user.getID());
      request_url.append("&extras=date_upload,date_taken,last_update,original_format");
      request_url.append("&per_page=100&page=" + Integer.toString(page));

      InputStream is = null;
      is_complete = true;

      try
      {
        is = getContentInputStream(request_url.toString());
        if (is != null)
        {
          Document document = parseStream(is);
          Element root_element = document.getDocumentElement();
  
          Element photos_element = getElementFromChillds(root_element, "photos");
          if (photos_element != null)
          {
            String pages = photos_element.getAttribute("pages");
            // Same stop rules as getPublicPhotos: the loop ends when pages is at or below the page
            // just requested, or when a page cannot be read.
            is_complete = Integer.parseInt(pages) <= page;

            List<Element> photo_list = getElementsFromChillds(photos_element, "photo");
            for (Element photo_element : photo_list)
            {
              // Reset for each photo element, so one dateless photo does not affect the next.
              boolean b_photo_info_available = true;
              
              String id = photo_element.getAttribute("id");
              if (id != null)
              {
                FlickrPhotoInfo photo_info = getPhotoInfo(id);
                if (photo_info.tryWriteLock())
                {
                  try
                  {
                    String owner = photo_element.getAttribute("owner");
                    if (owner != null)
                    {
                      FlickrUser flickrUser = getUser(owner); 
                      photo_info.setOwnerData(flickrUser);
                    }
                    
                    String title = photo_element.getAttribute("title");
                    if (title != null)
                    {
                      photo_info.setTitleData(title);
                    }
                    
                    String is_public = photo_element.getAttribute("ispublic");
                    if (is_public != null)
                    {
                      photo_info.setIsPublicData(Integer.parseInt(is_public) == 1);
                    }
                    
                    String date_upload = photo_element.getAttribute("dateupload");
                    Date uploadDate = null;
                    if (date_upload != null)
                    {
                      uploadDate = unixDateToDate(date_upload); 
                      photo_info.setDateUploadData(uploadDate);
                    }
                    
                    String date_taken = photo_element.getAttribute("datetaken");
                    String date_taken_granularity = photo_element.getAttribute("datetakengranularity");
                    Date takenDate = null;
                    if ( (date_upload != null) && (date_taken_granularity != null) )
                    {
                      takenDate =  dateTakenToDate(date_taken, Integer.parseInt(date_taken_granularity));
                      photo_info.setDateTakenData(takenDate);
                    }
                    
                    String last_update = photo_element.getAttribute("lastupdate");
                    Date lastUpdateDate = unixDateToDate(last_update);
                    if (last_update != null)
                    {
                      photo_info.setLastUpdateData(lastUpdateDate);
                    }
                    
                    String original_format = photo_element.getAttribute("originalformat");
                    if (original_format != null)
                    {
                      photo_info.setOriginalFormatData(original_format);
                    }
                    
                    Date date = null;
                    if (takenDate != null)
                    {
                      date = takenDate;
                    }
                    else if (uploadDate != null)
                    {
                      date = uploadDate;
                    }
                    else if (lastUpdateDate != null)
                    {
                      date = lastUpdateDate;
                    }
                    
                    if (date != null)
                    {
                      photo_info.setDate(date);
                    }
                    else
                    {
                      b_photo_info_available = false;
                    }
                  }
                  finally
                  {
                    photo_info.writeUnlock();
                  }
                }
  
                if (b_photo_info_available)
                  photos.add(photo_info);
                else
                  m_global_info_pool.removePhotoInfo(photo_info.getID());
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        is = closeContentInputStream(is);
      }
      
      ++page;
    }
    
    user.setFavoritePhotosData(photos);
  }
  
  /**
   * Fills the user's name, real name, photo page, first dates and photo count from people.getInfo.
   * Unlike the list methods, these setters are called without taking the user's write lock.
   */
  public void getPeopleInfo(FlickrUser user)
  {
    StringBuilder request_url = new StringBuilder(s_service_url + "?api_key=" +
                                                  m_api_key + "&method=flickr.people.getInfo");
    try
    {
      // The id is URL-encoded here, while the paging methods append user.getID() as it is.
      request_url.append("&user_id=" + URLEncoder.encode(user.getID(), "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {}
    
    InputStream is = null;

    try
    {
      is = getContentInputStream(request_url.toString());
      if (is != null)
      {
        Document document = parseStream(is);
        Element root_element = document.getDocumentElement();

        // Each field is set only when its element is present, so a missing element leaves the
        // earlier value in place.
        Element person_element = getElementFromChillds(root_element, "person");
        if (person_element != null)
        {
          Element username_element = getElementFromChillds(person_element, "username");
          if (username_element != null)
          {
            user.setNameData(username_element.getTextContent());
          }
          
          Element realname_element = getElementFromChillds(person_element, "realname");
          if (realname_element != null)
          {
            user.setRealNameData(realname_element.getTextContent());
          }
          
          Element photo_url_element = getElementFromChillds(person_element, "photosurl");
          if (photo_url_element != null)
          {
            user.setUserPhotoPage(photo_url_element.getTextContent());
          }

          Element photos_element = getElementFromChillds(person_element, "photos");
          if (photos_element != null)
          {
            Element firstdate_taken_element = getElementFromChillds(photos_element, "firstdatetaken");
            if (firstdate_taken_element != null)
            {
              // Granularity 0 means the full "yyyy-MM-dd HH:mm:ss" text is parsed. A shorter
              // string yields null, and null is what gets stored.
              user.setFirstDateTakenData(dateTakenToDate(firstdate_taken_element.getTextContent(), 0));
            }
            
            // firstdate is in Unix seconds, unlike firstdatetaken, which is a date-time string.
            Element firstdate_upload_element = getElementFromChillds(photos_element, "firstdate");
            if (firstdate_upload_element != null)
            {
              user.setFirstDateUploadData(unixDateToDate(firstdate_upload_element.getTextContent()));
            }
            
            Element count_element = getElementFromChillds(photos_element, "count");
            if (count_element != null)
            {
              // A non-numeric count throws NumberFormatException. By then the name, real name,
              // photo page and both first dates have already been written.
              user.setPhotoNumData(Integer.parseInt(count_element.getTextContent()));
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      is = closeContentInputStream(is);
    }
  }

  /**
   * Reads every tag the user has used, from who/tags/tag text. The user's tag list is replaced
   * only when the tags element exists, and the list is empty when it has no tag children.
   */
  public void getUserTags(FlickrUser user)
  {
    StringBuilder request_url = new StringBuilder(s_service_url + "?api_key=" +
                                                  m_api_key + "&method=flickr.tags.getListUser");
    try
    {
      request_url.append("&user_id=" + URLEncoder.encode(user.getID(), "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {}
    
    InputStream is = null;

    try
    {
      is = getContentInputStream(request_url.toString());
      if (is != null)
      {
        Document document = parseStream(is);
        Element root_element = document.getDocumentElement();

        Element who_element = getElementFromChillds(root_element, "who");
        if (who_element != null)
        {
          Element tags_element = getElementFromChillds(who_element, "tags");
          if (tags_element != null)
          {
            // A new list is built on each call and handed to setTagsData, so the previous list is
            // replaced, not merged.
            List<String> tags = new ArrayList<String>();
            
            List<Element> tag_list = getElementsFromChillds(tags_element, "tag");
            for (Element tag_element : tag_list)
            {
              String tag_string = tag_element.getTextContent();
              if (tag_string != null)
              {
                tags.add(tag_string);
              }
            }
            
            user.setTagsData(tags);
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      is = closeContentInputStream(is);
    }
  }
  
  /**
   * Same parsing as getUserTags, but it asks for the user's most popular tags and stores them
   * through setPopularTagsData.
   */
  public void getUserPopularTags(FlickrUser user)
  {
    StringBuilder request_url = new StringBuilder(s_service_url + "?api_key=" +
                                                  m_api_key + "&method=flickr.tags.getListUserPopular");
    try
    {
      request_url.append("&user_id=" + URLEncoder.encode(user.getID(), "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {}
    // Asks the service for at most 10 popular tags.
    request_url.append("&count=10");
    
    InputStream is = null;

    try
    {
      is = getContentInputStream(request_url.toString());
      if (is != null)
      {
        Document document = parseStream(is);
        Element root_element = document.getDocumentElement();

        Element who_element = getElementFromChillds(root_element, "who");
        if (who_element != null)
        {
          Element tags_element = getElementFromChillds(who_element, "tags");
          if (tags_element != null)
          {
            List<String> tags = new ArrayList<String>();
            
            List<Element> tag_list = getElementsFromChillds(tags_element, "tag");
            for (Element tag_element : tag_list)
            {
              String tag_string = tag_element.getTextContent();
              if (tag_string != null)
              {
                tags.add(tag_string);
              }
            }
            
            user.setPopularTagsData(tags);
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      is = closeContentInputStream(is);
    }
  }

  /**
   * Lists a user's photosets and stores them as pooled albums on the user. Each album gets this
   * user as its owner, plus its primary photo, photo count, title and description, when its write
   * lock is obtained. The timing output measures the whole call, network included.
   */
  public void getUserAlbums(FlickrUser user)
  {
    //テスト
    System.out.println(" getUserAlbums(): ");
    // nanoTime differences divided by 1000 give microseconds. For example, 2,500,000 ns prints as
    // 2500usec.
    long t1 = System.nanoTime();

    StringBuilder request_url = new StringBuilder(s_service_url + "?api_key=" +
                                                  m_api_key + "&method=flickr.photosets.getList");
    try
    {
      request_url.append("&user_id=" + URLEncoder.encode(user.getID(), "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {}
    
    InputStream is = null;

    try
    {
      is = getContentInputStream(request_url.toString());
      if (is != null)
      {
        Document document = parseStream(is);
        Element root_element = document.getDocumentElement();

        Element photosets_element = getElementFromChillds(root_element, "photosets");
        if (photosets_element != null)
        {
          List<Element> photoset_list = getElementsFromChillds(photosets_element, "photoset");
          // Albums keep the reply's order. An album whose lock could not be taken is still added,
          // with its existing data.
          List<Album> albums = new LinkedList<Album>();
          for (Element photoset_element : photoset_list)
          {
            String id = photoset_element.getAttribute("id");
            if (id != null)
            {
              FlickrAlbum album = getAlbum(id);
              if (album.tryWriteLock())
              {
                try
                {
                  // The owner is the user passed in, not a value read from the reply.
                  album.setOwnerData(user);
                  
                  String primary = photoset_element.getAttribute("primary");
                  if (primary != null)
                  {
                	  // The primary photo is only looked up in the pool here; nothing about it is
                	  // fetched.
                	  FlickrPhotoInfo primary_photo_info = getPhotoInfo(primary);
                	  album.setPrimaryData(primary_photo_info);
                  }
                  
                  String photo_num = photoset_element.getAttribute("photos");
                  if (photo_num != null)
                  {
                    album.setPhotoNumData(Integer.parseInt(photo_num));
                  }
                  
                  Element title_element = getElementFromChillds(photoset_element, "title");
                  if (title_element != null)
                  {
                    album.setTitleData(title_element.getTextContent());
                  }
                  
                  Element description_element = getElementFromChillds(photoset_element, "description");
                  if (description_element != null)
                  {
                    album.setDescriptionData(description_element.getTextContent());
                  }
                }
                finally
                {
                  album.writeUnlock();
                }
              }
              albums.add(album);
            }
          }

          // Called whenever a photosets element exists, so a user with no photosets gets an empty
          // list.
          user.setAlbumsData(albums);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      is = closeContentInputStream(is);
    }
	  
    //テスト
    long t2 = System.nanoTime();
    System.out.println("---get user album-:" + (t2 - t1) / 1000 + "usec");
  }

  /**
   * Runs a single photo search. It adds tags, one text term, upload and taken date bounds, a sort
   * order and a page size from the query, and reads only the first page of results. Each result is
   * handled like one photo in getPublicPhotos. The returned list is an unmodifiable view, empty
   * when the request fails.
   */
  public List<PhotoInfo> searchPhotoInfos(PhotoInfoQuery query)
  {
    List<PhotoInfo> result = new ArrayList<PhotoInfo>();

    StringBuilder request_url = new StringBuilder(s_service_url + "?api_key=" + m_api_key +
                                                  "&method=flickr.photos.search");
    //調べ方のタグ(or)
    Set<String> tags = query.getTagConditions();
    if (!tags.isEmpty())
    {
    	Iterator<String> iterator = tags.iterator();
    	try
    	{
    		// The first tag follows "&tags=". Each later tag is encoded together with its leading
    		// comma, so the comma becomes %2C. For tags a and b the query gets "&tags=a%2Cb", in
    		// the set's iteration order.
    		request_url.append("&tags=" + URLEncoder.encode(iterator.next(), "UTF-8"));
    		while (iterator.hasNext())
    			request_url.append(URLEncoder.encode("," + iterator.next(), "UTF-8"));
    	}
    	catch (UnsupportedEncodingException e)
    	{}
    }
    
    // Only one text term is sent: the title condition wins when both it and the description
    // condition are set.
    if ((query.getTitleCondition() != null) || (query.getDescriptionCondition() != null))
    {
      request_url.append("&text=");
      try
      {
        if (query.getTitleCondition() != null)
        {
        	request_url.append(URLEncoder.encode(query.getTitleCondition(), "UTF-8"));
        }
        else if (query.getDescriptionCondition() != null)
        {
        	request_url.append(URLEncoder.encode(query.getDescriptionCondition(), "UTF-8"));
        }
      }
      catch (UnsupportedEncodingException e)
      {}
    }
    
    if (query.getMinDateUploadCondition() != null)
    {
      try
      {
        // Upload bounds are sent as Unix seconds. A Date of 1,999 ms becomes "1", because
        // dateToUnixDate truncates.
        request_url.append("&min_upload_date=" + URLEncoder.encode(dateToUnixDate(query.getMinDateUploadCondition()), "UTF-8"));
      }
      catch (UnsupportedEncodingException e)
      {}
    }
    
    if (query.getMaxDateUploadCondition() != null)
    {
      try
      {
        request_url.append("&max_upload_date=" + URLEncoder.encode(dateToUnixDate(query.getMaxDateUploadCondition()), "UTF-8"));
      }
      catch (UnsupportedEncodingException e)
      {}
    }
    
    if (query.getMinDateTakenCondition() != null)
    {
      try
      {
        // Taken bounds are sent as "yyyy-MM-dd HH:mm:ss" in the default time zone. The encoder
        // turns the space into '+' and each colon into %3A.
        request_url.append("&min_taken_date=" + URLEncoder.encode(dateToDateTaken(query.getMinDateTakenCondition()), "UTF-8"));
      }
      catch (UnsupportedEncodingException e)
      {}
    }
    
    if (query.getMaxDateTakenCondition() != null)
    {
      try
      {
        request_url.append("&max_taken_date=" + URLEncoder.encode(dateToDateTaken(query.getMaxDateTakenCondition()), "UTF-8"));
      }
      catch (UnsupportedEncodingException e)
      {}
    }
    
    request_url.append("&sort=");
    // This switch is outside the try block. A null sort type makes it throw a
    // NullPointerException, which reaches the caller instead of being printed.
    switch (query.getSortType())
    {
    case DATE_UPLOAD_ASC:
      request_url.append("date-posted-asc");
      break;
    case DATE_UPLOAD_DESC:
      request_url.append("date-posted-desc");
      break;
    case DATE_TAKEN_ASC:
      request_url.append("date-taken-asc");
      break;
    case DATE_TAKEN_DESC:
      request_url.append("date-taken-desc");
      break;
    case SCORE_ASC:
      request_url.append("interestingness-asc");
      break;
    case SCORE_DESC:
      request_url.append("interestingness-desc");
      break;
    // Any other sort type falls back to the same value as SCORE_DESC.
    default:
      request_url.append("interestingness-desc");
      break;
    }
    
    request_url.append("&extras=date_upload,date_taken,last_update,original_format");
    // The page size comes straight from the query. No paging loop follows, so at most one page of
    // results is read.
    request_url.append("&per_page=" + Integer.toString(query.getNumCondition()));
    
    InputStream is = null;

    try
    {
      is = getContentInputStream(request_url.toString());
      if (is != null)
      {
        Document document = parseStream(is);
        Element root_element = document.getDocumentElement();

        Element photos_element = getElementFromChillds(root_element, "photos");
        if (photos_element != null)
        {
          List<Element> photo_list = getElementsFromChillds(photos_element, "photo");
          for (Element photo_element : photo_list)
          {
            boolean b_photo_info_available = true;

            String id = photo_element.getAttribute("id");
            if (id != null)
            {
              FlickrPhotoInfo photo_info = getPhotoInfo(id);
              if (photo_info.tryWriteLock())
              {
                try
                {
                  String owner = photo_element.getAttribute("owner");
                  if (owner != null)
                  {
                    FlickrUser flickrUser = getUser(owner); 
                    photo_info.setOwnerData(flickrUser);
                  }
                  
                  String title = photo_element.getAttribute("title");
                  if (title != null)
                  {
                    photo_info.setTitleData(title);
                  }
                  
                  // Unlike the other fields, ispublic is parsed without a check. An absent
                  // attribute gives an empty string and a NumberFormatException. The finally block
                  // below releases the lock, and the outer catch then stops processing the
                  // remaining photos.
                  boolean is_public = Integer.parseInt(photo_element.getAttribute("ispublic")) == 1;
                  photo_info.setIsPublicData(is_public);
                  
                  String date_upload = photo_element.getAttribute("dateupload");
                  Date uploadDate = null;
                  if (date_upload != null)
                  {
                    uploadDate = unixDateToDate(date_upload); 
                    photo_info.setDateUploadData(uploadDate);
                  }
                  
                  String date_taken = photo_element.getAttribute("datetaken");
                  String date_taken_granularity = photo_element.getAttribute("datetakengranularity");
                  Date takenDate = null;
                  if ( (date_upload != null) && (date_taken_granularity != null) )
                  {
                    takenDate =  dateTakenToDate(date_taken, Integer.parseInt(date_taken_granularity));
                    photo_info.setDateTakenData(takenDate);
                  }
                  
                  String last_update = photo_element.getAttribute("lastupdate");
                  Date lastUpdateDate = unixDateToDate(last_update);
                  if (last_update != null)
                  {
                    photo_info.setLastUpdateData(lastUpdateDate);
                  }
                  
                  String original_format = photo_element.getAttribute("originalformat");
                  if (original_format != null)
                  {
                    photo_info.setOriginalFormatData(original_format);
                  }
                  
                  Date date = null;
                  if (takenDate != null)
                  {
                    date = takenDate;
                  }
                  else if (uploadDate != null)
                  {
                    date = uploadDate;
                  }
                  else if (lastUpdateDate != null)
                  {
                    date = lastUpdateDate;
                  }
                  
                  if (date != null)
                  {
                    photo_info.setDate(date);
                  }
                  else
                  {
                    b_photo_info_available = false;
                  }
                }
                finally
                {
                  photo_info.writeUnlock();
                }
              }
              
              if (b_photo_info_available)
                result.add(photo_info);
              else
                m_global_info_pool.removePhotoInfo(photo_info.getID());
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      is = closeContentInputStream(is);
    }
    
    // Callers get a read-only view. Trying to change it throws UnsupportedOperationException.
    return Collections.unmodifiableList(result);
  }

  /**
   * Fills one photo's detailed fields from photos.getInfo: upload date, rotation, format, owner,
   * title, description, visibility, taken and update dates, comment permission, capped comment
   * count, tags and photo page. The photo itself is written without its lock. Only the owner user
   * is written under the owner's lock.
   */
  public void getPhotoInformation(FlickrPhotoInfo photo_info)
  {
    //テスト
    System.out.println(" getPhotoInformation()");
    long t1 = System.nanoTime();

    StringBuilder request_url = new StringBuilder(s_service_url + "?api_key=" + m_api_key +
                                                  "&method=flickr.photos.getInfo");
    try
    {
      request_url.append("&photo_id=" + URLEncoder.encode(photo_info.getID(), "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {}
    
    InputStream is = null;

    try
    {
      is = getContentInputStream(request_url.toString());
      if (is != null)
      {
        Document document = parseStream(is);
        Element root_element = document.getDocumentElement();
        
        Element photo_element = getElementFromChillds(root_element, "photo");
        if (photo_element != null)
        {
          // The attribute is "dateuploaded" here, while the list replies call it "dateupload".
          String date_upload = photo_element.getAttribute("dateuploaded");
          if (date_upload != null)
          {
            photo_info.setDateUploadData(unixDateToDate(date_upload));
          }
          
          String rotation = photo_element.getAttribute("rotation");
          if (rotation != null)
          {
            photo_info.setRotationData(Integer.parseInt(rotation));
          }
          
          String original_format = photo_element.getAttribute("originalformat");
          if (original_format != null)
          {
            photo_info.setOriginalFormatData(original_format);
          }
          
          Element owner_element = getElementFromChillds(photo_element, "owner");
          if (owner_element != null)
          {
            String nsid = owner_element.getAttribute("nsid");
            if (nsid != null)
            {
              FlickrUser owner = getUser(nsid);
              // The owner's names are written only if its lock is obtained. The owner is linked to
              // the photo either way.
              if (owner.tryWriteLock())
              {
                try
                {
                  String user_name = owner_element.getAttribute("username");
                  if (user_name != null)
                  {
                    owner.setNameData(user_name);
                  }
                  
                  String real_name = owner_element.getAttribute("realname");
                  if (real_name != null)
                  {
                    owner.setRealNameData(real_name);
                  }
                }
                finally
                {
                  owner.writeUnlock();
                }
              }
              photo_info.setOwnerData(owner);
            }
          }
          
          Element title_element = getElementFromChillds(photo_element, "title");
          if (title_element != null)
          {
            photo_info.setTitleData(title_element.getTextContent());
          }
          
          Element description_element = getElementFromChillds(photo_element, "description");
          if (description_element != null)
          {
            photo_info.setDescriptionData(description_element.getTextContent());
          }
          
          Element visibility_element = getElementFromChillds(photo_element, "visibility");
          if (visibility_element != null)
          {
            String is_public_attribute = visibility_element.getAttribute("ispublic");
            if (is_public_attribute != null)
            {
              boolean is_public = Integer.parseInt(is_public_attribute) == 1;
              photo_info.setIsPublicData(is_public);
            }
          }
          
          Element dates_element = getElementFromChillds(photo_element, "dates");
          if (dates_element != null)
          {
            String taken = dates_element.getAttribute("taken");
            String taken_granularity = dates_element.getAttribute("takengranularity");
            if ( (taken != null) && (taken_granularity != null) )
              photo_info.setDateTakenData(dateTakenToDate(taken, Integer.parseInt(taken_granularity)));
            
            String last_update = dates_element.getAttribute("lastupdate");
            if (last_update != null)
              photo_info.setLastUpdateData(unixDateToDate(last_update));
          }
          
          Element editability_element = getElementFromChillds(photo_element, "editability");
          if (editability_element != null)
          {
            String can_comment_attribute = editability_element.getAttribute("cancomment");
            // Parsed without a null check. A missing or non-numeric cancomment throws, and the
            // catch leaves comments, tags and the photo page unset.
            boolean can_comment = Integer.parseInt(can_comment_attribute) == 1;
            photo_info.setCanCommentData(can_comment);
          }
          
          Element comments_element = getElementFromChillds(photo_element, "comments");
          if (comments_element != null)
          {
            int num_of_comments = Integer.parseInt(comments_element.getTextContent());
            // Example: a comments text of "45" is greater than 30, so 30 is stored. A text of "12"
            // is stored as 12.
            if (ms_max_num_of_comments < num_of_comments)
            {
              num_of_comments = ms_max_num_of_comments;
            }
            photo_info.setCommentNumData(num_of_comments);
          }
          
          Element tags_element = getElementFromChillds(photo_element, "tags");
          if (tags_element != null)
          {
            Set<Tag> tags = new HashSet<Tag>();
            List<Element> tag_list = getElementsFromChillds(tags_element, "tag");
            for (Element tag_element : tag_list)
            {
              // Only tags that carry an author attribute are added. The author is mapped to the
              // pooled user, and the tag text is taken from the raw attribute.
              String author_str = tag_element.getAttribute("author");
              if (author_str != null)
              {
                User author = getUser(author_str);
                String tag_string = tag_element.getAttribute("raw");
                if (tag_string == null)
                {
                  tag_string = tag_element.getTextContent();
                }
                Tag tag = new Tag(author, tag_string);
                tags.add(tag);
              }
            }
            photo_info.setTagsData(tags);
          }
          
          Element photo_url_element = getElementFromChillds(photo_element, "urls");
          if (photo_url_element != null)
          {
            // getElementFromChillds returns the last matching child, so when urls holds several
            // url elements, the last one becomes the photo page.
            Element photo_page_element = getElementFromChillds(photo_url_element, "url");
            if (photo_page_element != null)
            {
              photo_info.setPhotoPage(photo_page_element.getTextContent());
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      is = closeContentInputStream(is);
    }
    
    //テスト
    long t2 = System.nanoTime();
    // The first figure is elapsed microseconds. The second is nanoTime in milliseconds, which has
    // an arbitrary origin, so it can only be compared between calls in the same JVM.
    System.out.println("---getPhotoInformation  :" + (t2 - t1) / 1000 + "usec" +
                       " : " + (t2 / 1000000) + "msec");
  }
  
  /**
   * Loads at most 30 comments for a photo, in document order, and stores them through
   * setCommentsData. A comment missing an author or a creation date is skipped but still uses up
   * one of the 30 slots. Here the catch takes Throwable, so errors as well as exceptions are
   * printed and swallowed.
   */
  public void getPhotoComments(FlickrPhotoInfo photo_info)
  {
    StringBuilder request_url = new StringBuilder(s_service_url + "?api_key=" + m_api_key +
                                                         "&method=flickr.photos.comments.getList");
    try
    {
      request_url.append("&photo_id=" + URLEncoder.encode(photo_info.getID(), "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {}
    
    InputStream is = null;

    try
    {
      is = getContentInputStream(request_url.toString());
      if (is != null)
      {
        Document document = parseStream(is);
        Element root_element = document.getDocumentElement();
        
        Element comments_element = getElementFromChillds(root_element, "comments");
        if (comments_element != null)
        {
          List<Comment> comments = new LinkedList<Comment>();
          List<Element> comment_list = getElementsFromChillds(comments_element, "comment");
          // Example: 45 comment elements become 30 loops, over the first 30 elements. With 5
          // elements there are 5 loops.
          int num_of_comments = comment_list.size();
          if (ms_max_num_of_comments < num_of_comments)
          {
            num_of_comments = ms_max_num_of_comments;
          }
          
          Iterator<Element> iterator = comment_list.iterator();
          // num_of_comments is at most the list size, so iterator.next() never runs past the end.
          for (int comment = 0; comment < num_of_comments; ++comment)
          {
            Element comment_element = iterator.next();

            String author_str = comment_element.getAttribute("author");
            String date_create_str = comment_element.getAttribute("datecreate");
            if ( (author_str != null) && (date_create_str != null) )
            {
              User author = getUser(author_str);
              Date create_date = unixDateToDate(date_create_str);
              String comment_string = comment_element.getTextContent();
              
              comments.add(new Comment(author, create_date, comment_string));
            }
          }
          
          // A new list replaces the stored comments each time, even when it is empty.
          photo_info.setCommentsData(comments);
        }
      }
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
    finally
    {
      is = closeContentInputStream(is);
    }
  }

  /**
   * Reads the photo's EXIF entries into a set and stores it through setExifsData. Each entry
   * records the tag space, numeric tag, label, and the raw and clean text. Errors of any Throwable
   * type are printed and leave the photo unchanged.
   */
  public void getPhotoExifs(FlickrPhotoInfo photo_info)
  {
    StringBuilder request_url = new StringBuilder(s_service_url + "?api_key=" + m_api_key +
                                                         "&method=flickr.photos.getExif");
    try
    {
      request_url.append("&photo_id=" + URLEncoder.encode(photo_info.getID(), "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {}
    
    InputStream is = null;
    
    try
    {
      is = getContentInputStream(request_url.toString());
      if (is != null)
      {
        Document document = parseStream(is);
        Element root_element = document.getDocumentElement();
        
        Element photo_element = getElementFromChillds(root_element, "photo");
        if (photo_element != null)
        {
          Set<Exif> exifs = new HashSet<Exif>();
          List<Element> exif_list = getElementsFromChillds(photo_element, "exif");
          for (Element exif_element : exif_list)
          {
            String tag_space = exif_element.getAttribute("tagspace");
            
            // Defaults to 0 when the tag value is not available. A non-numeric tag throws, and the
            // catch then leaves the set unstored.
            int tag_number = 0;
            String tag_number_string = exif_element.getAttribute("tag");
            if (tag_number_string != null)
            {
            	tag_number = Integer.parseInt(tag_number_string);
            }
            
            String label = exif_element.getAttribute("label");
            
            // Empty strings stand in for a missing raw or clean child, so Exif never gets null for
            // these.
            String raw = "";
            Element raw_element = getElementFromChillds(exif_element, "raw");
            if (raw_element != null)
            {
            	raw = raw_element.getTextContent();
            }
            
            String clean = "";
            Element clean_element = getElementFromChillds(exif_element, "clean");
            if (clean_element != null)
            {
            	clean = clean_element.getTextContent();
            }
            
            // Entries go into a HashSet, so equal Exif objects are kept only once, as decided by
            // Exif's equals.
            exifs.add(new Exif(tag_space, tag_number, label, raw, clean));
          }
          
          photo_info.setExifsData(exifs);
        }
      }
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
    finally
    {
      is = closeContentInputStream(is);
    }
  }
  
  /**
   * Lists the photosets that contain a photo. It reads set elements directly under the reply's
   * document element, updates their titles under each album's lock, and stores them through
   * setAlbumsData. Children with any other name are ignored.
   */
  public void getPhotoAlbums(FlickrPhotoInfo photo_info)
  {
    StringBuilder request_url = new StringBuilder(s_service_url + "?api_key=" + m_api_key +
                                                         "&method=flickr.photos.getAllContexts");
    try
    {
      request_url.append("&photo_id=" + URLEncoder.encode(photo_info.getID(), "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {}
    
    InputStream is = null;

    try
    {
      is = getContentInputStream(request_url.toString());
      if (is != null)
      {
        Document document = parseStream(is);
        Element root_element = document.getDocumentElement();
        
        Set<Album> albums = new HashSet<Album>();
        // Looks only one level below the document element, so set elements nested deeper are not
        // found.
        List<Element> set_list = getElementsFromChillds(root_element, "set");
        for (Element set_element : set_list)
        {
          String id = set_element.getAttribute("id");
          if (id != null)
          {
            FlickrAlbum album = getAlbum(id);
            if (album.tryWriteLock())
            {
              try
              {
                String title = set_element.getAttribute("title");
                if (title != null)
                {
                  album.setTitleData(title);
                }
              }
              finally
              {
                album.writeUnlock();
              }
            }
            // Added even when the lock was not obtained. The set removes duplicates through the
            // album objects' equals.
            albums.add(album);
          }
        }
        
        // Runs for any parsed reply, so a reply with no set elements stores an empty set.
        photo_info.setAlbumsData(albums);
      }
    }
    catch(Throwable e)
    {
      e.printStackTrace();
    }
    finally
    {
      is = closeContentInputStream(is);
    }
  }

  /**
   * Reads every size the service offers for a photo and stores them as FlickrPhoto objects with
   * their dimensions and URLs. Each label is mapped to an ImageSize value. The set is replaced
   * only when a sizes element is present.
   */
  public void getSizes(FlickrPhotoInfo photo_info)
  {
    StringBuilder request_url = new StringBuilder(s_service_url + "?api_key=" + m_api_key +
                                                         "&method=flickr.photos.getSizes");
    try
    {
      request_url.append("&photo_id=" + URLEncoder.encode(photo_info.getID(), "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {}
    
    InputStream is = null;

    try
    {
      is = getContentInputStream(request_url.toString());
      if (is != null)
      {
        Document document = parseStream(is);
        Element root_element = document.getDocumentElement();
        
        Element sizes_element = getElementFromChillds(root_element, "sizes");
        if (sizes_element != null)
        {
          Set<Photo> photos = new HashSet<Photo>();
          List<Element> size_list = getElementsFromChillds(sizes_element, "size");
          for (Element size_element : size_list)
          {
            String label = size_element.getAttribute("label");
            if (label != null)
            {
              ImageSize image_size;
              // Exact, case-sensitive label matches choose the size. For example, "Medium 640" or
              // "square" falls through to SIZE_UNKNOWN.
              if (label.equals("Square"))
              {
                image_size = ImageSize.SIZE_SQUARE;
              }
              else if (label.equals("Thumbnail"))
              {
                image_size = ImageSize.SIZE_THUMBNAIL;
              }
              else if (label.equals("Small"))
              {
                image_size = ImageSize.SIZE_SMALL;
              }
              else if (label.equals("Medium"))
              {
                image_size = ImageSize.SIZE_MEDIUM;
              }
              else if (label.equals("Large"))
              {
                image_size = ImageSize.SIZE_LARGE;
              }
              else if (label.equals("Original"))
              {
                image_size = ImageSize.SIZE_ORIGINAL;
              }
              else
              {
                image_size = ImageSize.SIZE_UNKNOWN;
              }
              
              // The width and height default to 0, and the source and url to empty strings, when
              // their values are not available.
              int width = 0;
              String width_str = size_element.getAttribute("width");
              if (width_str != null)
              {
                width = Integer.parseInt(width_str);
              }
              
              int height = 0;
              String height_str = size_element.getAttribute("height");
              if (height_str != null)
              {
                height = Integer.parseInt(height_str);
              }
              
              String source = "";
              String source_str = size_element.getAttribute("source");
              if (source_str != null)
              {
                source = source_str;
              }
              
              String url = "";
              String url_str = size_element.getAttribute("url");
              if (url_str != null)
              {
                url = url_str;
              }
              
              // Several unknown labels may give equal photos, and the HashSet keeps only one of
              // each equal object.
              Photo photo = new FlickrPhoto(image_size, width, height, source, url);
              photos.add(photo);
            }
          }
          
          photo_info.setPhotosData(photos);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      is = closeContentInputStream(is);
    }
  }

  /**
   * Fills an album's owner, primary photo, photo count, title and description from
   * photosets.getInfo. The setters are called without the album's lock. Each photoset child of the
   * root is applied in turn, so a later one overwrites an earlier one.
   */
  public void getAlbumInformation(FlickrAlbum album)
  {
    StringBuilder request_url = new StringBuilder(s_service_url + "?api_key=" + m_api_key +
                                                  "&method=flickr.photosets.getInfo");
    try
    {
      request_url.append("&photoset_id=" + URLEncoder.encode(album.getID(), "UTF-8"));
    }
    catch (UnsupportedEncodingException e)
    {}
    
    InputStream is = null;

    try
    {
      is = getContentInputStream(request_url.toString());
      if (is != null)
      {
        Document document = parseStream(is);
        Element root_element = document.getDocumentElement();
    
        List<Element> photoset_list = getElementsFromChillds(root_element, "photoset");
        for (Element photoset_element : photoset_list)
        {
          // Checked only when the JVM runs with assertions enabled. Otherwise a reply for another
          // photoset would be written into this album.
          assert album.getID().equals(photoset_element.getAttribute("id"));
          
          String owner_string = photoset_element.getAttribute("owner");
          if (owner_string != null)
          {
            album.setOwnerData(getUser(owner_string));
          }
          
          String primary_string = photoset_element.getAttribute("primary");
          if (primary_string != null)
          {
            album.setPrimaryData(getPhotoInfo(primary_string));
          }
          
          String photo_num_string = photoset_element.getAttribute("photos");
          if (photo_num_string != null)
          {
            album.setPhotoNumData(Integer.parseInt(photo_num_string));
          }
          
          Element title_element = getElementFromChillds(photoset_element, "title");
          if (title_element != null)
          {
            album.setTitleData(title_element.getTextContent());
          }
          
          Element description_element = getElementFromChillds(photoset_element, "description");
          if (description_element != null)
          {
            album.setDescriptionData(description_element.getTextContent());
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      is = closeContentInputStream(is);
    }
  }

  /**
   * Pages through an album's photos 500 at a time, reading each photo like the other list methods
   * but without an owner. The album's owner, primary photo and total count are set from the last
   * page only.
   */
  public void getAlbumPhotoInfos(FlickrAlbum album)
  {
    boolean is_complete = false;
    List<PhotoInfo> photos = new LinkedList<PhotoInfo>();
    int page = 1;
    while (!is_complete)
    {
      StringBuilder request_url = new StringBuilder(s_service_url + "?api_key=" + m_api_key +
                                                    "&method=flickr.photosets.getPhotos");
      request_url.append("&photoset_id=" + album.getID());
      request_url.append("&extras=date_upload,date_taken,last_update,original_format");
      // Example: a total of 1,200 photos gives pages="3". Requests go out for pages 1, 2 and 3,
      // and the album metadata comes from page 3.
      request_url.append("&per_page=500&page=" + Integer.toString(page));

      InputStream is = null;
      // A page that cannot be read, or that has no photoset element, ends the paging.
      is_complete = true;

      try
      {
        is = getContentInputStream(request_url.toString());
        if (is != null)
        {
          Document document = parseStream(is);
          Element root_element = document.getDocumentElement();
          
          Element photoset_element = getElementFromChillds(root_element, "photoset");
          if (photoset_element != null)
          {
            String pages = photoset_element.getAttribute("pages");
            is_complete = Integer.parseInt(pages) <= page;
            // is_complete is true only on the final page, so the owner, primary photo and total
            // are written once per call.
            if (is_complete)
            {
              
              String owner_string = photoset_element.getAttribute("owner");
              if (owner_string != null)
              {
                album.setOwnerData(getUser(owner_string));
              }
              
              String primary_string = photoset_element.getAttribute("primary");
              if (primary_string != null)
              {
                album.setPrimaryData(getPhotoInfo(primary_string));
              }
              
              // The count comes from "total" here, while getAlbumInformation reads "photos".
              String photo_num_string = photoset_element.getAttribute("total");
              if (photo_num_string != null)
              {
                album.setPhotoNumData(Integer.parseInt(photo_num_string));
              }
            }

            List<Element> photo_list = getElementsFromChillds(photoset_element, "photo");
            for (Element photo_element : photo_list)
            {
              boolean b_photo_info_available = true;
              
              String id = photo_element.getAttribute("id");
              if (id != null)
              {
                // Photos here get no owner, because only title, dates and format are read from
                // each element.
                FlickrPhotoInfo photo_info = getPhotoInfo(id);
                if (photo_info.tryWriteLock())
                {
                  try
                  {
                    String title = photo_element.getAttribute("title");
                    if (title != null)
                    {
                      photo_info.setTitleData(title);
                    }
                  
                    String date_upload = photo_element.getAttribute("dateupload");
                    Date uploadDate = null;
                    if (date_upload != null)
                    {
                      uploadDate = unixDateToDate(date_upload); 
                      photo_info.setDateUploadData(uploadDate);
                    }
                    
                    String date_taken = photo_element.getAttribute("datetaken");
                    String date_taken_granularity = photo_element.getAttribute("datetakengranularity");
                    Date takenDate = null;
                    if ( (date_upload != null) && (date_taken_granularity != null) )
                    {
                      takenDate =  dateTakenToDate(date_taken, Integer.parseInt(date_taken_granularity));
                      photo_info.setDateTakenData(takenDate);
                    }
                    
                    String last_update = photo_element.getAttribute("lastupdate");
                    Date lastUpdateDate = unixDateToDate(last_update);
                    if (last_update != null)
                    {
                      photo_info.setLastUpdateData(lastUpdateDate);
                    }
                    
                    String original_format = photo_element.getAttribute("originalformat");
                    if (original_format != null)
                    {
                      photo_info.setOriginalFormatData(original_format);
                    }
                    
                    Date date = null;
                    if (takenDate != null)
                    {
                      date = takenDate;
                    }
                    else if (uploadDate != null)
                    {
                      date = uploadDate;
                    }
                    else if (lastUpdateDate != null)
                    {
                      date = lastUpdateDate;
                    }
                    
                    if (date != null)
                    {
                      photo_info.setDate(date);
                    }
                    else
                    {
                      b_photo_info_available = false;
                    }
                  }
                  finally
                  {
                    photo_info.writeUnlock();
                  }
                }
                
                if (b_photo_info_available)
                  photos.add(photo_info);
                else
                  m_global_info_pool.removePhotoInfo(photo_info.getID());
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      finally
      {
        is = closeContentInputStream(is);
      }
      
      ++page;
    }
    
    // The album receives the list only after the paging loop ends. A failed page adds nothing and
    // stops the paging.
    album.setPhotosData(photos);
  }

  /**
   * Returns the text of up to count hot tags, in reply order, as a read-only list. The list is
   * empty if the request or parse fails.
   */
  public List<String> getHotTags(int count)
  {
    List<String> tags = new ArrayList<String>();
    
    StringBuilder request_url = new StringBuilder(s_service_url + "?api_key=" +
                                                  m_api_key + "&method=flickr.tags.getHotList");
    request_url.append("&count=" + Integer.toString(count));
    
    InputStream is = null;

    try
    {
      is = getContentInputStream(request_url.toString());
      if (is != null)
      {
        Document document = parseStream(is);
        Element root_element = document.getDocumentElement();

        Element hottags_element = getElementFromChillds(root_element, "hottags");
        if (hottags_element != null)
        {
          List<Element> tag_list = getElementsFromChillds(hottags_element, "tag");
          for (Element tag_element : tag_list)
          {
            String tag_string = tag_element.getTextContent();
            // Tags are added without a null check or de-duplication, so the list follows the reply
            // exactly.
            tags.add(tag_string);
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      is = closeContentInputStream(is);
    }
    
    return Collections.unmodifiableList(tags);
  }
  
  /**
   * Locks on this connection object. The stream is read while parsing, so the response body is
   * also downloaded under this lock, and parses through one connection run one at a time.
   */
  private synchronized Document parseStream(InputStream is) throws SAXException, IOException
  {
    return m_document_builder.parse(is);
  }

  /**
   * Returns the last direct child element whose name equals child_name, or null if there is none.
   * Deeper descendants are not searched. Example: for children a, b, a and the name "a", the
   * second a is returned.
   */
  private static Element getElementFromChillds(Element parent, String child_name)
  {
    Element result = null;
    NodeList childs = parent.getChildNodes();
    for (int index = 0; index < childs.getLength(); ++index)
    {
      Node node = childs.item(index);
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        // The match is on the node name exactly, including any namespace prefix.
        if (child_name.equals(node.getNodeName()))
          result = (Element)node;
      }
    }
    
    return result;
  }
  
  /**
   * Returns every direct child element with the given name, in document order. The list is empty
   * when none match, never null.
   */
  private static List<Element> getElementsFromChillds(Element parent, String child_name)
  {
    List<Element> result = new ArrayList<Element>();
    NodeList childs = parent.getChildNodes();
    for (int index = 0; index < childs.getLength(); ++index)
    {
      Node node = childs.item(index);
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        if (child_name.equals(node.getNodeName()))
          result.add((Element)node);
      }
    }
    
    return result;
  }
  
  /**
   * Converts a Unix-seconds string to a Date. An empty string gives null. A null string throws
   * NullPointerException, and non-digits throw NumberFormatException.
   */
  private static Date unixDateToDate(String unix_date)
  {
    Date result = null;

    if (!unix_date.isEmpty())
    {
      result = new Date();
      // Seconds are multiplied by 1000 because Date holds milliseconds. For example, "86400"
      // becomes 86,400,000 ms, one day after the epoch.
      result.setTime(Long.parseLong(unix_date) * 1000);
    }
    
    return result;
  }
  
  /**
   * Converts a Date back to Unix seconds as text, the inverse of unixDateToDate apart from lost
   * milliseconds.
   */
  private static String dateToUnixDate(Date date)
  {
    // Integer division truncates toward zero: 1,999 ms becomes 1, and -1,500 ms becomes -1.
    long unix_date = date.getTime() / 1000;
    return Long.toString(unix_date);
  }
  
  /**
   * Turns a taken-date string into a Date at the precision the granularity gives. Granularity 0
   * reads a full date and time, 4 reads year and month and uses the first day, and 6 reads only
   * the year and uses 1 January. Any other granularity returns null. Fields are read from fixed
   * character positions in the default time zone.
   */
  private static Date dateTakenToDate(String date_taken, int date_taken_granularity)
  {
    Date result = null;
    
    switch (date_taken_granularity)
    {
    case 0: //MySQL_datetime
      // A full "yyyy-MM-dd HH:mm:ss" value needs 19 characters. Shorter text returns null instead
      // of throwing StringIndexOutOfBoundsException.
      if (date_taken.length() >= 19)
      {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so the result has no leftover time
        // from getInstance.
        calendar.clear();
        
        int year = Integer.parseInt(date_taken.substring(0, 4));
        // Calendar months run from 0. For example, "2004-11-29 16:01:26" gives month 10
        // (November), day 29, and 16:01:26.
        int month = Integer.parseInt(date_taken.substring(5, 7)) - 1;
        int date = Integer.parseInt(date_taken.substring(8, 10));
        int hourOfDay = Integer.parseInt(date_taken.substring(11, 13));
        int minute = Integer.parseInt(date_taken.substring(14, 16));
        int second = Integer.parseInt(date_taken.substring(17, 19));
        
        calendar.set(year, month, date, hourOfDay, minute, second);
        
        result = calendar.getTime();
      }
      break;
    case 4: //year-month
      {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        
        int year = Integer.parseInt(date_taken.substring(0, 4));
        int month = Integer.parseInt(date_taken.substring(5, 7)) - 1;
        
        calendar.set(year, month, 1, 0, 0, 0);
        
        result = calendar.getTime();
      }
      break;
    case 6: //year
      {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        
        int year = Integer.parseInt(date_taken.substring(0, 4));
        
        calendar.set(year, 0, 1, 0, 0, 0);
        
        result = calendar.getTime();
      }
      break;
    // Granularities this switch does not handle give null. The callers then store null as the
    // taken date.
    default:
      break;
    }
    
    return result;
  }
  
  /**
   * Formats a Date as "yyyy-MM-dd HH:mm:ss" in the default time zone, matching what
   * dateTakenToDate reads for granularity 0.
   */
  private static String dateToDateTaken(Date date)
  {
    // A new formatter is made on each call because SimpleDateFormat keeps mutable state and must
    // not be shared across threads.
    SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    return date_format.format(date);
  }

  /**
   * Opens a GET connection with default settings and wraps its stream in a buffer. A malformed
   * URL, a network error or an HTTP error status makes it print the exception and return null.
   * Callers must close the returned stream, as each fetch method here does through
   * closeContentInputStream.
   */
  public InputStream getContentInputStream(String url)
  {
    InputStream result = null;
    try
    {
    	URL request_url = new URL(url);
    	URLConnection url_connection = request_url.openConnection();
    	// For an HTTP URL, getInputStream throws IOException when the server answers with an error
    	// status, so those replies also end up as null.
    	result = new BufferedInputStream(url_connection.getInputStream());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    return result;
  }

  /**
   * Closes the stream if there is one and returns null in every case, so callers can write is =
   * closeContentInputStream(is). An IOException while closing is printed, not thrown.
   */
  public static InputStream closeContentInputStream(InputStream is)
  {
    if (is != null)
    {
      try
      {
        is.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      finally
      {
        is = null;
      }
    }
    // is is null here in both branches: either it was null on entry, or the finally block cleared
    // it.
    return is;
  }
}
