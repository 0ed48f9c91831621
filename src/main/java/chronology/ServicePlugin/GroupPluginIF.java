package chronology.ServicePlugin;

import java.awt.Image;
import java.net.URI;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// グループプラグインのインタフェースです。
public interface GroupPluginIF {
  // グループ種別の名称を取得します。
  String getGroupKindName(Locale locale);

  // 通常時のアイコンを取得します。
  Image getNormalIcon();

  // フォーカス時のアイコンを取得します。
  Image getFocusIcon();

  // グループのIDを取得します。
  String getID();

  // グループの名称を取得します。
  String getName();

  // グループを復元するための保存データを取得します。
  Map<String, String> getPersistentData();

  // 関連するURIを取得します。
  URI getRelatedURI();

  // 期間を指定してコンテンツを検索します。
  Iterator<Set<ContentPluginIF>> searchContents(Date begin, Date end);
}
