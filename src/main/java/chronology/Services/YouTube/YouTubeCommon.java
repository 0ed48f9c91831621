/*
 * Constants shared by the YouTube group plugins: the resource bundle base name for localized
 * strings, and the keys used in persistent group data.
 */
package chronology.Services.YouTube;

public class YouTubeCommon
{
    
    static final String LANGUAGE_RESOURCE = "chronology.Services.YouTube.res.property.resource";
    // for persistent data
    static final String GROUP_CLASS_KEY = "class";
    static final String GROUP_ID_KEY = "id";
    static final String USER_ID_KEY = "user_id";
    
}
