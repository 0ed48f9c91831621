/*
 * Shared name strings for services and genres. The two folder genre constants hold equal values,
 * so comparing strings alone cannot tell which one was meant.
 */
package chronology;

// サービスが参照する定数です。
public class DefineValue {
  public static final String SERVICE_NAME_MYPICTURE="MyPicture";
  public static final String SERVICE_NAME_SSX_MUSIC="SsxMusic";
  public static final String SERVICE_NAME_SSX_PHOTO="SsxPhoto";
  public static final String GENRE_NAME_MYPICTURE_FOLDER="Folder";
  public static final String GENRE_NAME_SSX_PHOTO_FOLDER="Folder";
  public static final String GENRE_NAME_SSX_PHOTO_SETTING="Setting";
}
