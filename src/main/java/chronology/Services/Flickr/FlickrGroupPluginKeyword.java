/*
 * Represents a free-text keyword as a group: searchContents returns an iterator that yields a
 * single set of images found on the web by keyword search within the date range, with no cache
 * step. The keyword serves as ID, display name and persisted ID, alongside the class ID "keyword"
 * under the FlickrCommon keys. The two icons are loaded lazily from the classpath and kept per
 * instance.
 */
package chronology.Services.Flickr;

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
 * Flickr サービスでのキーワードを表す画像データグループを表現するクラスです。
 */
public class FlickrGroupPluginKeyword implements GroupPluginIF {
	/**
	 * このグループ情報のクラスIDです。ライフマップ内部で使用される
	 * (Algebra的に言うと)型を表すIDにあたります。
	 *
	 * ライフマップ内部で使用される内部ID(ID)と合わせることで、ライフマップ内部で
	 * グループ情報の一意生成が可能となります。
	 */
	private static final String CLASS_ID = "keyword";
	
	/**
	 * このグループ情報の通常時に使用するチェインアイコンを表すイメージデータの
	 * リソース設置場所を表す文字列値です。
	 *
	 * これを元に、ファイル形式IO入力ストリームを開いて読み込みを行います。
	 */
	private static final String GROUP_ICON_RESOURCE_NORMAL = "/chronology/Services/Flickr/res/image/Button_Keyword_Nr.png";

	/**
	 * このグループ情報のフォーカス時に使用するチェインアイコンを表すイメージデータの
	 * リソース設置場所を表す文字列値です。
	 *
	 * これを元に、ファイル形式IO入力ストリームを開いて読み込みを行います。
	 */
	private static final String GROUP_ICON_RESOURCE_FOCUS = "/chronology/Services/Flickr/res/image/Button_Keyword_Hi.png";
	
	/**
	 * このグループ情報の種別文字列を、Flickrライブラリが保持する言語リソースから
	 * 取得する際に使用するstring keyです。
	 */
	private static final String GROUP_KIND_NAME_STRING_KEY = "Keyword";
	
	/**
	 * フィルタのgroup要求に対して、グループが持つコンテンツを巡回するIteratorを返す
	 * ための内部クラスです。
	 */
	private class FlickrGroupPluginKeywordIterator implements Iterator<Set<ContentPluginIF>> {
		/**
		 * コンテンツの取得に使用するキーワード文字列です。
		 */
		private final String m_keyword;
		
		/**
		 * コンテンツの取得に使用する日付範囲の開始時を示すDateインスタスです。
		 */
		private final Date m_begin;
		
		/**
		 * コンテンツの取得に使用する日付範囲の終了時を示すDateインスタスです。
		 */
		private final Date m_end;
		
		/**
		 * 新しいFlickrGroupPluginKeywordIteratorインスタンスを生成します。
		 */
		FlickrGroupPluginKeywordIterator(String keyword, Date begin, Date end) {
			// 親クラスの初期化
			super();
			
			// インスタンス変数の初期化
			m_keyword = keyword;
			// The date range is stored as given and passed unchanged to the web search.
			m_begin = begin;
			m_end = end;
		}
		
		/* (非 Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		public boolean hasNext() {
			boolean result = true;
			
			// There is no cache step for keywords, so one next() call ends the iteration.
			if (mb_search_web) {
				// webでの検索を終えているので、これ以上他に結果はない
				result = false;
			} else {
				// webでの検索を行っていないので、webでの未来のデータはある
				result = true;
			}
			
			return result;
		}

		/* (非 Javadoc)
		 * @see java.util.Iterator#next()
		 */
		public Set<ContentPluginIF> next() {
			// The only step is the web search; a second call hits the assertion and returns null.
			Set<ContentPluginIF> result = null;
			
			if (mb_search_web) {
				// webでの検索は終了しているので、これ以上検索結果は無い
				result = null;
				
				// カウンタが検索終了の値を指しているのに、次のデータを要求
				// されているので、コンテンツ側のバグです。
				assert(false);
			} else {
				// webでの検索を行なう
				result = getWebContents();
				
				// 検索終了ステートに移行する
				mb_search_web = true;
			}
			
			// The first call returns the web results, possibly an empty set.
			return result;
		}

		/* (非 Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		public void remove() {
			// 何もしない。
		}
		
		/**
		 * Webからのグループに含まれるコンテンツ取得メソッドです。
		 * 
		 * @return 取得したコンテンツを格納したSetコンテナ
		 */
		private Set<ContentPluginIF> getWebContents() {
			// 結果を保存するタイプを#searchContents()の返り値型と合わせる
			Set<ContentPluginIF> result = null;
			
			// webからのキーワードを用いた画像検索を行なう
			// Copied into a TreeSet ordered by FlickrContentPluginImage.compareTo, so images
			// sharing an ID appear once.
			Set<FlickrContentPluginImage> contents =
				m_service_plugin.getWebImageContentsByKeyword(m_begin, m_end, m_keyword);
			
			// 取得結果の書き写しを行なう
			result = new TreeSet<ContentPluginIF>(contents);

			// Matching images within the range are returned in ID order.
			return result;
		}
		
		/**
		 * このイテレータがweb検索を終えたかどうかを示すboolean値を保持します。
		 * next()によってweb検索が終了した際に値が変更されます。
		 */
		private boolean mb_search_web = false;
	}
	
