/*
 * Represents one Flickr album as a group: searchContents returns an iterator that yields at most
 * two sets, first the cached images of that album within the date range, then the web results,
 * both gathered by the shared FlickrServicePlugin. The album title is fetched from the service
 * plugin once and kept, and the two icons are loaded lazily from the classpath and kept per
 * instance. getPersistentData stores the class ID "album" with the album ID under the FlickrCommon
 * keys, so the pair names the group.
 */
package chronology.Services.Flickr;

import chronology.ServicePlugin.ContentPluginIF;
import chronology.ServicePlugin.GroupPluginIF;
import chronology.Services.Flickr.ImageService.Album;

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
 * Flickr サービスでのアルバムを表す画像データグループを表現するクラスです。
 */
public class FlickrGroupPluginAlbum implements GroupPluginIF {
	/**
	 * このグループ情報のクラスIDです。ライフマップ内部で使用される
	 * (Algebra的に言うと)型を表すIDにあたります。
	 *
	 * ライフマップ内部で使用される内部ID(ID)と合わせることで、ライフマップ内部で
	 * グループ情報の一意生成が可能となります。
	 */
	private static final String CLASS_ID = "album";
	
	/**
	 * このグループ情報の通常時に使用するチェインアイコンを表すイメージデータの
	 * リソース設置場所を表す文字列値です。
	 *
	 * これを元に、ファイル形式IO入力ストリームを開いて読み込みを行います。
	 */
	private static final String GROUP_ICON_RESOURCE_NORMAL = "/chronology/Services/Flickr/res/image/Button_Album_Nr.png";

	/**
	 * このグループ情報のフォーカス時に使用するチェインアイコンを表すイメージデータの
	 * リソース設置場所を表す文字列値です。
	 *
	 * これを元に、ファイル形式IO入力ストリームを開いて読み込みを行います。
	 */
	private static final String GROUP_ICON_RESOURCE_FOCUS = "/chronology/Services/Flickr/res/image/Button_Album_Hi.png";
	
	/**
	 * このグループ情報の種別文字列を、Flickrライブラリが保持する言語リソースから
	 * 取得する際に使用するstring keyです。
	 */
	private static final String GROUP_KIND_NAME_STRING_KEY = "Album";
	
	/**
	 * フィルタのgroup要求に対して、グループが持つコンテンツを巡回するIteratorを返す
	 * ための内部クラスです。
	 */
	private class FlickrGroupPluginAlbumIterator implements Iterator<Set<ContentPluginIF>> {
		/**
		 * コンテンツの取得に使用するアルバムIDです。
		 */
		private final String m_album_id;
		
		/**
		 * コンテンツの取得に使用する日付範囲の開始時を示すDateインスタスです。
		 */
		private final Date m_begin;
		
		/**
		 * コンテンツの取得に使用する日付範囲の終了時を示すDateインスタスです。
		 */
		private final Date m_end;
		
		/**
		 * 新しいFlickrGroupPluginAlbumIteratorインスタンスを生成します。
		 */
		FlickrGroupPluginAlbumIterator(String album_id, Date begin, Date end) {
			// 親クラスの初期化
			super();
			
			// インスタンス変数の初期化
			m_album_id = album_id;
			// The date range is stored as given and passed unchanged to the service plugin on each
			// step.
			m_begin = begin;
			m_end = end;
		}
		
		/* (非 Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		public boolean hasNext() {
			boolean result = true;
			
			// True until both the cache step and the web step have run, so callers get exactly two
			// batches.
			if (mb_search_cache && mb_search_web) {
				// キャッシュ、web共に最後の検索時を過ぎた場合、未来のデータは
				// ないので、検索の終了を返す
				result = false;
			} else {
				// 最低でもキャッシュを、webの区別なしに、まだ検索の終端に
				// 達していないので、検索を継続
				result = true;
			}
			
			return result;
		}

		/* (非 Javadoc)
		 * @see java.util.Iterator#next()
		 */
		public Set<ContentPluginIF> next() {
			// First call reads the cache, second calls the web; a third call hits the assertion
			// and returns null.
			Set<ContentPluginIF> result = null;
			
			if (mb_search_cache) {
				if (mb_search_web) {
					// webでの結果を既に返却した状態であるので、データは見つからない 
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
			} else {
				// キャッシュでの検索を行なう
				result = getCacheContents();
				
				// webでの検索に移行する
				mb_search_cache = true;
			}
			
			return result;
		}

		/* (非 Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		public void remove() {
			// 何もしない。
		}
		
		/**
		 * キャッシュからのグループに含まれるコンテンツ取得メソッドです。
		 * 
		 * @return 取得したコンテンツを格納したSetコンテナ
		 */
		private Set<ContentPluginIF> getCacheContents() {
			// 結果を保存するタイプを#searchContents()の返り値型と合わせる
			Set<ContentPluginIF> result = null;
			
			// キャッシュからの検索結果を取得
			// The web step returns only images the cache did not hold, so an image found here is
			// not handed out again.
			Set<FlickrContentPluginImage> caches = 
				m_service_plugin.getCachedImageContentsByAlbumId(m_begin, m_end, m_album_id);
			
			// キャッシュからの書き写しを行なう
			result = new TreeSet<ContentPluginIF>(caches);

			// A cache with no matching images gives an empty set, and the web step still follows.
			return result;
		}

		/**
		 * Webからのグループに含まれるコンテンツ取得メソッドです。
		 * 
		 * @return 取得したコンテンツを格納したSetコンテナ
		 */
		private Set<ContentPluginIF> getWebContents() {
			// 結果を保存するタイプを#searchContents()の返り値型と合わせる
			Set<ContentPluginIF> result = null;
			
			// webからの検索を行なう
			// Copied into a TreeSet ordered by FlickrContentPluginImage.compareTo, so images
			// sharing an ID appear once.
			Set<FlickrContentPluginImage> contents = 
				m_service_plugin.getWebImageContentsByAlbumId(m_begin, m_end, m_album_id);
			
			// 取得結果の書き写しを行なう
			result = new TreeSet<ContentPluginIF>(contents);

			return result;
		}
		
		/**
		 * このイテレータがキャッシュ検索を終えたかどうかを示すboolean値を保持します。
		 * next()によってcache検索が終了した際に値が変更されます。
		 */
		private boolean mb_search_cache = false;
		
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
		return FlickrGroupPluginAlbum.CLASS_ID;
	}
	
