/*
 * Holds a photo's path, its shooting date as text, a thumbnail path and a flag, all fixed at
 * construction. The date text is parsed only when getDateShoot_date is called.
 */
package chronology.Model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

// 連携アプリケーションが管理する写真の情報です。
public class PhotoInfo {
  private final String m_path;
  private final String m_shoot_date;
  private final String m_thumbnail_path;
  private final boolean m_xScrapBook_flag;

  // 撮影日は "yyyy/MM/dd kk:mm:ss" の形式です。
  public PhotoInfo(String path, String shoot_date, String thumbnail_path, boolean xScrapBook_flag) {
    m_path=path;
    m_shoot_date=shoot_date;
    m_thumbnail_path=thumbnail_path;
    m_xScrapBook_flag=xScrapBook_flag;
  }

  public String getPath() {
    return m_path;
  }

  public String getShoot_date() {
    return m_shoot_date;
  }

  // 撮影日をDateで取得します。解析できない場合はnullです。
  public Date getDateShoot_date() {
    try {
      // A new formatter per call avoids sharing SimpleDateFormat's mutable state. kk is the 1-24
      // hour, and the default lenient parsing rolls hour 24 into the next day.
      return new SimpleDateFormat("yyyy/MM/dd kk:mm:ss").parse(m_shoot_date);
    } catch (ParseException ex) {
      return null;
    }
  }

  // サムネイルのパスを取得します。ない場合はnullです。
  public String getThumbnail_path() {
    return m_thumbnail_path;
  }

  public boolean isxScrapBook_flag() {
    return m_xScrapBook_flag;
  }
}
