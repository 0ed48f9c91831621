/*
 * Shared constants: the localized text bundle name and the keys of persisted group-data maps.
 */
package chronology.Services.Picasa;

public class PicasaCommon {

    static final String LANGUAGE_RESOURCE = "chronology.Services.Picasa.res.property.resource";

    static final String USER_ID_KEY = "user_id";
    static final String GROUP_CLASS_KEY = "class";
    static final String GROUP_ID_KEY = "id";
}
