/*
 * Stores a comment's text, links, author name and author group exactly as given. Main prints the
 * text, author name and related URI of each comment a content's iterator returns.
 */
package chronology.ServicePlugin;

import java.net.URI;

// コンテンツに関連するコメントです。
public class Comment {
  private final String m_text;
  private final URI m_related_uri;
  private final String m_user_name;
  private final URI m_user_related_uri;
  private final GroupPluginIF m_user_related_group;

  public Comment(String text, URI related_uri, String user_name, URI user_related_uri, GroupPluginIF user_related_group) {
    m_text=text;
    m_related_uri=related_uri;
    m_user_name=user_name;
    m_user_related_uri=user_related_uri;
    m_user_related_group=user_related_group;
  }

  public String getText() {
    return m_text;
  }

  public URI getRelatedURI() {
    return m_related_uri;
  }

  public String getUserName() {
    return m_user_name;
  }
}
