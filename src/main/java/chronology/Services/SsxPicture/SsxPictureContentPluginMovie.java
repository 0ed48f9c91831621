/*
 * Represents one movie file as a dated content item and turns its companion thumbnail file into
 * images for display. The start and end dates are both the taken date given at construction. The
 * service plugin locates the thumbnail file, and the xPS flag picks which lookup it uses.
 * getThumbnail shrinks that picture to fit a 120x160 box, and getImage does the same and then
 * doubles the size. Both fall back to one default image that all instances share and that is
 * loaded once from the classpath. Both also run under one static lock, so image reading and
 * scaling is serialized across all instances.
 */
package chronology.Services.SsxPicture;

import chronology.Model.MusicAlbumInfo;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.imageio.ImageIO;

/**
 * SsxPH̃vOCB
 *
 */
public class SsxPictureContentPluginMovie extends SsxPictureContentPluginBase {
    /** TuC */
    private static final int THUMBNAIL_MAX_HEIGHT = 160;
    /**
     * Together with the maximum height, this gives the 120-wide by 160-high box that pictures are
     * shrunk into while keeping their aspect ratio.
     */
    private static final int THUMBNAIL_MAX_WIDTH  = 120;
    /**
     * getImage multiplies every output size by this factor, so its result is twice the size of
     * what getThumbnail gives for the same file.
     */
    private static final int THUMBNAIL_MAGNIFICATION = 2;

    /**
     * RXgN^
     *
     * @param[in] service_plugin T[rXv
     * @param[in] movie_file     摜̃t@C
     */
    SsxPictureContentPluginMovie(SsxPictureServicePlugin service_plugin, File movie_file, Date taken_date) {
        super(service_plugin, movie_file);

        // The default image is static, so only the first construction that finds it null reads the
        // resource. If the read throws, the stack trace is printed and the field stays null, so a
        // later construction tries again.
        if (m_default_image == null) {
            try (InputStream image_input_stream = SsxPictureContentPluginMovie.class.getResourceAsStream("/chronology/Services/SsxPicture/res/image/no_thumbnail.png")) {
                m_default_image = ImageIO.read(image_input_stream);
            } catch (IOException e) {
                // TODO ERROR
                e.printStackTrace();
            }
        }

        m_taken_date = taken_date;
    }

    /**
     * Same as the first constructor, but it also sets the flag that makes both image methods look
     * up the thumbnail with getThmFilexPictStory. The first constructor leaves the flag false.
     */
    SsxPictureContentPluginMovie(SsxPictureServicePlugin service_plugin, File movie_file, Date taken_date,boolean xPS_enable) {
        super(service_plugin, movie_file);

        if (m_default_image == null) {
            try (InputStream image_input_stream = SsxPictureContentPluginMovie.class.getResourceAsStream("/chronology/Services/SsxPicture/res/image/no_thumbnail.png")) {
                m_default_image = ImageIO.read(image_input_stream);
            } catch (IOException e) {
                // TODO ERROR
                e.printStackTrace();
            }
        }

        m_taken_date = taken_date;
        m_xPS_enable=xPS_enable;
    }

    /**
     * Ă肵iқ[ܓǰtɏo͂B
     *
     * @return tj
     */
    public Date getStartDate() {
        // The start and end both return the taken date, so a movie occupies a single instant
        // rather than a span.
        return m_taken_date;
    }

    /**
     * Ă肵iI[ܓǰtɏo͂B
     *
     * @return tj
     */
    public Date getEndDate() {
        return m_taken_date;
    }

