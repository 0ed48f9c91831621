/*
 * Connects the Flickr photo service to the chronology plugin framework. It answers identity and
 * icon queries, builds search menus and group plugins, and turns photo searches by tag, keyword,
 * user or album within a date window into FlickrContentPluginImage objects. Every image built from
 * a web result first goes through a bounded cache, so a photo already seen is reused instead of
 * being created again. The cached lookups read that same cache, and they and createNewContent all
 * lock on this plugin instance. The icons and the service image are loaded from class resources on
 * first request and kept for later calls.
 */
package chronology.Services.Flickr;

import chronology.ServicePlugin.GroupPluginIF;
import chronology.ServicePlugin.SearchMenuPluginIF;
import chronology.ServicePlugin.ServicePluginIF;
import chronology.Services.Flickr.ImageService.Album;
import chronology.Services.Flickr.ImageService.Flickr.FlickrImageService;
import chronology.Services.Flickr.ImageService.ImageServiceBase;
import chronology.Services.Flickr.ImageService.PhotoInfo;
import chronology.Services.Flickr.ImageService.PhotoInfoQuery;
import chronology.Services.Flickr.ImageService.User;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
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

public class FlickrServicePlugin implements ServicePluginIF {

	/**
	 * MAX_DISPLAY_CONTENTS is only handed out by getMaxDisplayContents; MAX_CACHE_CONTENTS sizes
	 * the content cache and is also the result count requested by the tag and keyword web
	 * searches.
	 */
	private static final int MAX_DISPLAY_CONTENTS = 30;
	private static final int MAX_CACHE_CONTENTS = 300;
	
	private static final String SERVICE_NAME = "Flickr";
	private static final String SERVICE_RELATED_URI = "http://www.flickr.com/";
	private static final String SERVICE_IMAGE_RESOURCE = "/chronology/Services/Flickr/res/image/FlickrRegulation.png";
	private static final String WEB_LINK_ICON_RESOURCE_NORMAL = "/chronology/Services/Flickr/res/image/WebLink_Icon_Nr.png";
	private static final String WEB_LINK_ICON_RESOURCE_HIGHLIGHT = "/chronology/Services/Flickr/res/image/WebLink_Icon_Hi.png";
	private static final String WEB_LINK_ICON_RESOURCE_PRESS = "/chronology/Services/Flickr/res/image/WebLink_Icon_Hi.png";
	private static final String WEB_LINK_ICON_RESOURCE_DISABLE = "/chronology/Services/Flickr/res/image/WebLink_Icon_Nr.png";
	private static final String SEARCH_MENU_ICON_RESOURCE_NORMAL = "/chronology/Services/Flickr/res/image/WebLink_Icon_Nr.png";
	private static final String SEARCH_MENU_ICON_RESOURCE_HIGHLIGHT = "/chronology/Services/Flickr/res/image/WebLink_Icon_ServiceSelectWindow.png";
	
	/**
	 * Number of tags requested from the image service by getHotTags.
	 */
	private static final int NUM_OF_TAG_LANKING = 50;
	
	/**
	 * Null until getServiceImage first reads the resource successfully; a failed read leaves it
	 * null, so the next call tries again.
	 */
	private Image m_service_image = null;
	/**
	 * Per-type icon caches; an entry is stored only after its image has been read, so a failed
	 * type is retried on its next request.
	 */
	private final EnumMap<ServicePluginIF.ButtonIconType, Image> m_web_link_icons = 
			new EnumMap<ServicePluginIF.ButtonIconType, Image>(ServicePluginIF.ButtonIconType.class);
	private final EnumMap<ServicePluginIF.FocusIconType, Image> m_search_menu_icons = 
			new EnumMap<ServicePluginIF.FocusIconType, Image>(ServicePluginIF.FocusIconType.class);
	
	/**
	 * Performs every web request in this class; it is created once in the constructor and is never
	 * replaced.
	 */
	private final ImageServiceBase m_image_service;
	/**
	 * Holds the images shared by the web fetchers and the cached getters; it is read and changed
	 * only while this plugin is locked.
	 */
	private final FlickrContentCache m_image_cache = new FlickrContentCache(MAX_CACHE_CONTENTS);
	
	public FlickrServicePlugin() {
		// create ImageService
		m_image_service = new FlickrImageService();
	}

	@Override
	public int getOrder() {
		return 16000;
	}
	
	//---------------------------------------------------------------
	// SearchMenu
	//---------------------------------------------------------------

