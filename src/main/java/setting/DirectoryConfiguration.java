package setting;

import java.io.File;

// ホストが使用するフォルダの設定です。
public class DirectoryConfiguration {
  // ユーザのピクチャフォルダ
  public static final String MY_PICTURE_DIRECTORY=System.getProperty("user.home")+File.separator+"Pictures";
}
