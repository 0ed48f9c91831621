/*
 * A word-type search menu that turns any typed word into a single Picasa keyword group, without
 * contacting the service. Its name comes from the resource bundle in the requested locale, and its
 * icons are loaded lazily from classpath resources and kept once read. The direct and dialog
 * creation paths are not supported and return null.
 */
package chronology.Services.Picasa;

import chronology.ServicePlugin.GroupPluginIF;
import chronology.ServicePlugin.SearchMenuPluginIF;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

public class PicasaSearchMenuPluginKeyword implements SearchMenuPluginIF {

	//	picasaのキーワード検索メニュー
	
	private static final String SEARCH_MENU_ICON_RESOURCE_NORMAL   
	= "/chronology/Services/Picasa/res/image/Button_Keyword_Nr.png";
	private static final String SEARCH_MENU_ICON_RESOURCE_FOCUS
	= "/chronology/Services/Picasa/res/image/Button_Keyword_ServiceSelectWindow_Hi.png";
	private static final String NAME_STRING_KEY = "Keyword";          // 名前のリソースバンドルキー文字列
	
	PicasaSearchMenuPluginKeyword(PicasaServicePlugin service_plugin)
	{
		m_service_plugin = service_plugin;
	}
	
	public SearchMenuPluginIF.MENU_TYPE getMenuType()
	{
		// The word type means groups are created through createGroupPluginsWord with the typed
		// text.
		return MENU_TYPE.MENU_TYPE_WORD;
	}

	public Image getNormalIcon()
	{
		// Read once; an IOException leaves the field null, so a later call tries again.
		if( m_normal_icon == null ){
			try (InputStream image_input_stream = PicasaSearchMenuPluginKeyword.class.getResourceAsStream(SEARCH_MENU_ICON_RESOURCE_NORMAL)) {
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
			try (InputStream image_input_stream = PicasaSearchMenuPluginKeyword.class.getResourceAsStream(SEARCH_MENU_ICON_RESOURCE_FOCUS)) {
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
		// No lookup is made here, so every word, including an empty one, yields exactly one
		// keyword group.
		GroupPluginIF         plugin  = new PicasaGroupPluginKeyword(m_service_plugin,word);
		List<GroupPluginIF>   plugins = new LinkedList<GroupPluginIF>();
		plugins.add(plugin);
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
