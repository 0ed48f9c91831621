/*
 * Reads a JPEG file's metadata once in the constructor and then answers two questions from it: the
 * original shooting time and the embedded Exif thumbnail. The thumbnail needs a second read of the
 * file, because the metadata gives only the thumbnail's offset and length inside the Exif segment.
 */
package framework;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.imaging.jpeg.JpegSegmentReader;
import com.drew.imaging.jpeg.JpegSegmentType;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.ExifThumbnailDirectory;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import javax.imageio.ImageIO;

// 写真ファイルのExif情報を読み込みます。解析は metadata-extractor に任せます。
public class ExifData {
  // JPEGでないファイルやメタデータを読めないファイルに対して投げられます。
  public static class FileFormatException extends Exception {
    public FileFormatException(String message) {
      super(message);
    }
  }

  private final File m_file;
  private final Metadata m_metadata;

  public ExifData(File file) throws FileFormatException {
    m_file=file;
    try {
      // Any read or parse failure becomes FileFormatException carrying only the message, so a
      // constructed object always holds metadata.
      m_metadata=JpegMetadataReader.readMetadata(file);
    } catch (JpegProcessingException|IOException ex) {
      throw new FileFormatException(ex.getMessage());
    }
  }

  // 撮影日時(DateTimeOriginal)をローカルのタイムゾーンで取得します。ない場合はnullです。
  public Date analyze2() {
    ExifSubIFDDirectory directory=m_metadata.getFirstDirectoryOfType(ExifSubIFDDirectory.class);
    // The stored time carries no zone here, so it is read in the default zone. A missing directory
    // or tag gives null.
    return (directory!=null) ? directory.getDateOriginal(TimeZone.getDefault()) : null;
  }

  // Exifに格納されたJPEGのサムネイルを取得します。ない場合はnullです。
  public Image makeThumbnail() {
    ExifThumbnailDirectory directory=m_metadata.getFirstDirectoryOfType(ExifThumbnailDirectory.class);
    // All three values are needed to locate the bytes, and a missing one means no thumbnail.
    if ((directory==null)||(directory.getAdjustedThumbnailOffset()==null)||!directory.containsTag(ExifThumbnailDirectory.TAG_THUMBNAIL_LENGTH)) {
      return null;
    }
    try {
      // サムネイルの位置はExifのAPP1セグメントの先頭からの位置です。
      for (byte[] segment : JpegSegmentReader.readSegments(m_file, Collections.singleton(JpegSegmentType.APP1)).getSegments(JpegSegmentType.APP1)) {
        // Only an APP1 segment that begins with Exif holds the thumbnail. Other APP1 segments are
        // skipped, and if none matches, null is returned.
        if (new String(segment, 0, Math.min(4, segment.length), StandardCharsets.ISO_8859_1).equals("Exif")) {
          int offset=directory.getAdjustedThumbnailOffset();
          int length=directory.getInteger(ExifThumbnailDirectory.TAG_THUMBNAIL_LENGTH);
          // The length is clamped to the bytes left in the segment: a 5000-byte segment with
          // offset 4000 and stated length 2000 reads 1000 bytes. ImageIO.read returns null when no
          // reader accepts the bytes.
          return ImageIO.read(new ByteArrayInputStream(segment, offset, Math.min(length, segment.length-offset)));
        }
      }
    } catch (JpegProcessingException|IOException ex) {
      // 読み込めないサムネイルはないものとします。
    }
    return null;
  }
}
