/*
 * Checks ExifData on pictures read from src/test/resources/pictures relative to the working
 * directory, so the tests must run from the project root: exif.jpg must yield a taken date and a
 * 16 by 12 thumbnail, plain.jpg null for both, and a PNG written to a temporary folder must make
 * the constructor throw FileFormatException.
 */
package framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExifDataTest {
  static File picture(String name) {
    return new File("src/test/resources/pictures/"+name);
  }

  @Test
  void readsTheTakenDateInLocalTimeAndTheStoredThumbnail() throws Exception {
    ExifData exif=new ExifData(picture("exif.jpg"));
    // The expected Date is parsed in the JVM's default time zone, so this passes only when
    // analyze2 reads the stored time as local time.
    assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2010-05-06 07:08:09"), exif.analyze2());
    Image thumbnail=exif.makeThumbnail();
    assertEquals(16, thumbnail.getWidth(null));
    assertEquals(12, thumbnail.getHeight(null));
  }

  @Test
  void aJpegWithoutExifHasNoDateAndNoThumbnail() throws Exception {
    ExifData exif=new ExifData(picture("plain.jpg"));
    assertNull(exif.analyze2());
    assertNull(exif.makeThumbnail());
  }

  @Test
  void aPngIsNoFormatItReads(@TempDir Path folder) throws Exception {
    File png=folder.resolve("a.png").toFile();
    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
    assertThrows(ExifData.FileFormatException.class, () -> new ExifData(png));
  }
}
