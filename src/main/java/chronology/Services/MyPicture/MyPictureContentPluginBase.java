package chronology.Services.MyPicture;

import chronology.ServicePlugin.Comment;
import chronology.ServicePlugin.ContentPluginIF;
import chronology.ServicePlugin.GroupPluginIF;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Identity, equality, hashing and ordering all rest on the content file's absolute path. Two
 * plugins for the same path are equal and sort by path.
 */
public abstract class MyPictureContentPluginBase implements ContentPluginIF, Comparable<MyPictureContentPluginBase> {
  // 生成元のサービスプラグインに対する参照
  protected final MyPictureServicePlugin m_service_plugin;

  // コンテンツのファイルクラスに対する参照
  protected final File m_content_file;

  // 書き込みの可否を定義します。
  public boolean canSave() {
    return true;
  }

  // 関連するコメントプラグインリストのIteratorを生成します。
  public Iterator<List<Comment>> createRelatedCommentsIterator() {
    return new MyPictureContentPluginCommentIterator();
  }

  // The private class that implements an iterator of a ContentPlugin's related groups.
  // 現在属しているフォルダからルートフォルダまでの各フォルダを検索対象とする
  private class MyPictureContentPluginRelatedGroupsIterator implements Iterator<List<GroupPluginIF>> {

    /**
     * Starts from the folder that holds the content file, not from the file itself.
     */
    MyPictureContentPluginRelatedGroupsIterator(File content_file) {
      m_folder=content_file.getParentFile();
    }
    // Returns true if there are more group lists.
    public boolean hasNext() {
      // Yields exactly one list. After the first next() the search is marked done and hasNext()
      // turns false.
      return !(mb_search);
    }
    
    // Returns the next group list.
    public List<GroupPluginIF> next() {
      List<GroupPluginIF> result=new ArrayList<GroupPluginIF>();

      if (!mb_search) {
        // 検索処理が終わっていない場合
        
        // ルートフォルダまでさかのぼるためにルートディレクトリの絶対パスを算出
        String root_path=m_service_plugin.getRootFolder().getAbsolutePath();
        
        File folder=m_folder;
        String folder_path=folder.getAbsolutePath();

        // Walks upward while the path still begins with the root path. The list runs from the
        // nearest folder up to and including the root folder, nearest first.
        while (folder_path.startsWith(root_path)) {
          // ルートより上位の階層に至るまで以下を繰り返す

          MyPictureGroupPluginFolder group_plugin=new MyPictureGroupPluginFolder(m_service_plugin, folder);
          result.add(group_plugin);
          
          folder=folder.getParentFile();
          // Above a filesystem root there is no folder, and the walk ends.
          folder_path=(folder!=null) ? folder.getAbsolutePath() : "";
        }
        mb_search=true;
      } else {
        // 検索処理が終わっている場合
        assert false;
      }      

      return result;
    }
    
    // Not implemented.
    public void remove() {
    }

    private boolean mb_search=false;
    private final File m_folder;
  }
  

  // 関連するグループプラグインリストのIteratorを生成します。
  public Iterator<List<GroupPluginIF>> createRelatedGroupsIterator() {
    return new MyPictureContentPluginRelatedGroupsIterator(m_content_file);
  }
  
  // コンテンツプラグインのIDを取得します。
  public String getID() {
    // The absolute path is the ID. equals, hashCode and compareTo all derive from it, so they stay
    // consistent with each other.
    return m_content_file.getAbsolutePath();
  }

  // 関連するURI(このプラグインが参照する実体)を取得します。
  public URI getRelatedURI() {
    return m_content_file.toURI();
  }
  
  // コンテンツプラグインの名称を取得します。
  public String getTitle() {
    return m_content_file.getName();
  }

  // ユーザの名称を取得します。
  public String getUserName() {
    return null;
  }

  // ユーザプロファイルに対応する URI を取得します。
  public URI getUserRelatedURI() {
    return null;
  }

  // Equalsをオーバーライド
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj instanceof MyPictureContentPluginBase) {
      MyPictureContentPluginBase item=(MyPictureContentPluginBase)obj;
      return (item.getID().equals(getID()));
    }
    return false;
  }

  // hashCodeをオーバーライド
  public int hashCode() {
    return getID().hashCode();
  }

  // Comparableの実装
  public int compareTo(MyPictureContentPluginBase arg) {
    return getID().compareTo(arg.getID());
  }

  // フォルダに含まれているかを調べます。
  boolean isIncludeFolder(File folder) {
    // Compares absolute paths name by name. A file counts as included in its own folder and in
    // every ancestor folder.
    return m_content_file.getAbsoluteFile().toPath().startsWith(folder.getAbsoluteFile().toPath());
  }
  
  // The private class that implements an iterator of a ContentPlugin's related comment.
  private class MyPictureContentPluginCommentIterator implements Iterator<List<Comment>> {

    // Returns true if there are more comments.
    public boolean hasNext() {
      // There are never related comments, so next() is not expected to be called.
      return false;
    }
    
    // Returns the next comment list.
    public List<Comment> next() {
      assert false;
      return null;
    }
    
    // Not implemented.
    public void remove() {
    }
  }



  // サービスプラグイン、ファイルを指定してコンテンツプラグインを構築します。
  MyPictureContentPluginBase(MyPictureServicePlugin service_plugin, File content_file) {
    m_service_plugin=service_plugin;
    m_content_file=content_file;
  }
}
