/*
 * A group plugin standing for a search keyword. Its ID and display name are both the keyword, and
 * its persistent data records the class ID and the keyword. Its two icons are read once from
 * classpath images and then cached. searchContents returns an iterator that first yields the
 * cached movies matching the keyword in the date range. It then yields web results page by page,
 * with page numbers starting at 0, until the service plugin returns null for a page. Each batch is
 * copied into a TreeSet ordered by the movie ID.
 */
package chronology.Services.YouTube;

import chronology.ServicePlugin.ContentPluginIF;
import chronology.ServicePlugin.GroupPluginIF;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

public class YouTubeGroupPluginKeyword implements GroupPluginIF
{

    /**
     * 今現在クラスの識別するために使用する識別IDを取得する。
     *
     * @return 識別ID
     */
    static String getClassID()
    {
        // The class ID is stored under the class key of the persistent data, which tells this
        // group type apart from the tag group ("Tag").
        return CLASS_ID;
    }

    YouTubeGroupPluginKeyword(final YouTubeServicePlugin service_palgin, final String keyword)
    {
        m_service_plugin = service_palgin;
        m_keyword = keyword;
    }

    /**
     * 文字列を獲得する。文字列は此処では以下のように定義される：
     * <p>
     * キーワード グループ : <system default language>.properties に保存していある GROUP_KIND_NAME_STRING_KEY の文字列を獲得する。
     * </p>
     *
     * @return 文字列
     */
    public String getGroupKindName(final Locale locale)
    {
        // ResourceBundle.getBundle falls back through the locale's candidate bundles to the base
        // bundle. getBundle or getString throws MissingResourceException when neither the bundle
        // nor the key is found.
        final ResourceBundle resource_bundle = ResourceBundle.getBundle(YouTubeCommon.LANGUAGE_RESOURCE, locale);
        return resource_bundle.getString(GROUP_KIND_NAME_STRING_KEY);
    }
    
