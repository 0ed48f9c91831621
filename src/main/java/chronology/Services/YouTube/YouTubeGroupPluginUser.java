/*
 * Presents one YouTube user as a group of movies that can be searched by date range, saved,
 * rebuilt and shown with icons and a name. searchContents hands out an iterator that first returns
 * the user's cached movies for the range, then walks web result pages from page 0 upward until the
 * service plugin returns null for a page. The display name and profile-page URI come from a
 * UserProfileEntry, read either in the three-argument constructor or lazily on first request under
 * the instance lock. Icons are loaded from classpath resources on first use and kept.
 */
package chronology.Services.YouTube;

import chronology.ServicePlugin.ContentPluginIF;
import chronology.ServicePlugin.GroupPluginIF;

import com.google.gdata.data.Link;
import com.google.gdata.data.youtube.UserProfileEntry;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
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

public class YouTubeGroupPluginUser implements GroupPluginIF
{
	/**
	 * Written under GROUP_CLASS_KEY by getPersistentData and returned by getClassID, so the stored
	 * value and the value used for matching are the same string.
	 */
	private static final String CLASS_ID = "user";

	//***********************************************************************
	//	定数
	//***********************************************************************
	private static final String GROUP_ICON_RESOURCE_NORMAL =
		"/chronology/Services/YouTube/res/image/Button_Person_Nr.png";
	private static final String GROUP_ICON_RESOURCE_FOCUS =
		"/chronology/Services/YouTube/res/image/Button_Person_Hi.png";

	/**
	 * Key looked up in the YouTubeCommon.LANGUAGE_RESOURCE bundle to get the localized kind name
	 * of this group.
	 */
	private static final String GROUP_KIND_NAME_STRING_KEY = "User";

	//***********************************************************************
	//	インナークラス
	//***********************************************************************
	private class YouTubeGroupPluginUserIterator implements Iterator<Set<ContentPluginIF>>
	{
		/**
		 * Per-search copies of the user id and date range; every cache and web request made by
		 * this iterator uses the same three values.
		 */
		private final String m_user_id;
		private final Date m_begin;
		private final Date m_end;

		YouTubeGroupPluginUserIterator(final String user_id, final Date begin, final Date end)
		{
			m_user_id = user_id;
			m_begin = begin;
			m_end = end;
		}

		/**
		 * Stays true until both the cache step and the web steps have finished, so the last call
		 * to next is the one that meets a null web page and returns an empty set.
		 */
		@Override public boolean hasNext()
		{
			boolean result = true;

			if (mb_search_cache && mb_search_web) result = false;

			return result;
		}

		/**
		 * Each call advances one step: the first returns the cached movies, later calls return web
		 * page 0, 1, 2 and so on. Example: if pages 0 and 1 hold movies and page 2 comes back
		 * null, the calls return cache, page 0, page 1, then an empty set, after which hasNext is
		 * false.
		 */
		@Override public Set<ContentPluginIF> next()
		{
			Set<ContentPluginIF> result = null;

			if (!mb_search_cache) {
				result = getCacheContents();
				mb_search_cache = true;
			} else {
				if (!mb_search_web) {
					result = getWebContents(m_search_web_page_no);
					// A null page ends the web search; an empty set is returned in its place so
					// callers never receive null from next.
					if (result == null) {
						mb_search_web = true;
						result = new TreeSet<ContentPluginIF>();
					} else {
						// Only a non-null page advances the page number, so the next call asks for
						// the following page.
						m_search_web_page_no++;
					}
				} else {
					assert(false);
				}
			}

			return result;
		}

		/**
		 * Leaves the iterator and the group unchanged; nothing is removed.
		 */
		@Override public void remove()
		{
			//何もしない
		}

		private Set<ContentPluginIF> getCacheContents()
		{
			Set<YouTubeContentPluginMovie> caches =
				m_service_plugin.getCachedMovieContentsByUserId(m_begin, m_end, m_user_id);

			// Copying into a TreeSet orders the movies by their natural ordering and needs a
			// non-null set from the service plugin, since the copy constructor throws on null.
			Set<ContentPluginIF> result = new TreeSet<ContentPluginIF>(caches);

			return result;
		}

