/*
 * Describes one search menu of a service: its kind, its icons, its localized name and the
 * factories that turn a search into group plugins. Main lists each menu's type and name. It calls
 * the word factory when text follows the menu number and the direct one otherwise.
 */
package chronology.ServicePlugin;

import java.awt.Image;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// 検索メニューのプラグインのインタフェースです。
public interface SearchMenuPluginIF {
  // 検索メニューの種別
  enum MENU_TYPE {
    MENU_TYPE_DIRECT,
    MENU_TYPE_WORD,
    MENU_TYPE_DIRECT_MYPICTURE,
    MENU_TYPE_MUSIC_ALL,
    MENU_TYPE_MUSIC_SELECT,
    MENU_TYPE_MUSIC_SELECT_GENRE,
    MENU_TYPE_SETTING
  }

  // 検索メニューの種別を取得します。
  MENU_TYPE getMenuType();

  // 通常時のアイコンを取得します。
  Image getNormalIcon();

  // フォーカス時のアイコンを取得します。
  Image getFocusIcon();

  // 検索メニューの名称を取得します。
  String getName(Locale locale);

  // 語を指定せずにグループプラグインを生成します。
  List<GroupPluginIF> createGroupPluginsDirect();

  // 語を指定してグループプラグインを生成します。
  List<GroupPluginIF> createGroupPluginsWord(String word);

  // ダイアログのデータからグループプラグインを生成します。
  List<GroupPluginIF> createGroupPluginsDialog(Map<String, String> dialogData);

  // 設定ダイアログのデータを取得します。
  void getSettingDialogData(String filename, Map<String, String> dialogData);
}