    /**
     * TŗL閾p^摜擾B
     *
     * @return TꖇB
     */
    public Image getThumbnail() {
        // result stays null unless a scaled or unscaled picture is produced; the null check after
        // the try turns it into the default image.
        Image result = null;

        // The lock is static, so reading and scaling thumbnails never overlap between any two
        // instances.
        synchronized (s_image_lock) {
            try {
                // {摜_Eshumbnail̐ݒ
                File thm_file =null;
				   if(!m_xPS_enable){
				    	thm_file = m_service_plugin.getThmFile(m_content_file);	
				        }else{
				        	thm_file = m_service_plugin.getThmFilexPictStory(m_content_file);
				        }
                

                // A missing path, a nonexistent path or a directory returns the default image at
                // once. Returning inside the synchronized block still releases the lock.
                if ((thm_file == null) || (! thm_file.exists()) || (! thm_file.isFile())) {
                    // TODO ERROR
                    return m_default_image;
                }
                // TŉfTCY̎Zo
                Image original = ImageIO.read(thm_file);

                // ImageIO.read gives null when no reader fits the file. Both sizes then become 0,
                // the unscaled branch sets result to null, and the default image is used.
                int original_width  = (original != null) ? original.getWidth(null) : 0;
                int original_height = (original != null) ? original.getHeight(null) : 0;

                int width  = original_width;
                int height = original_height;

                // Scaling happens only when a side exceeds the box. The test compares width/height
                // with 120/160 by cross-multiplying, so no division is needed. For 640x360, 102400
                // > 43200, so the width is the limit. For 300x800, 48000 < 96000, so the height is
                // the limit.
                if ((width   > THUMBNAIL_MAX_WIDTH)
                ||  (height  > THUMBNAIL_MAX_HEIGHT)) {
                    // Thumbnail̃TCYŝŁA摜k
                    if ((width * THUMBNAIL_MAX_HEIGHT) >
                        (height * THUMBNAIL_MAX_WIDTH)) {
                        // 摜̉z(H)
                        height *= THUMBNAIL_MAX_WIDTH;
                        // Multiplying before dividing keeps precision, and integer division then
                        // truncates. For example, 640x360 gives height 360*120/640 = 67 (from
                        // 67.5) and width 120.
                        height /= width;

                        width = THUMBNAIL_MAX_WIDTH;
                    } else {
                        // 摜̏c(H)
                        width *= THUMBNAIL_MAX_HEIGHT;
                        // For example, 300x800 gives width 300*160/800 = 60 and height 160.
                        width /= height;

                        height = THUMBNAIL_MAX_HEIGHT;
                    }
                    if (original != null) {
                        // Truncation can yield 0 for very thin pictures, for example 1000x5 gives
                        // height 600/1000 = 0. The result is then left null and the default image
                        // is returned.
                        if ((width > 0) && (height > 0)) {
                            // This buffer type has no alpha, and its pixels start at zero, so any
                            // transparent parts of the source come out black.
                            result = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);

                            Graphics2D g2d = (Graphics2D)result.getGraphics();
                            // The current hints are saved here so they can be put back after
                            // drawing.
                            RenderingHints old_hints = g2d.getRenderingHints();

                            g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
                            g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
                            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                            g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                            g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

                            // Draws the whole source rectangle into the smaller target rectangle,
                            // letting the bicubic interpolation hint do the resampling.
                            g2d.drawImage(original,
                                0, 0, width, height,
                                0, 0, original_width, original_height,
                                null);

                            g2d.setRenderingHints(old_hints);
                        }
                    }
                } else {
                    // Pictures that already fit the box are returned as the object ImageIO
                    // produced, with no copy.
                    result = original;
                }
            } catch (IOException e) {
                // TODO ERROR
                e.printStackTrace();
            }

            // The fallback can itself be null if the default resource failed to load.
            if (result == null) {
                result = m_default_image;
            }
        }

