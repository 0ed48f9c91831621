/*
 * Image content for this service, used as an album jacket. Its start and end dates are both the
 * single taken date. getThumbnail and getImage return the same picture and share two caches. When
 * the jacket is enabled, the picture is read lazily from the image file. Otherwise a bundled
 * placeholder image is loaded once from the classpath and returned.
 */
package chronology.Services.SsxMusic;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * SsxMusicのコンテンツプラグイン（画像）
 */
public class SsxMusicContentPluginImage extends SsxMusicContentPluginBase {
	// 画像無し時のリソース
	public static final String NO_IMAGE_RESOURCE = "/chronology/Services/SsxMusic/res/image/album_noThumbnail.png";

	/**
	 * The same file is passed to the base class as the content file and also kept in
	 * m_orignal_file for image loading.
	 */
	SsxMusicContentPluginImage(SsxMusicServicePlugin service_plugin, File image_file, Date taken_date, boolean jacket_enable) {
		super(service_plugin, image_file);
		m_taken_date = taken_date;
		m_jacket_enable = jacket_enable;
		m_orignal_file = image_file;

	};

	/**
	 * 開始日時
	 */
	public Date getStartDate() {
		return m_taken_date;
	}

	/**
	 * 終了日時
	 */
	public Date getEndDate() {
		return m_taken_date;
	}

	/**
	 * サムネイル画像の取得
	 */
	public Image getThumbnail() {
		// The thumbnail is the full-size cached image, not a scaled copy; it shares
		// m_orignal_image with getImage, so whichever runs first does the read.
		Image result = null;
		if(m_jacket_enable) {
			// まだ読み込み無し？
			if (m_orignal_image == null) {
				try {
					if(m_orignal_file != null) {
						// ファイルを読み込む
						if(m_orignal_file.exists() && m_orignal_file.isFile()) {
							// If the file is missing or not a regular file, or ImageIO finds no
							// reader, the cache stays null, this returns null, and the next call
							// tries again.
							m_orignal_image = ImageIO.read(m_orignal_file);
						}
					}
				} catch (IOException e) {
					// A read failure is printed and null is returned; the cache is not set, so the
					// read is retried on the next call.
					e.printStackTrace();
				}
			}
			result = m_orignal_image;
		} else {
			// ジャケットデータがない場合はデフォルトのサムネイルを返す
			if(m_no_jacket_image == null) {
				// The path starts with a slash, so it is resolved from the classpath root rather
				// than relative to the package of SsxMusicServicePlugin.
				try (InputStream image_input_stream = SsxMusicServicePlugin.class
							.getResourceAsStream(NO_IMAGE_RESOURCE)) {
					m_no_jacket_image = ImageIO.read(image_input_stream);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			result = m_no_jacket_image;
		}
		return result;
	}

	/**
	 * 本体画像の取得
	 */
	public Image getImage() {
		// Same loading and caching as getThumbnail; the two methods share both image fields.
		Image result = null;
		if(m_jacket_enable) {
			// まだ読み込み無し？
			if (m_orignal_image == null) {
				try {
					if(m_orignal_file != null) {
						// ファイルを読み込む
						if(m_orignal_file.exists() && m_orignal_file.isFile()) {
							m_orignal_image = ImageIO.read(m_orignal_file);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			result = m_orignal_image;
		} else {
			// ジャケットデータがない場合はデフォルトのジャケット画像を返す
			if(m_no_jacket_image == null) {
				try (InputStream image_input_stream = SsxMusicServicePlugin.class
							.getResourceAsStream(NO_IMAGE_RESOURCE)) {
					m_no_jacket_image = ImageIO.read(image_input_stream);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			result = m_no_jacket_image;
		}
		
		return result;
	}

	private final Date m_taken_date;					// 撮影日時
	private Image m_no_jacket_image = null;		// ジャケットが無い場合に使う標準のジャケット。
	private Image m_orignal_image = null;		// イメージ本体
	private File m_orignal_file = null;			// イメージファイル
	/**
	 * The initializer value is always replaced by the constructor argument.
	 */
	private boolean m_jacket_enable = true;
}
