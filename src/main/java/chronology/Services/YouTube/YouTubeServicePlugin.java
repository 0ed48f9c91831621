/*
 * Connects a YouTube video source to the host's plugin framework. It reports fixed identity
 * values, loads the logo and icon images from classpath resources on first use, and rebuilds group
 * plugins from saved group data. Searches by user, tag or keyword work in two steps: a getWeb
 * method queries one page of the GData video feed, keeps entries dated inside the range, adds the
 * ones not yet cached to a bounded cache and returns only those new ones; the matching getCached
 * method then scans the whole cache for movies that overlap the range. Comments for a movie are
 * fetched on demand. Failures are printed, and the method then returns null or an empty result
 * instead of throwing.
 */
package chronology.Services.YouTube;

import chronology.ServicePlugin.Comment;
import chronology.ServicePlugin.GroupPluginIF;
import chronology.ServicePlugin.SearchMenuPluginIF;
import chronology.ServicePlugin.ServicePluginIF;

import com.google.gdata.client.Query;
import com.google.gdata.client.youtube.YouTubeQuery;
import com.google.gdata.client.youtube.YouTubeService;
import com.google.gdata.data.Category;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.Link;
import com.google.gdata.data.Person;
import com.google.gdata.data.extensions.Comments;
import com.google.gdata.data.youtube.CommentEntry;
import com.google.gdata.data.youtube.CommentFeed;
import com.google.gdata.data.youtube.UserProfileEntry;
import com.google.gdata.data.youtube.VideoEntry;
import com.google.gdata.data.youtube.VideoFeed;
import com.google.gdata.util.ServiceException;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Instance state is the lazily filled images, one shared YouTubeService connection and the movie
 * cache; every read or change of the cache happens while holding this object's monitor.
 */
public class YouTubeServicePlugin implements ServicePluginIF {
	/** 一度に表示するContentの最大数 */
	private static final int MAX_DISPLAY_CONTENTS = 50;

	/** キャッシュするContentの最大数 */
	private static final int MAX_CACHE_CONTENTS = 300;

	/** １ページあたりのダンプ数 : キーワード */
	private static final int PAGE_SIZE_MOVIE_BY_KEYWORD = 50;

	/** １ページあたりのダンプ数 : タグ */
	private static final int PAGE_SIZE_MOVIE_BY_TAG = 50;

	/** １ページあたりのダンプ数 : ユーザ */
	private static final int PAGE_SIZE_MOVIE_BY_USER = 50;

	/** サービス名 */
	private static final String SERVICE_NAME = "YouTube";

	/** 関連URI */
	private static final String SERVICE_RELATED_URI = "http://www.youtube.com/";

	/** ロゴ用リソース */
	private static final String SERVICE_IMAGE_RESOURCE = "/chronology/Services/YouTube/res/image/YouTubeLogo.png";

	/** Web表示アイコン : 通常時 */
	private static final String WEB_LINK_ICON_RESOURCE_NORMAL = "/chronology/Services/YouTube/res/image/WebLink_Icon_Nr.png";

	/** Web表示アイコン : マウスフォーカス時 */
	private static final String WEB_LINK_ICON_RESOURCE_HIGHLIGHT = "/chronology/Services/YouTube/res/image/WebLink_Icon_Hi.png";

	/** Web表示アイコン : 押下時 */
	private static final String WEB_LINK_ICON_RESOURCE_PRESS = "/chronology/Services/YouTube/res/image/WebLink_Icon_Hi.png";

	/** Web表示アイコン : 無効時 */
	private static final String WEB_LINK_ICON_RESOURCE_DISABLE = "/chronology/Services/YouTube/res/image/WebLink_Icon_Nr.png";

	/** サーチメニューアイコン : 通常時 */
	private static final String SEARCH_MENU_ICON_RESOURCE_NORMAL = "/chronology/Services/YouTube/res/image/WebLink_Icon_Nr.png";

