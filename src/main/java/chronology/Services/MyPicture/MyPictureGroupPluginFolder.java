/*
 * Treats one filesystem folder as a group: its ID is the folder's absolute path, and
 * getPersistentData stores that path with the class ID so the group can be identified again later.
 * searchContents returns a fresh iterator whose first next() gives the service plugin's cached
 * contents for the folder and date range. Each later next() gives the contents found on disk for
 * one folder, visiting the folder and all its subfolders depth-first, in the order listFiles
 * returns them. Icons are read from classpath resources on first use and kept per instance.
 */
package chronology.Services.MyPicture;

import chronology.ServicePlugin.ContentPluginIF;
import chronology.ServicePlugin.GroupPluginIF;

import java.awt.Image;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

// フォルダをグループプラグインとして利用するためのクラスです。
public class MyPictureGroupPluginFolder implements GroupPluginIF {
  @Override
  public String getGroupKindName(Locale locale) {
    // getBundle and getString throw MissingResourceException when the bundle or the key cannot be
    // found.
    ResourceBundle resource_bundle=ResourceBundle.getBundle(MyPictureCommon.LANGUAGE_RESOURCE, locale);
    return resource_bundle.getString(GROUP_KIND_NAME_STRING_KEY);
  }

  @Override
  public Image getNormalIcon() {
    // Cached after the first successful read; if reading throws IOException the field stays null
    // and the next call tries again.
    if (m_normal_icon==null) {
      try (InputStream image_input_stream = MyPictureGroupPluginFolder.class.getResourceAsStream(GROUP_ICON_RESOURCE_NORMAL)) {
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
      try (InputStream image_input_stream = MyPictureGroupPluginFolder.class.getResourceAsStream(GROUP_ICON_RESOURCE_FOCUS)) {
        m_focus_icon=ImageIO.read(image_input_stream);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return m_focus_icon;
  }
  
  @Override
  public String getID() {
    // Uses the same absolute-path form as the content plugins' IDs, so two instances for the same
    // folder report equal IDs.
    return m_folder.getAbsolutePath();
  }

  @Override
  public String getName() {
    return m_folder.getName();
  }

  @Override
  public Map<String,String> getPersistentData() {
    // TreeMap keeps the keys sorted; callers receive a read-only view.
    Map<String,String> result=new TreeMap<String,String>();
    
    result.put(MyPictureCommon.GROUP_CLASS_KEY, getClassID());
    result.put(MyPictureCommon.GROUP_ID_KEY, getID());

    return Collections.unmodifiableMap(result);
  }

  @Override
  public URI getRelatedURI() {
    return m_folder.toURI();
  }

  @Override
  public Iterator<Set<ContentPluginIF>> searchContents(Date begin, Date end) {
    // Each call builds an independent iterator, so several searches can run over the same folder.
    return new MyPictureGroupPluginFolderIterator(m_folder,begin,end);
  }

  // クラスIDを取得します。
  static String getClassID() {
    return CLASS_ID;
  }
  private static final String CLASS_ID="Folder";
  // グループ種別ボタンのアイコン
  private static final String GROUP_ICON_RESOURCE_NORMAL="/chronology/Services/MyPicture/res/image/Button_local_Nr.png";
  private static final String GROUP_ICON_RESOURCE_FOCUS="/chronology/Services/MyPicture/res/image/Button_local_Hi.png";
  // 種別名取得に使用するリソースキー
  private static final String GROUP_KIND_NAME_STRING_KEY="Folder";
  
  private Image m_normal_icon=null;
  private Image m_focus_icon=null;

  private final File m_folder;
  private final MyPictureServicePlugin m_service_plugin;


  // サービスプラグイン、フォルダを指定してフォルダのグループプラグインを構築します。
  MyPictureGroupPluginFolder(MyPictureServicePlugin service_plugin, File folder) {
    m_service_plugin=service_plugin;
    m_folder=folder;
  }
  
  // FolderのContentPlugin取得用のIterator
  private class MyPictureGroupPluginFolderIterator implements Iterator<Set<ContentPluginIF>> {
    // フォルダのみを対象とするためのフィルタ
    private final FileFilter FOLDER_FILTER=new FileFilter(){
      public boolean accept(File file) {
        return file.isDirectory();
      }
    };
    
    // 以下、メンバ変数

    // 検索開始日
    private final Date m_begin;
    // 検索終了日
    private final Date m_end;    

    // フォルダの階層構造を記憶
    private List<File> m_folder_layers=new LinkedList<File>();

    // キャッシュを検索完了しているか
    private boolean mb_search_cache=false;
    // HDDを検索完了しているか
    private boolean mb_search_hdd=false;

    // フォルダ、検索期間を指定してIteratorを構築します。
    MyPictureGroupPluginFolderIterator(File folder, Date begin, Date end) {
      // The list works as a stack: the first element is the search root, the last is the folder to
      // search next, and those between are its ancestors.
      m_folder_layers.add(folder);
      m_begin=begin;
      m_end=end;
    }

    // Returns true if there are more contents.
    public boolean hasNext() {
      // Stays true until the cache phase and the disk walk have both finished.
      if ((mb_search_hdd)&&(mb_search_cache)) {
        return false;
      } else {
        return true;
      }
    }
    // Returns the next set of contents.
    public Set<ContentPluginIF> next() {
      Set<ContentPluginIF> result=null;

      if (mb_search_cache) {
        // キャッシュ検索が完了している場合
        
        if (mb_search_hdd) {
          // hddの検索も完了している場合
          
          assert false;
        } else {
          // hddの検索がまだの場合          
          // 現在の検索対象フォルダ
          File search_folder=m_folder_layers.get(m_folder_layers.size()-1);
          // HDD上を検索
          Set<MyPictureContentPluginBase> contents=m_service_plugin.getContentsByFolder(m_begin, m_end, search_folder);
          // The TreeSet orders and de-duplicates by the elements' compareTo, which compares
          // absolute paths.
          result=new TreeSet<ContentPluginIF>(contents);          
          // 検索対象フォルダを設定
          if (!nextFolder(m_folder_layers)) {
            // 次の検索対象フォルダがない場合、HDDの検索終了
            mb_search_hdd=true;
          }
        }
      } else {
        // キャッシュ検索がまだの場合
        // 現在の検索対象フォルダ
        File search_folder=m_folder_layers.get(m_folder_layers.size()-1);
        // キャッシュ検索
        Set<MyPictureContentPluginBase> caches=m_service_plugin.getCachedContentsByFolder(m_begin, m_end, search_folder);
        // The cache phase runs once, for the starting folder; the flag makes every later call take
        // the disk branch.
        result=new TreeSet<ContentPluginIF>(caches);
        mb_search_cache=true;
      }

      return result;
    }

    // 次のフォルダを設定します。
    private boolean nextFolder(List<File> folder_layers) {
      // Returns false once the walk has come back up past the search root.
      boolean result=true;

      // 現在の検索対象フォルダ
      File search_folder=folder_layers.get(folder_layers.size()-1);
      // listFiles gives null when the path is not a readable directory; that case counts as a
      // leaf.
      File[] child_folders=search_folder.listFiles(FOLDER_FILTER);
      
      // For a leaf, climb until an ancestor has a next sibling; otherwise the first listed child
      // is pushed. With root R holding A (containing A1) and B, the order is R, A, A1, B, and
      // after B both B and R are popped and the result is false.
      if ((child_folders==null)||(child_folders.length<=0)) {
        // 現在が見ているのが最下階層の場合
        
        while (!folder_layers.isEmpty()) {
          search_folder=folder_layers.remove(folder_layers.size()-1);
          // Popping the root empties the stack, which ends the walk without looking at folders
          // above the root.
          if (folder_layers.isEmpty()) {
            result=false;
          } else {
            File parent_folder=search_folder.getParentFile();
            // The parent is listed again and the popped folder is located by search, because
            // listFiles does not promise any order.
            File[] sibling_folders=parent_folder.listFiles(FOLDER_FILTER);
            // 同階層のフォルダで検索を最後に行ったもののindexを調べる
            // A folder that is gone from the listing has no next sibling, and the search goes up.
            int index=0;
            while ((index<sibling_folders.length)&&!(sibling_folders[index].equals(search_folder))) index++;
            
            // 同階層のフォルダで検索を最後に行ったものの次へ
            index++;
            // When there is no next sibling, the loop pops the parent and tries the parent's next
            // sibling.
            if (index<sibling_folders.length) {
              folder_layers.add(sibling_folders[index]);
              break;
            }
          }
        }
      } else {
        // 現在見ているのが最下階層でない場合
        folder_layers.add(child_folders[0]);
      }

      return result;
    }

    // フォルダIteratorはremoveをサポートしません。
    public void remove() {
    }
  }

}
