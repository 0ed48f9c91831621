/*
 * Represents one Picasa user as a group whose contents are that user's images, searched over a
 * date range. The user's display name and profile URI come from the first author of an album feed
 * without entries. That feed is passed to the constructor or fetched on first use through the
 * service plugin, under a lock on this object. searchContents returns an iterator that first
 * yields cached images once, then walks the user's albums one result page at a time. Icons are
 * loaded lazily from classpath resources and kept once read.
 */
package chronology.Services.Picasa;

import chronology.ServicePlugin.ContentPluginIF;
import chronology.ServicePlugin.GroupPluginIF;

import com.google.gdata.data.Person;
import com.google.gdata.data.photos.AlbumEntry;
import com.google.gdata.data.photos.AlbumFeed;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/*
 * Picasaのユーザを扱うグループプラグイン。
 * 
 */

public class PicasaGroupPluginUser implements GroupPluginIF {
	
	/**
	 * Written under GROUP_CLASS_KEY by getPersistentData, next to the user id.
	 */
	private static final String CLASS_ID = "user";						// クラスIDは"user"。
	
	private static final String GROUP_ICON_RESOURCE_NORMAL             // 通常時のアイコンのリソース名
	= "/chronology/Services/Picasa/res/image/Button_Person_Nr.png";
	private static final String GROUP_ICON_RESOURCE_FOCUS             // フォーカスの合ったときのアイコンのリソース名
	= "/chronology/Services/Picasa/res/image/Button_Person_Hi.png";
	private static final String GROUP_KIND_NAME_STRING_KEY = "User";   // グループの総称に対応する名前のリソースバンドルキー文字列
	
	/**
	 * Gives other classes in the package the same class id string that getPersistentData stores.
	 */
	static String getClassID(){
		return CLASS_ID;
	}
	
	/**
	 * ユーザIDからグループプラグインを作成する。
	 * @param user_id ユーザID
	 */
	PicasaGroupPluginUser(PicasaServicePlugin service_plugin,String user_id) {
		// Name and URI stay null here, so the first getName or getRelatedURI call fetches the
		// feed.
		m_service_plugin = service_plugin;
		m_user_id   = user_id;
	}
	
	/**
	 * ユーザIDと、すでに取得したエントリなしのアルバムフィードから作成する
	 * 
	 * @param user_id
	 * @param album_feed
	 */
	PicasaGroupPluginUser(PicasaServicePlugin service_plugin,String user_id,AlbumFeed album_feed) {
		// Reads the author from the supplied feed at once, so later getName and getRelatedURI
		// calls skip the fetch unless the URI could not be set.
		m_service_plugin = service_plugin;
		m_user_id   = user_id;
		// Takes the same lock that getName and getRelatedURI use when they fill these fields.
		synchronized(this) {
			readNoEntryAlbumFeed(album_feed);

		}
	}
	

	public String getGroupKindName(Locale locale) {
		ResourceBundle resource_bundle = ResourceBundle.getBundle(PicasaCommon.LANGUAGE_RESOURCE,locale);
		return resource_bundle.getString(GROUP_KIND_NAME_STRING_KEY);
	}