		private Set<ContentPluginIF> getWebContents(final int page_no)
		{
			Set<ContentPluginIF> result = null;

			// A null result here is the end-of-results signal that next relies on, so it is passed
			// through as null rather than turned into an empty set.
			Set<YouTubeContentPluginMovie> movies =
				m_service_plugin.getWebMovieContentsByUserId(m_begin, m_end, m_user_id, page_no);

			if (movies != null) result = new TreeSet<ContentPluginIF>(movies);

			return result;
		}

		//	過去の検索に関する情報
		private boolean mb_search_cache = false;
		/**
		 * Progress flags and the next web page number belong to one iterator, so each
		 * searchContents call starts again from the cache.
		 */
		private boolean mb_search_web = false;
		private int m_search_web_page_no = 0;
	}

	//***********************************************************************
	//	インスタンス変数
	//***********************************************************************
	private final YouTubeServicePlugin m_service_plugin;
	private final String m_user_id;

	/**
	 * Caches filled on demand: the icons on the first getter call, the name and URI from the user
	 * profile.
	 */
	private Image m_normal_icon = null;
	private Image m_focus_icon = null;
	private String m_name = null;
	private URI m_related_uri = null;

	//***********************************************************************
	//	コンストラクタ
	//***********************************************************************
	static String getClassID()
	{
		return CLASS_ID;
	}

	YouTubeGroupPluginUser(final YouTubeServicePlugin service_plugin, final String user_id)
	{
		m_service_plugin = service_plugin;
		m_user_id = user_id;
	}

	YouTubeGroupPluginUser(final YouTubeServicePlugin service_plugin, final String user_id,
		final UserProfileEntry profile_entry)
	{
		m_service_plugin = service_plugin;
		m_user_id = user_id;

		// Holding the instance lock while writing the name and URI matches the lock taken by
		// loadUserProfileInfo, so later lazy reads see these values.
		synchronized(this){ readUserProfileInfo(profile_entry); }
	}


	//===========================================================================
	//	パブリックメソッド
	//===========================================================================
	//***********************************************************************
	//	GroupPluginIF interface 実装
	//***********************************************************************
	//-----------------------------------------------------------------------
	/**
	 *	サービス毎のグルーピング回路を識別する文字列を返す。
	 *	この文字列はユーザインターフェース上に表示される。
	 *
	 *	@param locale 現在のロケール
	 *
	 *	@return サービス毎のグルーピング回路の種類を表す文字列
	 */
	//-----------------------------------------------------------------------
	@Override public String getGroupKindName(final Locale locale)
	{
		// getBundle and getString throw MissingResourceException when the bundle or the key is
		// absent for the locale chain.
		ResourceBundle resource_bundle =
			ResourceBundle.getBundle(YouTubeCommon.LANGUAGE_RESOURCE, locale);
		return resource_bundle.getString(GROUP_KIND_NAME_STRING_KEY);
	}

	//-----------------------------------------------------------------------
	//	OUTPUT	: Image
	//-----------------------------------------------------------------------
	@Override public Image getNormalIcon()
	{
		// On IOException the trace is printed and the field stays null, so the next call tries the
		// load again; the same happens if ImageIO finds no reader and returns null.
		if (m_normal_icon == null) {
			//	画像イメージのロード
			try (InputStream image_input_stream = YouTubeGroupPluginUser.class.getResourceAsStream(GROUP_ICON_RESOURCE_NORMAL)) { m_normal_icon = ImageIO.read(image_input_stream); } catch (IOException e) { e.printStackTrace(); }
		}

		return m_normal_icon;
	}

	//-----------------------------------------------------------------------
	//	OUTPUT	: Image
	//-----------------------------------------------------------------------
	@Override public Image getFocusIcon()
	{
		// Same lazy load as the normal icon, from the focus image resource.
		if (m_focus_icon == null) {
			//	画像イメージのロード
			try (InputStream image_input_stream = YouTubeGroupPluginUser.class.getResourceAsStream(GROUP_ICON_RESOURCE_FOCUS)) { m_focus_icon = ImageIO.read(image_input_stream); } catch (IOException e) { e.printStackTrace(); }
		}

		return m_focus_icon;
	}