	/**
	 * このグループ情報のクラスIDを返します。
	 * 
	 * @return クラスID文字列
	 */
	static String getClassID() {
		// Used as the GROUP_CLASS_KEY value in getPersistentData.
		return FlickrGroupPluginKeyword.CLASS_ID;
	}
	
	/**
	 * FlickrGroupPluginKeywordインスタンスを作成します。
	 *
	 * @param service_plugin このクラスのインスタンスが取得元となる
	 *                       FlickrServicePluginインスタンス
	 * @param keyword キーワード文字列そのもの
	 */
	FlickrGroupPluginKeyword(FlickrServicePlugin service_plugin, String keyword) {
		// 親クラスの初期化
		super();
		
		// インスタンス変数の初期化
		m_service_plugin = service_plugin;
		// The keyword text is kept as given and used unchanged for the ID, the name and the
		// search.
		m_keyword = keyword;					
	}
	
	/* (非 Javadoc)
	 * @see chronology.ServicePlugin.GroupPluginIF#getGroupKindName(java.util.Locale)
	 */
	public String getGroupKindName(Locale locale) {
		// 指定のLocaleから、LocaleごとのLanguageResourceを読み込む
		ResourceBundle resource_bundle
				= ResourceBundle.getBundle(FlickrCommon.LANGUAGE_RESOURCE, locale);
		
		// ResourceBundle.getString throws MissingResourceException if the bundle for this locale
		// lacks the "Keyword" key.
		return resource_bundle.getString(FlickrGroupPluginKeyword.GROUP_KIND_NAME_STRING_KEY);
	}
	
	
	public Image getNormalIcon() {
		// m_normal_iconのインスタンス化が未だの場合は、実行する
		
		// FlickrGroupPluginKeyword クラスの使用するクラスローダから
		// リソースを取り出すアプローチをとります。               
		if (m_normal_icon == null) {
			// The leading slash makes the path absolute on the classpath; on a read failure the
			// error is printed and the icon stays null, so the next call tries again.
			try (InputStream image_input_stream = FlickrGroupPluginKeyword.class.getResourceAsStream(FlickrGroupPluginKeyword.GROUP_ICON_RESOURCE_NORMAL)) {
				m_normal_icon = ImageIO.read(image_input_stream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return m_normal_icon;
	}

	public Image getFocusIcon() {
		// m_focus_iconのインスタンス化が未だの場合は、実行する
		
		// FlickrGroupPluginKeyword クラスの使用するクラスローダから
		// リソースを取り出すアプローチをとります。
		if (m_focus_icon == null) {
			try (InputStream image_input_stream = FlickrGroupPluginKeyword.class.getResourceAsStream(FlickrGroupPluginKeyword.GROUP_ICON_RESOURCE_FOCUS)) {
				// Same lazy load as getNormalIcon, for the focus icon.
				m_focus_icon = ImageIO.read(image_input_stream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return m_focus_icon;
	}

	/**
	 * このグループ情報のもつグループIDを返します。このクラスのキーワード文字列でもあるので、キーワード文字列を返します。
	 *
	 * @return キーワード文字列
	 */
	public String getID() {
		// このグループ情報のグループIDがグループ情報のIDとなるので、その値を返す
		return m_keyword;
	}
	
	/* (非 Javadoc)
	 * @see chronology.ServicePlugin.GroupPluginIF#getName()
	 */
	public String getName() {
		// キーワード文字列自身が名前を持つので、返す
		return m_keyword;
	}
	
	/* (非 Javadoc)
	 * @see chronology.ServicePlugin.GroupPluginIF#getPersistentData()
	 */
	public Map<String, String> getPersistentData() {
		// Built fresh per call and returned as an unmodifiable view, keyed by class and keyword.
		Map<String, String> result = new TreeMap<String, String>();
		
		// 各データをキーとあわせて設定
		result.put(FlickrCommon.GROUP_CLASS_KEY, getClassID());
		result.put(FlickrCommon.GROUP_ID_KEY, m_keyword);
		
		return Collections.unmodifiableMap(result);
	}

	/**
	 * A keyword has no page of its own, so callers must handle a null link.
	 */
	public URI getRelatedURI() {
		// 持ち得ないURIであるので、nullを返す
		return null;
	}

	public Iterator<Set<ContentPluginIF>> searchContents(Date begin, Date end) {
		// Each call creates a new single-step iterator, so a search can be repeated with other
		// dates.
		return new FlickrGroupPluginKeywordIterator(m_keyword, begin, end);
	}
	
	/**
	 * このグループのチェインアイコン表用アイコンを表すImageインスタンスです。
	 */
	private Image m_normal_icon = null;
	
	/**
	 * このグループのチェインアイコンフォーカス用アイコンを表すImageインスタンスです。
	 */
	private Image m_focus_icon = null;
	
	/**
	 * このグループの文字列表現そのもの。
	 *
	 * 指定のキーワード文字列値を保持します。
	 */
	private final String m_keyword;
	
	/**
	 * このグループ情報のインスタンスを作成するためのFlickrServicePluginインスタンスです。
	 *
	 * 画像コンテンツの巡回はFlickrAPI経由でサービスプレイグインが受け持つので、同一の
	 * プラグインインスタンスを保持させるようにします
	 */
	private final FlickrServicePlugin m_service_plugin;
}
