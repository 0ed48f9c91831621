/*
 * Wraps one image file as a timeline content and produces scaled-down copies of it for display.
 * The start and end dates are both the taken date given at construction, and the music and
 * playback getters return fixed empty values. getThumbnail uses the Exif data's own thumbnail when
 * Exif data was supplied and it yields one; otherwise it decodes the file. Both getThumbnail and
 * getImage shrink an image that is too big to fit a fixed box, keeping its aspect ratio, and
 * return smaller images as decoded. All decoding and scaling, across every instance, runs under
 * one shared lock.
 */
package chronology.Services.MyPicture;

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

// 画像ファイル向けのコンテンツプラグインです。
public class MyPictureContentPluginImage extends MyPictureContentPluginBase {
  // 画像ごとの範囲を開始日/終了日ともに撮影日とします。
  public Date getStartDate() {
    // Start and end are the same value, so each image covers a single instant on the timeline.
    return m_taken_date;
  }
  public Date getEndDate() {
    return m_taken_date;
  }
  
  // MyMusicのAlbum情報を取得します。(画像には存在しない)
  public MusicAlbumInfo getAlbum_info() {
    return null;
  }

  // 音声再生の開始位置を取得します。(一部再生機能向け)
  public long getPlay_range_L() {
    return 0;
  }
  // 音声再生の終了位置を取得します。(一部再生機能向け)
  public long getPlay_range_R() {
    return 0;
  }

  // サムネイルを取得します。
  public Image getThumbnail() {
    // Stays null when the format cannot be read, when scaling would give a zero-sized side, or
    // when reading throws.
    Image result=null;


    // The lock is static, so only one thumbnail or full image is decoded and scaled at a time in
    // the whole process.
    synchronized(s_image_lock) {
      try {
        if (m_exif_data!=null) {
          // Exif情報を取得できている場合
          result=m_exif_data.makeThumbnail();
        }
        // This also runs when Exif data exists but makeThumbnail gave null; the file is then
        // decoded in full.
        if (result==null) {
          // サムネイルを作成できない場合
          Image original=ImageIO.read(m_content_file);
          // ImageIO.read gives null when no installed reader accepts the file; returning here also
          // releases the lock.
          if (original==null) {
            // 読み込めない形式の場合
            return null;
          }
          
          // リサイズ後の解像度を計算
          int original_width=original.getWidth(null);
          int original_height=original.getHeight(null);
  
          int width=original_width;
          int height=original_height;
  
          // Only images that exceed the 120x160 box are scaled; smaller ones go to the else branch
          // unchanged.
          if ((width>THUMBNAIL_MAX_WIDTH)||(height>THUMBNAIL_MAX_HEIGHT)) {
            // Compares the aspect ratios by cross-multiplying, with no floating point. For
            // 4000x3000, 4000*160=640000 > 3000*120=360000, so width limits:
            // height=3000*120/4000=90 and the result is 120x90. Multiplying before dividing keeps
            // precision, and the division truncates.
            if (width*THUMBNAIL_MAX_HEIGHT>height*THUMBNAIL_MAX_WIDTH) {
              height*=THUMBNAIL_MAX_WIDTH;
              height/=width;
              width=THUMBNAIL_MAX_WIDTH;
            } else {
              width*=THUMBNAIL_MAX_HEIGHT;
              width/=height;
              height=THUMBNAIL_MAX_HEIGHT;
            }
            
            // A very thin image can truncate to zero, e.g. 10000x50 gives height 50*120/10000=0;
            // BufferedImage rejects zero sizes, so result then stays null.
            if ((original!=null)&&(width>0)&&(height>0)) {
              // The target has no alpha channel, so transparency in the source is not kept.
              result=new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
              Graphics2D g2d=(Graphics2D)result.getGraphics();
    
              RenderingHints old_hints=g2d.getRenderingHints();
      
              g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
              g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); 
              g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY); 
              g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
              g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
              g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
              g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
              g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
              g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
              
              // Draws the whole source rectangle into the whole target, which does the actual
              // resize.
              g2d.drawImage(original, 0, 0, width, height, 0, 0, original_width, original_height, null);
              g2d.setRenderingHints(old_hints);
            }
          } else {
            result=original;
          }
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    return result;
  }

  // 画像の実体を取得します。
  public Image getImage() {
    Image result=null;
    synchronized(s_image_lock) {
      try {
        // Same flow as getThumbnail but with the larger 540x960 box and no Exif shortcut.
        Image original=ImageIO.read(m_content_file);
        if (original==null) {
          // 読み込めない形式の場合
          return null;
        }
        // リサイズ後の解像度を計算
        int original_width=original.getWidth(null);
        int original_height=original.getHeight(null);

        int width=original_width;
        int height=original_height;

        if ((width>IMAGE_MAX_WIDTH)||(height>IMAGE_MAX_HEIGHT)) {
          // For 1920x1080, 1920*960=1843200 > 1080*540=583200, so height=1080*540/1920=303 after
          // truncation and width=540.
          if (width*IMAGE_MAX_HEIGHT>height*IMAGE_MAX_WIDTH) {
            height*=IMAGE_MAX_WIDTH;
            height/=width;
            width=IMAGE_MAX_WIDTH;
          } else {
            width*=IMAGE_MAX_HEIGHT;
            width/=height;
            height=IMAGE_MAX_HEIGHT;
          }
          
          if ((original!=null)&&(width>0)&&(height>0)) {
            result=new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g2d=(Graphics2D)result.getGraphics();
  
            RenderingHints old_hints=g2d.getRenderingHints();
      
            g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); 
            g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY); 
            g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);
            
            g2d.drawImage(original, 0, 0, width, height, 0, 0, original_width, original_height, null);
            g2d.setRenderingHints(old_hints);
            }
        } else {
          result=original;
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    return result;
  }
  
  /**
   * Both boxes are taller than wide; each limits width and height separately.
   */
  private static final int THUMBNAIL_MAX_WIDTH=120;
  private static final int THUMBNAIL_MAX_HEIGHT=160;
  private static final int IMAGE_MAX_WIDTH=540;
  private static final int IMAGE_MAX_HEIGHT=960;
  

  // 画像の読み込み・縮小を行う際にロックに使用します。
  private static final Object s_image_lock=new Object();

  private final Date m_taken_date;
  /**
   * Null when the three-argument constructor was used, which sends getThumbnail straight to
   * decoding the file.
   */
  private final ExifData m_exif_data;

  // サービスプラグイン、ファイル、撮影日を指定して画像向けのコンテンツプラグインを構築します。
  MyPictureContentPluginImage(MyPictureServicePlugin service_plugin, File image_file, Date taken_date) {
    super(service_plugin, image_file);
    m_taken_date=taken_date;
    // Without Exif data every thumbnail is built from the image file itself.
    m_exif_data=null;
  }

  // サービスプラグイン、ファイル、撮影日、Exifデータを指定して画像向けのコンテンツプラグインを構築します。
  MyPictureContentPluginImage(MyPictureServicePlugin service_plugin, File image_file, Date taken_date, ExifData exif_data) {
    super(service_plugin, image_file);
    m_taken_date=taken_date;
    m_exif_data=exif_data;
  }  
}
