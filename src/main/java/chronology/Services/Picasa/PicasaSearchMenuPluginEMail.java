/*
 * A word-type search menu that looks up one Picasa user from a typed word, meant for an email
 * address, and wraps the result in a user group plugin. The lookup fetches an album feed without
 * entries through the service plugin and hands that feed to the new group, so its name and URI
 * need no second fetch. The direct and dialog creation paths are not supported and return null.
 * Icons are read lazily from classpath resources.
 */
package chronology.Services.Picasa;

import chronology.ServicePlugin.GroupPluginIF;
import chronology.ServicePlugin.SearchMenuPluginIF;

import com.google.gdata.data.photos.AlbumFeed;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

public class PicasaSearchMenuPluginEMail implements SearchMenuPluginIF {

	// picasaのEメールアドレス検索メニュー
	
	private static final String SEARCH_MENU_ICON_RESOURCE_NORMAL   
	= "/chronology/Services/Picasa/res/image/Button_Person_Nr.png";
	private static final String SEARCH_MENU_ICON_RESOURCE_FOCUS
	= "/chronology/Services/Picasa/res/image/Button_Person_ServiceSelectWindow_Hi.png";
	private static final String NAME_STRING_KEY = "UserMail";          // 名前のリソースバンドルキー文字列
	
	PicasaSearchMenuPluginEMail(PicasaServicePlugin service_plugin)
	{
		m_service_plugin = service_plugin;
	}
	
	public SearchMenuPluginIF.MENU_TYPE getMenuType()
	{
		// The word type means groups are created through createGroupPluginsWord with the text the
		// user typed.
		return MENU_TYPE.MENU_TYPE_WORD;
	}

	public Image getNormalIcon()
	{
		// Read once; an IOException leaves the field null, so a later call tries again.
		if( m_normal_icon == null ){
			try (InputStream image_input_stream = PicasaSearchMenuPluginEMail.class.getResourceAsStream(SEARCH_MENU_ICON_RESOURCE_NORMAL)) {
				m_normal_icon = ImageIO.read(image_input_stream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return m_normal_icon;
	}

	public Image getFocusIcon()
	{
		if( m_focus_icon == null ){
			try (InputStream image_input_stream = PicasaSearchMenuPluginEMail.class.getResourceAsStream(SEARCH_MENU_ICON_RESOURCE_FOCUS)) {
				m_focus_icon = ImageIO.read(image_input_stream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return m_focus_icon;
	}

	public String getName(Locale locale)
	{
		ResourceBundle resource_bundle = ResourceBundle.getBundle(PicasaCommon.LANGUAGE_RESOURCE,locale);
		return resource_bundle.getString(NAME_STRING_KEY);
	}

	/**
	 * Direct creation is not offered by this menu.
	 */
	public List<GroupPluginIF> createGroupPluginsDirect() {
		return null;
	}

	public List<GroupPluginIF> createGroupPluginsWord(String word)
	{
		List<GroupPluginIF> plugins = new LinkedList<GroupPluginIF>();

		// ここでuserIdを得なければならない。
		AlbumFeed album_feed       = m_service_plugin.getNoEntryAlbumFeed(word); 
		if( album_feed != null ) {
			// The group id is the username from the feed rather than the typed word, and the feed
			// itself is passed along so the group starts with its name and URI already read.
			GroupPluginIF plugin = new PicasaGroupPluginUser(m_service_plugin,album_feed.getUsername(),album_feed);
			plugins.add(plugin);
		}
		// An unknown user yields an empty list, never null.
		return plugins;
	}

	public void getSettingDialogData(String filename,Map<String, String> dialogData) {
	}

	public List<GroupPluginIF> createGroupPluginsDialog(Map<String, String> dialogData) {
		return null;
	}

	private final PicasaServicePlugin m_service_plugin;
	private Image             m_normal_icon = null; // 通常時のアイコン イメージ
	private Image             m_focus_icon = null;  // フォーカスのあったときのアイコン イメージ
}
