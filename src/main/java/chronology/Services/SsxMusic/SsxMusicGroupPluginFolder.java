/*
 * A search group for the music service whose select word encodes the filter: "artist:" or "genre:"
 * followed by a value, or a word without a prefix such as "" or "AllLibrary". searchContents
 * returns an iterator that yields one batch. That batch is whatever the service plugin's
 * getContentsBySsx returns for the date range and the select word, after which the iterator ends.
 * getPersistentData records the class ID, the plugin ID and any artist or genre value. Both icons
 * are loaded lazily from the classpath and cached.
 */
package chronology.Services.SsxMusic;

import chronology.DefineValue;
import chronology.ServicePlugin.ContentPluginIF;
import chronology.ServicePlugin.GroupPluginIF;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class SsxMusicGroupPluginFolder implements GroupPluginIF {
	/**
	 * 検索結果列挙処理
	 */
	private class SsxMusicGroupPluginFolderIterator implements Iterator<Set<ContentPluginIF>> {
		SsxMusicGroupPluginFolderIterator(File folder, Date begin, Date end) {
			m_begin = begin;
			m_end = end;
		}
		
		// 読み込みが完了したら終了とする
		public boolean hasNext() {
			// The iterator yields one batch only; hasNext turns false once next has fetched it.
			return !mb_search_hdd;
		}

		public Set<ContentPluginIF> next() {
			// Stays null on a second call, which assertions would reject.
			Set<ContentPluginIF> result = null;
			if(mb_search_hdd) {
				// 2回め以降は無し
				assert(false);
			} else {
				// 最初の1回のみ検索結果を返す
				Set<SsxMusicContentPluginBase> contents = m_service_plugin.getContentsBySsx(m_begin, m_end, m_select_word);		// キャッシュから読み込み
				// The copy keeps the order returned by the service, widens the element type to
				// ContentPluginIF, and gives the caller a set separate from the service's.
				result = new LinkedHashSet<>(contents);
				mb_search_hdd = true;
			}
			return result;
		}

		public void remove() {
		}
		
		private final Date m_begin;
		private final Date m_end;
		private boolean mb_search_cache = false;
		private boolean mb_search_hdd = false;		// 読み込みが完了したか
	}
	
	/**
	 * Returns the same value that getPersistentData stores under the class key.
	 */
	static String getClassID() {
		return CLASS_ID;
	}
	
	SsxMusicGroupPluginFolder(SsxMusicServicePlugin service_plugin, String select_word) {
		m_select_word = select_word;
		m_service_plugin = service_plugin;
	}

	/**
     * グループの種類を示す文字列
     */
	public String getGroupKindName(Locale locale) {
		// The bundle is looked up on every call for the given locale; ResourceBundle throws
		// MissingResourceException if the bundle or the key is absent.
		ResourceBundle resource_bundle = ResourceBundle.getBundle(SsxMusicCommon.LANGUAGE_RESOURCE, locale);
		return resource_bundle.getString(GROUP_KIND_NAME_STRING_KEY);
	}
	
	/**
     * グループのアイコン画像(未選択状態)
     */
	public Image getNormalIcon() {
		// Read once and cached; if the read fails, the field stays null and the load is retried on
		// the next call.
		if(m_normal_icon == null) {
			try (InputStream image_input_stream = SsxMusicGroupPluginFolder.class.getResourceAsStream(GROUP_ICON_RESOURCE_NORMAL)) {
				m_normal_icon = ImageIO.read(image_input_stream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return m_normal_icon;
	}

	/**
     * グループのアイコン画像(選択状態)
     */
	public Image getFocusIcon() {
		if(m_focus_icon == null) {
			try (InputStream image_input_stream = SsxMusicGroupPluginFolder.class.getResourceAsStream(GROUP_ICON_RESOURCE_FOCUS)) {
				m_focus_icon = ImageIO.read(image_input_stream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return m_focus_icon;
	}
	
	/**
	 * プラグインID
	 */
	public String getID() {
		// The ID does not depend on the select word, so every instance, whatever its filter,
		// reports the same ID and name.
		return DefineValue.SERVICE_NAME_SSX_MUSIC;
	}

	/**
	 * プラグインID(表示用の名前)
	 */
	public String getName() {
		return DefineValue.SERVICE_NAME_SSX_MUSIC;
	}

	/**
	 * 永続化データ
	 */
	public Map<String, String> getPersistentData() {
		// A TreeMap keeps the keys in sorted order.
		Map<String, String> result = new TreeMap<String, String>();
		result.put(SsxMusicCommon.GROUP_CLASS_KEY, CLASS_ID);
		result.put(SsxMusicCommon.GROUP_ID_KEY, this.getID());
		// The artist or genre is kept under the keys that createGroupPlugin restores it from.
		if (m_select_word.startsWith("artist:")) {
			result.put("select_artist", m_select_word.substring("artist:".length()));
		} else if (m_select_word.startsWith("genre:")) {
			result.put("select_genre", m_select_word.substring("genre:".length()));
		}
		// Callers get a read-only view of the map.
		return Collections.unmodifiableMap(result);
	}

	/**
	 * 本コンテンツと関連するURIを返す
	 */
	public URI getRelatedURI() {
		// 無し
		return null;
	}

	
	/**
	 * グループ内検索を行い、イテレータを作成する
	 */
	public Iterator<Set<ContentPluginIF>> searchContents(Date begin, Date end) {
		// Each call makes a fresh iterator, so every search queries the service again.
		return new SsxMusicGroupPluginFolderIterator(m_folder, begin, end);
	}

	private final File m_folder = null;				// 対応するフォルダ
	private final String m_select_word;
	
	private final SsxMusicServicePlugin m_service_plugin;		// 各プラグインへの参照をもたせる必要あり
	
	private Image m_normal_icon = null;			// 通常時のアイコン
	private Image m_focus_icon = null;			// 選択時のアイコン
	
	// リソース
	private static final String GROUP_ICON_RESOURCE_NORMAL = "/chronology/Services/SsxMusic/res/image/Button_local_Nr.png";
	private static final String GROUP_ICON_RESOURCE_FOCUS = "/chronology/Services/SsxMusic/res/image/Button_local_Hi.png";
	private static final String GROUP_KIND_NAME_STRING_KEY = "Folder";
	/**
	 * Same text as the group kind name key, but used as the class identifier in persistent data.
	 */
	private static final String CLASS_ID = "Folder";
}
