package chronology.ServicePlugin;

import java.awt.Image;
import java.net.URI;
import java.util.Locale;
import java.util.Map;

// サービスプラグインのインタフェースです。ホストはこれを通してサービスを利用します。
public interface ServicePluginIF {
  // Webリンクボタンのアイコン種別
  enum ButtonIconType { NORMAL, HIGHLIGHT, PRESS, DISABLE }

  // 検索メニューアイコンの種別
  enum FocusIconType { NORMAL, HIGHLIGHT }

  // サービスの表示順を取得します。
  int getOrder();

  // 検索メニューのプラグインを取得します。
  SearchMenuPluginIF[] getSearchMenus();

  // 一度に表示するコンテンツの最大数を取得します。
  int getMaxDisplayContents();

  // サービスの画像を取得します。
  Image getServiceImage();

  // サービスのIDを取得します。
  String getServiceID();

  // サービスの正式名称を取得します。
  String getServiceFormalName(Locale locale);

  // サービスの名称を取得します。
  String getServiceName();

  // Webリンクボタンのアイコンを取得します。
  Image getWebLinkIcon(ButtonIconType type);

  // 検索メニューのアイコンを取得します。
  Image getSearchMenuIcon(FocusIconType type);

  // サービスに関連するURIを取得します。
  URI getServiceRelatedURI();

  // プラグインのバージョンを取得します。
  int getVersion();

  // 保存されたデータからグループプラグインを復元します。
  GroupPluginIF createGroupPlugin(Map<String, String> groupData);

  // 設定データを指定してサービスを初期化します。
  void initialize(Map<String, String> settingData);

  // 設定ダイアログのデータを取得します。
  void getSettingDialogData(String filename, Map<String, String> dialogData);

  // 設定ダイアログの内容を反映し、保存するモデルデータを返します。
  Map<String, String> reflectSetting(Map<String, String> dialogData);
}
