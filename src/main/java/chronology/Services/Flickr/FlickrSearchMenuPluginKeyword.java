/*
 * Search menu entry that turns a typed keyword into a Flickr keyword group. It reports the
 * word-input menu type, and only createGroupPluginsWord builds anything: one
 * FlickrGroupPluginKeyword sharing this menu's service plugin. The direct and dialog factories
 * return null and the dialog data method leaves the map untouched. Menu icons are loaded lazily
 * from class resources and cached, and the menu name is read from the shared language bundle for
 * the given locale.
 */
package chronology.Services.Flickr;

import chronology.ServicePlugin.GroupPluginIF;
import chronology.ServicePlugin.SearchMenuPluginIF;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

/**
 * キーワードによるグループを作成するためのユーザークラス。
 */
public class FlickrSearchMenuPluginKeyword
  implements SearchMenuPluginIF
{
  /**
   * コンストラクタ。
   * @param service_plugin FlickrServicePlugin
   */
  FlickrSearchMenuPluginKeyword(FlickrServicePlugin service_plugin)
  {
    m_service_plugin = service_plugin;
  }
  /**
   * グループプラグイン作成用メニューの制御種類を返します。
   * @return メニュー制御種類
   */
  public MENU_TYPE getMenuType()
  {
    // Word type matches createGroupPluginsWord being the only factory here that returns a list.
    return MENU_TYPE.MENU_TYPE_WORD;
  }
  /**
   * メニュー制御用のノーマルアイコン画像を返します。
   * @return 通常時のアイコン画像
   */
  public Image getNormalIcon()
  {
    // 画像がnullのときは取得を行う。
    if (m_normal_icon == null) {

      // Closed by try-with-resources; on IOException or an image no reader accepts, the field
      // stays null and loading is retried on the next call.
      try (InputStream image_input_stream = FlickrSearchMenuPluginKeyword.class
        .getResourceAsStream(SEARCH_MENU_ICON_RESOURCE_NORMAL)) {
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
      try (InputStream image_input_stream = FlickrSearchMenuPluginKeyword.class
        .getResourceAsStream(SEARCH_MENU_ICON_RESOURCE_FOCUS)) {
        m_focus_icon = ImageIO.read(image_input_stream);
      }
      catch(IOException e) {
        e.printStackTrace();
      }
    }

    return m_focus_icon;
  }
  /**
   * グループプラグイン作成用メニューの名前を文字列を返します。
   * @param locale ロケール情報
   * @return メニュー名
   */
  public String getName(Locale locale)
  {
    // Uses the resource name kept in FlickrCommon; the bundle is fetched anew on each call.
    ResourceBundle resource_bundle =
      ResourceBundle.getBundle(FlickrCommon.LANGUAGE_RESOURCE, locale);

    return resource_bundle.getString(NAME_STRING_KEY);
  }
  /**
   * 直接指定のグループプラグインのリストを作成して返します。
   * @return null
   */
  public List<GroupPluginIF> createGroupPluginsDirect()
  {
    // Callers must handle null, as this menu offers no direct selection.
    return null;
  }
  /**
   * 文字列指定のグループプラグインのリストを作成して返します。
   * @param word キーワード文字列
   * @return グループプラグインのリスト
   */
  public List<GroupPluginIF> createGroupPluginsWord(String word)
  {
    GroupPluginIF plugin;
    List<GroupPluginIF> plugins;

    // The word is passed through unchecked, so null or empty input still yields a group.
    plugin = new FlickrGroupPluginKeyword(m_service_plugin, word);

    plugins = new LinkedList<GroupPluginIF>();
    plugins.add(plugin);
    
    // Always a single-element list.
    return plugins;
  }
  /**
   * グループプラグイン作成用ダイアログの表示用データを指定の場所へ格納します。
   * @param filename 表示するHTML文章のクラスリソースのパス名
   * @param dialog_data 格納場所
   */
  public void getSettingDialogData(String filename, Map<String, String> dialog_data)
  {
  }
  /**
   * ダイアログの入力データからグループプラグインのリストを作成して返します。
   * @param dialog_data 入力データ
   * @return null
   */
  public List<GroupPluginIF> createGroupPluginsDialog(Map<String, String> dialog_data)
  {
    // No dialog is offered, so null is returned whatever the input.
    return null;
  }
  // 定数
  /** 通常時アイコン画像リソース。 */
  private static final String SEARCH_MENU_ICON_RESOURCE_NORMAL =
    "/chronology/Services/Flickr/res/image/Button_Keyword_Nr.png";
  /** フォーカス時アイコン画像リソース。 */
  private static final String SEARCH_MENU_ICON_RESOURCE_FOCUS =
    "/chronology/Services/Flickr/res/image/Button_Keyword_ServiceSelectWindow_Hi.png";
  /** メニュー名の文字列キー。 */
  private static final String NAME_STRING_KEY = "Keyword";
  // フィールド変数
  /** サービスプラグイン。 */
  final private FlickrServicePlugin m_service_plugin;
  /** ノーマルアイコン画像。 */
  private Image m_normal_icon = null;
  /** フォーカスアイコン画像。 */
  private Image m_focus_icon = null;
}
