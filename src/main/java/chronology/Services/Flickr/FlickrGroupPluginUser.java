/*
 * Represents one Flickr user as a group that the timeline can search for photo contents. Display
 * data (kind name, icons, user name, photo page URI) is loaded lazily on first request and cached
 * in fields, with name and URI coming from the service plugin's user lookup. searchContents hands
 * out an iterator that yields exactly two sets in a fixed order: first the images already cached
 * for this user within the date range, then the images fetched from the web. getPersistentData
 * records only the class ID and the user ID.
 */
package chronology.Services.Flickr;

import chronology.ServicePlugin.ContentPluginIF;
import chronology.ServicePlugin.GroupPluginIF;
import chronology.Services.Flickr.ImageService.User;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * ユーザーグループプラグイン。
 */
public class FlickrGroupPluginUser
  implements GroupPluginIF
{
  /**
   * クラスIDを返します。
   * @return クラスID
   */
  static String getClassID()
  {
    // Same value that getPersistentData stores under the group class key.
    return CLASS_ID;
  }
  /**
   * コンストラクタ。
   * ユーザーに関する属性値を設定します。
   * @param service_plugin サービスプラグイン
   * @param user_id ユーザーID
   */
  FlickrGroupPluginUser(FlickrServicePlugin service_plugin, String  user_id)
  {
    // Only stores references; no lookup of the user happens until a getter needs it.
    m_service_plugin = service_plugin;
    m_user_id = user_id;
  }
  /**
   * グループプラグインの種類名を返します
   * @param locale ロケール情報
   * @return 種類名
   */
  public String getGroupKindName(Locale locale)
  {
    // The bundle is looked up on every call, so the returned name follows whatever locale the
    // caller passes each time.
    ResourceBundle resource_bundle =
      ResourceBundle.getBundle(FlickrCommon.LANGUAGE_RESOURCE, locale);

    return resource_bundle.getString(GROUP_KIND_NAME_STRING_KEY);
  }
  /**
   * メニュー制御用のノーマルアイコン画像を返します。
   * @return 通常時のアイコン画像
   */
  public Image getNormalIcon()
  {
    // 画像がnullのときは取得を行う。
    if (m_normal_icon == null) {

      // The stream is closed by try-with-resources; if loading throws, the field stays null and
      // the next call tries again.
      try (InputStream image_input_stream = FlickrGroupPluginUser.class.getResourceAsStream(GROUP_ICON_RESOURCE_NORMAL)) {
        // ImageIO.read returns null when no registered reader accepts the data, which also leaves
        // the icon to be retried on the next call.
        m_normal_icon = ImageIO.read(image_input_stream);
      }
      catch(IOException e) {
        e.printStackTrace();
      }
    }

    return m_normal_icon;
  }
  /**
   * メニュー制御用のフォーカスアイコン画像を返します。
   * @return フォーカス時のアイコン画像
   */
  public Image getFocusIcon()
  {
    // 画像がnullのときは取得を行う。
    if (m_focus_icon == null) {

      // Same lazy load as getNormalIcon, using the focus icon resource.
      try (InputStream image_input_stream = FlickrGroupPluginUser.class.getResourceAsStream(GROUP_ICON_RESOURCE_FOCUS)) {
        m_focus_icon = ImageIO.read(image_input_stream);
      }
      catch(IOException e) {
        e.printStackTrace();
      }
    }

    return m_focus_icon;
  }
  /**
   * ユーザーIDを返します。
   * @return ユーザーID
   */
  public String getID()
  {
    return m_user_id;
  }
  /**
   * ユーザー名を返します。
   * @return ユーザー名
   */
  public String getName()
  {
    // 名前が未設定のときは取得を行う。
    if (m_name == null) {
      // The user is looked up only while no name is cached; if the user's name is null, the lookup
      // repeats on later calls.
      User user = m_service_plugin.getUser(m_user_id);
      m_name = user.getName();
    }

    return m_name;
  }
  /**
   * このグループプラグインの継続化を行うためのデータを返します。
   * @return 継続化するためのデータ
   */
  public Map<String, String> getPersistentData()
  {
    Map<String, String> result;

    // TreeMap keeps keys sorted, so the map's iteration order does not depend on insertion order.
    result = new TreeMap<String, String>();

    result.put(FlickrCommon.GROUP_CLASS_KEY, CLASS_ID);
    result.put(FlickrCommon.GROUP_ID_KEY, m_user_id);

    // Callers get a read-only view; put or remove on it throws UnsupportedOperationException.
    return Collections.unmodifiableMap(result);
  }
  /**
   * ユーザーページのURIを返します。
   * @return ユーザーページのURI
   */
  public URI getRelatedURI()
  {
    // URIが未設定のときは取得を行う。
    if (m_related_uri == null) {

      // Same user lookup as getName, done separately because each getter caches its own value.
      User user = m_service_plugin.getUser(m_user_id);

      // ユーザーページURIを取得する。
      String photo_page = user.getUserPhotoPage();

      // With no photo page, or if the string fails URI parsing below, the field stays null, null
      // is returned, and the lookup is repeated on the next call.
      if (photo_page != null) {

        try {
          m_related_uri = new URI(photo_page);
        }
        catch(URISyntaxException e) {
          e.printStackTrace();
        }
      }
    }

    return m_related_uri;
  }
  /**
   * コンテンツプラグインの集合を順に返すイテレータを作成します。
   * @param begin 開始日時
   * @param end 終了日時
   * @return コンテンツプラグインの集合を返すイテレータ
   */
  public Iterator<Set<ContentPluginIF>> searchContents(Date begin, Date end)
  {
    // Each call builds a fresh iterator with its own progress flags, so separate searches do not
    // share state.
    return new FlickrGroupPluginUserIterator(m_user_id, begin, end);
  }
  /**
   * グループコンテンツを作成するためのイテレータクラス。
   */
  private class FlickrGroupPluginUserIterator
    implements Iterator<Set<ContentPluginIF>>
  {
    /**
     * コンストラクタ。
     * @param user_id ユーザID。
     * @param begin 開始日時
     * @param end 終了日時
     */
    FlickrGroupPluginUserIterator(String user_id, Date begin, Date end)
    {
      // The inner class has its own m_user_id that shadows the outer field; it is filled from this
      // argument.
      m_user_id = user_id;
      m_begin = begin;
      m_end = end;
    }
    /**
     * 次の要素が存在する場合にtrueを返します。
     * @return 次の要素が存在する場合にtrue、それ以外の場合false
     */
    public boolean hasNext()
    {
      boolean result = true;
      
      // True only after both the cache pass and the web pass have run, so each iterator reports
      // exactly two elements.
      if (mb_search_cache && mb_search_web) {
        result = false;
      }
      
      return result;
    }
    /**
     * 次の要素コンテンツプラグインを生成して返します。
     * @return コンテンツプラグイン
     */
    public Set<ContentPluginIF> next()
    {
      Set<ContentPluginIF> result =  null;

      // Order is fixed: the first call returns cached images and sets mb_search_cache, the second
      // returns web images and sets mb_search_web. Example: next then next gives the cache set
      // then the web set, after which hasNext is false.
      if (mb_search_cache) {
        if (mb_search_web) {
          // Reached only when next is called after hasNext has returned false; with assertions
          // enabled this throws AssertionError, otherwise null is returned.
          assert(false);
        }
        else {
          result = getWebContents();
          mb_search_web = true;
        }
      }
      else {
        result = getCacheContents();
        mb_search_cache = true;
      }

      return result;
    }
    /**
     * 未サポートです。
     */
    public void remove()
    {
    }
    /**
     * キャッシュ内のコンテンツを検索する。
     * @return キャッシュ内のコンテンツの集合
     */
    private Set<ContentPluginIF> getCacheContents()
    {
      // The service plugin is reached through the outer instance, while the date range and user ID
      // come from this iterator's own fields.
      Set<FlickrContentPluginImage> caches =
        FlickrGroupPluginUser.this.m_service_plugin.
        getCachedImageContentsByUserId(m_begin, m_end, m_user_id);

      // Copying into a TreeSet orders the contents by their natural ordering; elements that
      // compare as equal collapse into one.
      return new TreeSet<ContentPluginIF>(caches);
    }
    /**
     * Web上のコンテンツを検索する。
     * @return Web上のコンテンツの集合
     */
    private Set<ContentPluginIF> getWebContents()
    {
      Set<FlickrContentPluginImage> contents =
        FlickrGroupPluginUser.this.m_service_plugin.
        getWebImageContentsByUserId(m_begin, m_end, m_user_id);

      // Sorted the same way as the cached set, so both sets use the same ordering.
      return new TreeSet<ContentPluginIF>(contents);
    }
    /** 開始日時。 */
    private final Date m_begin;
    /** 終了日時。 */
    private final Date m_end;
    /** ユーザーID。 */
    private final String m_user_id;
    /** キャッシュ検索を行った場合に真。 */
    private boolean mb_search_cache = false;  
    /** Web検索を行った場合に真。 */
    private boolean mb_search_web = false;
  }
  // 定数
  /** クラスID。 */
  private static final String CLASS_ID = "user";
  /** 通常時アイコン画像リソース。 */
  private static final String GROUP_ICON_RESOURCE_NORMAL =
    "/chronology/Services/Flickr/res/image/Button_Person_Nr.png";
  /** フォーカス時アイコン画像リソース。 */
  private static final String GROUP_ICON_RESOURCE_FOCUS =
    "/chronology/Services/Flickr/res/image/Button_Person_Hi.png";
  /** 種類名の文字列キー。 */
  private static final String GROUP_KIND_NAME_STRING_KEY = "User";
  // フィールド
  /** ユーザーID。 */
  private final String m_user_id;
  /** サービスプラグイン。 */
  private final FlickrServicePlugin m_service_plugin;
  /** ノーマルアイコン画像。 */
  private Image m_normal_icon = null;
  /** フォーカスアイコン画像。 */
  private Image m_focus_icon = null;
  /** ユーザー名。 */
  private String m_name = null;
  /** ユーザーページURI。 */
  private URI m_related_uri = null;
}
