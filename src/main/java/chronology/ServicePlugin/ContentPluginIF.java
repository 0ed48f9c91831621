package chronology.ServicePlugin;

import chronology.Model.MusicAlbumInfo;

import java.awt.Image;
import java.net.URI;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

// コンテンツプラグインのインタフェースです。
public interface ContentPluginIF {
  // 書き込みの可否を取得します。
  boolean canSave();

  // 関連するコメントリストのIteratorを生成します。
  Iterator<List<Comment>> createRelatedCommentsIterator();

  // 関連するグループリストのIteratorを生成します。
  Iterator<List<GroupPluginIF>> createRelatedGroupsIterator();

  // 開始日を取得します。
  Date getStartDate();

  // 終了日を取得します。
  Date getEndDate();

  // コンテンツのIDを取得します。
  String getID();

  // サムネイルを取得します。
  Image getThumbnail();

  // 画像の実体を取得します。
  Image getImage();

  // 関連するURIを取得します。
  URI getRelatedURI();

  // コンテンツの名称を取得します。
  String getTitle();

  // ユーザの名称を取得します。
  String getUserName();

  // ユーザプロファイルに対応するURIを取得します。
  URI getUserRelatedURI();

  // 音楽のアルバム情報を取得します。
  MusicAlbumInfo getAlbum_info();

  // 音声再生の開始位置を取得します。
  long getPlay_range_L();

  // 音声再生の終了位置を取得します。
  long getPlay_range_R();
}