	/**
	 * FlickrGroupPluginAlbumインスタンスを作成します。
	 *
	 * @param service_plugin このクラスのインスタンスが取得元となる
	 *                       FlickrServicePluginインスタンス
	 * @param album_id このグループの表すアルバムID
	 */
	FlickrGroupPluginAlbum(FlickrServicePlugin service_plugin, String album_id) {
		// 親クラスの初期化
		super();
		
		// インスタンス変数の初期化
		m_service_plugin = service_plugin;
		m_album_id = album_id;					
	}
	
	/* (非 Javadoc)
	 * @see chronology.ServicePlugin.GroupPluginIF#getGroupKindName(java.util.Locale)
	 */
	public String getGroupKindName(Locale locale) {
		// 指定のLocaleから、LocaleごとのLanguageResourceを読み込む
		ResourceBundle resource_bundle
				= ResourceBundle.getBundle(FlickrCommon.LANGUAGE_RESOURCE, locale);
		
		// ResourceBundle.getString throws MissingResourceException if the bundle for this locale
		// lacks the "Album" key.
		return resource_bundle.getString(FlickrGroupPluginAlbum.GROUP_KIND_NAME_STRING_KEY);
	}
	
	
	public Image getNormalIcon() {
		// m_normal_iconのインスタンス化が未だの場合は、実行する
		
		// FlickrGroupPluginAlbum クラスの使用するクラスローダから
		// リソースを取り出すアプローチをとります。               
		if (m_normal_icon == null) {
			// The leading slash makes the path absolute on the classpath; if reading fails the
			// error is printed and the icon stays null, so the next call tries again.
			try (InputStream image_input_stream = FlickrGroupPluginAlbum.class.getResourceAsStream(FlickrGroupPluginAlbum.GROUP_ICON_RESOURCE_NORMAL)) {
				m_normal_icon = ImageIO.read(image_input_stream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return m_normal_icon;
	}

	public Image getFocusIcon() {
		// m_focus_iconのインスタンス化が未だの場合は、実行する
		
		// FlickrGroupPluginAlbum クラスの使用するクラスローダから
		// リソースを取り出すアプローチをとります。
		if (m_focus_icon == null) {
			// Same lazy load as getNormalIcon, for the focus icon.
			try (InputStream image_input_stream = FlickrGroupPluginAlbum.class.getResourceAsStream(FlickrGroupPluginAlbum.GROUP_ICON_RESOURCE_FOCUS)) {
				m_focus_icon = ImageIO.read(image_input_stream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return m_focus_icon;
	}

	public String getID() {
		// このグループ情報のグループIDがグループ情報のIDとなるので、その値を返す
		return m_album_id;
	}
	
	/* (非 Javadoc)
	 * @see chronology.ServicePlugin.GroupPluginIF#getName()
	 */
	public String getName() {
		// The title is looked up once through the service plugin and reused on later calls.
		if (m_name == null) {
			Album album = m_service_plugin.getAlbum(m_album_id);
			m_name = album.getTitle();
		}

		return m_name;
	}
	
	/* (非 Javadoc)
	 * @see chronology.ServicePlugin.GroupPluginIF#getPersistentData()
	 */
	public Map<String, String> getPersistentData() {
		// Built fresh per call and returned as an unmodifiable view, so callers cannot change the
		// class or ID entries.
		Map<String, String> result = new TreeMap<String, String>();
		
		// 各データをキーとあわせて設定
		result.put(FlickrCommon.GROUP_CLASS_KEY, getClassID());
		result.put(FlickrCommon.GROUP_ID_KEY, m_album_id);
		
		return Collections.unmodifiableMap(result);
	}

	public URI getRelatedURI() {
		// 設定すべき情報を持たない
		return null;
	}

	public Iterator<Set<ContentPluginIF>> searchContents(Date begin, Date end) {
		// Each call creates a new iterator with its own cache and web flags.
		return new FlickrGroupPluginAlbumIterator(m_album_id, begin, end);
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
	 * このグループの名前を保持する文字列インスタンスです。
	 *
	 * このクラスの場合、アルバムのタイトルをこれにあてます。
	 */
	private String m_name = null;
	
	/**
	 * このグループ情報のインスタンスを作成するためのFlickrServicePluginインスタンスです。
	 *
	 * 画像コンテンツの巡回はFlickrAPI経由でサービスプレイグインが受け持つので、同一の
	 * プラグインインスタンスを保持させるようにします
	 */
	private final FlickrServicePlugin m_service_plugin;
	
	/**
	 * このグループで保持する画像が使用するアルバムIDです。
	 *
	 * 各値は内部での参照を持つだけでImmutableオブジェクトのため、インスタンス作成時の
	 * 値を変更することはできません。
	 */
	private final String m_album_id;
}
