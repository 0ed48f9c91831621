package chronology;

import chronology.Model.PhotoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the link to the companion applications x-Pict Story and x-ScrapBook, which do not
 * run here. It answers from the catalogue (see CompanionCatalogue):
 *   xpictstory | folder            x-Pict Story's output folder
 *   xscrapbook | folder            x-ScrapBook's output folder
 *   extensions | .jpg .png ...     the image extensions the companions know
 *   photo | path | yyyy/MM/dd kk:mm:ss | thumbnail path or empty | true for x-ScrapBook
 */
public class CommunicationThread {
  private static final CommunicationThread s_instance=new CommunicationThread();

  public static CommunicationThread getInstance() {
    return s_instance;
  }

  // x-Pict Storyの出力フォルダ(区切り文字で終わる)。設定がない場合はnullです。
  public String getXPictStory_out_folder() {
    return folder(CompanionCatalogue.value("xpictstory"));
  }

  // x-ScrapBookの出力フォルダ(区切り文字で終わる)。設定がない場合はnullです。
  public String getXScrapBook_out_folder() {
    return folder(CompanionCatalogue.value("xscrapbook"));
  }

  // 連携アプリケーションが扱う画像の拡張子。設定がない場合はnullです。
  public String[] getExt_photo_list_all() {
    String extensions=CompanionCatalogue.value("extensions");
    return (extensions!=null) ? extensions.split("\\s+") : null;
  }

  // 連携アプリケーションが管理するすべての写真の情報
  public List<PhotoInfo> getPhoto_info_list_allyear() {
    List<PhotoInfo> result=new ArrayList<PhotoInfo>();
    for (String[] fields : CompanionCatalogue.entries("photo")) {
      result.add(new PhotoInfo(fields[1], fields[2], fields[3].isEmpty() ? null : fields[3], Boolean.parseBoolean(fields[4])));
    }
    return result;
  }

  private static String folder(String path) {
    return ((path==null)||path.isEmpty()) ? null : path+File.separator;
  }
}