	/** サーチメニューアイコン : 強調時 */
	private static final String SEARCH_MENU_ICON_RESOURCE_HIGHLIGHT = "/chronology/Services/YouTube/res/image/WebLink_Icon_ServiceSelectWindow.png";

	/** サービスロゴ */
	private Image m_service_image = null;

	/** Web表示アイコン */
	private final EnumMap<ButtonIconType, Image> m_web_link_icons = new EnumMap<ButtonIconType, Image>(ButtonIconType.class);

	/** サーチメニューアイコン */
	private final EnumMap<FocusIconType, Image> m_search_menu_icons = new EnumMap<FocusIconType, Image>(FocusIconType.class);

	/** コネクター */
	private final YouTubeService m_service = new YouTubeService("Example-xChronology-1");

	/** 動画のキャッシュ */
	private final YouTubeContentCache m_movie_cache = new YouTubeContentCache(MAX_CACHE_CONTENTS);

	/**
	 * サービスの初期化
	 * @param setting_data 設定データ
	 */
	@Override
	public void initialize(final Map<String, String> setting_data) {
		// 今のところ処理は何もない
	}

	/**
	 * サービス設定ダイアログの表示データの作成
	 * @param filename ファイル名
	 * @param dialog_data ダイアログデータ(出力)
	 */
	@Override
	public void getSettingDialogData(final String filename, final Map<String, String> dialog_data) {
		// 今のところなし.
	}

	/**
	 * サービス設定ダイアログの表示データの反映
	 * @param dialog_data ダイアログデータ(入力)
	 * @return サービスプラグイン設定データ
	 */
	@Override
	public Map<String, String> reflectSetting(final Map<String, String> dialog_data) {
		// 今のところなし.
		return dialog_data;
	}

	/**
	 * 順序の取得
	 * @return 表示順識別値. 昇順のソートかけられる順序であればどのような値でもかまわない.
	 */
	@Override
	public int getOrder() {
		// This is a fixed constant; changing it changes where this service falls when plugins are
		// sorted by this value.
		return 17100;
	}

	/**
	 * バージョンの取得
	 * @return バージョン
	 */
	@Override
	public int getVersion() {
		return 0;
	}

	/**
	 * サーチメニューの取得
	 * @return サーチメニュープラグイン配列
	 */
	@Override
	public SearchMenuPluginIF[] getSearchMenus() {
		// The user menu is listed before the keyword menu; no tag menu is created here, although
		// createGroupPlugin can still rebuild tag groups.
		final SearchMenuPluginIF[] result = {
			new YouTubeSearchMenuPluginUser(this),
			new YouTubeSearchMenuPluginKeyword(this),
		};
		return result;
	}

	/**
	 * 1検索における最大取得コンテンツ数の取得
	 * サービスは、この値にもとづき最大取得コンテンツ数を超えないようにWebコンテンツ取得を行うこと.
	 * @return 最大コンテンツ表示数
	 */
	@Override
	public int getMaxDisplayContents() {
		// This is 50, the same as each web page size below, so one fetched page never holds more
		// movies than may be displayed.
		return MAX_DISPLAY_CONTENTS;
	}

	/**
	 * サービス名の取得
	 * サービス名は、一意識別でき、かつ将来の変更の可能性の少ないものを返すようにする.
	 * 日本語不可.
	 * @return サービス名. シリアライズ/デシリアライズ によるコンテンツ復元時に利用する.
	 */
	@Override
	public String getServiceID() {
		// The ID, the formal name and the short name all return the same constant, so renaming
		// SERVICE_NAME changes all three at once, including the ID used when restoring serialized
		// contents.
		return SERVICE_NAME;
	}

	/**
	 * サービス正式名の取得
	 * 言語に依存し、そのまま表示に利用する名称. サービスの切り替えなどで使われる.
	 * @param locale 言語
	 * @return サービス正式名
	 */
	@Override
	public String getServiceFormalName(final Locale locale) {
		// The locale is ignored; every language gets the same name.
		return SERVICE_NAME;
	}

