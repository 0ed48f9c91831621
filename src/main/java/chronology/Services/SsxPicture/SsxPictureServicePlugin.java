/*
 * Collects pictures and movies that fall in a date range, from four sources. The sources are a
 * shared photo-info list, a movie folder and an image folder whose paths come from
 * CommunicationThread at construction, and a direct scan of a requested folder. getContentsBySsx
 * drives the whole path: movies with thumbnails first, then images whose recorded shoot year lies
 * in the range, then name-dated images from m_xSB_path subfolders, then images in the requested
 * folder dated by Exif or modification time. Files taken from the photo-info list are kept in
 * m_ssx_contents_map so later sources skip them. An Exif cache shared across calls keeps results
 * between scans, and icons are loaded lazily from class resources.
 */
package chronology.Services.SsxPicture;

import chronology.CommunicationThread;
import chronology.DefineValue;
import chronology.Model.PhotoInfo;
import chronology.Model.Setting;
import chronology.Model.SettingStatus;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import setting.DirectoryConfiguration;

/**
 * Instance state is set up in the constructor (folder paths, Exif cache) or rebuilt on each
 * getContentsBySsx call (m_ssx_contents_map and the two result sets); m_image_ext is static and
 * therefore shared by every instance.
 */
public class SsxPictureServicePlugin implements ServicePluginIF {

	private static final int MAX_DISPLAY_CONTENTS = 50;
	private static final String SERVICE_ID = "SsxPicture";
	private static final String SETTING_FOLDER_KEY = "FolderPath";
	
	private static final String WEB_LINK_ICON_RESOURCE_NORMAL = "/chronology/Services/SsxPicture/res/image/WebLink_Icon_Nr.png";			// 固定アイコン（通常）
	private static final String WEB_LINK_ICON_RESOURCE_HIGHLIGHT = "/chronology/Services/SsxPicture/res/image/WebLink_Icon_Hi.png";		// 固定アイコン（ハイライト状態）
	private static final String WEB_LINK_ICON_RESOURCE_PRESS = "/chronology/Services/SsxPicture/res/image/WebLink_Icon_Hi.png";			// 固定アイコン（押下状態）
	private static final String WEB_LINK_ICON_RESOURCE_DISABLE = "/chronology/Services/SsxPicture/res/image/Icon.png";	// 固定アイコン（無効）
	
	private static final String SEARCH_MENU_ICON_RESOURCE_NORMAL = "/chronology/Services/SsxPicture/res/image/WebLink_Icon_Nr.png";			// サービス選択（通常）
	private static final String SEARCH_MENU_ICON_RESOURCE_HIGHLIGHT = "/chronology/Services/SsxPicture/res/image/WebLink_Icon_ServiceSelectWindow.png";		// サービス選択（ハイライト状態）
	