	@Override
	public SearchMenuPluginIF[] getSearchMenus() {
		// Builds fresh menu objects on each call, each given this plugin, so they all reach the
		// same image service and cache.
		SearchMenuPluginIF[] result = {
				new FlickrSearchMenuPluginTag(this),
				new FlickrSearchMenuPluginUser(this),
				new FlickrSearchMenuPluginKeyword(this),
				new FlickrSearchMenuPluginTagLanking(this)
		};
		return result;
	}
	
	//---------------------------------------------------------------
	// Global Data
	//---------------------------------------------------------------
	
	@Override
	public int getMaxDisplayContents() {
		return MAX_DISPLAY_CONTENTS;
	}

	@Override
	public Image getServiceImage() {
		// On a cache miss the resource is read; if an IOException occurs it is printed and null is
		// returned.
		Image result = m_service_image;
		if (result == null) {
			try (final InputStream image_input_stream = FlickrServicePlugin.class.getResourceAsStream(SERVICE_IMAGE_RESOURCE)) {
				result = ImageIO.read(image_input_stream);
				m_service_image = result;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	@Override
	public String getServiceID() {
		return SERVICE_NAME;
	}

	@Override
	public String getServiceFormalName(Locale locale) {
		return SERVICE_NAME;
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@Override
	public Image getWebLinkIcon(ButtonIconType type) {
		// On a miss the type picks a resource: PRESS reuses the highlight image and DISABLE the
		// normal one, but each is read and stored under its own key.
		Image result = m_web_link_icons.get(type);
		if (result == null) {
			// The normal icon is the fallback for any type the switch does not name.
			String resource_name = WEB_LINK_ICON_RESOURCE_NORMAL;
			switch(type) {
			case NORMAL:
				resource_name = WEB_LINK_ICON_RESOURCE_NORMAL;
				break;
			case HIGHLIGHT:
				resource_name = WEB_LINK_ICON_RESOURCE_HIGHLIGHT;
				break;
			case PRESS:
				resource_name = WEB_LINK_ICON_RESOURCE_PRESS;
				break;
			case DISABLE:
				resource_name = WEB_LINK_ICON_RESOURCE_DISABLE;
				break;
			default:
				break;
			}
			try (final InputStream image_input_stream = FlickrServicePlugin.class.getResourceAsStream(resource_name)) {
				result = ImageIO.read(image_input_stream);
				m_web_link_icons.put(type, result);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public Image getSearchMenuIcon(FocusIconType type) {
		Image result = m_search_menu_icons.get(type);
		if (result == null) {
			// Only NORMAL and HIGHLIGHT have their own images here; any other focus type falls
			// back to the normal one.
			String resource_name = SEARCH_MENU_ICON_RESOURCE_NORMAL;
			switch(type) {
			case NORMAL:
				resource_name = SEARCH_MENU_ICON_RESOURCE_NORMAL;
				break;
			case HIGHLIGHT:
				resource_name = SEARCH_MENU_ICON_RESOURCE_HIGHLIGHT;
				break;
			default:
				break;
			}
			try (final InputStream image_input_stream = FlickrServicePlugin.class.getResourceAsStream(resource_name)) {
				result = ImageIO.read(image_input_stream);
				m_search_menu_icons.put(type, result);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public URI getServiceRelatedURI() {
		// Null is returned only when the constant fails to parse as a URI.
		URI uri = null;
		try {
			uri = new URI(SERVICE_RELATED_URI);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return uri;
	}

	@Override
	public int getVersion() {
		return 0;
	}

	//---------------------------------------------------------------
	// GroupData
	//---------------------------------------------------------------
	
	@Override
	public GroupPluginIF createGroupPlugin(Map<String, String> group_data) {
		// Null results when the class or id key is absent, or when the class value matches none of
		// the four group class IDs; for example, a class equal to
		// FlickrGroupPluginUser.getClassID() gives a user group for id_value.
		GroupPluginIF result = null;
		
		final String class_value = group_data.get(FlickrCommon.GROUP_CLASS_KEY);
		final String id_value = group_data.get(FlickrCommon.GROUP_ID_KEY);
		if (class_value != null && id_value != null) {
			if (class_value.equals(FlickrGroupPluginTag.getClassID()))
				result = new FlickrGroupPluginTag(this, id_value);
			else if (class_value.equals(FlickrGroupPluginKeyword.getClassID()))
				result = new FlickrGroupPluginKeyword(this, id_value);
			else if (class_value.equals(FlickrGroupPluginUser.getClassID()))
				result = new FlickrGroupPluginUser(this, id_value);
			else if (class_value.equals(FlickrGroupPluginAlbum.getClassID()))
				result = new FlickrGroupPluginAlbum(this, id_value);
		}
		return result;
	}

	//---------------------------------------------------------------
	// Setting
	//---------------------------------------------------------------
	
	@Override
	public void initialize(Map<String, String> setting_data) {
	}

	@Override
	public void getSettingDialogData(String filename, Map<String, String> dialog_data) {
	}

	@Override
	public Map<String, String> reflectSetting(Map<String, String> dialog_data) {
		// The dialog data comes back unchanged; initialize and getSettingDialogData do nothing, so
		// this plugin keeps no settings.
		return dialog_data;
	}

	//---------------------------------------------------------------
	// Hot Tags
	//---------------------------------------------------------------

	List<String> getHotTags() {
		// Asks the image service for NUM_OF_TAG_LANKING (50) hot tags.
		return m_image_service.getHotTags(NUM_OF_TAG_LANKING);
	}
	
	//---------------------------------------------------------------
	// TAG Contents
	//---------------------------------------------------------------
	
	/**
	 * 指定された日時に対して、キャッシュから tag に合致する Context を取得する。
	 * @param start
	 * 開始日
	 * @param end
	 * 終了日
	 * @return
	 * 該当 Content
	 */
	synchronized Set<FlickrContentPluginImage> getCachedImageContentsByTag(Date start, Date end, String tag) {
		// A TreeSet keeps the result in the natural ordering of FlickrContentPluginImage, the same
		// ordering the cache uses.
		final Set<FlickrContentPluginImage> result = new TreeSet<FlickrContentPluginImage>();
		final Set<FlickrContentPluginImage> cache_contents = m_image_cache.getItems();
		for (FlickrContentPluginImage item : cache_contents) {
			final Date content_start = item.getStartDate();
			final Date content_end = item.getEndDate();
			// Keeps items whose taken range overlaps the window, with strict bounds: for a
			// 10:00–12:00 window, a photo taken 12:00–12:30 is left out because 12:00 is not after
			// 12:00, while one taken 11:59–12:30 is kept. Items missing either date are skipped.
			if (content_start != null && content_end != null &&
					end.after(content_start) && content_end.after(start)) {
				if (item.isIncludeTag(tag))
					result.add(item);
			}
		}
		return result;
	}
	
	/**
	 * 指定された日時に対して、Web 上から tag に合致する Content を取得する
	 * @param start
	 * 開始日
	 * @param end
	 * 終了日
	 * @return
	 * 該当 Content
	 */
	Set<FlickrContentPluginImage> getWebImageContentsByTag(Date start, Date end, String tag) {
		final Set<FlickrContentPluginImage> result = new TreeSet<FlickrContentPluginImage>();
		
		// Web から取得
		final PhotoInfoQuery query = new PhotoInfoQuery();
		// The tag and the date range go into the query itself, asking for up to 300 photos ordered
		// by descending score.
		query.addTagCondition(tag);
		query.setMinDateTakenCondition(start);
		query.setMaxDateTakenCondition(end);
		query.setNumCondition(MAX_CACHE_CONTENTS);
		query.setSortType(PhotoInfoQuery.SortType.SCORE_DESC);
		final List<PhotoInfo> photo_infos = m_image_service.searchPhotoInfos(query);

		for(PhotoInfo photo_info : photo_infos) {
			// The image may be the cached instance; adding the tag to it lets later
			// getCachedImageContentsByTag calls match it without a web request.
			final FlickrContentPluginImage image = createNewContent(photo_info, result);
			image.addTag(tag);
		}
		
		return result;
	}

	/**
	 * 指定された日時に対して、Web 上から description に合致する Content を取得する
	 * @param start
	 * 開始日
	 * @param end
	 * 終了日
	 * @return
	 * 該当 Content
	 */
	Set<FlickrContentPluginImage> getWebImageContentsByKeyword(Date start, Date end, String keyword) {
		final Set<FlickrContentPluginImage> result = new TreeSet<FlickrContentPluginImage>();
		
		// Web から取得
		final PhotoInfoQuery query = new PhotoInfoQuery();
		// Only the description is matched, and no tag, user or album is recorded on the resulting
		// images.
		query.setDescriptionCondition(keyword);
		query.setMinDateTakenCondition(start);
		query.setMaxDateTakenCondition(end);
		query.setNumCondition(MAX_CACHE_CONTENTS);
		query.setSortType(PhotoInfoQuery.SortType.SCORE_DESC);
		final List<PhotoInfo> description_photo_infos = m_image_service.searchPhotoInfos(query);
		for (PhotoInfo photo_info : description_photo_infos) {
			createNewContent(photo_info, result);
		}

		return result;
	}
	
	//---------------------------------------------------------------
	// USER Contents
	//---------------------------------------------------------------
	
	/**
	 * ユーザ ID から、ユーザを取得する
	 */
	User getUser(String user_id) {
		return m_image_service.getUser(user_id);
	}
	
	/**
	 * 指定された日時に対して、キャッシュから userId に合致する Context を取得する。
	 * @param start
	 * 開始日
	 * @param end
	 * 終了日
	 * @return
	 * 該当 Content
	 */
	synchronized Set<FlickrContentPluginImage> getCachedImageContentsByUserId(Date start, Date end, String user_id) {
		// Uses the same overlap test as the tag lookup, then keeps items that have had this user
		// attached to them.
		final Set<FlickrContentPluginImage> result = new TreeSet<FlickrContentPluginImage>();
		final Set<FlickrContentPluginImage> cache_contents = m_image_cache.getItems();
		for (FlickrContentPluginImage item : cache_contents) {
			final Date content_start = item.getStartDate();
			final Date content_end = item.getEndDate();
			if (content_start != null && content_end != null &&
					end.after(content_start) && content_end.after(start)) {
				if (item.isIncludeUser(user_id))
					result.add(item);
			}
		}
		return result;
	}
	
	/**
	 * 指定された日時に対して、Web 上から userId に合致する Content を取得する
	 * @param start
	 * 開始日
	 * @param end
	 * 終了日
	 * @return
	 * 該当 Content
	 */
	Set<FlickrContentPluginImage> getWebImageContentsByUserId(Date start, Date end, String user_id) {
		final Set<FlickrContentPluginImage> result = new TreeSet<FlickrContentPluginImage>();
		
		// Web から取得
		final User user = getUser(user_id);
		// The user's public photos carry no date condition, so they are filtered here with the
		// same strict overlap test used on the cache.
		for (PhotoInfo photo_info : user.getPublicPhotos()) {
			// ユーザが公開している写真の時間帯を検査する
			final Date content_start = photo_info.getDateTakenStart();
			final Date content_end = photo_info.getDateTakenEnd();
			if (content_start != null && content_end != null &&
					end.after(content_start) && content_end.after(start)) {
				final FlickrContentPluginImage image = createNewContent(photo_info, result);
				// Attaching the user is what lets isIncludeUser find this image in the cache
				// later.
				image.addUser(user);
			}
		}

		return result;
	}

	//---------------------------------------------------------------
	// ALBUM Contents
	//---------------------------------------------------------------
	
	/**
	 * Album ID から、Album を取得する
	 */
	Album getAlbum(String album_id) {
		return m_image_service.getAlbum(album_id);
	}
	
	/**
	 * 指定された日時に対して、キャッシュから album_id に合致する Context を取得する。
	 * @param start
	 * 開始日
	 * @param end
	 * 終了日
	 * @return
	 * 該当 Content
	 */
	synchronized Set<FlickrContentPluginImage> getCachedImageContentsByAlbumId(Date start, Date end, String album_id) {
		// Same overlap test as the other cached getters, keeping items that have been linked to
		// this album.
		final Set<FlickrContentPluginImage> result = new TreeSet<FlickrContentPluginImage>();
		final Set<FlickrContentPluginImage> cache_contents = m_image_cache.getItems();
		for (FlickrContentPluginImage item : cache_contents) {
			final Date content_start = item.getStartDate();
			final Date content_end = item.getEndDate();
			if (content_start != null && content_end != null &&
					end.after(content_start) && content_end.after(start)) {
				if (item.isIncludeAlbum(album_id))
					result.add(item);
			}
		}
		return result;
	}
	
	/**
	 * 指定された日時に対して、Web 上から Album id に合致する Content を取得する
	 * @param start
	 * 開始日
	 * @param end
	 * 終了日
	 * @return
	 * 該当 Content
	 */
	Set<FlickrContentPluginImage> getWebImageContentsByAlbumId(Date start, Date end, String album_id) {
		final Set<FlickrContentPluginImage> result = new TreeSet<FlickrContentPluginImage>();
		
		// Web から取得
		final Album album = getAlbum(album_id);
		// The album's photos are filtered locally by taken date, just like the user's public
		// photos.
		for (PhotoInfo photo_info : album.getPhotos()) {
			// アルバム内の写真の時間帯を検査する
			final Date content_start = photo_info.getDateTakenStart();
			final Date content_end = photo_info.getDateTakenEnd();
			if (content_start != null && content_end != null &&
					end.after(content_start) && content_end.after(start)) {
				final FlickrContentPluginImage image = createNewContent(photo_info, result);
				// Linking the album lets getCachedImageContentsByAlbumId return this image later.
				image.addAlbum(album);
			}
		}

		return result;
	}
	
	/**
	 * ユーザ名からユーザIDリストを取得
	 * @param user_name
	 * ユーザ名
	 * @return
	 * ユーザIDリスト
	 */
	List<String> getUserIdList(String user_name) {
		// Each user matching the name adds one ID; if no user is found, the list is empty.
		final List<String> result = new LinkedList<String>();
		final Set<User> users = m_image_service.getUserByName(user_name);
		for (User user : users) {
			result.add(user.getID());
		}
		return result;
	}
	
	/**
	 * ContentCache に追加するべき内容のある Content を生成する
	 * @param photo_info
	 * 生成の元となる PhotoInfo
	 * @param result_set
	 * 見つかった Content を追加するべき Set
	 */
	private FlickrContentPluginImage createNewContent(PhotoInfo photo_info, final Set<FlickrContentPluginImage> result_set) {
		// The image is built before taking the lock; the cache tests it against existing entries
		// by TreeSet ordering, so an equal entry stands for the same photo.
		final FlickrContentPluginImage image = new FlickrContentPluginImage(this);
		image.setPhotoInfo(photo_info);
		// Takes the same lock as the synchronized cached getters, so the set is neither read nor
		// changed while they iterate it.
		synchronized (this) {
			if (m_image_cache.contains(image)) {
				// The cached entry is returned, so changes a caller makes to it reach the cache.
				return m_image_cache.get(image);
			}
			// Adding may first evict the oldest entries when the cache is full.
			m_image_cache.addCache(image);
		}
		// Reached only for an image that was not already cached.
		result_set.add(image);
		return image;
	}

	/**
	 * Pairs a TreeSet, used for lookup by ordering, with a circular array that records insertion
	 * order, so the oldest entries can be evicted in batches.
	 */
	private class FlickrContentCache {
		/**
		 * Number of ring slots cleared on each eviction.
		 */
		private static final int NUM_OF_REMOVE = 10;
		
		private final TreeSet<FlickrContentPluginImage> m_set = new TreeSet<FlickrContentPluginImage>();
		
		private final int m_cache_size;
		/**
		 * A ring of m_cache_size slots; the write index is the next slot to fill, and once the
		 * ring has wrapped it also points at the oldest entry.
		 */
		private final FlickrContentPluginImage[] m_fifo;
		private int m_fifo_write_index = 0;
		
		private FlickrContentCache(int cache_size) {
			m_cache_size = cache_size;
			m_fifo = new FlickrContentPluginImage[cache_size];
		}
		
		private void addCache(final FlickrContentPluginImage image_content) {
			// When the set holds m_cache_size items, the NUM_OF_REMOVE slots starting at the write
			// index (the oldest) are cleared and removed from the set; with 300 slots and the
			// index at 295, slots 295–299 and 0–4 are freed.
			if (m_set.size() >= m_cache_size) {
				// Set の大きさが最大に達していたら、NUM_OF_REMOVE だけ FIFO から Set を削除
				final List<FlickrContentPluginImage> remove_list = new ArrayList<FlickrContentPluginImage>(NUM_OF_REMOVE);
				// The index wraps modulo the cache size, so the scan continues at slot 0 after the
				// last slot.
				int fifo_read_index = m_fifo_write_index;
				for (int counter = 0;counter < NUM_OF_REMOVE;counter++) {
					FlickrContentPluginImage content = m_fifo[fifo_read_index];
					if (content != null) {
						remove_list.add(content);
						m_fifo[fifo_read_index] = null;
					}
					fifo_read_index++;
					fifo_read_index %= m_cache_size;
				}
				m_set.removeAll(remove_list);
			}
			
			// FIFO と Set に追加
			m_set.add(image_content);
			m_fifo[m_fifo_write_index] = image_content;
			m_fifo_write_index++;
			m_fifo_write_index %= m_cache_size;
		}
		
		private Set<FlickrContentPluginImage> getItems() {
			// The view is read-only but live, so callers must iterate it while holding the plugin
			// lock, as the cached getters do.
			return Collections.unmodifiableSet(m_set);
		}
		
		private FlickrContentPluginImage get(FlickrContentPluginImage image) {
			// floor gives the greatest entry not above the argument; callers check contains first,
			// so this is the cached entry equal to it.
			return m_set.floor(image);
		}
		
		private boolean contains(FlickrContentPluginImage image) {
			return m_set.contains(image);
		}
	}
}