	/**
	 * サービスの簡易名称の取得
	 * ログ出力などで利用する. アルファベットによる名称で、言語に依存しない名称.
	 * @return サービス簡易名称
	 */
	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	/**
	 * サービスロゴイメージの取得
	 * @return サービスロゴ. Webコンテンツ表示欄の先頭に表示されるロゴ画像.
	 */
	@Override
	public Image getServiceImage() {
		// The logo is read on the first call only; if reading throws IOException the field stays
		// null, null is returned, and the next call tries again.
		if (m_service_image == null) {
			// try-with-resources closes the resource stream once the image has been read.
			try (final InputStream image_input_stream = YouTubeServicePlugin.class.getResourceAsStream(SERVICE_IMAGE_RESOURCE)) {
				m_service_image = ImageIO.read(image_input_stream);
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		return m_service_image;
	}

	/**
	 * サービスURIの取得
	 * @return サービスURI.
	 */
	@Override
	public URI getServiceRelatedURI() {
		// The constant is parsed on every call; null is returned only if parsing the constant
		// fails.
		URI uri = null;
		try {
			uri = new URI(SERVICE_RELATED_URI);
		} catch (final URISyntaxException e) {
			e.printStackTrace();
		}
		return uri;
	}

	/**
	 * Web表示ボタンアイコンの取得
	 * 該当コンテンツの詳細コンテンツをブラウザで表示するアイコン.
	 * @param type 種類
	 * @return 該当イメージ
	 */
	@Override
	public Image getWebLinkIcon(final ButtonIconType type) {
		// Each icon type is cached separately: a type with no stored image is loaded and stored,
		// and a failed read stores nothing, so the next call retries it.
		Image result = m_web_link_icons.get(type);
		if (result == null) {
			// The NORMAL resource is the default, so any value the switch does not list gets the
			// normal icon.
			String resource_name = WEB_LINK_ICON_RESOURCE_NORMAL;
			switch (type) {
			case NORMAL:
				resource_name = WEB_LINK_ICON_RESOURCE_NORMAL;
				break;
			case HIGHLIGHT:
				resource_name = WEB_LINK_ICON_RESOURCE_HIGHLIGHT;
				break;
			// PRESS and DISABLE point at the same files as HIGHLIGHT and NORMAL, but each type is
			// cached under its own key, so the same file is decoded and held once per type.
			case PRESS:
				resource_name = WEB_LINK_ICON_RESOURCE_PRESS;
				break;
			case DISABLE:
				resource_name = WEB_LINK_ICON_RESOURCE_DISABLE;
				break;
			}
			try (final InputStream image_input_stream = YouTubeServicePlugin.class.getResourceAsStream(resource_name)) {
				result = ImageIO.read(image_input_stream);
				m_web_link_icons.put(type, result);
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * サーチメニューアイコンの取得
	 * サーチメニューに表示されるアイコン
	 *  @param type 種類
	 */
	@Override
	public Image getSearchMenuIcon(final FocusIconType type) {
		// This uses the same lazy per-type loading as getWebLinkIcon; only HIGHLIGHT has its own
		// file here.
		Image result = m_search_menu_icons.get(type);
		if (result == null) {
			String resource_name = SEARCH_MENU_ICON_RESOURCE_NORMAL;
			switch (type) {
			case NORMAL:
				resource_name = SEARCH_MENU_ICON_RESOURCE_NORMAL;
				break;
			case HIGHLIGHT:
				resource_name = SEARCH_MENU_ICON_RESOURCE_HIGHLIGHT;
				break;
			}
			try (final InputStream image_input_stream = YouTubeServicePlugin.class.getResourceAsStream(resource_name)) {
				result = ImageIO.read(image_input_stream);
				m_search_menu_icons.put(type, result);
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * グループプラグインの作成
	 * グループプラグインの作成/取得を行う.
	 * @param group_data グループデータ
	 * @return コンテンツ
	 */
	@Override
	public GroupPluginIF createGroupPlugin(final Map<String, String> group_data) {
		// null is returned when either key is missing or the class value matches none of the three
		// group class IDs; the match is an exact string comparison, and the ID value is passed
		// unchanged to the chosen constructor.
		GroupPluginIF result = null;
		final String class_value = group_data.get(YouTubeCommon.GROUP_CLASS_KEY);
		final String id_value = group_data.get(YouTubeCommon.GROUP_ID_KEY);
		if ((class_value != null) && (id_value != null)) {
			if (class_value.equals(YouTubeGroupPluginKeyword.getClassID())) {
				result = new YouTubeGroupPluginKeyword(this, id_value);
			}
			else if (class_value.equals(YouTubeGroupPluginTag.getClassID())) {
				result = new YouTubeGroupPluginTag(this, id_value);
			}
			else if (class_value.equals(YouTubeGroupPluginUser.getClassID())) {
				result = new YouTubeGroupPluginUser(this, id_value);
			}
		}
		return result;
	}

	/**
	 * ユーザ情報の取得
	 * @param id ユーザID
	 * @return ユーザ情報
	 */
	UserProfileEntry getUserProfileEntry(final String id) {
		// The ID is URL-encoded as UTF-8 before being appended, so an ID "a b" requests
		// ".../users/a+b". Every call is a new network request; the result is not cached. Any
		// IOException (malformed URL and unsupported encoding included) or ServiceException yields
		// null.
		UserProfileEntry result = null;
		try {
			final URL url = new URL("http://gdata.youtube.com/feeds/api/users/" + URLEncoder.encode(id, "UTF-8"));
			result = m_service.getEntry(url, UserProfileEntry.class);
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final ServiceException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * ユーザ情報の取得
	 * @param person Person情報
	 * @return ユーザ情報
	 */
	UserProfileEntry getUserProfileEntryByPerson(final Person person) {
		// The author's URI is used as the profile URL exactly as given; a malformed URI ends in
		// the IOException branch and null is returned.
		UserProfileEntry result = null;
		try {
			final URL url = new URL(person.getUri());
			result = m_service.getEntry(url, UserProfileEntry.class);
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final ServiceException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 任意のユーザIDに対する動画の取得
	 * @param begin コンテンツの開始日時
	 * @param end コンテンツの包括的終了日時
	 * @param group_user_id 取得の対象となるユーザ
	 * @return 動画
	 */
	synchronized Set<YouTubeContentPluginMovie> getCachedMovieContentsByUserId(final Date begin, final Date end, final String group_user_id) {
		// This reads only the cache, apart from one profile request made first; an unknown user
		// gives an empty set without scanning. Being synchronized keeps the scan from running
		// while a web fetch adds to the cache.
		final Set<YouTubeContentPluginMovie> result = new TreeSet<YouTubeContentPluginMovie>();
		final UserProfileEntry profile = getUserProfileEntry(group_user_id);
		if (profile == null) {
			return result;
		}
		for (final YouTubeContentPluginMovie image : m_movie_cache.getItems()) {
			final Date content_start = image.getStartDate();
			final Date content_end = image.getEndDate();
			// Movies without both a start and an end date can't be placed in time and are skipped.
			if ((content_start == null) || (content_end == null)) {
				continue;
			}
			// The overlap test is strict on both sides: for a range 10:00–11:00, a movie running
			// 11:00–11:05 fails because end.after(11:00) is false, while one running 10:59–11:05
			// is kept.
			if (end.after(content_start) && content_end.after(begin)) {
				if (image.isIncludeUser(profile, group_user_id)) {
					result.add(image);
				}
			}
		}
		return result;
	}

	/**
	 * 任意のユーザIDに対する動画の取得
	 * @param begin コンテンツの開始日時
	 * @param end コンテンツの包括的終了日時
	 * @param group_user_id 取得の対象となるユーザ
	 * @param page_no ページNo
	 */
	public Set<YouTubeContentPluginMovie> getWebMovieContentsByUserId(final Date begin, final Date end, final String group_user_id, final int page_no) {
		// page_no counts from zero: the start index is 50 * page_no + 1, so page 0 asks for items
		// 1–50 and page 2 for 101–150. The result is null when the page lies past the total or a
		// request fails; otherwise it is a set, possibly empty, of movies new to the cache. Safe
		// search is off and results are ordered by view count.
		Set<YouTubeContentPluginMovie> result = null;
		try {
			final YouTubeQuery query = new YouTubeQuery(new URL("http://gdata.youtube.com/feeds/api/videos"));
			query.setOrderBy(YouTubeQuery.OrderBy.VIEW_COUNT);
			query.setSafeSearch(YouTubeQuery.SafeSearch.NONE);
			query.setMaxResults(PAGE_SIZE_MOVIE_BY_USER);
			query.setStartIndex((PAGE_SIZE_MOVIE_BY_USER * page_no) + 1);
			query.setAuthor(group_user_id);
			final VideoFeed video_feed = m_service.query(query, VideoFeed.class);
			// With 120 total results, page 2 passes (120 > 100) and page 3 fails (120 > 150 is
			// false), so page 3 returns null, which tells the caller there are no more pages.
			if (video_feed.getTotalResults() > (page_no * PAGE_SIZE_MOVIE_BY_USER)) {
				result = new TreeSet<YouTubeContentPluginMovie>();
				final List<VideoEntry> entries = video_feed.getEntries();
				for (final VideoEntry entry : entries) {
					// The recorded date is preferred and the published date is the fallback; this
					// single time point decides whether the entry is kept.
					DateTime date_time = entry.getRecorded();
					if (date_time == null) {
						date_time = entry.getPublished();
					}
					final Date content_time = new Date(date_time.getValue());
					if (content_time != null) {
						// The entry's time must lie strictly between begin and end; an entry dated
						// exactly at either bound is dropped.
						if (end.after(content_time) && content_time.after(begin)) {
							final YouTubeContentPluginMovie movie = new YouTubeContentPluginMovie(this, entry);
							// Movies already in the cache are not returned again, so the result
							// holds only newly fetched movies. Earlier ones come from the cached
							// lookup.
							// The check and the change use the same lock as the synchronized cached
							// lookups that iterate the cache.
							synchronized (this) {
								if (m_movie_cache.contains(movie) == false) {
									m_movie_cache.addCache(movie);
									result.add(movie);
								}
							}
						}
					}
				}
				return result;
			}
		} catch (final MalformedURLException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final ServiceException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 任意のタグに対する動画の取得
	 * @param begin コンテンツの開始日時
	 * @param end コンテンツの包括的終了日時
	 * @param tag タグ
	 * @return 動画
	 */
	synchronized Set<YouTubeContentPluginMovie> getCachedMovieContentsByTag(final Date begin, final Date end, final String tag) {
		// No network request is made; a movie matches when its tag list contains the tag,
		// including tags added by getWebMovieContentsByTag.
		final Set<YouTubeContentPluginMovie> result = new TreeSet<YouTubeContentPluginMovie>();
		for (final YouTubeContentPluginMovie image : m_movie_cache.getItems()) {
			final Date content_start = image.getStartDate();
			final Date content_end = image.getEndDate();
			if ((content_start == null) || (content_end == null)) {
				continue;
			}
			if (end.after(content_start) && content_end.after(begin)) {
				if (image.isIncludeTag(tag)) {
					result.add(image);
				}
			}
		}
		return result;
	}

	/**
	 * 任意のタグに対する動画の取得
	 * @param begin コンテンツの開始日時
	 * @param end コンテンツの包括的終了日時
	 * @param tag タグ
	 * @param page_no ページNo
	 */
	public Set<YouTubeContentPluginMovie> getWebMovieContentsByTag(final Date begin, final Date end, final String tag, final int page_no) {
		// This uses the same paging, ordering and null rules as getWebMovieContentsByUserId, with
		// safe search off, but filters by tag instead of by author.
		Set<YouTubeContentPluginMovie> result = null;
		try {
			final YouTubeQuery query = new YouTubeQuery(new URL("http://gdata.youtube.com/feeds/api/videos"));
			query.setOrderBy(YouTubeQuery.OrderBy.VIEW_COUNT);
			query.setSafeSearch(YouTubeQuery.SafeSearch.NONE);
			query.setMaxResults(PAGE_SIZE_MOVIE_BY_TAG);
			query.setStartIndex((PAGE_SIZE_MOVIE_BY_TAG * page_no) + 1);
			final Query.CategoryFilter category_filter = new Query.CategoryFilter();
			// A category in the keywords scheme whose term is the tag limits the feed to videos
			// carrying that tag.
			category_filter.addCategory(new Category("http://gdata.youtube.com/schemas/2007/keywords.cat", tag));
			query.addCategoryFilter(category_filter);
			final VideoFeed video_feed = m_service.query(query, VideoFeed.class);
			if (video_feed.getTotalResults() > (page_no * PAGE_SIZE_MOVIE_BY_TAG)) {
				result = new TreeSet<YouTubeContentPluginMovie>();
				final List<VideoEntry> entries = video_feed.getEntries();
				for (final VideoEntry entry : entries) {
					DateTime date_time = entry.getRecorded();
					if (date_time == null) {
						date_time = entry.getPublished();
					}
					final Date content_time = new Date(date_time.getValue());
					if (content_time != null) {
						if (end.after(content_time) && content_time.after(begin)) {
							final YouTubeContentPluginMovie movie = new YouTubeContentPluginMovie(this, entry);
							// キャッシュ検索でタグが一致するよう、検索したタグを追加しておく.
							movie.addTag(tag);
							// When an equal movie is already cached, the new copy is dropped and
							// not returned, but the tag is added to the cached instance so that
							// later cached tag lookups find it.
							synchronized (this) {
								if (m_movie_cache.contains(movie) == false) {
									m_movie_cache.addCache(movie);
									result.add(movie);
								} else {
									m_movie_cache.get(movie).addTag(tag);
								}
							}
						}
					}
				}
				return result;
			}
		} catch (final MalformedURLException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final ServiceException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 任意のキーワードに対する動画の取得
	 * @param begin コンテンツの開始日時
	 * @param end コンテンツの包括的終了日時
	 * @param keyword キーワード
	 * @return 動画
	 */
	synchronized Set<YouTubeContentPluginMovie> getCachedMovieContentsByKeyword(final Date begin, final Date end, final String keyword) {
		// A movie matches on its tags first, then its keywords, and only if both fail is the
		// keyword tried as a user name. A movie is added at most once because the branches are
		// exclusive.
		final Set<YouTubeContentPluginMovie> result = new TreeSet<YouTubeContentPluginMovie>();
		for (final YouTubeContentPluginMovie image : m_movie_cache.getItems()) {
			final Date content_start = image.getStartDate();
			final Date content_end = image.getEndDate();
			if ((content_start == null) || (content_end == null)) {
				continue;
			}
			if (end.after(content_start) && content_end.after(begin)) {
				if (image.isIncludeTag(keyword)) {
					result.add(image);
				}
				else if (image.isIncludeKeyword(keyword)) {
					result.add(image);
				}
				else {
					// This runs once for each cached movie in range whose tags and keywords do not
					// match. Each run is a network request made while the lock is held.
					// A keyword that is no user name has no profile and matches no user.
					final UserProfileEntry profile = getUserProfileEntry(keyword);
					if ((profile != null) && image.isIncludeUser(profile, keyword)) {
						result.add(image);
					}
				}
			}
		}
		return result;
	}

	/**
	 * 任意のキーワードに対する動画の取得
	 * @param begin コンテンツの開始日時
	 * @param end コンテンツの包括的終了日時
	 * @param keyword キーワード
	 * @param page_no ページNo
	 */
	public Set<YouTubeContentPluginMovie> getWebMovieContentsByKeyword(final Date begin, final Date end, final String keyword, final int page_no) {
		// This is a full-text search with safe search set to STRICT, unlike the user and tag
		// queries. The paging, ordering and null rules are the same. The keyword is not stored on
		// the movie, so later cached keyword lookups depend on the movie's own tags, keywords or
		// user.
		Set<YouTubeContentPluginMovie> result = null;
		try {
			final YouTubeQuery query = new YouTubeQuery(new URL("http://gdata.youtube.com/feeds/api/videos"));
			query.setOrderBy(YouTubeQuery.OrderBy.VIEW_COUNT);
			query.setSafeSearch(YouTubeQuery.SafeSearch.STRICT);
			query.setMaxResults(PAGE_SIZE_MOVIE_BY_KEYWORD);
			query.setStartIndex((PAGE_SIZE_MOVIE_BY_KEYWORD * page_no) + 1);
			query.setFullTextQuery(keyword);
			final VideoFeed video_feed = m_service.query(query, VideoFeed.class);
			if (video_feed.getTotalResults() > (page_no * PAGE_SIZE_MOVIE_BY_KEYWORD)) {
				result = new TreeSet<YouTubeContentPluginMovie>();
				final List<VideoEntry> entries = video_feed.getEntries();
				for (final VideoEntry entry : entries) {
					DateTime date_time = entry.getRecorded();
					if (date_time == null) {
						date_time = entry.getPublished();
					}
					final Date content_time = new Date(date_time.getValue());
					if (content_time != null) {
						if (end.after(content_time) && content_time.after(begin)) {
							final YouTubeContentPluginMovie movie = new YouTubeContentPluginMovie(this, entry);
							// Movies already in the cache are skipped, so only movies first seen
							// here are returned.
							synchronized (this) {
								if (m_movie_cache.contains(movie) == false) {
									m_movie_cache.addCache(movie);
									result.add(movie);
								}
							}
						}
					}
				}
				return result;
			}
		} catch (final MalformedURLException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final ServiceException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * コメントの取得
	 * @param video_entry 動画
	 * @return コメント
	 */
	List<Comment> getComments(final VideoEntry video_entry) {
		// A video with no comment feed link gives an empty list. If the feed itself cannot be
		// fetched, the result stays null. Besides the feed request, each comment with an author
		// costs one profile request, so N comments can mean up to N + 1 requests.
		List<Comment> result = null;
		String comment_url = null;
		final Comments comments = video_entry.getComments();
		if (comments != null) {
			final Link link = comments.getFeedLink();
			if (link != null) {
				comment_url = link.getHref();
			}
		}
		if (comment_url == null) {
			// コメントのフィードがない場合は、コメントなしとして扱う.
			result = new LinkedList<Comment>();
		}
		else {
			try {
				final CommentFeed comment_feed = m_service.getFeed(new URL(comment_url), CommentFeed.class);
				result = new LinkedList<Comment>();
				for (final CommentEntry comment_entry : comment_feed.getEntries()) {
					final String text = comment_entry.getPlainTextContent();
					URI comment_related_uri = null;
					// A self link that fails to parse only leaves the comment's URI null; the
					// comment is still added.
					final Link self_link = comment_entry.getSelfLink();
					if (self_link != null) {
						try {
							comment_related_uri = new URI(self_link.getHref());
						} catch (final URISyntaxException e) {
							e.printStackTrace();
						}
					}
					String user_name = null;
					URI user_related_uri = null;
					GroupPluginIF user_related_group = null;
					final List<Person> persons = comment_entry.getAuthors();
					// Without an author, the name, the user URI and the group all stay null.
					if (persons.isEmpty() == false) {
						// 先頭の投稿者を利用する.
						final Person person = persons.get(0);
						user_name = person.getName();
						final UserProfileEntry profile = getUserProfileEntryByPerson(person);
						// If the profile lookup fails, the author name is kept but there is no
						// user link and no group.
						if (profile != null) {
							final Link user_link = profile.getHtmlLink();
							if (user_link != null) {
								try {
									user_related_uri = new URI(user_link.getHref());
								} catch (final URISyntaxException e) {
									e.printStackTrace();
								}
							}
							// The group is keyed by the profile's username, not by the author name
							// shown with the comment.
							user_related_group = new YouTubeGroupPluginUser(this, profile.getUsername());
						}
					}
					final Comment comment = new Comment(text, comment_related_uri, user_name, user_related_uri, user_related_group);
					result.add(comment);
				}
			} catch (final MalformedURLException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			} catch (final ServiceException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * コンテンツのキャッシュ
	 */
	private class YouTubeContentCache {
		/** remove件数 */
		private static final int NUM_OF_REMOVE = 10;

		/**
		 * The TreeSet gives ordered lookup; the ring buffer, whose length is the capacity,
		 * remembers insertion order for eviction.
		 */
		private YouTubeContentCache(final int cache_size) {
			m_cache_size = cache_size;
			m_fifo = new YouTubeContentPluginMovie[cache_size];
		}

		/**
		 * When the set holds the capacity, up to 10 of the oldest entries are removed, starting at
		 * the write index. For example, with capacity 300, the 301st add finds the index back at
		 * 0; it clears slots 0–9 and drops those ten movies (size 290), then stores the new movie
		 * in slot 0 and moves the index to 1. Callers check contains first, so every add grows the
		 * set by one.
		 */
		private void addCache(final YouTubeContentPluginMovie image_content) {
			if (m_set.size() >= m_cache_size) {
				// キャッシュ上限に達したら、古いものから順にまとめて削除する.
				final List<YouTubeContentPluginMovie> remove_list = new ArrayList<YouTubeContentPluginMovie>(NUM_OF_REMOVE);
				int fifo_read_index = m_fifo_write_index;
				for (int counter = 0; counter < NUM_OF_REMOVE; counter++) {
					final YouTubeContentPluginMovie content = m_fifo[fifo_read_index];
					// Slots that are already empty add nothing to the removal list.
					if (content != null) {
						remove_list.add(content);
						m_fifo[fifo_read_index] = null;
					}
					fifo_read_index++;
					fifo_read_index %= m_cache_size;
				}
				// TreeSet removal matches by compareTo, the same ordering used by contains.
				m_set.removeAll(remove_list);
			}
			m_set.add(image_content);
			m_fifo[m_fifo_write_index] = image_content;
			m_fifo_write_index++;
			m_fifo_write_index %= m_cache_size;
		}

		/**
		 * This is a live read-only view, not a copy; callers iterate it only while holding the
		 * plugin's lock, so addCache cannot change it during a scan.
		 */
		private Set<YouTubeContentPluginMovie> getItems() {
			return Collections.unmodifiableSet(m_set);
		}

		/**
		 * floor returns the greatest element not above the argument; after contains has returned
		 * true, that is the cached instance equal to the argument.
		 */
		private YouTubeContentPluginMovie get(final YouTubeContentPluginMovie image) {
			return m_set.floor(image);
		}

		/**
		 * Membership follows the TreeSet's ordering of movies, not equals.
		 */
		private boolean contains(final YouTubeContentPluginMovie image) {
			return m_set.contains(image);
		}

		/** キャッシュ上限 */
		private final int m_cache_size;

		/** 登録コンテンツ */
		private final TreeSet<YouTubeContentPluginMovie> m_set = new TreeSet<YouTubeContentPluginMovie>();

		/** 登録順のリングバッファ */
		private final YouTubeContentPluginMovie[] m_fifo;

		/** リングバッファの書き込み位置 */
		private int m_fifo_write_index = 0;
	}
}