	private static final int MAX_FOLDER_NUM = 50;	
	/**
	 * Entries are lower-case with a leading dot and are matched with endsWith against the
	 * lower-cased file name, so "A.JPG" matches ".jpg"; this list is the fallback for m_image_ext
	 * and the only list isImageFileMyPicture reads.
	 */
	private static String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".jpe", ".jfif", ".gif", ".png" };
	public static String[] IMAGE_EXTENSIONS_JPEG = { ".jpg", ".jpeg", ".jpe", ".jfif"};
	private static final String[] MOVIE_EXTENSIONS = { ".mp4", ".wmv" };
	
	/**
	 * Icons are memoized per enum constant; if loading fails, nothing usable is stored, so the
	 * next call with that type tries to load it again.
	 */
	private final EnumMap<ButtonIconType, Image> m_web_link_icons = new EnumMap<>(ButtonIconType.class);
	private final EnumMap<FocusIconType, Image> m_search_menu_icons = new EnumMap<>(FocusIconType.class);
	
	/**
	 * Set only by reflectSetting when the dialog value names an existing directory; while null,
	 * getServiceRelatedURI returns null and getFolders returns an empty list.
	 */
	private File m_root_path = null;

	/**
	 * Loaded once, on the first getContentsBySsx call, from CommunicationThread; a null answer
	 * falls back to IMAGE_EXTENSIONS, while an empty array is kept, and isImageFile then matches
	 * no file.
	 */
	private static String[] m_image_ext = null;
	
	/**
	 * Fetched lazily on the first getContentsBySsx call and reused unchanged by later calls.
	 */
	List<PhotoInfo> m_photo_info_list_allyear = null;
	
	// 撮影情報に登録済みのファイルと、検索した年
	private HashMap<File, PhotoInfo> m_ssx_contents_map =  new HashMap<>();
	/**
	 * Grows across calls: each year of each requested range is added once, in first-seen order,
	 * and nothing in this class removes entries.
	 */
	private LinkedHashSet<Integer> m_ssx_contents_year_set =  new LinkedHashSet<>();
	
	// フォルダ指定を取得しておく
	private String m_xPS_path = "";
	/**
	 * Both paths hold the configured folder string with its last character removed, or "" when
	 * none is configured; an empty value turns off the prefix check in getContentsBySsx and, for
	 * m_xSB_path, the image-folder scan.
	 */
	private String m_xSB_path = "";
	// x-Pict Storyのフォルダ（有効チェックに使う）
	private File m_xPS_folder = null;
	
	// x-Pict Story、x-ScrapBookの検索結果
	Set<SsxPictureContentPluginBase> m_resultxPictStory = new LinkedHashSet<>();
	/**
	 * Each set is replaced only when its source is scanned; if a call returns early or the source
	 * is off, the previous call's set remains.
	 */
	Set<SsxPictureContentPluginBase> m_resultxScrapBook = new LinkedHashSet<>();
	
	// 指定フォルダ内のscrapbookの画像ファイル
	private File[] m_xScrapBook_image_files = null;
	
	// Exifの取得結果をキャッシュ
	private final SsxPictureExifCache m_exif_cache;
	// Exifの取得結果がキャッシュできるファイルの数
	private static final int MAX_EXIF_CACHE_NUM = 4096;
	
	// ファイルごとのExif取得結果
	public class ExifCache {

		/**
		 * exifexist, taken_date and exif_data are fixed by the constructor; no method changes them
		 * afterwards.
		 */
		private boolean exifexist = false;
		private Date taken_date = null;
		private ExifData exif_data = null;
		
		/**
		 * Reads the file through ExifData and takes the shoot date from analyze2. A
		 * FileFormatException is handled the same way as a missing date.
		 */
		public ExifCache (File file)
		{
			try 
			{
				exif_data = new ExifData(file);
				taken_date = exif_data.analyze2();	// ファイルのEXIFから撮影日を取得
			} catch (ExifData.FileFormatException e1) {
				taken_date = null;
				exif_data = null;
			}
			
			// With no Exif date, the file's modification time is used and exif_data is cleared.
			// getDate therefore never returns null, and getExifData returns null whenever
			// IsExifExist is false.
			if (taken_date == null)
			{
				exifexist = false;
				exif_data = null;
				taken_date = new Date(file.lastModified());
			}
			else
			{
				exifexist = true;
			}		
		}
		
		// 撮影日を返す（Exifが無ければファイルの更新日時）
		public Date getDate () {
			return taken_date;
		}
		
		//	ファイルのExifが存在すればtrue，存在しなければfalseを返す
		public boolean IsExifExist () {

			if(exifexist){
				return true;
			}
			return false;
		}
		
		public ExifData getExifData() {
			return exif_data;
		}

	}

	/**
	 * Caches ExifCache objects per File so repeated scans of the same folder do not re-read files.
	 * GetExifCachedData does the lookups, and HitCountReset and CacheCheck bracket one folder scan
	 * to decide when to clear the map.
	 */
	@SuppressWarnings("unused")
	private class SsxPictureExifCache 
	{
		/**
		 * exif_cache_count counts stored entries, and cache_not_hit_count counts only misses that
		 * could not be stored because the cap was reached. no_hit_folder_count counts consecutive
		 * folder scans that had such a miss, and file_counter counts every lookup since the last
		 * reset.
		 */
		private Map<File, ExifCache> exif_cache_map = null;
		private int exif_cache_count = 0;
		private int cache_not_hit_count = 0;
		private int no_hit_folder_count = 0;
		private int file_counter = 0;
		private static final int CACHE_CLEAR_FOLDER_NUM = 50;
		public SsxPictureExifCache(int cache_size) {
			exif_cache_map = new ConcurrentHashMap<>(cache_size, 1.00f);
		}
		
		// 指定のファイルのキャッシュを取得。なければ取得して、キャッシュに登録する
		public ExifCache GetExifCachedData(File file) {
			
			ExifCache exif_cache = null;
			// Counts hits and misses alike, so CacheCheck can tell a scan that made lookups from
			// one that made none.
			file_counter++;
			// キャッシュヒット
			if (exif_cache_map.containsKey(file)) {
				exif_cache = exif_cache_map.get(file);	
			} 
			// キャッシュミス
			else {
				// On a miss the file is read now; it is stored only below MAX_EXIF_CACHE_NUM, so
				// once 4096 files are cached every further new file is re-read on each request and
				// counted as uncacheable.
				exif_cache = new ExifCache(file);
				if (exif_cache_count < MAX_EXIF_CACHE_NUM) {
					exif_cache_map.put(file, exif_cache);
					exif_cache_count++;
				}else{
					cache_not_hit_count++;
				}
		    }
			return exif_cache;
		}
		
		// キャッシュのヒット状態のリセット
		public void HitCountReset() {
			// 現フォルダ内で、キャッシュにヒットしなかった回数をリセット
			cache_not_hit_count = 0;
			// getContentsBySsx calls this before its folder scan and CacheCheck after it, so only
			// that scan's lookups are judged; lookups from the m_xSB_path scan happen earlier and
			// are wiped here.
			file_counter = 0;
		}
		
		// キャッシュのヒット状態をチェックし、必要に応じて、リセットする
		public void CacheCheck() {

			// フォルダ内に含まれるファイルがすべてキャッシュヒットした場合のみ0クリア
			if (cache_not_hit_count == 0 && file_counter != 0) {
				// A scan that made lookups and stored or hit all of them ends the streak; a scan
				// with no lookups (file_counter 0) leaves the streak unchanged.
				no_hit_folder_count = 0;
			}
			// フォルダ内に、キャッシュにヒットしないファイルが存在した場合はカウントアップ
			else if(cache_not_hit_count != 0 && file_counter != 0) {
				no_hit_folder_count++;
			} 
			// 規定数のフォルダで続けてヒットしないファイルが存在した場合はキャッシュをクリア
			if(no_hit_folder_count >= CACHE_CLEAR_FOLDER_NUM ){

					// After CACHE_CLEAR_FOLDER_NUM (50) consecutive scans that each met a full
					// cache, the map is emptied so newer files can be stored again, and the streak
					// restarts at zero.
					exif_cache_map.clear();
					exif_cache_count = 0;
					System.out.println("Cache Clear!!!");
					no_hit_folder_count = 0;
			}
		}
	}
	

	//	SsxPictureServicePluginのコンストラクター
	public SsxPictureServicePlugin() {
		// Reads both folder settings once; later changes in CommunicationThread are not seen by
		// this instance.
		super();
		
		// x-Pict Storyのフォルダ指定パラメータを取得
		String out_folder = CommunicationThread.getInstance().getXPictStory_out_folder();
		if (out_folder != null && out_folder.length() != 0) {
		    // Drops the final character of the setting, so "C:\a\" becomes "C:\a"; this trimmed
		    // form is what the startsWith checks in getContentsBySsx compare against.
		    m_xPS_path = out_folder.substring(0, out_folder.length() -1);
		 }
		
		// x-ScrapBookのフォルダ指定パラメータを取得
		out_folder = CommunicationThread.getInstance().getXScrapBook_out_folder();
		if (out_folder != null && out_folder.length() != 0) {
			m_xSB_path = out_folder.substring(0, out_folder.length() -1);
		}
		
		// x-Pict Storyフォルダを有効化
		if (m_xPS_path != null && m_xPS_path.length() != 0 ) {
			// Only a hidden folder is rejected here; existence is not checked, and a folder that
			// cannot be listed yields an empty movie set in getContentsByxPictStory.
			m_xPS_folder = new File(m_xPS_path);
			if (m_xPS_folder.isHidden()) {
				// 隠しフォルダなので無効化
				m_xPS_folder = null;
			}
		}
		
		m_exif_cache = new SsxPictureExifCache(MAX_EXIF_CACHE_NUM);
	}
	
	@Override
	public int getOrder() {
		return 6000;
	}


	@Override
	public SearchMenuPluginIF[] getSearchMenus() {
		// A single folder search menu that holds a reference back to this plugin.
		final SearchMenuPluginIF [] result = {
				new SsxPictureSearchMenuPluginFolder(this)
		};
		
		return result;
	}
	
	@Override
	public int getMaxDisplayContents() {
		return MAX_DISPLAY_CONTENTS;
	}


	public Image getServiceImage() {
		return null;
	}

	@Override
	public String getServiceID() {
		return SERVICE_ID;
	}

	@Override
	public String getServiceFormalName(Locale locale) {
		return DefineValue.SERVICE_NAME_SSX_PHOTO;
	}

	public String getServiceName() {
		return DefineValue.SERVICE_NAME_SSX_PHOTO;
	}

	/**
	 * Picks the resource by type, with NORMAL as the default. PRESS loads the same resource as
	 * HIGHLIGHT but is cached under its own key.
	 */
	public Image getWebLinkIcon(ButtonIconType type) {
		Image result = m_web_link_icons.get(type);
		if (result == null) {
			String resource_name = WEB_LINK_ICON_RESOURCE_NORMAL;
			switch (type) {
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

			}
			// try-with-resources closes the stream. An IOException is printed and leaves result
			// null, and the null is returned to the caller.
			try (InputStream image_input_stream = SsxPictureServicePlugin.class.getResourceAsStream(resource_name)) {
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
			// Any type other than NORMAL and HIGHLIGHT keeps the default normal resource.
			String resource_name = SEARCH_MENU_ICON_RESOURCE_NORMAL;
			switch (type) {
			case NORMAL:
				resource_name = SEARCH_MENU_ICON_RESOURCE_NORMAL;
				break;
			case HIGHLIGHT:
				resource_name = SEARCH_MENU_ICON_RESOURCE_HIGHLIGHT;
				break;
			}
			try (InputStream image_input_stream = SsxPictureServicePlugin.class.getResourceAsStream(resource_name)) {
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
		URI uri = null;
		
		if (m_root_path!= null) {
			uri = m_root_path.toURI();
		}
		return uri;
	}


	@Override
	public int getVersion() {
		return 0;
	}


	/**
	 * Only the class entry of groupData is read. The folder comes from the "MyPicture" service's
	 * FolderPath setting when that service is enabled, otherwise from
	 * DirectoryConfiguration.MY_PICTURE_DIRECTORY, and the result is null unless the class matches
	 * and the folder is an existing directory.
	 */
	@Override
	public GroupPluginIF createGroupPlugin(Map<String, String> groupData) {
		GroupPluginIF result = null;
		
		String class_value = groupData.get(SsxPictureCommon.GROUP_CLASS_KEY);
		String id_value = null;
		
		final Setting setting = Setting.getInstance();
		final SettingStatus setting_status = setting.getUserSettingStatus();
		if (setting_status.getServiceEnable("MyPicture")) {
			final Map<String ,String> model_data = setting_status.getServiceModelData("MyPicture");
			
			final String folderpath = model_data.get(SETTING_FOLDER_KEY);
			
			if (null != folderpath) {
				id_value = folderpath;
			}
			else if (null != DirectoryConfiguration.MY_PICTURE_DIRECTORY) {
				id_value = DirectoryConfiguration.MY_PICTURE_DIRECTORY;
			}
		}
		else
		{
			id_value = DirectoryConfiguration.MY_PICTURE_DIRECTORY;
		}

		// Checking class_value for null first keeps equals from being called on null; id_value is
		// null when the service is enabled and neither source supplies a folder.
		if (class_value != null && id_value != null && class_value.equals(SsxPictureGroupPluginFolder.getClassID())) {
			final File folder = new File(id_value);
			if (folder.exists() && folder.isDirectory()) {
				System.out.println("SsxPictureGroupPluginFolder createGroupPlugin folder " + folder);
				result = new SsxPictureGroupPluginFolder(this, folder);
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


	/**
	 * Changes m_root_path only when the dialog value names an existing directory; otherwise the
	 * previous root stays. The same map is returned unchanged.
	 */
	@Override
	public Map<String, String> reflectSetting(Map<String, String> dialogData) {
		
		final String setting_folder = dialogData.get(SETTING_FOLDER_KEY);
		
		if (setting_folder != null) {
			final File root_folder = new File(setting_folder);
			if (root_folder.isDirectory()) {
				m_root_path = root_folder;
			}
		}
		
		return dialogData;
	}


	// 指定範囲のコンテンツを取得
	Set<SsxPictureContentPluginBase> getContentsBySsx(Date begin, Date end, File folder) {
		System.out.println("getContentsBySsx folder " + folder.getAbsolutePath() + " begin " + begin + " end " + end);
		// The extension list has to be loaded before isImageFile runs, both in the photo-info loop
		// and in getContentsByxScrapBook.
		if (m_image_ext == null) {
			m_image_ext = CommunicationThread.getInstance().getExt_photo_list_all();	
			if (m_image_ext != null && m_image_ext.length != 0) {
				System.out.println("m_image_ext " + m_image_ext[0]);
			}
			if(m_image_ext == null){
				m_image_ext = IMAGE_EXTENSIONS;
			}
		}	
		// A LinkedHashSet keeps insertion order, so results come out movies first, then photo-info
		// images, then m_xSB_path images, then images from the requested folder.
		final Set<SsxPictureContentPluginBase> result = new LinkedHashSet<SsxPictureContentPluginBase >();
		
		// Returns before any source is scanned, so m_resultxPictStory and m_resultxScrapBook keep
		// the previous call's values.
		if (folder.isHidden()) {
			return result;
		}
		
		// 指定フォルダがx-Pict Story、x-ScrapBookフォルダ配下の場合は、マイピクチャの検索は不要
		boolean mypicture_skip = false;
		// A plain string-prefix test: with m_xPS_path "C:\p", a folder "C:\p\sub" is skipped. Only
		// the last step, the direct folder scan, is turned off; the other sources still run.
		if ((m_xPS_path.length() != 0 && folder.getAbsolutePath().startsWith(m_xPS_path))
				|| (m_xSB_path.length() != 0 && folder.getAbsolutePath().startsWith(m_xSB_path))) {
			System.out.println("!!! getContentsBySsx skip " + folder.getAbsolutePath());
			mypicture_skip = true;
		}	
		
		// x-Pict Storyフォルダが有効な場合のみ動画を取得
		if (m_xPS_folder != null) {
			// The movie set is rebuilt on every call and does not depend on the folder argument.
			m_resultxPictStory = getContentsByxPictStory(begin, end, m_xPS_folder);
			for (SsxPictureContentPluginBase base : m_resultxPictStory) {
				result.add(base);
			}
		}		

		// Only calendar years are compared. A range from December of year Y to January of Y+1
		// loads photo-info entries for both whole years, and those entries are added without
		// checking the exact dates against begin and end.
		int begin_year, end_year;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(begin);
		begin_year = calendar.get(Calendar.YEAR);
		calendar.setTime(end);
		end_year = calendar.get(Calendar.YEAR);

		if (m_photo_info_list_allyear == null) {
			m_photo_info_list_allyear = CommunicationThread.getInstance().getPhoto_info_list_allyear();
		}
		List<PhotoInfo> photo_info_list = null;
		
		// Cleared per call so it holds only this call's photo-info files, which the later
		// m_xSB_path and folder steps use to avoid adding the same file twice.
		m_ssx_contents_map.clear();
		for (int time = begin_year; time <= end_year; time++){
			m_ssx_contents_year_set.add(time);
			// Returns null only when the shared list is null, and then the loop continues to the
			// next year without adding anything.
			photo_info_list = getPhotoInfo(time, m_photo_info_list_allyear);
			if (photo_info_list == null) {
				continue;
			}
			int size = photo_info_list.size();
			if (size != 0) {
				PhotoInfo photo_info = null;
				for (int i = 0; i < size; i++) {
					photo_info = photo_info_list.get(i);
					String path = photo_info.getPath();
					if (path.length() ==0) {
						continue;
					}
					File file = new File(path);
					// The filter is m_image_ext, which comes from CommunicationThread, not the
					// fixed IMAGE_EXTENSIONS.
					if (isImageFile(file)) {																//指定の拡張子かどうかチェック（画像のみか判定）
						SsxPictureContentPluginBase content = new SsxPictureContentPluginImage(this, file, photo_info.getDateShoot_date(), photo_info.getThumbnail_path());
						content.setM_orignal_path(photo_info.getPath());
						
						// ScrapBookの画像はユーザー名に表記する
						if (photo_info.isxScrapBook_flag()) {
							content.setUserName("x-ScrapBook");
						}
						result.add(content);

						// File.equals compares path strings, so a file is skipped later only if it
						// is listed under exactly this path string.
						m_ssx_contents_map.put(file, photo_info);
					}
				}
			}
		}	
		
		// x-ScrapBookフォルダの画像を追加
		if (m_xSB_path != null && m_xSB_path.length() != 0) {
			// Each subfolder of this path contributes the images whose names carry a parsable date
			// in range; files already added from the photo-info list are dropped.
			File xScrapBook_folder = new File(m_xSB_path);
			m_resultxScrapBook = getContentsByxScrapBook(begin, end, xScrapBook_folder);
			for (SsxPictureContentPluginBase base : m_resultxScrapBook) {
				// 撮影情報から追加済みのファイルは除く
				File f = base.m_content_file;
				if (null == m_ssx_contents_map.get(f)) {
					result.add(base);
				}
			}

		}
		// Scans only files directly inside the folder, not its subfolders, and filters by the
		// fixed IMAGE_EXTENSIONS.
		if (!mypicture_skip) {
			// MyPictureフォルダの検索
			final File[] image_files_mypicture = folder.listFiles(new java.io.FileFilter() {
				@Override
				public boolean accept(File file) {
					boolean result = false;
					if (file.isFile() && !file.isHidden() && isImageFileMyPicture(file)) {
						result = true;
					}
					return result;
				}
			});

			// キャッシュのヒット状態をリセット
			m_exif_cache.HitCountReset();
			
			// A null listing (not a directory, or unreadable) returns before CacheCheck, so the
			// cache streak is not updated for this call.
			if (image_files_mypicture == null) {
				return result;
			}
			for (File file : image_files_mypicture) {
				if (null == m_ssx_contents_map.get(file)) {

					Date taken_date = null;
					ExifCache exif_data  = null;									

					if (isImageFileMyPicture(file)) {
						
						exif_data = m_exif_cache.GetExifCachedData(file);
						taken_date = exif_data.getDate();
						
						if (taken_date == null) {
							taken_date = new Date(file.lastModified());
						}

						// Both bounds are exclusive because after is strict: a file dated exactly
						// at begin or at end is left out.
						if (taken_date != null && end.after(taken_date) && taken_date.after(begin)) {
							final SsxPictureContentPluginBase content = new SsxPictureContentPluginImage(this, file, taken_date, exif_data.getExifData());
							result.add(content);
						}

					}
				}
			}
			// フォルダ内でキャッシュにヒットしなかった回数を確認し、条件を満たした場合、キャッシュをクリアする
			m_exif_cache.CacheCheck();
		}
		return result;
	}


	File getRootFolder() {
		return m_root_path;
	}
	
	
	/**
	 * Walks depth-first from the root, parent before children, and stops adding at MAX_FOLDER_NUM
	 * folders; the returned list is read-only.
	 */
	List<File> getFolders() {
		final List<File> result = new LinkedList<File>();
		if (m_root_path != null) {
			GetFoldersSub(m_root_path, result);
		}
		return Collections.unmodifiableList(result);
	}
	
	
	// 動画ファイルに対応したサムネイルファイルを取得
	File getThmFile(final File movie_file) {
		// Looks in the movie's own folder for "<base>.THM", ignoring case, so "clip.MP4" matches
		// "clip.thm" or "CLIP.THM". A name with no dot gives null.
		File result = null;
		String thm_file_name = movie_file.getName();
		int extension_start = thm_file_name.lastIndexOf('.');
		if (extension_start >= 0) {
			thm_file_name = thm_file_name.substring(0, extension_start) + ".THM";
			final String thm_lower_file_name = thm_file_name.toLowerCase();
			final FileFilter thm_filter = new FileFilter() {
				@Override
				public boolean accept(final File file) {
					boolean result = false;
					if (file.isFile()) {
						if (thm_lower_file_name.equals(file.getName().toLowerCase())) {
							result = true;
						}
					}
					return result;
				}
			};
			final File folder = movie_file.getParentFile();
			final File [] files = folder.listFiles(thm_filter);
			if (files.length > 0) {
				result = files[0];
			}
		}
		
		return result;
	}
	
	
	// 設定されたフォルダ以下のサブフォルダをできる限り見つけ出す
	private void GetFoldersSub(final File folder, List<File> result) {
		// The limit is checked before adding, so at most 50 folders are collected; once it is
		// reached, further calls return at once without listing anything.
		if (result.size() < MAX_FOLDER_NUM) { // MAX_FOLDER_NUM個まで
			result.add(folder);
			final File [] child_folders = folder.listFiles(new java.io.FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isDirectory();
				}});
			if (child_folders != null) {
				for (File child_folder : child_folders) {
					GetFoldersSub(child_folder, result);
				}
			}
		}
	}
	/**
	 * Requires m_image_ext to be loaded, which getContentsBySsx does at its start.
	 */
	private boolean isImageFile(final File file) {
		boolean result = false;
		final String filename = file.getName().toLowerCase();
		for (String extension : m_image_ext) {
			if (filename.endsWith(extension)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Uses the fixed list, so the scan of the requested folder does not depend on the
	 * CommunicationThread extension list.
	 */
	private boolean isImageFileMyPicture(final File file) {
		boolean result = false;
		final String filename = file.getName().toLowerCase();
		for (String extension : IMAGE_EXTENSIONS) {
			if (filename.endsWith(extension)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	private boolean isMovieFile(final File file) {
		boolean result = false;
		final String filename = file.getName().toLowerCase();
		for (String extension : MOVIE_EXTENSIONS) {
			if (filename.endsWith(extension)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	// 撮影日の年が指定年の写真情報を抽出する
	private  List<PhotoInfo> getPhotoInfo(final int year, List<PhotoInfo> photo_list) {
		// Returns a new list even when nothing matches, so an empty list means no photos for that
		// year.
		if (photo_list == null)
		{
			return null;
		}
		List<PhotoInfo> photo_list_year = new ArrayList<PhotoInfo>();
		final String strYear = String.valueOf(year);

		for (int i = 0; i < photo_list.size(); i++) {
			PhotoInfo photo_info = photo_list.get(i);

			String release_year = photo_info.getShoot_date();
			// The pattern is used only for its length (19 characters): full-length shoot dates are
			// cut to their first four characters, and shorter strings are compared whole with the
			// year.
			String format = "yyyy/MM/dd kk:mm:ss";
            if (release_year.length() >= format.length()) {
                release_year = release_year.substring(0, 4);
            }
            else
            {
            	System.out.println("    getPhotoInfo " + photo_info.getPath() + " getShoot_date" + photo_info.getShoot_date());
            }
			if (release_year.equals(strYear))
			{
				photo_list_year.add(photo_info);
			}
		}
	    return photo_list_year;
	}	
	
	// x-Pict Storyフォルダ配下の、サムネイルのある動画を取得する
	Set<SsxPictureContentPluginBase> getContentsByxPictStory(Date begin, Date end, File folder)
	{
		// Movies qualify only when a matching .thm exists in the thumb subfolder. They are dated
		// by file modification time and kept only strictly inside the range.
		Set<SsxPictureContentPluginBase> result = new LinkedHashSet<>();
		
		final File[] image_files = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				boolean result = false;
				if (file.isFile() && !file.isHidden() && isMovieFile(file)) {
					result = true;
				}
				return result;
			}
			
		});
		if (image_files == null ||image_files.length == 0) return result;
		for (File file : image_files) {
			Date taken_date = null;
			if (isMovieFile(file)) {
				File thm_file = getThmFilexPictStory(file);															
				if (thm_file != null) {

					taken_date = new Date(file.lastModified());
					if (taken_date != null && end.after(taken_date) && taken_date.after(begin)) {
							final SsxPictureContentPluginBase content = new SsxPictureContentPluginMovie(this, file, taken_date, true);
							content.setUserName("x-Pict Story");
							result.add(content);
					}
				}
			}
		}
		return result;
	}
	
	@SuppressWarnings("deprecation")
	// x-ScrapBookフォルダ配下の画像を取得する
	Set<SsxPictureContentPluginBase> getContentsByxScrapBook(Date begin, Date end, File folder)
	{
		// kk is the 1-24 hour field. The text between the first "-" and the last "." of a name
		// such as "a-yyyyMMddkkmmss.jpg" is parsed in the default time zone, and a parse failure
		// prints the trace and skips that file.
		SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMddkkmmss");
		Set<SsxPictureContentPluginBase> result = new LinkedHashSet<>();
		
		m_xScrapBook_image_files = get_xScrapBook_image(folder);																// 指定したフォルダの画像を取得
		if (m_xScrapBook_image_files == null ||m_xScrapBook_image_files.length == 0) return result;
		for (File file : m_xScrapBook_image_files) {
			Date taken_date = null;
			ExifCache exif_data = null;		
			if (isImageFile(file)) {																			//指定の拡張子かどうかチェック（画像のみか判定）
				// The Exif lookup runs before the name is checked, so every image file is read or
				// cached even when its name gives no date. Only its ExifData is passed on; the
				// date comes from the name.
				exif_data = m_exif_cache.GetExifCachedData(file);
				
				// ファイル名の「-」から拡張子の手前までを日時として解析
				String date_str = file.getName();
				int begin_index = date_str.indexOf("-");
				int end_index = date_str.lastIndexOf(".");
				if (begin_index != -1 && end_index != -1) {
					date_str = date_str.substring(begin_index+1, end_index);
					try {
						taken_date = date_format.parse(date_str);													//日時フォーマットに合わして時間を取得
					} catch (ParseException e) {
						e.printStackTrace();
						continue;
					}
					// Same exclusive bounds as the other sources: dates equal to begin or end are
					// dropped.
					if (taken_date != null && end.after(taken_date) && taken_date.after(begin)) {
						SsxPictureContentPluginBase content = new SsxPictureContentPluginImage(this, file, taken_date, exif_data.getExifData());
						content.setUserName("x-ScrapBook");
						result.add(content);
					}
				}
			}
		}
		
		return result;
	}
	
	// x-Pict Storyの動画に対応した、thumbフォルダ内のサムネイルファイルを取得
	File getThmFilexPictStory(final File movie_file) {
		// The suffix is exactly lower-case ".thm", unlike the case-insensitive match in
		// getThmFile, and a name without a dot gives null.
		File result = null;
		String file_name = movie_file.getName();
		int extension_start = file_name.lastIndexOf('.');
		if (extension_start >= 0) {
			String thm_file_name = file_name.substring(0, extension_start) + ".thm";
			// The thumbnail is expected at "<folder>/thumb/<base>.thm": "D:\v\a.mp4" gives
			// "D:\v\thumb\a.thm".
			String folder_name = movie_file.getAbsoluteFile().getParent();
			thm_file_name = folder_name + File.separator + "thumb" + File.separator + thm_file_name;
			File thm_file = new File (thm_file_name);
			if(thm_file.exists())	
			{
				result =  thm_file;
		  }
		}
		return result;
	}
	
	// ScrapBook用指定したフォルダーの画像をすべて取得する
	private File[] get_xScrapBook_image(File folder) {
		// Collects image files exactly one level down: files directly in folder and files in
		// deeper subfolders are not included. The order follows the subfolder listing.
		File[] result = null;
		List<File> image_list = new ArrayList<File>();
		
		//Folderの取得
		final File[] image_folders = folder.listFiles(new FileFilter() {		
			@Override
			public boolean accept(File file) {
				boolean result = false;	
				if (file.isDirectory()) {
					result = true;
				}
				return result;		
			}
		});	
		// Null only when folder itself cannot be listed; otherwise the result is an array,
		// possibly empty.
		if (image_folders == null) return result;
					
		for (File sub_folder : image_folders) {
			File[] image_files = sub_folder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					boolean result = false;
					if (file.isFile()) {
						if (isImageFile(file)) {
							result = true;
						}
					}
					return result;
				}

			});
			if (image_files == null) {
				continue;	// an unreadable subfolder
			}
			image_list.addAll(Arrays.asList(image_files));
		}
		result =  image_list.toArray(new File[0]);
		return result;
	}
}
