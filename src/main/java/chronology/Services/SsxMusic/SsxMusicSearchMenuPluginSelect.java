/*
 * Search menu entry for choosing an artist, under the music-select menu type. Its direct action
 * creates a folder group with an empty select word. Its word action prefixes the word with
 * "artist:", which the group records as select_artist in its persistent data and passes on when it
 * searches. The dialog actions do nothing, and createGroupPluginsDialog returns null. Icons are
 * loaded lazily and cached after the first successful read.
 */
package chronology.Services.SsxMusic;

import chronology.ServicePlugin.GroupPluginIF;
import chronology.ServicePlugin.SearchMenuPluginIF;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class SsxMusicSearchMenuPluginSelect  implements SearchMenuPluginIF {
	SsxMusicSearchMenuPluginSelect(SsxMusicServicePlugin service_plugin) {
		m_service_plugin = service_plugin;
	}
	
	public MENU_TYPE getMenuType() {
		return MENU_TYPE.MENU_TYPE_MUSIC_SELECT; 
	}

    /**
     * メニューアイコン(未選択状態)
     */
	public Image getNormalIcon() {
		// Loaded once and cached; if the read fails, the field stays null and the next call tries
		// again.
		if(m_normal_icon == null) {
			try (InputStream image_input_stream = SsxMusicSearchMenuPluginSelect.class.getResourceAsStream(SEARCH_MENU_ICON_RESOURCE_NORMAL)) {
				m_normal_icon = ImageIO.read(image_input_stream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return m_normal_icon;
	}

    /**
     * メニューアイコン(選択状態)
     */
	public Image getFocusIcon() {
		if(m_focus_icon == null) {
			try (InputStream image_input_stream = SsxMusicSearchMenuPluginSelect.class.getResourceAsStream(SEARCH_MENU_ICON_RESOURCE_FOCUS)) {
				m_focus_icon = ImageIO.read(image_input_stream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return m_focus_icon;
	}

	// メニューアイテム名
	public String getName(Locale locale) {
		// The locale is ignored; the label is always the fixed text.
		return GENRE_NAME_SSX_MUSIC_SELECT;
	}

	/**
	 * メニュー階層に直接つなげるグループを返す
	 */
	public List<GroupPluginIF> createGroupPluginsDirect() {
		List<GroupPluginIF> plugins = new LinkedList<>();
		// A group with no prefix, so it carries no artist filter in its persistent data.
		GroupPluginIF plugin = new SsxMusicGroupPluginFolder(m_service_plugin, "");
		plugins.add(plugin);
		return plugins;
	}

	/**
	 * WORDが押された際に、単語を付加してグループを作成する。
	 */
	public List<GroupPluginIF> createGroupPluginsWord(String word) {
		List<GroupPluginIF> plugins = new LinkedList<>();
		// For example, "Foo" becomes "artist:Foo", stored as select_artist=Foo; a null word
		// becomes "artist:null" through string concatenation.
		word = "artist:" + word;
		GroupPluginIF plugin = new SsxMusicGroupPluginFolder(m_service_plugin, word);
		plugins.add(plugin);
		return plugins;
	}

	/**
	 * 設定ファイルを受け入れた際に設定Dialogの初期値として使う値を返す
	 */
	public void getSettingDialogData(String filename, Map<String, String> dialog_data) {
	}
	
	/**
	 * 設定Dialogで指定した値を元にグループを作成する
	 * nullの場合もある
	 */
	public List<GroupPluginIF> createGroupPluginsDialog(Map<String, String> search_word) {
		// Returns null rather than an empty list, so callers must check for null.
		return null;
	}

	private Image m_normal_icon = null;		// 通常時のアイコン
	private Image m_focus_icon = null;		// 選択時のアイコン
	
	private final SsxMusicServicePlugin m_service_plugin;		// 各プラグインへの参照をもたせる必要あり

	// リソース
	private static final String SEARCH_MENU_ICON_RESOURCE_NORMAL = "/chronology/Services/SsxMusic/res/image/Button_local_Nr.png";
	/**
	 * Same focus image as the other search menu entries, but different from the one used by the
	 * folder group's icon.
	 */
	private static final String SEARCH_MENU_ICON_RESOURCE_FOCUS = "/chronology/Services/SsxMusic/res/image/Button_local_ServiceSelectWindow_Hi.png";
	public static final String GENRE_NAME_SSX_MUSIC_SELECT = "アーティスト選択";
}
