/*
 * Keeps, under the instance's lock, the set of enabled service names and each service's model data
 * map. Main enables every loaded service and passes that service's map to initialize.
 */
package chronology.Model;

import chronology.DefineValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import setting.DirectoryConfiguration;

// サービスごとの有効/無効とモデルデータを保持します。
public class SettingStatus {
  private final Set<String> m_enabled_services=new HashSet<String>();
  private final Map<String, Map<String, String>> m_model_data=new HashMap<String, Map<String, String>>();

  /**
   * Package-private, so only classes in this package, such as Setting, can create one. MyPicture
   * starts with its FolderPath taken from DirectoryConfiguration.
   */
  SettingStatus() {
    Map<String, String> my_picture=new HashMap<String, String>();
    my_picture.put("FolderPath", DirectoryConfiguration.MY_PICTURE_DIRECTORY);
    m_model_data.put(DefineValue.SERVICE_NAME_MYPICTURE, my_picture);
  }

  // サービスが有効かを取得します。読み込まれたサービスは有効です。
  public synchronized boolean getServiceEnable(String service_name) {
    return m_enabled_services.contains(service_name);
  }

  public synchronized void setServiceEnable(String service_name) {
    m_enabled_services.add(service_name);
  }

  // サービスのモデルデータを取得します。未設定の場合は空のマップです。
  public synchronized Map<String, String> getServiceModelData(String service_name) {
    Map<String, String> result=m_model_data.get(service_name);
    // A stored map is returned itself, so changing it changes the held data. The empty map for an
    // unknown name is new on each call and is not stored.
    return (result!=null) ? result : new HashMap<String, String>();
  }

  public synchronized void setServiceModelData(String service_name, Map<String, String> model_data) {
    // Replaces the service's whole map. Storing null makes later gets return an empty map.
    m_model_data.put(service_name, model_data);
  }
}
