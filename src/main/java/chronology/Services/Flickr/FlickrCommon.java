package chronology.Services.Flickr;

/**
 * Flickr サービスのプラグインで共通するクラス定数を定義するクラスです。
 */
public class FlickrCommon {
    /**
     * GroupPluginIF#getPersistentData()が返すクラスグループID領域を表す、
     * このクラスで定義するクラスグループIDのキーです。
     *
     * 値#GROUP_ID_KEYの領域で指定したIDがどのクラスのものかを示す領域名、
     * として使用します 
     */
    static final String GROUP_CLASS_KEY = "class";
    
    /**
     * GroupPluginIF#getPersistentData()が返すグループID領域を表す、
     * このクラスで定義するグループIDのキーです。
     *
     * 値#GROUP_CLASS_KEYの領域で指定されたクラスが持つグループIDを設定する領域名、
     * として使用します 
     */
    static final String GROUP_ID_KEY = "id";
    
    /**
     * GroupPluginIFの実装が「グループの種類名」を抽出する際に使用する、
     * 抽出対象の言語リソースが保存されたリソースバンドル名です。
     */
    static final String LANGUAGE_RESOURCE = "chronology.Services.Flickr.res.property.resource";
}
