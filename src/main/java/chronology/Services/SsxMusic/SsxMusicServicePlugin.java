/*
 * Collects album jacket images for a music service, either from every album or from albums
 * narrowed to one artist or one genre. The host reads the plugin's fixed properties and icons,
 * then passes settings to reflectSetting, which may set the root folder. Group data passed to
 * createGroupPlugin becomes a selector string such as "artist:X", "genre:Y" or "". That string is
 * later handed to getContentsBySsx, which decodes it and asks MusicManager for each year's albums.
 * Icon images are loaded lazily and cached per icon type for the life of the instance.
 */
package chronology.Services.SsxMusic;

import chronology.DefineValue;
import chronology.Model.MusicAlbumInfo;
import chronology.MusicManager;
import chronology.ServicePlugin.GroupPluginIF;
import chronology.ServicePlugin.SearchMenuPluginIF;
import chronology.ServicePlugin.ServicePluginIF;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class SsxMusicServicePlugin implements ServicePluginIF {

	/**
	 * Returned as is by getMaxDisplayContents.
	 */
	private static final int MAX_DISPLAY_CONTENTS = 50;
	private static final String SERVICE_ID = "SsxMusic";

	// 設定ダイアログのデータ取得/反映用キー定義
	private static final String SETTING_FOLDER_KEY = "FolderPath";

	// Webリンクボタンのアイコン画像指定
	private static final String WEB_LINK_ICON_RESOURCE_NORMAL = "/chronology/Services/SsxMusic/res/image/WebLink_Icon_Nr.png";
	private static final String WEB_LINK_ICON_RESOURCE_HIGHLIGHT = "/chronology/Services/SsxMusic/res/image/WebLink_Icon_Hi.png";
	/**
	 * HIGHLIGHT and PRESS share one image, and DISABLE reuses the normal image, so only two
	 * distinct files are read for web link icons.
	 */
	private static final String WEB_LINK_ICON_RESOURCE_PRESS = "/chronology/Services/SsxMusic/res/image/WebLink_Icon_Hi.png";
	private static final String WEB_LINK_ICON_RESOURCE_DISABLE = "/chronology/Services/SsxMusic/res/image/WebLink_Icon_Nr.png";

	// サービス選択ウィンドウのボタンアイコン画像指定
	private static final String SEARCH_MENU_ICON_RESOURCE_NORMAL = "/chronology/Services/SsxMusic/res/image/WebLink_Icon_Nr.png";
	private static final String SEARCH_MENU_ICON_RESOURCE_HIGHLIGHT = "/chronology/Services/SsxMusic/res/image/WebLink_Icon_ServiceSelectWindow.png";

	/**
	 * Caps the albums examined per year in getContentsBySsx; entries that are not images still
	 * count toward it.
	 */
	private static final int MAX_FILE_NUM = 2048;
	/**
	 * Compared against a lower-cased file name, so ".JPG" matches but ".png" never does.
	 */
	private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".jpe"};

	/**
	 * Per-type icon caches filled on first request; an icon whose load threw IOException is not
	 * stored, so it is retried on the next call.
	 */
	private final EnumMap<ButtonIconType, Image> m_web_link_icons = new EnumMap<>(ButtonIconType.class);
	private final EnumMap<FocusIconType, Image> m_search_menu_icons = new EnumMap<>(FocusIconType.class);

	/* 検索対象のフォルダ */
	private File m_root_path = null;
	List<MusicAlbumInfo> m_album_info_list_allyear = null;
	/**
	 * Reset and set on every getContentsBySsx call, so they describe only the most recent
	 * selector.
	 */
	boolean select_artist_flag = false;
	boolean select_genre_flag = false;
	List<MusicAlbumInfo> m_album_info_list_allyear_selected_artist = null;
	List<MusicAlbumInfo> m_album_info_list_allyear_best_artist = null;
	String m_parse_completeted_selected_artist = "";


	
	/**
	 * コンストラクタ
	 */
	public SsxMusicServicePlugin() {
	}


	@Override
	public int getOrder() {
		return 7000;
	}

	@Override
	public SearchMenuPluginIF[] getSearchMenus() {
		// Each menu gets this plugin instance, so they share its root folder and selection state.
		SearchMenuPluginIF[] result = {new SsxMusicSearchMenuPluginSelectGenre(this), new SsxMusicSearchMenuPluginSelect(this), new SsxMusicSearchMenuPluginFolder(this)};
		return result;
	}


	@Override
	public int getMaxDisplayContents() {
		return MAX_DISPLAY_CONTENTS;
	}


	@Override
	public Image getServiceImage() {
		return null;
	}


	@Override
	public String getServiceID() {
		return SERVICE_ID;
	}


	@Override
	public String getServiceFormalName(Locale locale) {
		return DefineValue.SERVICE_NAME_SSX_MUSIC;
	}


	@Override
	public String getServiceName() {
		return DefineValue.SERVICE_NAME_SSX_MUSIC;
	}


	@Override
	public Image getWebLinkIcon(ButtonIconType type) {
		/*
		 * 一度読み出したアイコンは m_web_link_icons で保持しておき、2回目以降の読み出しはそこから行う。
		 */
		Image result = m_web_link_icons.get(type);

		// Cache miss: pick the resource for this type, decode it, and store it only if decoding
		// returned without IOException.
		if (result == null) {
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
			}

			// try-with-resources closes the resource stream whether decoding succeeds or fails.
			try (InputStream image_input_stream = SsxMusicServicePlugin.class.getResourceAsStream(resource_name)) {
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

			// Only NORMAL and HIGHLIGHT are mapped; any other value keeps the normal resource
			// chosen before the switch.
			switch(type) {
			case NORMAL:
				resource_name = SEARCH_MENU_ICON_RESOURCE_NORMAL;
				break;
			case HIGHLIGHT:
				resource_name = SEARCH_MENU_ICON_RESOURCE_HIGHLIGHT;
				break;
			}

			try (InputStream image_input_stream = SsxMusicServicePlugin.class.getResourceAsStream(resource_name)) {
				result = ImageIO.read(image_input_stream);
				m_search_menu_icons.put(type, result);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}



	/**
	 * サービス固有のURIを返す
	 * 返す値はローカルファイルのパスやweb上のURIなど各サービスにより異なる
	 *
	 * @return URI
	 */
	@Override
	public URI getServiceRelatedURI() {
		URI uri = null;

		// Stays null until reflectSetting has accepted an existing directory.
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

		String class_value = groupData.get(SsxMusicCommon.GROUP_CLASS_KEY);
		String id_value = groupData.get(SsxMusicCommon.GROUP_ID_KEY);
		String artist_value = groupData.get("select_artist");
		String genre_value = groupData.get("select_genre");
		String foldername = "";

		// An artist selection wins over a genre selection; with neither key present the selector
		// stays empty, which getContentsBySsx treats as "all albums". For example select_artist
		// "X" gives "artist:X".
		if (artist_value != null) {
			foldername = "artist:" + artist_value;
		}else if(genre_value != null) {
			foldername = "genre:" + genre_value;
		}

		// Both class and id must be present, but only the class value decides the result; an
		// unknown class returns null.
		if (class_value != null && id_value != null) {
			if (class_value.equals(SsxMusicGroupPluginFolder.getClassID())) {
				result = new SsxMusicGroupPluginFolder(this, foldername);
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
		// A path that is missing or not a directory is ignored and the previous root is kept;
		// dialogData is returned unchanged in every case.
		String setting_folder = dialogData.get(SETTING_FOLDER_KEY);

		if (setting_folder != null) {
			File root_folder = new File(setting_folder);

			if (root_folder.isDirectory()) {
				m_root_path = root_folder;
			}
		}

		return dialogData;
	}


	//指定期間の各年について、選択条件（アーティスト/ジャンル）に合うアルバムの画像コンテンツを取得
	Set<SsxMusicContentPluginBase> getContentsBySsx(Date begin, Date end, String folderpath) {
		Set<SsxMusicContentPluginBase> result = new LinkedHashSet<>();
		
		String selected_artist = null;
		String select_artist_judge = "artist:";
		String selected_genre = null;
		String select_genre_judge = "genre:";
		select_artist_flag = false;
		select_genre_flag = false;
		
		// Decodes the selector built by createGroupPlugin: "genre:Rock" sets the genre flag with
		// "Rock", and a string with neither prefix leaves both flags false.
		if (folderpath.startsWith(select_artist_judge)) {
			select_artist_flag = true;
			selected_artist = folderpath.substring(select_artist_judge.length());
			System.out.println("selected_artist " + selected_artist);
		}else if (folderpath.startsWith(select_genre_judge)) {
			select_genre_flag = true;
			selected_genre = folderpath.substring(select_genre_judge.length());
		}

		
		// Only the years of begin and end are used, so whole years are queried; a range whose end
		// lies two years after its begin queries three years, and an end year earlier than the
		// begin year yields an empty set.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(begin);
		int begin_year = calendar.get(Calendar.YEAR);
		calendar.setTime(end);
		int end_year = calendar.get(Calendar.YEAR);
		

		List<MusicAlbumInfo> album_info_list = null;
		
		for(int time = begin_year ; time <= end_year ; time++) {

			//どのメニューを選択するかで分岐
			if(select_artist_flag && selected_artist != null) {
				album_info_list = MusicManager.getInstance().getMusicAlbums_artist(time, selected_artist);
			}else if(select_genre_flag && selected_genre != null) {
				album_info_list = MusicManager.getInstance().getMusicAlbums_genre(time, selected_genre);
			}else {
				album_info_list = MusicManager.getInstance().getMusicAlbums(time);
			}
			// Reset per year, so MAX_FILE_NUM limits each year separately rather than the whole
			// range.
			int file_counter = 0;
			

			
			if(album_info_list != null) {
				for(MusicAlbumInfo album_info : album_info_list) {
					if(file_counter >= MAX_FILE_NUM) {
						break;
					}
					
					
				
					String image_path = album_info.getJacket_image_path();
					File file = new File(image_path);
					
					// Albums whose jacket path lacks a JPEG extension are skipped, even when the
					// path starts with "NoImage".
					if (isImageFile(file)) {
						SsxMusicContentPluginBase content ;
						// The last constructor argument is false only for paths beginning with
						// "NoImage".
						if (image_path.startsWith("NoImage")) {
							content = new SsxMusicContentPluginImage(this, file , album_info.getDate(),false);
						}else {
							content = new SsxMusicContentPluginImage(this, file , album_info.getDate(),true);
						}
						
						content.setAlbum_info(album_info);
						
						content.setPlay_range_L(album_info.getPlay_range_L());
						content.setPlay_range_R(album_info.getPlay_range_R());
						// LinkedHashSet keeps insertion order: years ascending, and within a year
						// the order MusicManager returned.
						result.add(content);
					}
					file_counter++;
					
				}
			}
			
		}
		
		
		return result;
	}



	private boolean isImageFile(File file) {
		boolean result = false;

		// Lower-casing makes the extension check case-insensitive.
		String filename = file.getName().toLowerCase();

		for (String extension : IMAGE_EXTENSIONS) {
			if (filename.endsWith(extension)) {
				result = true;
				break;
			}
		}

		return result;
	}
}
