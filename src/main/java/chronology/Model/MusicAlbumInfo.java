/*
 * Holds a music album's jacket image path, date and play range in final fields set once by the
 * constructor. Nothing is checked, so nulls and any pair of range values are kept as given.
 */
package chronology.Model;

import java.util.Date;

// 音楽ライブラリのアルバム情報です。
public class MusicAlbumInfo {
  private final String m_jacket_image_path;
  private final Date m_date;
  private final long m_play_range_L;
  private final long m_play_range_R;

  public MusicAlbumInfo(String jacket_image_path, Date date, long play_range_L, long play_range_R) {
    m_jacket_image_path=jacket_image_path;
    m_date=date;
    m_play_range_L=play_range_L;
    m_play_range_R=play_range_R;
  }

  // ジャケット画像のパスを取得します。
  public String getJacket_image_path() {
    return m_jacket_image_path;
  }

  // アルバムの日付を取得します。
  public Date getDate() {
    return m_date;
  }

  // 再生範囲の開始位置を取得します。
  public long getPlay_range_L() {
    return m_play_range_L;
  }

  // 再生範囲の終了位置を取得します。
  public long getPlay_range_R() {
    return m_play_range_R;
  }
}