        return result;
    }

    /**
     * Default̃TCYŗL閾p^摜擾B
     *
     * @return 摜B
     */
    public Image getImage() {
        // Follows the same lookup and box-fitting rule as getThumbnail, but it always draws into a
        // new buffer at twice the size. A missing file is not returned early here; it falls
        // through to the scaled default image.
        Image result = null;

        synchronized (s_image_lock) {
            try {
                // {摜_Eshumbnail̐ݒ
                File thm_file =null;
    			  if(!m_xPS_enable){
               		 thm_file = m_service_plugin.getThmFile(m_content_file);
    			 }else{
    				 thm_file = m_service_plugin.getThmFilexPictStory(m_content_file);
    			}
                

                // Unlike getThumbnail, a bad path skips the block, leaving result null for the
                // default branch below.
                if ((thm_file != null) && thm_file.exists() && thm_file.isFile()) {
                    Image original = ImageIO.read(thm_file);

                    int original_width  = (original != null) ? original.getWidth(null) : 0;
                    int original_height = (original != null) ? original.getHeight(null) : 0;

                    int width  = original_width;
                    int height = original_height;

                    if ((width   > THUMBNAIL_MAX_WIDTH)
                    ||  (height  > THUMBNAIL_MAX_HEIGHT)) {
                        // THUMBNAIL̃TCYŝŁA摜k
                        if ((width * THUMBNAIL_MAX_HEIGHT) >
                            (height * THUMBNAIL_MAX_WIDTH)) {
                            // 摜̉z(H)
                            height *= THUMBNAIL_MAX_WIDTH;
                            height /= width;

                            width = THUMBNAIL_MAX_WIDTH;
                        } else {
                            // 摜̏c(H)
                            width *= THUMBNAIL_MAX_HEIGHT;
                            width /= height;

                            height = THUMBNAIL_MAX_HEIGHT;
                        }
                        if (original != null) {
                            if ((width > 0) && (height > 0)) {
                                // For 640x360, the box fit gives 120x67, which is drawn at
                                // 240x134.
                                result = new BufferedImage(width * THUMBNAIL_MAGNIFICATION, height * THUMBNAIL_MAGNIFICATION, BufferedImage.TYPE_3BYTE_BGR);

                                Graphics2D g2d = (Graphics2D)result.getGraphics();
                                RenderingHints old_hints = g2d.getRenderingHints();

                                g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                                g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
                                g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
                                g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                                g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                                g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

                                g2d.drawImage(original,
                                    0, 0, width * THUMBNAIL_MAGNIFICATION, height * THUMBNAIL_MAGNIFICATION,
                                    0, 0, original_width, original_height,
                                    null);

                                g2d.setRenderingHints(old_hints);
                            }
                        }
                    } else {
                        // Pictures that fit the box are also redrawn at double size, for example
                        // 100x80 becomes 200x160. So this method never returns the object ImageIO
                        // read.
                        if (original != null) {
                            if ((original_width > 0) && (original_height > 0)) {
                                result = new BufferedImage(original_width * THUMBNAIL_MAGNIFICATION, original_height * THUMBNAIL_MAGNIFICATION, BufferedImage.TYPE_3BYTE_BGR);

                                Graphics2D g2d = (Graphics2D)result.getGraphics();
                                RenderingHints old_hints = g2d.getRenderingHints();

                                g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                                g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
                                g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
                                g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                                g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                                g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

                                g2d.drawImage(original,
                                    0, 0, original_width * THUMBNAIL_MAGNIFICATION, original_height * THUMBNAIL_MAGNIFICATION,
                                    0, 0, original_width, original_height,
                                    null);

                                g2d.setRenderingHints(old_hints);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // TODO ERROR
                e.printStackTrace();
            }

            // The default image is doubled in the same way. If it never loaded, or has no positive
            // size, the method returns null.
            if ((result == null) && (m_default_image != null)) {
                int width  = m_default_image.getWidth(null);
                int height = m_default_image.getHeight(null);

                if ((width > 0) &&
                    (height > 0)) {
                    result = new BufferedImage(width * THUMBNAIL_MAGNIFICATION, height * THUMBNAIL_MAGNIFICATION, BufferedImage.TYPE_3BYTE_BGR);

                    Graphics2D g2d = (Graphics2D)result.getGraphics();
                    RenderingHints old_hints = g2d.getRenderingHints();

                    g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
                    g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
                    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                    g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                    g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                    g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

                    g2d.drawImage(m_default_image,
                        0, 0, width * THUMBNAIL_MAGNIFICATION, height * THUMBNAIL_MAGNIFICATION,
                        0, 0, width, height,
                        null);

                    g2d.setRenderingHints(old_hints);
                }
            }
        }

        return result;
    }

    /**
     * ɉꍇ́AAbăogΏۂIB
     *
     * @return Ablogey[WID
     */
    public MusicAlbumInfo getAlbum_info() {
        // Movies carry no album information, so this is always null.
        return null;
    }

    /**
     * tڂɍBBlogţj
     *
     * @return \܂ňړOԁi~bԁj
     */
    public long getPlay_range_L() {
        // Both play-range bounds are fixed at 0 for movies.
        return 0;
    }

    /**
     * tڂɍBBlogey[ր؂BBlogţjAԖhbgj
     *
     * @return \܂ňړOԁi~bԁj
     */
    public long getPlay_range_R() {
        // Returns 0 as well, so the range spans nothing.
        return 0;
    }

    /**
     * This is static so that every instance of the class shares one lock.
     */
    private static final Object s_image_lock = new Object();

    /**
     * This is shared by all instances and written only by the constructors.
     */
    private static Image m_default_image = null;

    private final Date m_taken_date;

	/**
	 * When false, the thumbnail is looked up with getThmFile; the four-argument constructor can
	 * set it to true.
	 */
	private boolean m_xPS_enable=false;
}
