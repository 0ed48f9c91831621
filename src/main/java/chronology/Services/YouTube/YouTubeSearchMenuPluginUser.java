/*
 * Offers user search as one entry of the YouTube service menu, treating the word typed in the UI
 * as a YouTube user id. createGroupPluginsWord first fetches that user's profile through the
 * service plugin and builds a user group plugin only when a profile comes back, handing the entry
 * over so the plugin's name and page URI are set at once. The direct and dialog factories return
 * null and the dialog-settings hook does nothing. Icons are read from classpath resources on first
 * request and kept.
 */
package chronology.Services.YouTube;

import chronology.ServicePlugin.GroupPluginIF;
import chronology.ServicePlugin.SearchMenuPluginIF;

import com.google.gdata.data.youtube.UserProfileEntry;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

public class YouTubeSearchMenuPluginUser implements SearchMenuPluginIF
{

	//***********************************************************************
	//	定数
	//***********************************************************************
	private static final String SEARCH_MENU_ICON_RESOURCE_NORMAL =
		"/chronology/Services/YouTube/res/image/Button_Person_Nr.png";
	/**
	 * This focus image is a different file from the focus icon used by YouTubeGroupPluginUser,
	 * while the normal image is the same file.
	 */
	private static final String SEARCH_MENU_ICON_RESOURCE_FOCUS =
		"/chronology/Services/YouTube/res/image/Button_Person_ServiceSelectWindow_Hi.png";

	/**
	 * Same bundle key that YouTubeGroupPluginUser uses for its kind name, so the menu entry and
	 * the group show the same localized label.
	 */
	private static final String NAME_STRING_KEY = "User";

	//***********************************************************************
	//	インスタンス変数
	//***********************************************************************
	private Image m_normal_icon = null;
	/**
	 * Both icons stay null until their getter loads them; a failed load keeps them null so a later
	 * call tries again.
	 */
	private Image m_focus_icon = null;

	/**
	 * Used both for the profile lookup below and as the service plugin of every user group plugin
	 * built here.
	 */
	private final YouTubeServicePlugin m_service_plugin;

	//***********************************************************************
	//	コンストラクタ
	//***********************************************************************
	YouTubeSearchMenuPluginUser(final YouTubeServicePlugin service_plugin)
	{
		m_service_plugin = service_plugin;
	}


	//===========================================================================
	//	パブリックメソッド
	//===========================================================================
	//***********************************************************************
	//	SearchMenuPluginIF の実装
	//***********************************************************************
	//-----------------------------------------------------------------------
	/**
	 *	サービスのメニューでグループ化回路が表示される場合、そのグループ化回路が表示される
	 *	メニューの種類を返す。メニューの種類はメニューのUIに関連づくものであり、
	 *	どのようなUIになるのかは {@link chronology.ServicePlugin.SearchMenuPluginIF.MENU_TYPE} の
	 *	説明を参照すること。
	 *
	 *	@return メニューの表現種類をあらわす定数
	 */
	//-----------------------------------------------------------------------
	@Override public MENU_TYPE getMenuType()
	{
		//	サービス毎の設定項目がなければ、どのinfoインスタンスも返す値は同じになる。
		return MENU_TYPE.MENU_TYPE_WORD;
	}

	//-----------------------------------------------------------------------
	/**
	 *	表示時ノーマルアイコンとしての画像を返す。
	 *
	 *	@return 表示時ノーマルアイコンとしての画像
	 */
	//-----------------------------------------------------------------------
	@Override public Image getNormalIcon()
	{
		// An IOException is printed and swallowed, returning null for this call; ImageIO.read also
		// returns null when no reader matches the data.
		if (m_normal_icon == null) {
			//	画像イメージのロード
			try (InputStream image_input_stream = YouTubeSearchMenuPluginUser.class.getResourceAsStream(SEARCH_MENU_ICON_RESOURCE_NORMAL)) { m_normal_icon = ImageIO.read(image_input_stream); } catch (IOException e) { e.printStackTrace(); }
		}

		return m_normal_icon;
	}

	//-----------------------------------------------------------------------
	/**
	 *	表示時フォーカスアイコンとしての画像を返す。
	 *
	 *	@return 表示時フォーカスアイコンとしての画像
	 */
	//-----------------------------------------------------------------------
	@Override public Image getFocusIcon()
	{
		// Same lazy load as the normal icon, from the focus image resource.
		if (m_focus_icon == null) {
			//	画像イメージのロード
			try (InputStream image_input_stream = YouTubeSearchMenuPluginUser.class.getResourceAsStream(SEARCH_MENU_ICON_RESOURCE_FOCUS)) { m_focus_icon = ImageIO.read(image_input_stream); } catch (IOException e) { e.printStackTrace(); }
		}

		return m_focus_icon;
	}

	//-----------------------------------------------------------------------
	/**
	 *	サービスの名称を返す。
	 *
	 *	@param locale 現在のロケール
	 *
	 *	@return このサービスを表す文字列
	 */
	//-----------------------------------------------------------------------
	@Override public String getName(final Locale locale)
	{
		// Looked up on each call for the given locale; a missing bundle or key raises
		// MissingResourceException.
		ResourceBundle resource_bundle =
			ResourceBundle.getBundle(YouTubeCommon.LANGUAGE_RESOURCE, locale);
		return resource_bundle.getString(NAME_STRING_KEY);
	}

	//-----------------------------------------------------------------------
	//	サービスのUIにグルーピング回路が直接的に関与する場合
	//-----------------------------------------------------------------------
	@Override public List<GroupPluginIF> createGroupPluginsDirect()
	{
		// Nothing is built directly for this menu, and the result is null rather than an empty
		// list.
		return null;
	}

	//-----------------------------------------------------------------------
	//	サービスのUIでグルーピング回路のコンストラクタに
	//	サービス固有の１ワード情報が必要な場合
	//-----------------------------------------------------------------------
	@Override public List<GroupPluginIF> createGroupPluginsWord(final String word)
	{
        // The list is created before the lookup so an unknown user still gets a list back.
        List<GroupPluginIF> plugins = new LinkedList<>();
        // Fetching the profile here both checks that the user exists and supplies the data the
        // group plugin would otherwise fetch lazily on its first getName or getRelatedURI call.
        UserProfileEntry profile_entry = m_service_plugin.getUserProfileEntry(word);
        
        // A null entry, for example an unknown user id, leaves the list empty, so the caller sees
        // zero groups rather than null.
        if (profile_entry != null) {
        	// Passing the entry makes the three-argument constructor read the name and page URI
        	// straight away under the plugin's lock.
        	GroupPluginIF plugin = new YouTubeGroupPluginUser(m_service_plugin, word, profile_entry); 
            plugins.add(plugin);
        }

        return plugins;
	}

	//-----------------------------------------------------------------------
	//	サービスのUIでグルーピング回路のコンストラクタに
	//	サービス固有の情報群が必要な場合
	//-----------------------------------------------------------------------
	//	サービスのグルーピング回路へのパラメータを得るためのダイアログの起動方法を指定する。
	@Override public void getSettingDialogData(final String dialog_key, final Map<String, String> dialog_data){}

	/**
	 * Dialog creation yields null; getSettingDialogData above leaves dialog_data as it was.
	 */
	@Override public List<GroupPluginIF> createGroupPluginsDialog(final Map<String, String> dialog_data)
	{
		return null;
	}
}
