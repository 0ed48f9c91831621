/*
 * Search-menu entry that builds folder groups for the folders the service plugin provides, or for
 * a path the user types. Icons are read from classpath resources on first use and kept per
 * instance, as in the folder group plugin.
 */
package chronology.Services.MyPicture;

import chronology.DefineValue;
import chronology.ServicePlugin.GroupPluginIF;
import chronology.ServicePlugin.SearchMenuPluginIF;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

// フォルダ検索メニューのプラグイン
public class MyPictureSearchMenuPluginFolder implements SearchMenuPluginIF {
  @Override
  public MENU_TYPE getMenuType() {
    return MENU_TYPE.MENU_TYPE_DIRECT_MYPICTURE;
  }

  @Override
  public Image getNormalIcon() {
    if (m_normal_icon==null) {
      // The image stays null if reading throws IOException, so a later call tries again.
      try (InputStream image_input_stream = MyPictureSearchMenuPluginFolder.class.getResourceAsStream(SEARCH_MENU_ICON_RESOURCE_NORMAL)) {
        m_normal_icon=ImageIO.read(image_input_stream);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return m_normal_icon;
  }

  @Override
  public Image getFocusIcon() {
    if (m_focus_icon==null) {
      try (InputStream image_input_stream = MyPictureSearchMenuPluginFolder.class.getResourceAsStream(SEARCH_MENU_ICON_RESOURCE_FOCUS)) {
        m_focus_icon=ImageIO.read(image_input_stream);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return m_focus_icon;
  }
  
  @Override
  public String getName(Locale locale) {
    ResourceBundle.getBundle(MyPictureCommon.LANGUAGE_RESOURCE, locale);
    // The returned name is the fixed DefineValue constant, the same for every locale.
    return DefineValue.GENRE_NAME_MYPICTURE_FOLDER;
  }

  @Override
  public List<GroupPluginIF> createGroupPluginsDirect() {
    // Builds one group per folder from getFolders, in that collection's iteration order.
    List<GroupPluginIF> plugins=new LinkedList<GroupPluginIF>();
    
    for (File folder: m_service_plugin.getFolders()) {
      GroupPluginIF plugin=new MyPictureGroupPluginFolder(m_service_plugin, folder);
      plugins.add(plugin);
    }
    
    return plugins;
  }

  @Override
  public List<GroupPluginIF> createGroupPluginsWord(String word) {
    List<GroupPluginIF> plugins=new LinkedList<GroupPluginIF>();

    // 直接フォルダを指定する
    File folder=new File(word);  
    // The word is used as a path without checks; a relative path resolves against the working
    // directory.
    GroupPluginIF plugin=new MyPictureGroupPluginFolder(m_service_plugin, folder);
    plugins.add(plugin);

    return plugins;
  }

  @Override
  public void getSettingDialogData(String filename, Map<String, String> dialogData) {
  }
  @Override
  public List<GroupPluginIF> createGroupPluginsDialog(Map<String, String> dialogData) {
    return null;
  }
  
  // 検索メニュー種別ボタンのアイコン
  private static final String SEARCH_MENU_ICON_RESOURCE_NORMAL="/chronology/Services/MyPicture/res/image/Button_local_Nr.png";
  /**
   * The focus icon differs from the one the folder group plugin uses; the normal icon is the same
   * file.
   */
  private static final String SEARCH_MENU_ICON_RESOURCE_FOCUS="/chronology/Services/MyPicture/res/image/Button_local_ServiceSelectWindow_Hi.png";
  // 種別名取得に使用するリソースキー
  private static final String NAME_STRING_KEY="Folder";
  
  private Image m_normal_icon=null;
  private Image m_focus_icon=null;

  private final MyPictureServicePlugin m_service_plugin;

  // サービスプラグインを指定してフォルダ検索メニュープラグインを構築します。
  MyPictureSearchMenuPluginFolder(MyPictureServicePlugin service_plugin) {
    m_service_plugin=service_plugin;
  }
}
