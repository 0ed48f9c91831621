/*
 * A single eagerly created instance hands every caller the same SettingStatus, so a change made by
 * one caller is seen by all.
 */
package chronology.Model;

// ホストの設定です。メモリ上に保持します。
public class Setting {
  private static final Setting s_instance=new Setting();

  private final SettingStatus m_user_setting_status=new SettingStatus();

  public static Setting getInstance() {
    return s_instance;
  }

  // ユーザの設定状態を取得します。
  public SettingStatus getUserSettingStatus() {
    return m_user_setting_status;
  }
}
