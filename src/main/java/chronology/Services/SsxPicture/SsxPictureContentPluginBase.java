package chronology.Services.SsxPicture;

import chronology.ServicePlugin.Comment;
import chronology.ServicePlugin.ContentPluginIF;
import chronology.ServicePlugin.GroupPluginIF;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The abstract base class for the picture content.
 *
 */
public abstract class SsxPictureContentPluginBase 
	implements ContentPluginIF
{

	/**
	 * The root service plugin of this content plugin.
	 */
	protected final SsxPictureServicePlugin	m_service_plugin;
	
	/**
	 * The image file.
	 */
	protected final File				m_content_file;
	
	SsxPictureContentPluginBase(
		SsxPictureServicePlugin		service_plugin,
		File						content_file)
	{
		m_service_plugin = service_plugin;
		m_content_file = content_file;
	}
	
	/**
	 * Can save the external data as information of this content plugin?
	 */
	public boolean canSave() {
		// Picture contents always accept saving external data.
		return true;
	}

	/**
	 * Make iterator to get the related comments of the image.
	 *
	 */
	public Iterator<List<Comment>> createRelatedCommentsIterator() {
		
		/**
		 * The iterator of related comments; pictures have none.
		 *
		 */
		class SsxPictureContentPluginCommentIterator
			implements Iterator<List<Comment>>
		{
			/**
			 * There are never related comments.
			 */
			public boolean hasNext() {
				return false;
			}

			/**
			 * Must not be called.
			 */
			public List<Comment> next() {
				// The assert only fires when assertions are enabled; otherwise null is returned.
				assert (false);
				return null;
			}

			/**
			 * Dummy method of remove.
			 */
			public void remove() {
			}
		}
		return new SsxPictureContentPluginCommentIterator();
	}

	/**
	 * Make iterator to get forward group plugins of the image.
	 */
	public Iterator<List<GroupPluginIF>> createRelatedGroupsIterator() {
		/**
		 * Class to get the forward group plugins.
		 *
		 */
		class SsxPictureContentPluginRelatedGroupsIterator
			implements Iterator<List<GroupPluginIF>>
		{
			
			/**
			 * The folder of the forward group plugin.
			 */
			private final File	m_folder;
			
			SsxPictureContentPluginRelatedGroupsIterator(File content_file) {
				m_folder = content_file.getParentFile();
			}

			/**
			 * Is there next forward group plugin?
			 */
			public boolean hasNext() {
				// The iterator yields at most one list, holding every folder from the image's own
				// folder up to the root folder, nearest first.
				return !mb_search;
			}

			/**
			 * Get the next forward group plugins of the image.
			 */
			public List<GroupPluginIF> next() {
				List<GroupPluginIF> result = new ArrayList<GroupPluginIF>();
				if (mb_search) {
					//// Abnormal case.
					assert (false);
				}
				else {
					// With no root folder, an empty list is returned.
					if (m_service_plugin.getRootFolder() != null) {
						String root_path = 
							m_service_plugin.getRootFolder().getAbsolutePath();
						File folder = m_folder;
						// The walk stops at the first folder whose absolute path is no longer
						// prefixed by the root path, so the root itself is included. For root
						// /pics and image /pics/2020/a/x.jpg this yields /pics/2020/a, /pics/2020
						// and /pics.
						// Above a filesystem root there is no folder, and the walk ends.
						while ((folder != null) && folder.getAbsolutePath().startsWith(root_path)) {
							GroupPluginIF group_plugin = 
								new SsxPictureGroupPluginFolder(
									m_service_plugin, folder);
							result.add(group_plugin);
							folder = folder.getParentFile();
						}
					}
					mb_search = true;
				}
				return result;
			}

			/**
			 * Dummy method of remove.
			 */
			public void remove() {
			}

			/**
			 * Searched in this iterations.
			 */
			private boolean mb_search = false;
		}
		return new SsxPictureContentPluginRelatedGroupsIterator(m_content_file);
	}

	/**
	 * Get ID of the content.
	 */
	public String getID() {
		// The absolute path is cached on first use. equals, hashCode and compareTo all go through
		// getID, so setM_orignal_path changes this object's identity.
		if (m_orignal_path == null) {
			m_orignal_path = m_content_file.getAbsolutePath();
		}
		return m_orignal_path;
	}

	/**
	 * Get URI of the picture file.
	 */
	public URI getRelatedURI() {
		if (m_related_uri == null) {
			m_related_uri = m_content_file.toURI();
		}
		return m_related_uri;
	}

	/**
	 * Get title of the image.
	 */
	public String getTitle() {
		return m_content_file.getName();
	}
	
	/**
	 * Get user name of the image.
	 */
	public String getUserName(){
		// Empty string until setUserName is called.
		return m_user_name;
	}

	/**
	 * Get URI to link the user related to the picture.
	 */
	public URI getUserRelatedURI() {
		// Pictures have no user link.
		return null;
	}

	/**
	 * Is this object equal to the argument object?
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		else if (obj instanceof SsxPictureContentPluginBase) {
			SsxPictureContentPluginBase other = (SsxPictureContentPluginBase)obj;
			return (other.getID().equals(this.getID()));
		}
		return false;
	}

	/**
	 * Get hash code.
	 */
	public int hashCode() {
		return this.getID().hashCode();
	}
	
	public int compareTo(SsxPictureContentPluginBase image) {
		return this.getID().compareTo(image.getID());
	}

	/**
	 * Is this image included in the folder?
	 */
	boolean isIncludeFolder(File folder) {
		// Absolute paths are compared name by name.
		return m_content_file.getAbsoluteFile().toPath().startsWith(
						folder.getAbsoluteFile().toPath());
	}
	
	/**
	 * The cached URI of the content file.
	 */
	protected URI			m_related_uri	=	null;
	
	/**
	 * Original path.
	 */
	protected String		m_orignal_path	= 	null;

	public String getM_orignal_path() {
		return m_orignal_path;
	}

	public void setM_orignal_path(String mOrignalPath) {
		m_orignal_path = mOrignalPath;
	}
	
	/**
	 * The user name of the image.
	 */
	protected String		m_user_name		=	"";
	
	public void setUserName(String m_user_name) {
		this.m_user_name = m_user_name;
	}
}
