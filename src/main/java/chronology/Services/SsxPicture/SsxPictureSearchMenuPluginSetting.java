/*
 * A setting-type search menu entry that provides only a name and two icons. Its icons are loaded
 * from classpath resources on first request and cached per instance. All three group plugin
 * factories return null, and the dialog data map is left untouched. The constructor ignores the
 * service plugin it is given, and no state is kept apart from the icons.
 */
package chronology.Services.SsxPicture;

import chronology.DefineValue;
import chronology.ServicePlugin.GroupPluginIF;
import chronology.ServicePlugin.SearchMenuPluginIF;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * WIJݒj[vOCB
 *
 */
public class SsxPictureSearchMenuPluginSetting implements SearchMenuPluginIF {

    /** [jAC` */
    private static final String SEARCH_MENU_ICON_RESOURCE_NORMAL = "/chronology/Services/SsxPicture/res/image/Button_local_Nr.png";
    /**
     * This is the focus icon resource path, which also appears in the folder search menu.
     */
    private static final String SEARCH_MENU_ICON_RESOURCE_FOCUS  = "/chronology/Services/SsxPicture/res/image/Button_local_ServiceSelectWindow_Hi.png";

    /**
     * RXgN^
     *
     * @param[in] service_plugin T[rXv
     */
    SsxPictureSearchMenuPluginSetting(SsxPictureServicePlugin service_plugin) {
    }

    /**
     * j[̎擾B
     *
     * @return j[^Cv
     */
    @Override
	public MENU_TYPE getMenuType() {
        // Returns the setting menu type.
        return MENU_TYPE.MENU_TYPE_SETTING;
    }

    /**
     * [jAC擾B
     * i[ĂȂꍇ́Awd^ǍݍށB
     *
     * @return [jAC
     */
    @Override
	public Image getNormalIcon() {
        // Loaded on first call only. If reading throws, the field stays null and is read again
        // next time.
        if (m_normal_icon == null) {
            try (InputStream image_input_stream = SsxPictureSearchMenuPluginSetting.class.getResourceAsStream(SEARCH_MENU_ICON_RESOURCE_NORMAL)) {
				m_normal_icon = ImageIO.read(image_input_stream);
			} catch (IOException e) {
                // TODO ERROR
				e.printStackTrace();
			}
        }

        return m_normal_icon;
    }

    /**
     * tICR擾B
     * i[ĂȂꍇ́Awd^ǍݍށB
     *
     * @return tICR
     */
    @Override
	public Image getFocusIcon() {
        // The focus icon is cached the same way; a failed read leaves null and is retried.
        if (m_focus_icon == null) {
            try (InputStream image_input_stream = SsxPictureSearchMenuPluginSetting.class.getResourceAsStream(SEARCH_MENU_ICON_RESOURCE_FOCUS)) {
				m_focus_icon = ImageIO.read(image_input_stream);
			} catch (IOException e) {
                // TODO ERROR
				e.printStackTrace();
			}
        }

        return m_focus_icon;
    }

    /**
     * zl̖ǂ邾߂̖O擾B
     *
     * @param[in] locale P[
     * @return \ꂽYޖ
     */
    @Override
	public String getName(Locale locale) {
        // The locale is ignored; the same constant name is always returned.
        return DefineValue.GENRE_NAME_SSX_PHOTO_SETTING;
    }

    /**
     * O[vvOCdirectꍇjiwıNȂB
     *yяIlő琔܂ł̃O[vvOCZbgԂB
     *
     *
     */
    @Override
	public List<GroupPluginIF> createGroupPluginsDirect() {
        // Get list
    	 return null;
    }

    /**
     * O[vvOCwordꍇjiNȂB
     * lwordƂẴ^OɏA܂܂O[vvOCZbgԂB
     *
     * @param[in] word Iであ镶B
     */
    @Override
	public List<GroupPluginIF> createGroupPluginsWord(String word) {
        // Get list
        return null;
    }

    /**
     * _CAOݒKvȏ擾B
     * ݒKvȏĂȂꍇ́A擾ƂȂ̂nullw
     *
     * @param[in] filename iY[W̔]pf@\iȊO̓k[ɂ邱Ƃj
     * @param[out] dialog_data _C
     */
    @Override
	public void getSettingDialogData(String filename, Map<String, String> dialog_data) {
        // ݒ肷鍀͖͂B
    }

    /**
     * _CAOݒqêꂽꍇɁA̓eɂ炽v
     * (e.g.) *.na etcȂǂÑC\(sl)
     * @param[in] dialog_data _C
     * @return O[vvOCZbg
     */
    @Override
	public List<GroupPluginIF> createGroupPluginsDialog(Map<String, String> dialog_data) {
    	// Like the direct and word factories, this returns null rather than an empty list.
    	return null;
    }

    /** [jAC */
    private Image m_normal_icon = null;

    /** tICR */
    private Image m_focus_icon  = null;
}
