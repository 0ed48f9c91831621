/*
 * Scans the image files of a folder tree chosen in the settings and turns those taken inside a
 * date range into timeline content. Each image is dated by its Exif capture time, or by its file
 * modification time when that is missing. getFolders walks the tree from the root that
 * reflectSetting sets. getContentsByFolder reads one folder's images through an Exif cache and
 * adds the new in-range ones to a bounded content cache, while getCachedContentsByFolder answers
 * later range queries from that content cache alone. The scan calls HitCountReset before its loop
 * and CacheCheck after it, so the Exif cache judges hits one folder at a time.
 */
package chronology.Services.MyPicture;

import chronology.DefineValue;
import chronology.ServicePlugin.GroupPluginIF;
import chronology.ServicePlugin.SearchMenuPluginIF;
import chronology.ServicePlugin.ServicePluginIF;

import framework.ExifData;

import java.awt.Image;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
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
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class MyPictureServicePlugin implements ServicePluginIF
{
	private static final int MAX_DISPLAY_CONTENTS = 50;
	/**
	 * Capacity of the content cache; once it is reached, addCache evicts the ten oldest entries
	 * before adding.
	 */
	private static final int MAX_CACHE_CONTENTS = 1000;
	private static final String SERVICE_ID = "MyPicture";
	private static final String SETTING_FOLDER_KEY = "FolderPath";
	private static final String WEB_LINK_ICON_RESOURCE_NORMAL = "/chronology/Services/MyPicture/res/image/WebLink_Icon_Nr.png";
	private static final String WEB_LINK_ICON_RESOURCE_HIGHLIGHT = "/chronology/Services/MyPicture/res/image/WebLink_Icon_Hi.png";
	private static final String WEB_LINK_ICON_RESOURCE_PRESS = "/chronology/Services/MyPicture/res/image/WebLink_Icon_Hi.png";
	private static final String WEB_LINK_ICON_RESOURCE_DISABLE = "/chronology/Services/MyPicture/res/image/WebLink_Icon_Nr.png";
	private static final String SEARCH_MENU_ICON_RESOURCE_NORMAL = "/chronology/Services/MyPicture/res/image/WebLink_Icon_Nr.png";
	private static final String SEARCH_MENU_ICON_RESOURCE_HIGHLIGHT = "/chronology/Services/MyPicture/res/image/WebLink_Icon_ServiceSelectWindow.png";

	/**
	 * Caps the folders getFolders returns, counting the root itself.
	 */
	private static final int MAX_FOLDER_NUM = 50;
	/**
	 * Caps how many listed image files one getContentsByFolder call examines.
	 */
	private static final int MAX_FILE_NUM = 2048;

	/**
	 * Matched as suffixes of the lowercased file name, so "IMG.JPG" counts as an image.
	 */
	private static String[] IMAGE_EXTENSIONS = {".jpg",".jpeg",".jpe",".jfif",".gif",".png"};
	
	/**
	 * Filled lazily with one image per icon type after the first successful load.
	 */
	private final EnumMap<ButtonIconType,Image> m_web_link_icons = new EnumMap<ButtonIconType,Image>(ButtonIconType.class); 
	private final EnumMap<FocusIconType,Image> m_search_menu_icons = new EnumMap<FocusIconType,Image>(FocusIconType.class); 

	private final MyPictureContentCache m_image_cache = new MyPictureContentCache(MAX_CACHE_CONTENTS);
	private File m_root_path = null;
	/**
	 * MAX_EXIF_CACHE_NUM is a static compile-time constant, so its value is already set here even
	 * though it is declared below.
	 */
	private final MyPictureExifCache m_exif_cache = new MyPictureExifCache(MAX_EXIF_CACHE_NUM);
	private static final int MAX_EXIF_CACHE_NUM = 4096;
	
	@Override
	public int getOrder() {
		return 5000;
	}

	@Override
	public SearchMenuPluginIF[] getSearchMenus() {
		SearchMenuPluginIF[] result = new SearchMenuPluginIF[1];
		// A new search menu bound to this plugin is built on each call.
		result[0] = new MyPictureSearchMenuPluginFolder(this);
		return result;
	}

	@Override
	public int getMaxDisplayContents() {
		return MyPictureServicePlugin.MAX_DISPLAY_CONTENTS;
	}

	@Override
	public Image getServiceImage() {
		return null;
	}

	@Override
	public String getServiceID() {
		return MyPictureServicePlugin.SERVICE_ID;
	}

	@Override
	public String getServiceFormalName(Locale locale) {
		return DefineValue.SERVICE_NAME_MYPICTURE;
	}

	@Override
	public String getServiceName() {
		return DefineValue.SERVICE_NAME_MYPICTURE;
	}

	@Override
	public Image getWebLinkIcon(ButtonIconType type) {
		Image result = m_web_link_icons.get(type);
		if (result == null) {
			String resource_name = WEB_LINK_ICON_RESOURCE_NORMAL;
			// Any type not listed falls through the default branch to the normal icon.
			switch (type) {
				case NORMAL:
				default:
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
			}
			// If reading fails, nothing is stored, so the next call tries the load again.
			try (InputStream image_input_stream = MyPictureServicePlugin.class.getResourceAsStream(resource_name)) {
				result = ImageIO.read(image_input_stream);
				m_web_link_icons.put(type, result);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public Image getSearchMenuIcon(FocusIconType type) {
		Image result = m_search_menu_icons.get(type);
		if (result == null) {
			String resource_name = SEARCH_MENU_ICON_RESOURCE_NORMAL;
			// Only HIGHLIGHT has its own resource; every other focus type gets the normal icon.
			switch (type) {
				case NORMAL:
				default:
					resource_name = SEARCH_MENU_ICON_RESOURCE_NORMAL;
					break;
				case HIGHLIGHT:
					resource_name = SEARCH_MENU_ICON_RESOURCE_HIGHLIGHT;
					break;
			}
			try (InputStream image_input_stream = MyPictureServicePlugin.class.getResourceAsStream(resource_name)) {
				result = ImageIO.read(image_input_stream);
				m_search_menu_icons.put(type, result);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public URI getServiceRelatedURI() {
		// Stays null until reflectSetting has accepted a directory.
		URI uri = null;
		if (m_root_path != null) {
			uri = m_root_path.toURI();
		}
		return uri;
	}

	@Override
	public int getVersion() {
		return 0;
	}

	@Override
	public GroupPluginIF createGroupPlugin(Map<String, String> groupData) {
		GroupPluginIF result = null;
		String class_value = groupData.get(MyPictureCommon.GROUP_CLASS_KEY);
		String id_value = groupData.get(MyPictureCommon.GROUP_ID_KEY);
		// The id value is used as a folder path, and a group is built only when the class ID
		// matches and that path is still an existing directory; otherwise null is returned.
		if (class_value != null && id_value != null) {
			if (class_value.equals(MyPictureGroupPluginFolder.getClassID())) {
				File folder = new File(id_value);
				if (folder.exists() && folder.isDirectory()) {
					result = new MyPictureGroupPluginFolder(this,folder);
				}
			}
		}
		return result;
	}

	@Override
	public void initialize(Map<String, String> settingData) {
	}

	@Override
	public void getSettingDialogData(String filename, Map<String, String> dialogData) {
	}
	
	@Override
	public Map<String, String> reflectSetting(Map<String, String> dialogData) {
		// A missing key, or a path that is not a directory, leaves the previous root unchanged,
		// and the map is returned as given.
		String setting_folder = dialogData.get(MyPictureServicePlugin.SETTING_FOLDER_KEY);
		
		// ブラウズ用のルートフォルダの指定
		if (setting_folder != null) {
			File root_folder = new File(setting_folder);
			if (root_folder.isDirectory()) {
				m_root_path = root_folder;	// 有効なフォルダのみ設定
			}
		}
		return dialogData;
	}

	/**
	 * Reads no files; it filters what earlier scans cached. The overlap test is strict: for the
	 * range 10:00–12:00, an image at 11:00 is kept, but one at exactly 10:00 or 12:00 is not.
	 * Items lacking either date are skipped.
	 */
	synchronized Set<MyPictureContentPluginBase> getCachedContentsByFolder(Date begin,Date end,File folder) {
		System.out.println("getCachedContentsByFolder " + begin + " " + end);
		// The TreeSet orders and deduplicates items by the content type's natural ordering.
		Set<MyPictureContentPluginBase> result = new TreeSet<MyPictureContentPluginBase>();
		if (folder.isHidden()) {
			return result;	// 不可視設定がされている時は何もせず
		}
		for (MyPictureContentPluginBase image : m_image_cache.getItems()) {
			Date content_start = image.getStartDate();
			Date content_end = image.getEndDate();
			if (content_start != null && content_end != null) {
				if (end.after(content_start) && content_end.after(begin)) {
					if (image.isIncludeFolder(folder)) {
						result.add(image);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Only the cache check and add are locked, so listing and Exif parsing run outside the lock.
	 */
	Set<MyPictureContentPluginBase> getContentsByFolder(Date begin,Date end,File folder) {
		System.out.println("getContentsByFolder " + begin + " " + end);
		Set<MyPictureContentPluginBase> result = new TreeSet<MyPictureContentPluginBase>();
		if (folder.isHidden()) {
			return result;	// 不可視設定がされている時は何もせず
		}
		
		// Keeps visible regular files with an image extension.
		File[] image_files = folder.listFiles(new FileFilter(){
			@Override
			public boolean accept(File file) {
				boolean result = false;
				if (file.isFile() &&!file.isHidden()) {
					if (isImageFile(file)) {
						result = true;
					}
				}
				return result;
			}});
		if (image_files == null) {
			return result;	// a deleted or unreadable folder
		}
		
		// Counts in listing order, so in a folder holding more than MAX_FILE_NUM images, which
		// ones are skipped depends on the order listFiles returns.
		int file_counter = 0;
		m_exif_cache.HitCountReset();	//フォルダ単位でのキャッシュヒット数監視用のカウントリセット
		for (File file : image_files) {
			if (file_counter >= MAX_FILE_NUM) {
				break;
			}
			Date taken_date = null;
			ExifCache exif_data = null;
			if (isImageFile(file)) {
				// The ExifCache constructor falls back to the modification time, so the date it
				// returns is never null.
				exif_data = m_exif_cache.GetExifCachedData(file);
				taken_date = exif_data.getDate();
				if (taken_date != null) {
					// Bounds are exclusive: an image dated exactly at begin or end is left out.
					if (end.after(taken_date) && taken_date.after(begin)) {
						MyPictureContentPluginBase content = new MyPictureContentPluginImage(this,file,taken_date,exif_data.getExifData());
						// Contents already cached are left out of the result, so this returns only
						// newly found images.
						// The check and the add are synchronized on this plugin so they never run
						// while the synchronized getCachedContentsByFolder is iterating the same
						// TreeSet, nor while another scan adds to it.
						synchronized (this) {
							if (!m_image_cache.contains(content)) {
								m_image_cache.addCache(content);
								result.add(content);
							}
						}
					}
				}
			}
			++file_counter;
		}
		// Records whether this folder had uncached files, which may clear the Exif cache.
		m_exif_cache.CacheCheck();	//フォルダごとのキャッシュ履歴チェック
		
		return result;
	}

	File getRootFolder() {
		return m_root_path;
	}
	
	/**
	 * Returns a read-only list in depth-first preorder with the root first; it is empty while no
	 * root is set.
	 */
	List<File> getFolders() {
		List<File> result = new LinkedList<File>();
		//再帰処理でフォルダをたどる
		if (m_root_path != null) {
			GetFoldersSub(m_root_path,result);
		}

		return Collections.unmodifiableList(result);
	}
	
	File getThmFile(File movie_file) {
		File result = null;
		String thm_file_name = movie_file.getName();
		// The last extension is replaced, so "MVI_0001.MOV" looks for "MVI_0001.THM" in any letter
		// case; a name without a dot yields null.
		int extension_start = thm_file_name.lastIndexOf('.');
		if (extension_start >= 0) {
			thm_file_name = thm_file_name.substring(0, extension_start) + ".THM";
			final String thm_lower_file_name = thm_file_name.toLowerCase();
			FileFilter thm_filter = new FileFilter() {
				@Override
				public boolean accept(File file) {
					boolean result = false;
					if (file.isFile()) {
						if (thm_lower_file_name.equals(file.getName().toLowerCase())) {
							result = true;
						}
					}
					return result;
				}};
				
			File folder = movie_file.getParentFile();
			File[] files = folder.listFiles(thm_filter);
			if (files.length > 0) {
				// If several names differ only in case, the first one listed is returned.
				result = files[0];
			}
		}
		return result;
	}
	
	// 上限到達時は古い順に一定数を破棄するFIFOキャッシュ
	private class MyPictureContentCache {
		private void addCache(MyPictureContentPluginBase content_plugin) {
			// In a full ring, the write index points at the oldest slot. With a size of 1000 and
			// the index at 0, slots 0–9 are emptied, and the new item then goes into slot 0.
			if (m_set.size() >= m_cache_size) {
				List<MyPictureContentPluginBase> remove_list = new ArrayList<MyPictureContentPluginBase>(NUM_OF_REMOVE);
				int fifo_read_index = m_fifo_write_index;
				for (int counter = 0;counter < NUM_OF_REMOVE; ++counter) {
					MyPictureContentPluginBase content = m_fifo[fifo_read_index];
					if (content != null) {
						remove_list.add(content);
						m_fifo[fifo_read_index] = null;
					}
					fifo_read_index = (fifo_read_index + 1) % m_cache_size;
				}
				// Removal uses the set's ordering, so an equal item added later would also be
				// removed.
				m_set.removeAll(remove_list);
			}
			m_set.add(content_plugin);
			m_fifo[m_fifo_write_index] = content_plugin;
			m_fifo_write_index = (m_fifo_write_index + 1) % m_cache_size;
		}
		
		private Set<MyPictureContentPluginBase> getItems() {
			return Collections.unmodifiableSet(m_set);
		}

		private boolean contains(MyPictureContentPluginBase content_plugin) {
			return m_set.contains(content_plugin);
		}

		private static final int NUM_OF_REMOVE = 10;
		private final int m_cache_size;

		private MyPictureContentCache(int cache_size) {
			m_cache_size = cache_size;
			m_fifo = new MyPictureContentPluginBase[cache_size];
		}

		private final Set<MyPictureContentPluginBase> m_set = new TreeSet<MyPictureContentPluginBase>();
		private final MyPictureContentPluginBase[] m_fifo;
		private int m_fifo_write_index = 0;
	}

	/**
	 * Adds the folder first and then recurses into its children. Once the list holds
	 * MAX_FOLDER_NUM entries, further calls add nothing, so later branches are dropped. Hidden
	 * folders are still listed here.
	 */
	private void GetFoldersSub(File folder, List<File> result) {
		
		if (result.size() < MAX_FOLDER_NUM) {
			result.add(folder);
	
			File[] child_folders = folder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.isDirectory()) {
						return true;
					} else {
						return false;
					}
				}});
			
			if (child_folders != null) {
				for (File child_folder : child_folders) {
					GetFoldersSub(child_folder,result);
				}
			}
		}

	}
	
	private boolean isImageFile(File file) {
		boolean result = false;
		String filename = file.getName().toLowerCase();
		for (String extension : IMAGE_EXTENSIONS) {
			if (filename.endsWith(extension)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	// Exif処理要クラス
	public class ExifCache {

		/**
		 * A format error or a missing capture date discards the Exif data and uses lastModified,
		 * which gives the epoch when the file no longer exists. Either way taken_date ends up
		 * non-null and IsExifExist reports whether Exif supplied it.
		 */
		public ExifCache(File file) {
			System.out.println("ExifCache " + file.getName());
			try {
				exif_data = new ExifData(file);
				taken_date = exif_data.analyze2();
			} catch (ExifData.FileFormatException e) {
				taken_date = null;
				exif_data = null;
				System.out.println("Format error : " + file.getName() + " [" + e.getMessage() + "]");
			}
			if(taken_date == null) {
				exifexist = false;
				exif_data = null;
				taken_date = new Date(file.lastModified());
				System.out.println("use last modefied:"+file.getName());
			}
			else {
				exifexist = true;
			}
			System.out.println("ExifCache " + file.getName() + " taken_date " + taken_date.toString());
		}
		
		public Date getDate() {
			return taken_date;
		}
		
		public boolean IsExifExist() {
			if(exifexist)
				return true;
			return false;
		}
		
		public ExifData getExifData() {
			return exif_data;
		}
		private boolean exifexist = false;
		private Date taken_date = null;
		private ExifData exif_data = null;
	}
	
	/**
	 * A bounded map from file to ExifCache. Once MAX_EXIF_CACHE_NUM entries are stored, new files
	 * are parsed on each request without being kept. After CACHE_CLEAR_FOLDER_NUM folders in a row
	 * each had such an uncached file, the map is emptied so that newer files can be cached.
	 */
	private class MyPictureExifCache {
		
		public MyPictureExifCache(int cache_size) {
			// Initial capacity is the cache size with a load factor of 1.0.
			exif_cache_map = new ConcurrentHashMap<File, MyPictureServicePlugin.ExifCache>(cache_size,1.0f);
			exif_cache_count = 0;
			cache_not_hit_count = 0;
			no_hit_folder_count = 0;
			file_counter = 0;
		}
		
		public ExifCache GetExifCachedData(File file) {
			ExifCache exif_cache = null;
			//フォルダごとのキャッシュ可能画像数チェック用のカウンタ
			++file_counter;
			if (exif_cache_map.containsKey(file)) {
				exif_cache = exif_cache_map.get(file);
			}
			else {
				exif_cache = new ExifCache(file);
				// exif_cache_count tracks entries added since the last clear, not the map's
				// current size.
				if (exif_cache_count < MAX_EXIF_CACHE_NUM) {
					exif_cache_map.put(file,exif_cache);
					++exif_cache_count;
				}
				else {
					// 上限に達している場合はキャッシュせず抜け
					++cache_not_hit_count;
				}
			}
			return exif_cache;
		}
		
		public void HitCountReset() {
			cache_not_hit_count = 0;
			file_counter = 0;
		}

		/**
		 * A folder with no files leaves the streak unchanged, and a folder fully served from the
		 * cache resets it. Fifty consecutive folders with misses clear the map.
		 */
		public void CacheCheck() {
			if (cache_not_hit_count != 0 && file_counter != 0) {
				++no_hit_folder_count;
			}
			else if (cache_not_hit_count == 0 && file_counter != 0) {
				no_hit_folder_count = 0;
			}
			
			if (no_hit_folder_count >= CACHE_CLEAR_FOLDER_NUM) {
				exif_cache_map.clear();
				exif_cache_count = 0;
				System.out.println("Cache Clear!!!");
				no_hit_folder_count = 0;
			}
			System.out.println("----------------------------------------");
		}
		
		private Map<File,ExifCache> exif_cache_map = null;
		private int exif_cache_count = 0;
		private int cache_not_hit_count = 0;
		private int no_hit_folder_count = 0;
		private static final int CACHE_CLEAR_FOLDER_NUM = 50;
		private int file_counter = 0;
	}
}
