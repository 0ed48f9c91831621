/*
 * Shared constants for this package: the base name of the language resource bundle that group kind
 * names are read from, and the two keys under which group persistent data stores the class ID and
 * plugin ID.
 */
package chronology.Services.SsxMusic;

public class SsxMusicCommon {
	static final String LANGUAGE_RESOURCE = "chronology.Services.SsxMusic.res.property.resource";		// resource名（language名）の先頭部分
	static final String GROUP_ID_KEY = "id";
	static final String GROUP_CLASS_KEY = "class";
}
