/*
 * Wraps one image file and its taken date, which serves as both start and end date, and produces
 * two scaled images from it. A thumbnail comes from a separate thumbnail file, from EXIF data, or
 * by shrinking the decoded file to fit 120 by 160. A display image is shrunk to fit 540 by 960.
 * Decoding and scaling, except reading a thumbnail file, run under one lock shared by every
 * instance, and decoded images are cached per instance.
 */
package chronology.Services.SsxPicture;

import chronology.Model.MusicAlbumInfo;

import framework.ExifData;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * The content plugin of an image file.
 * 
 *
 */
public class SsxPictureContentPluginImage
	extends SsxPictureContentPluginBase
{
	/**
	 * With no EXIF data and no thumbnail path, getThumbnail decodes and scales the image file
	 * itself.
	 */
	SsxPictureContentPluginImage(
		SsxPictureServicePlugin		service_plugin,
		File						image_file,
		Date						taken_date)
	{	
		super(service_plugin, image_file);
		m_taken_date = taken_date;
		m_exif_data = null;
		m_orignal_file = image_file;
	}

	/**
	 * getThumbnail tries the EXIF thumbnail first and falls back to scaling the file when
	 * makeThumbnail yields null.
	 */
	SsxPictureContentPluginImage(
			SsxPictureServicePlugin		service_plugin,
			File						image_file,
			Date						taken_date,
			ExifData					exif_data)
	{	
		super(service_plugin, image_file);
		m_taken_date = taken_date;
		m_exif_data = exif_data;
		m_orignal_file = image_file;
	}

	/**
	 * With a thumbnail path, getThumbnail reads only that file and never uses EXIF data or the
	 * image file.
	 */
	SsxPictureContentPluginImage(
			SsxPictureServicePlugin		service_plugin,
			File						image_file,
			Date						taken_date,
			String						thumbnail_path)
	{	
		super(service_plugin, image_file);
		m_taken_date = taken_date;
		m_exif_data = null;
		m_thumbnail_path = thumbnail_path;
		m_orignal_file = image_file;
	}
	
	/**
	 * Get the start date of this image.
	 * @return The start date as Date of the image file.
	 */
	public Date getStartDate() {
		return m_taken_date;
	}
	
	/**
	 * Get the end date of this image.
	 */
	public Date getEndDate() {
		return m_taken_date;
	}

	/**
	 * Only a thumbnail read from the path or made from EXIF is cached in m_thumbnail_image; one
	 * scaled from the file is returned but not stored, so each later call decodes the file again.
	 */
	public Image getThumbnail() {
		
		Image result = null;
		
		if(m_thumbnail_image != null) {
			return m_thumbnail_image;
		}
		
		// On an IOException, or when no reader accepts the file, the cache stays null and null is
		// returned, so the next call tries the read again.
		if(m_thumbnail_path != null){
			try {
				File file = new File(m_thumbnail_path);
				m_thumbnail_image = ImageIO.read(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			result = m_thumbnail_image;
		}
		
		else{
			//From constructor without thumbnail path
			synchronized (s_image_lock) {
				try {
					// A non-null EXIF thumbnail is cached here and returned through the final else
					// branch.
					if (m_exif_data != null){
						m_thumbnail_image = m_exif_data.makeThumbnail();
					}
					if (m_thumbnail_image == null) {
						Image original = ImageIO.read(m_content_file);
						if (original == null) {
							return null;	// no reader for the file
						}
						
						int original_width = original.getWidth(null);
						int original_height = original.getHeight(null);
						
						final int THUMBNAIL_MAX_WIDTH = 120;
						final int THUMBNAIL_MAX_HEIGHT = 160;
						int width = original_width;
						int height = original_height;
						// An image that already fits both limits is returned as decoded, unscaled.
						if ((width <= THUMBNAIL_MAX_WIDTH)
								&& (height <= THUMBNAIL_MAX_HEIGHT)) {
							result = original;
						} else {
							// Aspect ratios are compared by cross-multiplying in integers: an
							// image wider than 120:160 is fitted to the width. For 1200 by 900,
							// 1200*160 = 192000 exceeds 900*120 = 108000, so height becomes
							// 900*120/1200 = 90 and width 120.
							if (width * THUMBNAIL_MAX_HEIGHT > height * THUMBNAIL_MAX_WIDTH) {
								height *= THUMBNAIL_MAX_WIDTH;
								height /= width;
								width = THUMBNAIL_MAX_WIDTH;
							} else {
								width *= THUMBNAIL_MAX_HEIGHT;
								width /= height;
								height = THUMBNAIL_MAX_HEIGHT;
							}
							
							// Integer division can shrink the short side of a very thin image to
							// 0; then nothing is drawn and null is returned.
							if (original != null && width > 0 && height > 0) {
								try {
									// The scaled copy is drawn into a new three-byte BGR buffer
									// with quality and bicubic interpolation hints.
									result = new BufferedImage(width, height,
											BufferedImage.TYPE_3BYTE_BGR);
									Graphics2D g2d = (Graphics2D) result.getGraphics();
									RenderingHints old_hints = g2d
											.getRenderingHints();
									g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
											RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
									g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
											RenderingHints.VALUE_ANTIALIAS_ON);
									g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
											RenderingHints.VALUE_COLOR_RENDER_QUALITY);
									g2d.setRenderingHint(RenderingHints.KEY_DITHERING,
											RenderingHints.VALUE_DITHER_ENABLE);
									g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
											RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
									g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
											RenderingHints.VALUE_RENDER_QUALITY);
									g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
											RenderingHints.VALUE_INTERPOLATION_BICUBIC);
									g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
											RenderingHints.VALUE_FRACTIONALMETRICS_ON);
									g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
											RenderingHints.VALUE_STROKE_NORMALIZE);
									g2d.drawImage(original, 0, 0, width, height,
											0, 0, original_width, original_height,
											null);
									g2d.setRenderingHints(old_hints);
									g2d.dispose();
								} catch (Exception e) {
									e.printStackTrace();
								}
						}
						}
					} else {
						result = m_thumbnail_image;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Get image, scaled down to fit the maximum size.
	 */
	public Image getImage() {
		// Only the decoded original is cached; the scaled copy is rebuilt on every call.
		Image result = null;
		synchronized (s_image_lock) {
			try {
				if (m_orignal_image == null) {
					m_orignal_image = ImageIO.read(m_orignal_file);
				}
				if (m_orignal_image == null) {
					return null;	// no reader for the file
				}
				// The same fit rule as for thumbnails, with larger limits. For 4000 by 3000,
				// 4000*960 = 3840000 exceeds 3000*540 = 1620000, so height becomes 3000*540/4000 =
				// 405 and width 540.
				final int IMAGE_MAX_WIDTH = 540;
				final int IMAGE_MAX_HEIGHT = 960;

				int original_width = m_orignal_image.getWidth(null);
				int original_height = m_orignal_image.getHeight(null);

				int width = original_width;
				int height = original_height;
				if ((width <= IMAGE_MAX_WIDTH)
						&& (height <= IMAGE_MAX_HEIGHT)) {
					result = m_orignal_image;
				} else {
					if (width * IMAGE_MAX_HEIGHT > height * IMAGE_MAX_WIDTH) {
						height *= IMAGE_MAX_WIDTH;
						height /= width;
						width = IMAGE_MAX_WIDTH;
					} else {
						width *= IMAGE_MAX_HEIGHT;
						width /= height;
						height = IMAGE_MAX_HEIGHT;
					}
					
					if (m_orignal_image != null && width > 0 && height > 0) {
						result = new BufferedImage(width, height,
								BufferedImage.TYPE_3BYTE_BGR);
						Graphics2D g2d = (Graphics2D) result.getGraphics();
						RenderingHints old_hints = g2d
								.getRenderingHints();
						g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
								RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
						g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
								RenderingHints.VALUE_ANTIALIAS_ON);
						g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
								RenderingHints.VALUE_COLOR_RENDER_QUALITY);
						g2d.setRenderingHint(RenderingHints.KEY_DITHERING,
								RenderingHints.VALUE_DITHER_ENABLE);
						g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
								RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
						g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
								RenderingHints.VALUE_RENDER_QUALITY);
						g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
								RenderingHints.VALUE_INTERPOLATION_BICUBIC);
						g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
								RenderingHints.VALUE_FRACTIONALMETRICS_ON);
						g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
								RenderingHints.VALUE_STROKE_NORMALIZE);
						g2d.drawImage(m_orignal_image, 0, 0, width, height,
								0, 0, original_width, original_height,
								null);
						g2d.setRenderingHints(old_hints);
						g2d.dispose();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
		
	}

	/**
	 * A picture has no album, so null is returned and both play range bounds are zero.
	 */
	public MusicAlbumInfo getAlbum_info() {
		return null;
	}

	public long getPlay_range_L() {
		return 0;
	}

	public long getPlay_range_R() {
		return 0;
	}
	
	/**
	 * Only the file name is lowercased before the suffix test against the service's JPEG
	 * extensions, so listed extensions match only in lowercase.
	 */
	public boolean isImageFileJpeg(File file) {
		boolean result = false;
		
		String filename = file.getName().toLowerCase();
		for (String extension : SsxPictureServicePlugin.IMAGE_EXTENSIONS_JPEG) {
			if (filename.endsWith(extension)) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Static, so decoding and scaling in getImage, and in getThumbnail without a thumbnail path,
	 * run one at a time across all images.
	 */
	private static final Object		s_image_lock			= new Object();
	private final Date				m_taken_date;
	private final ExifData			m_exif_data;
	/**
	 * Set only by the constructor that takes a thumbnail path.
	 */
	private String					m_thumbnail_path		= null;
	private Image					m_thumbnail_image		= null;
	private Image					m_orignal_image			= null;
	/**
	 * Always the same file as m_content_file; getImage decodes from it.
	 */
	private File					m_orignal_file			= null;
}