	//-----------------------------------------------------------------------
	/**
	 *	サービス毎のグルーピング回路を識別するIDを返す。
	 *	このIDはサービス内部で利用されるものであってユーザには見えない。
	 *
	 *	@return サービス毎のグルーピング回路を識別するUID
	 */
	//-----------------------------------------------------------------------
	@Override public String getID()
	{
		// The YouTube user id doubles as the group id, the same value saved under GROUP_ID_KEY by
		// getPersistentData.
		return m_user_id;
	}

	//-----------------------------------------------------------------------
	/**
	 *	サービス毎のグルーピング回路を表す文字列を返す。
	 *	この文字列はユーザインターフェース上に表示される。
	 *
	 *	@return サービス毎のグルーピング回路を表す文字列
	 */
	//-----------------------------------------------------------------------
	@Override public String getName()
	{
		// If the profile could not be read, the name stays null and each call fetches the profile
		// again.
		if (m_name == null) loadUserProfileInfo();

		return m_name;
	}

	//-----------------------------------------------------------------------
	/**
	 *	このグルーピング回路を再構築するための情報を返す。
	 *	このグルーピング回路を再構築するに必要な全ての情報を
	 *	文字列の組としてリターンする。
	 *
	 *	@return 再構築のための文字列の組
	 */
	//-----------------------------------------------------------------------
	@Override public Map<String, String> getPersistentData()
	{
		// The TreeMap keeps the two keys sorted; the unmodifiable wrapper stops callers from
		// changing the saved data.
		Map<String, String> result = new TreeMap<String, String>();
		result.put(YouTubeCommon.GROUP_CLASS_KEY, CLASS_ID);
		result.put(YouTubeCommon.GROUP_ID_KEY, m_user_id);	//	このプラグインの場合、IDはYouTubeのユーザID

		return Collections.unmodifiableMap(result);
	}

	//-----------------------------------------------------------------------
	//	OUTPUT	: オーナーページを指す URI
	//-----------------------------------------------------------------------
	@Override public URI getRelatedURI()
	{
		// A profile without an HTML link, or with a malformed href, leaves the URI null, so each
		// call here triggers another profile fetch.
		if (m_related_uri == null) loadUserProfileInfo();

		return m_related_uri;
	}

	//-----------------------------------------------------------------------
	/**
	 *	所持するコンテントコレクタを使用し、指定時間範囲のコンテントを
	 *	グルーピング回路にマウントする。
	 *
	 *	@param begin 指定時間範囲の開始
	 *	@param end 指定時間範囲の終了
	 *
	 *	@return 指定時間範囲内のコンテントのイテレータ
	 */
	//-----------------------------------------------------------------------
	@Override public Iterator<Set<ContentPluginIF>> searchContents(final Date begin, final Date end)
	{
		// Each call gets a fresh iterator, so searches over different ranges never share progress.
		Iterator<Set<ContentPluginIF>> result = new YouTubeGroupPluginUserIterator(m_user_id, begin, end);

		return result;
	}


	//===========================================================================
	//	プライベートメソッド
	//===========================================================================
	//****************************************************************************
	//	ユーザプロフィールの読み込み
	//****************************************************************************
	private synchronized void loadUserProfileInfo()
	{
		//	すでに情報があれば何もしない
		if (m_name == null || m_related_uri == null) {
			//	ユーザプロフィール情報を取得
			UserProfileEntry profile_entry = m_service_plugin.getUserProfileEntry(m_user_id);
			// Runs when either the name or the URI is missing; a null entry from the service
			// plugin leaves both fields as they were.
			readUserProfileInfo(profile_entry);
		}
	}

	//****************************************************************************
	//	UserProfileEntry から必要な情報を取り出す。
	//****************************************************************************
	private void readUserProfileInfo(final UserProfileEntry profile_entry)
	{
		// A null entry changes nothing, so the getters keep returning null until a later fetch
		// succeeds.
		if (profile_entry != null) {
			m_name = profile_entry.getUsername();
			Link link = profile_entry.getHtmlLink();
			if (link != null) {
				// A malformed href prints the trace and leaves the URI null, while the name set
				// just above is kept.
				try { m_related_uri = new URI(link.getHref()); } catch (URISyntaxException e) { e.printStackTrace(); }
			}
		}
	}
}