	public Image getNormalIcon() {
		// Loaded only once; if reading throws IOException the field stays null and the next call
		// tries again.
		if( m_normal_icon == null ){
			try (InputStream image_input_stream = PicasaGroupPluginUser.class.getResourceAsStream(GROUP_ICON_RESOURCE_NORMAL)) {                                                                                                                                              
				m_normal_icon = ImageIO.read(image_input_stream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return m_normal_icon;
	}

	public Image getFocusIcon() {
		if( m_focus_icon == null ){
			try (InputStream image_input_stream = PicasaGroupPluginUser.class.getResourceAsStream(GROUP_ICON_RESOURCE_FOCUS)) {                                                                                                                                       
				m_focus_icon = ImageIO.read(image_input_stream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return m_focus_icon;
	}

	public String getID() {
		return m_user_id;
	}

	public String getName() {

		// The unlocked test skips the lock once a name is known; the second test inside the lock
		// stops a racing thread from fetching the feed again.
		if( m_name == null ) {
			synchronized (this) {
				if( m_name == null ) {
					AlbumFeed album_feed = m_service_plugin.getNoEntryAlbumFeed(m_user_id);
					readNoEntryAlbumFeed(album_feed);
				}
			}
		}
		return m_name;
	}

	public Map<String, String> getPersistentData() {

		// TreeMap keeps the two keys sorted, and callers get a read-only view.
		Map<String,String> result = new TreeMap<String,String>();
		result.put(PicasaCommon.GROUP_CLASS_KEY, CLASS_ID );
		result.put(PicasaCommon.GROUP_ID_KEY, m_user_id );

		return Collections.unmodifiableMap(result);
	}

	public URI getRelatedURI() {
		
		// If the feed had no authors or the URI failed to parse, this field stays null, so every
		// call fetches the feed again; m_name does not, because it becomes "" or the author's
		// name.
		if( m_related_uri == null ) {
			synchronized (this) {
				if( m_related_uri == null ) {
					AlbumFeed album_feed = m_service_plugin.getNoEntryAlbumFeed(m_user_id);
					readNoEntryAlbumFeed(album_feed);
				}
			}
		}
		return m_related_uri;
	}

	/**
	 * リストを返す代わりにこのオブジェクトを返す
	 */
	public Iterator<Set<ContentPluginIF>> searchContents(Date begin,Date end) {
		// Each call makes a fresh iterator with its own progress, so every search starts again
		// from the cache.
		return new PicasaGroupPluginUserIterator(m_user_id,begin,end);
	}
	
	/**
	 * Yields the cached set first, then one set per web result page, with an empty set whenever an
	 * album runs out or the search ends.
	 */
	private class PicasaGroupPluginUserIterator implements Iterator<Set<ContentPluginIF> > {
		
		private final String m_user_id;
		private final Date m_begin;
		private final Date m_end;
		
		PicasaGroupPluginUserIterator(String user_id,Date begin,Date end) {
			m_user_id = user_id;
			m_begin = begin;
			m_end   = end;
		}
		
		public boolean hasNext() {
			// The cache phase always takes exactly one next call, and the web phase runs until
			// getWebContents or getNextAlbum sets mb_search_web.
			boolean result = true;
			if( mb_search_cache && mb_search_web ) result = false;
			return result;
		}

		public Set<ContentPluginIF> next() {
			Set<ContentPluginIF> result = null;
			if( !mb_search_cache ) {
				result = getCacheContents();
				mb_search_cache = true;
			} else if( !mb_search_web ){
				result = getWebContents();
			} else {
				assert false;
			}
			return result;
		}

		public void remove() {
		}
		
		private Set<ContentPluginIF> getCacheContents() {
			// TreeSet orders the images by their natural ordering, so images that compare equal
			// are merged into one.
			Set<PicasaContentPluginImage> caches 
			= m_service_plugin.getCachedImageContentsByUserId(m_begin,m_end,m_user_id);
			Set<ContentPluginIF> result = new TreeSet<ContentPluginIF>(caches);
			return result;
		}
		
		private Set<ContentPluginIF> getWebContents() {
			Set<ContentPluginIF> result = null;
			
			// ユーザのAlbum情報が読まれていなかったら読む。
			if( m_albums == null ) {
				// The album list is loaded once, on the first web call, and the list itself then
				// serves as the queue of albums left.
				m_albums = getAlbumEntries();
				// No feed means there is nothing to search on the web, so the search ends with an
				// empty set.
				if( m_albums == null ) {
					mb_search_web = true;
					result        = new TreeSet<ContentPluginIF>(); // 完了の合図をresultに入れるのは何かへん。
				} else {
					m_album = getNextAlbum();
					if( m_album == null ) {
						result = new TreeSet<ContentPluginIF>(); // 完了の合図をresultに入れるのは何かへん。
					}
				}
			}
			// Example: album A has two pages and album B has one; successive calls yield A page 0,
			// A page 1, an empty set when switching to B, B page 0, and then an empty set that
			// also ends the search.
			if( !mb_search_web && m_album != null ) {
				result = getAlbumContents(m_search_web_page_no);
				// A null page means the current album is exhausted, and getNextAlbum sets
				// mb_search_web when no album is left.
				if( result == null ) {
					m_album = getNextAlbum();
					result = new TreeSet<ContentPluginIF>(); // 完了の合図をresultに入れるのは何かへん。
				} else m_search_web_page_no ++;
			}
			return result;
		}
		
		private AlbumEntry getNextAlbum() {
			// Takes albums from the front of the list and restarts paging at page 0 for each one.
			AlbumEntry result = null;
			if( m_albums.isEmpty() )
				mb_search_web = true;
			else {
				result = m_albums.remove(0);
				m_search_web_page_no = 0;
			}
			return result;
		}
		
		private List<AlbumEntry> getAlbumEntries() {
			// Returns null when the service gives no feed, which getWebContents treats as the end
			// of the web search.
			List<AlbumEntry> result = null;
			AlbumFeed album_feed = m_service_plugin.getAlbumFeed(m_user_id);
			if( album_feed != null )
				result = album_feed.getEntries(AlbumEntry.class);
			
			return result;
		}
		
		private Set<ContentPluginIF> getAlbumContents(int page_no) {
			Set<ContentPluginIF> result = null;
			// Returns null from the service to mean no page with this number exists.
			Set<PicasaContentPluginImage> caches 
				= m_service_plugin.getWebImageContentsByAlbumId
				(m_begin, m_end, m_user_id,m_album.getGphotoId(),page_no);
			if( caches != null )
				result = new TreeSet<ContentPluginIF>(caches);
			return result;
		}
		
	
		private boolean mb_search_cache = false;              // キャッシュの範囲内の検索を終了した場合はtrueにする。
		private boolean mb_search_web   = false;              // ネットの範囲の検索を終了した場合はtrueにする。

		/**
		 * Stays null until the first web call, which marks the album list as not yet loaded.
		 */
		private List<AlbumEntry> m_albums = null;
		private AlbumEntry       m_album = null;
		private int              m_search_web_page_no = 0;
	} 
	

	private void readNoEntryAlbumFeed(AlbumFeed album_feed ) {
		// Only the first author is used, for both the name and the URI.
		List<Person> persons = album_feed.getAuthors();
		if( ! persons.isEmpty() ) {
			Person person = persons.get(0);
			m_name         = person.getName();
			try {
				m_related_uri = new URI(person.getUri());
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		} else {
			// An empty name still counts as read, so getName stops fetching.
			m_name = "";
			//m_related_uriは設定しない。
		}
	}
	
	private final PicasaServicePlugin m_service_plugin;
	private final String          m_user_id;       // ユーザ ID
	private Image           m_normal_icon   = null; // 通常のアイコン イメージ
	private Image           m_focus_icon    = null; // フォーカスのあったときのアイコン イメージ
	private String          m_name          = null; // ユーザ名
	private URI             m_related_uri   = null; // ユーザのURI
}