    /**
     * 非点灯アイコン画像を獲得する。
     *
     * @return 非点灯アイコン画像
     */
    public Image getNormalIcon()
    {
        // Read once from the classpath. After an IOException the field stays null and the next
        // call tries again.
        if (m_normal_icon == null)
        {
            try (final InputStream image_input_stream = YouTubeGroupPluginKeyword.class.getResourceAsStream(GROUP_ICON_RESOURCE_NORMAL))
            {
                m_normal_icon = ImageIO.read(image_input_stream);
            } catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        
        return m_normal_icon;
    }

    /**
     * 点灯アイコン画像を獲得する。
     *
     * @return 点灯アイコン画像
     */
    public Image getFocusIcon()
    {

        // Loaded in the same way as the normal icon, from the highlighted image resource.
        if (m_focus_icon == null)
        {
            try (final InputStream image_input_stream = YouTubeGroupPluginKeyword.class.getResourceAsStream(GROUP_ICON_RESOURCE_FOCUS))
            {
                m_focus_icon = ImageIO.read(image_input_stream);
            } catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        
        return m_focus_icon;
    }

    /**
     * インターネットコンテンツからグループを一意に指定するためのIDを取得する
     * @return グループを一意に指定するためのID
     */
    public String getID()
    {
        return m_keyword;
    }

    /**
     * インターネットコンテンツのコンテンツの名前を取得する。<br>
     * 省略可能
     * @return 名前
     */
    public String getName()
    {
        return m_keyword;
    }

    /**
     * グループ プラグインの永久データ (リポジトリに保存している情報）を取得する。
     * 永久データにはクラスの識別IDとキーワードが含まれます。
     *
     * @return リポジトリにある永久データ
     */
    public Map<String, String> getPersistentData()
    {
        // The TreeMap gives a stable key order. For example, the keyword "cat" gives
        // {class=Keyword, id=cat}. Callers receive an unmodifiable view.
        final Map<String, String> result = new TreeMap<String, String>();
        result.put(YouTubeCommon.GROUP_CLASS_KEY, CLASS_ID);
        result.put(YouTubeCommon.GROUP_ID_KEY, m_keyword);

        return Collections.unmodifiableMap(result);
    }

    /**
     * グループ プラグインの関連がある情報元のURIを取得する
     * <p>
     * キーワード グループには関連するURIがありません。
     * </p>
     * @return 常に null
     */
    public URI getRelatedURI()
    {
        return null;
    }
    
    /**
     * グループ プラグインからコンテンツを除索する。
     * <p>
     * 初めにキャッシュからキーワードに当て嵌まるコンテンツを戻し、
     * その後はWebからページごとにコンテンツを戻します。
     * </p>
     * @return コンテンツのプラグイン セットのiterator
     */
    public Iterator<Set<ContentPluginIF>> searchContents(final Date begin, final Date end)
    {
        // Each call starts a new search from the cache step. The dates are passed unchanged to the
        // service plugin.
        return new YouTubeGroupPluginKeywordIterator(m_keyword, begin, end);
    }
    
    /**
     * The state is held in two flags and a page counter. For example, if web pages 0 and 1 return
     * sets and page 2 returns null, the successive next calls yield the cache set, page 0, page 1
     * and then an empty set, after which hasNext is false.
     */
    private class YouTubeGroupPluginKeywordIterator implements Iterator<Set<ContentPluginIF>>
    {

        /**
         * キーワード除索のiteratorを構築する<BR>
         *
         * @param keyword 検索キワード
         * @param begin 開始の時刻
         * @param end 終了の時刻
         */
        YouTubeGroupPluginKeywordIterator(final String keyword, final Date begin, final Date end)
        {
            // This keyword copy shadows the outer field but holds the same value.
            m_keyword = keyword;
            m_begin = begin;
            m_end = end;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean hasNext()
        {
            boolean result = true;
            
            // Returns false only after the cache step has run and a web page has come back null.
            if (mb_search_cache && mb_search_web)
            {
                result = false;
            }
            
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Set<ContentPluginIF> next()
        {
            Set<ContentPluginIF> result = null;
            
            if (mb_search_cache)
            {
                if (mb_search_web)
                {
                    // Calling next after the end returns null when assertions are disabled.
                    assert (false);
                }
                else
                {
                    // The page number advances only when the service plugin returns a set, so a
                    // null page ends paging without skipping any page.
                    result = getWebContents(m_search_web_page_no);
                    if (result == null)
                    {
                        mb_search_web = true;
                        // An empty set is returned instead of null, so the final batch is always a
                        // usable set.
                        result = new TreeSet<ContentPluginIF>();
                    }
                    else
                    {
                        m_search_web_page_no++;
                    }
                }
            }
            else
            {
                result = getCacheContents();
                mb_search_cache = true;
            }
            
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void remove()
        {
        }
        
        private Set<ContentPluginIF> getCacheContents()
        {
            final Set<YouTubeContentPluginMovie> caches = m_service_plugin.getCachedMovieContentsByKeyword(m_begin, m_end, m_keyword);
            // Copied into a TreeSet, so the order and duplicates follow the movie compareTo, which
            // compares IDs.
            final Set<ContentPluginIF> result = new TreeSet<ContentPluginIF>(caches);
            
            return result;
        }

        private Set<ContentPluginIF> getWebContents(final int page_no)
        {
            Set<ContentPluginIF> result = null;
            final Set<YouTubeContentPluginMovie> contents = m_service_plugin.getWebMovieContentsByKeyword(m_begin, m_end, m_keyword, page_no);
            if (contents != null)
            {
                // A null from the service plugin is kept as null here, because next uses it as the
                // end-of-pages signal.
                result = new TreeSet<ContentPluginIF>(contents);
            }
            
            return result;
        }

        private final String m_keyword;
        private final Date m_begin;
        private final Date m_end;
        private boolean mb_search_cache = false;
        private boolean mb_search_web = false;
        /**
         * Zero-based: the first web request asks for page 0.
         */
        private int m_search_web_page_no = 0;

    }

    // 識別ID
    private static final String CLASS_ID = "Keyword";

    /**
     * Classpath paths for the normal and highlighted keyword button images.
     */
    private static final String GROUP_ICON_RESOURCE_NORMAL = "/chronology/Services/YouTube/res/image/Button_Keyword_Nr.png";
    private static final String GROUP_ICON_RESOURCE_FOCUS = "/chronology/Services/YouTube/res/image/Button_Keyword_Hi.png";

    // キー文字列　所属
    private static final String GROUP_KIND_NAME_STRING_KEY = "Keyword";

    /**
     * Supplies the cached and web searches used by the iterator.
     */
    private final YouTubeServicePlugin m_service_plugin;

    private final String m_keyword;

    private Image m_normal_icon = null;
    private Image m_focus_icon = null;
}
