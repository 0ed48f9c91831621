package chronology.Services.SsxPicture;

/**
 * Common static values for SsxPicture plugin.
 */
public class SsxPictureCommon {

	/** The language resouce file. */
	final static String LANGUAGE_RESOURCE = 
			"chronology.Services.SsxPicture.res.property.resource";
	
	/** The key for storing the group class. */
	final static String GROUP_CLASS_KEY = "class";
	
	/** The key for storing the group id. */
	final static String GROUP_ID_KEY = "id";
}
