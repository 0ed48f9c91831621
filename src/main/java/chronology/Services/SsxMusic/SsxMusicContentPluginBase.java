/*
 * Base for content plugins that stand for one file on disk. The file's absolute path is the
 * content ID, which drives equals, hashCode and compareTo, so two contents are the same exactly
 * when their paths match. Its URI and title also come from the file. The related-comments iterator
 * yields nothing. The related-groups iterator yields one list holding a single folder group with
 * an empty select word, then stops. Subclasses and callers can also attach album info and a
 * left/right play range through plain getters and setters.
 */
package chronology.Services.SsxMusic;

import chronology.Model.MusicAlbumInfo;
import chronology.ServicePlugin.Comment;
import chronology.ServicePlugin.ContentPluginIF;
import chronology.ServicePlugin.GroupPluginIF;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * SsxMusicのコンテンツプラグイン
 */
public abstract class SsxMusicContentPluginBase implements ContentPluginIF {
	/**
	 * SsxMusicコメント列挙処理
	 */
	private class SsxMusicContentPluginCommentIterator implements Iterator<List<Comment>> {
		// 本コンテンツは関連するコメント無し
		public boolean hasNext() {
			// Always false, so callers looping on hasNext never reach next and see no comment
			// lists.
			return false;
		}

		public List<Comment> next() {
			// Only reachable if a caller ignores hasNext; with assertions off it returns null.
			assert(false);
			return null;
		}

		public void remove() {
		}
	}

	/**
	 * SsxMusic関連グループ列挙処理
	 */
	private class SsxMusicContentPluginRelatedGroupsIterator implements Iterator<List<GroupPluginIF>> {
		SsxMusicContentPluginRelatedGroupsIterator(File content_file) {
		}

		// グループは1つのみ
		public boolean hasNext() {
			// True until next has run once, since next sets mb_search on its first call.
			return !mb_search;
		}

		/**
		 * On the first call it builds a folder group with an empty select word, so that group's
		 * persistent data carries no artist or genre key, and it sets mb_search. A second call,
		 * with assertions off, returns an empty list.
		 */
		public List<GroupPluginIF> next() {
			List<GroupPluginIF> result = new ArrayList<>();
			// グループは1つのみ
			if(mb_search) {
				// 2回め以降は無し
				assert(false);
			} else {
				// 最初の1回のみローカルフォルダグループ
				GroupPluginIF group_plugin = new SsxMusicGroupPluginFolder(m_service_plugin, "");
				result.add(group_plugin);
				mb_search = true;
			}
			return result;
		}

		public void remove() {
		}
		
		private boolean mb_search = false;
	}
	
	/**
	 * Package-private, so only classes in this package create contents; the file is kept as given
	 * and read lazily by the getters.
	 */
	SsxMusicContentPluginBase(SsxMusicServicePlugin service_plugin, File content_file) {
		m_service_plugin = service_plugin;
		m_content_file = content_file;
	}
	
	/**
	 * コンテンツを保存出来るか
	 */
	public boolean canSave() {
		return true;
	}

	/**
	 * コンテンツにリンクしているコメントを列挙するIteratorの作成
	 */
	public Iterator<List<Comment>> createRelatedCommentsIterator() {
		return new SsxMusicContentPluginCommentIterator();
	}
	
	/**
	 * コンテンツにリンクしているグループを列挙するIteratorの作成
	 */
	public Iterator<List<GroupPluginIF>> createRelatedGroupsIterator() {
		return new SsxMusicContentPluginRelatedGroupsIterator(m_content_file);
	}
	
	/**
	 * 本コンテンツのID（一意の文字列）を返す
	 */
	public String getID() {
		// 絶対パスを本ID
		if(m_orignal_path == null) {
			// Computed once and cached; equals, hashCode and compareTo all go through getID, so
			// they share this value.
			m_orignal_path = m_content_file.getAbsolutePath();
		}
		return m_orignal_path;
	};
	
	/**
	 * 本コンテンツと関連するURIを返す
	 */
	public URI getRelatedURI() {
		if(m_related_uri == null) {
			// Built from the file on first use and cached for later calls.
			m_related_uri = m_content_file.toURI();
		}
		return m_related_uri;
	};

	/**
	 * 本コンテンツのタイトル
	 */
	public String getTitle() {
		return m_content_file.getName();
	};

	/**
	 * 本コンテンツのユーザID
	 */
	public String getUserName() {
		// 無し
		return null;
	};
	
	/**
	 * ユーザのホームページに相当するURI
	 */
	public URI getUserRelatedURI() {
		// 無し
		return null;
	};
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Any subclass instance qualifies, so an image content and another subclass for the same
		// absolute path compare equal.
		if (obj instanceof SsxMusicContentPluginBase) {
			SsxMusicContentPluginBase other = (SsxMusicContentPluginBase)obj;
			return other.getID().equals(this.getID());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same ID string as equals, so equal contents get equal hash codes.
		return this.getID().hashCode();
	}
	
	public int compareTo(SsxMusicContentPluginBase image) {
		// Plain string order of absolute paths, for example "/music/a.png" sorts before
		// "/music/b.png".
		return this.getID().compareTo(image.getID());
	}
	
	protected final SsxMusicServicePlugin m_service_plugin;		// 各プラグインへの参照をもたせる必要あり
	protected final File m_content_file;
	protected URI m_related_uri = null;
	protected String m_orignal_path = null;
	
	
	/**
	 * Package-private with no initial value, so it stays null until setAlbum_info is called.
	 */
	MusicAlbumInfo album_info;
	/**
	 * Both range bounds start at 0, and the setters store any value exactly as given.
	 */
	private long play_range_L;
	private long play_range_R;
	
	public MusicAlbumInfo getAlbum_info() {
		return album_info;
	}
	public void setAlbum_info(MusicAlbumInfo album_info) {
		this.album_info = album_info;
	}
	
	public long getPlay_range_L() {
		return play_range_L;
	}
	public void setPlay_range_L(long play_range_L) {
		this.play_range_L = play_range_L;
	}
	
	public long getPlay_range_R() {
		return play_range_R;
	}
	public void setPlay_range_R(long play_range_R) {
		this.play_range_R = play_range_R;
	}
	
	
	
}
