/*
 * A search menu entry of direct type. It builds at most one folder group plugin, either from the
 * folder path stored in the user settings for "MyPicture" or from a given word taken as a path.
 * Its icons are read from classpath resources on first request and cached per instance. The dialog
 * methods neither fill data nor create plugins.
 */
package chronology.Services.SsxPicture;

import chronology.DefineValue;
import chronology.Model.Setting;
import chronology.Model.SettingStatus;
import chronology.ServicePlugin.GroupPluginIF;
import chronology.ServicePlugin.SearchMenuPluginIF;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * WIJݒj[vOCB
 *
 */
public class SsxPictureSearchMenuPluginFolder implements SearchMenuPluginIF {
	
	   /** [jAC` */
    private static final String SEARCH_MENU_ICON_RESOURCE_NORMAL = "/chronology/Services/SsxPicture/res/image/Button_local_Nr.png";
    private static final String SEARCH_MENU_ICON_RESOURCE_FOCUS  = "/chronology/Services/SsxPicture/res/image/Button_local_ServiceSelectWindow_Hi.png";
 
    /**
     * RXgN^
     *
     * @param[in] service_plugin T[rXv
     */
    SsxPictureSearchMenuPluginFolder(SsxPictureServicePlugin service_plugin) {
        m_service_plugin = service_plugin;
    }

    /**
     * j[̎擾B
     *
     * @return j[^Cv
     */
    @Override
	public MENU_TYPE getMenuType() {
        // Returns the direct menu type.
        return MENU_TYPE.MENU_TYPE_DIRECT;
    }


    /**
     * [jAC擾B
     * i[ĂȂꍇ́Awd^ǍݍށB
     *
     * @return [jAC
     */
    @Override
	public Image getNormalIcon() {
        // Loaded on first call only. If reading throws, the field stays null and the next call
        // reads again.
        if (m_normal_icon == null) {
            try (InputStream image_input_stream = SsxPictureSearchMenuPluginFolder.class.getResourceAsStream(SEARCH_MENU_ICON_RESOURCE_NORMAL)) {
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
        // The focus icon is cached on the same terms as the normal icon.
        if (m_focus_icon == null) {
            try (InputStream image_input_stream = SsxPictureSearchMenuPluginFolder.class.getResourceAsStream(SEARCH_MENU_ICON_RESOURCE_FOCUS)) {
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
    	return DefineValue.GENRE_NAME_SSX_PHOTO_FOLDER;
    }

    /**
     * O[vvOCdirectꍇj
     *yяIlő琔܂ł̃O[vvOCZbgԂB
     * 	iʐ1j@lt@C\Ǎ݁B@\ɂn[DISKṽt@gp
     */
    @Override
	public List<GroupPluginIF> createGroupPluginsDirect() {
        List<GroupPluginIF> plugins = new LinkedList<GroupPluginIF>();
  
		// The settings are read on every call, so a changed folder path is used the next time this
		// runs.
		Setting setting = chronology.Model.Setting.getInstance();
		SettingStatus setting_status = setting.getUserSettingStatus();
		String folderpath=null;
		 
		 // When the service is disabled or has no "FolderPath" entry, folderpath stays null and an
		 // empty list is returned rather than null.
		 if(setting_status.getServiceEnable("MyPicture")){
			 Map<String, String> model_data = setting_status.getServiceModelData("MyPicture");
			 folderpath=model_data.get("FolderPath");
		     }	
		 
		 System.out.println("createGroupPluginsDirect folderpath "+folderpath);
		 if (folderpath == null) {
			 return plugins;	// no folder is set
		 }
		 // The path is not checked here; the folder is handed to the group plugin as given,
		 // whether or not it exists.
		 File folder = new File(folderpath);	
		 
		 GroupPluginIF plugin = new SsxPictureGroupPluginFolder(m_service_plugin, folder);

	        plugins.add(plugin);
	       

        return plugins;
    }
  

    /**
     * O[vvOCwordꍇj
     * lwordƂẴ^OɏA܂܂O[vvOCZbgԂB
     *
     * @param[in] word Iであ镶B
     */
    @Override
	public List<GroupPluginIF> createGroupPluginsWord(String word) {
        // Get list
        System.out.println("createGroupPluginsWord word "+word);
        List<GroupPluginIF> plugins = new LinkedList<GroupPluginIF>();
   
                // The word is used unchanged as a file path. Any word, even one that names no
                // folder, yields exactly one plugin.
                File folder = new File(word);	
       		 
       		 GroupPluginIF plugin = new SsxPictureGroupPluginFolder(m_service_plugin, folder);

       	        plugins.add(plugin);
     
        return plugins;    	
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
        // ݒ肷鍀͂B
    }

    /**
     * _CAOݒqêꂽꍇɁA̓eɂ炽v
     * (e.g.) *.na etcȂǂÑC\(sl)
     * @param[in] dialog_data _C
     * @return O[vvOCZbg
     */
    @Override
	public List<GroupPluginIF> createGroupPluginsDialog(Map<String, String> dialog_data) {
        // ݒ肷鍀͂B
    	System.out.println("createGroupPluginsDialog ");
    	// Returns null rather than an empty list.
    	return null;
    	

    }

    /** T[rX */
    private final SsxPictureServicePlugin m_service_plugin;

    /** [jAC */
    private Image m_normal_icon = null;

    /** tICR */
    private Image m_focus_icon  = null;

}
