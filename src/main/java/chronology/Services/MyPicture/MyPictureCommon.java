package chronology.Services.MyPicture;

/**
 * Holds constants shared by the MyPicture plugin classes in this package.
 */
public class MyPictureCommon {
  // 言語リソースLocalizerのリソースバンドル名
  static final String LANGUAGE_RESOURCE="chronology.Services.MyPicture.res.property.resource";

  // GroupPluginIFで保存されるXMLに出力される core component のclass属性値
  static final String GROUP_CLASS_KEY="class";

  // GroupPluginIFで保存されるXMLに出力される core component のid属性値
  static final String GROUP_ID_KEY="id";
}
