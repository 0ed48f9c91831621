/*
 * A group plugin standing for a YouTube tag, with the same structure as the keyword group but with
 * tag-specific searches and images. Its ID, name and persistent "id" value are all the tag string,
 * and its class ID "Tag" marks the stored data. searchContents gives an iterator that first
 * returns the cached movies with the tag in the date range. It then returns pages of web results,
 * starting at page 0, until the service plugin answers null for a page, and finishes with one
 * empty set. Each batch is a TreeSet ordered by movie ID.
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

/**
 * <p>タグのグループ プラグインです。</p>
 * <p>
 * タグのグループ プラグインはChronologyで利用するグループを使う為に必要です。
 * タグ タイプのグループ プラグインからYouTubeサービス プラグインはタグを除索する。
 * </p>
 */
public class YouTubeGroupPluginTag implements GroupPluginIF
{

    /**
     * 今現在クラスの識別するために使用する識別IDを取得する。
     *
     * @return 識別ID
     */
    static String getClassID()
    {
        // The value saved under the class key, which separates stored tag groups from keyword
        // groups.
        return CLASS_ID;
    }

    YouTubeGroupPluginTag(final YouTubeServicePlugin service_palgin, final String tag)
    {
        m_service_plugin = service_palgin;
        m_tag = tag;
    }
    
    /**
     * 文字列を獲得する。文字列は此処では以下のように定義される：
     * <p>
     * タグ グループ : <system default language>.properties に保存していある GROUP_KIND_NAME_STRING_KEY の文字列を獲得する。
     * </p>
     *
     * @return 文字列
     */
    public String getGroupKindName(final Locale locale)
    {
        // Looks up the "Tag" key in the locale's bundle, falling back through the candidate
        // locales to the base bundle. A missing bundle or key throws MissingResourceException.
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
        // Loaded once from the classpath and cached. After an IOException it stays null and the
        // next call tries again.
        if (m_normal_icon == null)
        {
            try (final InputStream image_input_stream = YouTubeGroupPluginTag.class.getResourceAsStream(GROUP_ICON_RESOURCE_NORMAL))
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
        // Same lazy loading as the normal icon, but from the highlighted tag image.
        if (m_focus_icon == null)
        {
            try (final InputStream image_input_stream = YouTubeGroupPluginTag.class.getResourceAsStream(GROUP_ICON_RESOURCE_FOCUS))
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
        return m_tag;
    }

    /**
     * インターネットコンテンツのコンテンツの名前を取得する。<br>
     * 省略可能
     * @return 名前
     */
    public String getName()
    {
        return m_tag;
    }
    
    /**
     * グループ プラグインの永久データ (リポジトリに保存している情報）を取得する。
     * 永久データにはクラスの識別IDとタグが含まれます。
     *
     * @return リポジトリにある永久データ
     */
    public Map<String, String> getPersistentData()
    {
        // For the tag "cat" this gives {class=Tag, id=cat}. The map is sorted and returned as an
        // unmodifiable view.
        final Map<String, String> result = new TreeMap<String, String>();
        result.put(YouTubeCommon.GROUP_CLASS_KEY, CLASS_ID);
        result.put(YouTubeCommon.GROUP_ID_KEY, m_tag);

        return Collections.unmodifiableMap(result);
    }

    /**
     * グループ プラグインの関連がある情報元のURIを取得する
     * <p>
     * タグ グループには関連するURIがありません。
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
     * 初めにキャッシュからタグに当て嵌まるコンテンツを戻し、
     * その後はWebからページごとにコンテンツを戻します。
     * </p>
     * @return コンテンツのプラグイン セットのiterator
     */
    public Iterator<Set<ContentPluginIF>> searchContents(final Date begin, final Date end)
    {
        // Each call starts a new search at the cache step. The begin and end dates reach the
        // service plugin unchanged.
        return new YouTubeGroupPluginTagIterator(m_tag, begin, end);
    }
    
    /**
     * Walks from the cache step to the web pages. For example, if pages 0 and 1 return movies and
     * page 2 returns null, next yields the cache set, page 0, page 1 and an empty set, then
     * hasNext becomes false.
     */
    private class YouTubeGroupPluginTagIterator implements Iterator<Set<ContentPluginIF>>
    {

        /**
         * タグ除索のiteratorを構築する<BR>
         *
         * @param tag 検索タグ
         * @param begin 開始の時刻
         * @param end 終了の時刻
         */
        YouTubeGroupPluginTagIterator(final String tag, final Date begin, final Date end)
        {
            // This field shadows the outer tag field but holds the same value.
            m_tag = tag;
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
            
            // Returns true until both the cache step and the web paging have finished.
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
                    // With assertions disabled, a call after the end returns null.
                    assert (false);
                }
                else
                {
                    // The counter advances only after a non-null page, so the next call asks for
                    // the following page.
                    result = getWebContents(m_search_web_page_no);
                    if (result == null)
                    {
                        mb_search_web = true;
                        // Paging has ended, so an empty set is returned instead of null.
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
            final Set<YouTubeContentPluginMovie> caches = m_service_plugin.getCachedMovieContentsByTag(m_begin, m_end, m_tag);
            // The TreeSet copy orders by movie ID and drops movies with equal IDs.
            final Set<ContentPluginIF> result = new TreeSet<ContentPluginIF>(caches);
            
            return result;
        }

        private Set<ContentPluginIF> getWebContents(final int page_no)
        {
            Set<ContentPluginIF> result = null;
            
            final Set<YouTubeContentPluginMovie> movies = m_service_plugin.getWebMovieContentsByTag(m_begin, m_end, m_tag, page_no);
            if (movies != null)
            {
                // A null result is kept null because next treats it as the end of the web pages.
                result = new TreeSet<ContentPluginIF>(movies);
            }
            
            return result;
        }
        

        private final String m_tag;
        private final Date m_begin;
        private final Date m_end;
        private boolean mb_search_cache = false;
        private boolean mb_search_web = false;
        /**
         * Zero-based: the first web request is for page 0.
         */
        private int m_search_web_page_no = 0;
    }

    // 識別ID
    private static final String CLASS_ID = "Tag";

    /**
     * Classpath paths for the normal and highlighted tag button images.
     */
    private static final String GROUP_ICON_RESOURCE_NORMAL = "/chronology/Services/YouTube/res/image/Button_tag_Nr.png";
    private static final String GROUP_ICON_RESOURCE_FOCUS = "/chronology/Services/YouTube/res/image/Button_tag_Hi.png";

    // キー文字列　所属
    private static final String GROUP_KIND_NAME_STRING_KEY = "Tag";

    /**
     * Supplies the cached and web tag searches used by the iterator.
     */
    private final YouTubeServicePlugin m_service_plugin;
    private final String m_tag;

    private Image m_normal_icon = null;
    private Image m_focus_icon = null;
}
