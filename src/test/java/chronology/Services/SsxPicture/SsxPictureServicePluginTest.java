/*
 * Tests the SsxPhoto plugin, which merges several sources into one search: pictures under the
 * chosen folder, photos listed in a catalogue, movies with thumbnails from a catalogued folder,
 * and dated scrapbook pages. Each test builds these under a temporary root and points the
 * chronology.catalogue property at the catalogue, clearing it afterwards. The group always has the
 * name and id SsxPhoto; only its uri follows the folder given on the menu or set as MyPicture's
 * folder path.
 */
package chronology.Services.SsxPicture;

import static chronology.ConsoleRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(value=20, threadMode=Timeout.ThreadMode.SEPARATE_THREAD)
class SsxPictureServicePluginTest {
  @TempDir
  Path root;
  /**
   * The pictures folder, holding a.jpg and sub/b.jpg.
   */
  Path pictures;

  @BeforeEach
  void companionData() throws Exception {
    Path jpeg=Path.of("src/test/resources/pictures/exif.jpg");
    pictures=Files.createDirectories(root.resolve("pictures/sub"));
    Files.copy(jpeg, pictures.resolve("b.jpg"));
    // createDirectories returned the sub folder, so its parent becomes the pictures folder.
    pictures=pictures.getParent();
    Files.copy(jpeg, pictures.resolve("a.jpg"));
    // trip.mp4 has a thumbnail file under thumb; nothumb.mp4 has none and must not be listed.
    Path movies=Files.createDirectories(root.resolve("movies/thumb")).getParent();
    Files.copy(jpeg, movies.resolve("thumb/trip.thm"));
    Files.write(movies.resolve("trip.mp4"), new byte[0]);
    Files.write(movies.resolve("nothumb.mp4"), new byte[0]);
    // Both movies share one modification time, which is the date their contents carry.
    long taken=Timestamp.valueOf("2010-07-04 12:00:00").getTime();
    movies.resolve("trip.mp4").toFile().setLastModified(taken);
    movies.resolve("nothumb.mp4").toFile().setLastModified(taken);
    Path scrapbook=Files.createDirectories(root.resolve("scrapbook/2010"));
    // The page's printed date matches the digits of its file name.
    Files.copy(jpeg, scrapbook.resolve("page-20100704120000.jpg"));
    // Photo rows give a path, a timestamp and further fields; party.jpg is never created, so it
    // prints thumbnail=none.
    Path catalogue=Files.writeString(root.resolve("catalogue.txt"), String.join("\n",
      "xpictstory | "+movies, "xscrapbook | "+root.resolve("scrapbook"),
      "photo | "+jpeg.toAbsolutePath()+" | 2010/08/15 10:30:00 | "+jpeg.toAbsolutePath()+" | false",
      "photo | "+root.resolve("party.jpg")+" | 2011/12/24 20:00:00 |  | true"));
    System.setProperty("chronology.catalogue", catalogue.toString());
  }

  @AfterEach
  void forgetCatalogue() {
    System.clearProperty("chronology.catalogue");
  }

  @Test
  void theFolderMenuGivesOneGroupAtMyPicturesFolderOrAtTheGivenPath() throws Exception {
    // The MyPicture setting echoes its pair; the bare menu uses that folder, and a menu with a
    // path uses the path.
    String out=run("setting MyPicture FolderPath="+pictures, "menu SsxPhoto 1", "menu SsxPhoto 1 "+pictures.resolve("sub"));
    assertEquals("FolderPath="+pictures+"\ngroup 1 Folder name=SsxPhoto id=SsxPhoto uri="+pictures.toFile().toURI()+"\n"
      +"group 2 Folder name=SsxPhoto id=SsxPhoto uri="+pictures.resolve("sub").toFile().toURI()+"\n", out);
  }

  @Test
  void searchGivesCompanionPhotosFolderPicturesAndMoviesWithThumbnailsThenEnds() throws Exception {
    // One yearly range gathers every source: the scrapbook page, the catalogue photo with an empty
    // user, both folder pictures by EXIF date, and the movie with a thumbnail.
    String out=run("menu SsxPhoto 1 "+pictures, "search 1 2010-01-01 2010-12-31");
    assertTrue(out.contains("2010-07-04 12:00:00 - 2010-07-04 12:00:00 title=page-20100704120000.jpg user=x-ScrapBook"), out);
    assertTrue(out.contains("2010-08-15 10:30:00 - 2010-08-15 10:30:00 title=exif.jpg user= "), out);
    assertTrue(out.contains("2010-05-06 07:08:09 - 2010-05-06 07:08:09 title=a.jpg user= "), out);
    assertTrue(out.contains("title=b.jpg"), out);
    assertTrue(out.contains("2010-07-04 12:00:00 - 2010-07-04 12:00:00 title=trip.mp4 user=x-Pict Story uri="+root.resolve("movies/trip.mp4").toFile().toURI()+" thumbnail=32x24"), out);
    assertFalse(out.contains("nothumb.mp4"), out);
    // party.jpg is dated in the next year, so this search leaves it out.
    assertFalse(out.contains("party.jpg"), "a photo of another year: "+out);
    assertTrue(out.endsWith("search done\n"), out);
  }

  @Test
  void theCompanionsPhotosAreChosenByYear() throws Exception {
    // With a later-year range the sub folder contributes nothing, and only the catalogue's
    // party.jpg of that year is listed.
    String out=run("menu SsxPhoto 1 "+pictures.resolve("sub"), "search 1 2011-01-01 2011-12-31");
    assertEquals("group 1 Folder name=SsxPhoto id=SsxPhoto uri="+pictures.resolve("sub").toFile().toURI()+"\n"
      +"content 1 2011-12-24 20:00:00 - 2011-12-24 20:00:00 title=party.jpg user=x-ScrapBook uri="+root.resolve("party.jpg").toFile().toURI()+" thumbnail=none\n"
      +"search done\n", out);
  }

  @Test
  void relatedBeforeAnySsxPhotoSettingEndsWithNoGroup() throws Exception {
    // related 2 prints no group, and services still runs afterwards.
    String out=run("menu SsxPhoto 1 "+pictures.resolve("sub"), "search 1 2010-05-01 2010-05-31", "related 2", "services");
    assertTrue(out.contains("content 2 2010-05-06 07:08:09 - 2010-05-06 07:08:09 title=b.jpg"), out);
    assertTrue(out.contains("search done\nno group\n5000 MyPicture"), out);
  }

  @Test
  void saveThenOpenRestoresTheGroupAtMyPicturesFolder() throws Exception {
    String out=run("setting MyPicture FolderPath="+pictures, "menu SsxPhoto 1", "save 1", "open SsxPhoto class=Folder id=SsxPhoto");
    assertTrue(out.endsWith("class=Folder id=SsxPhoto\ngroup 2 Folder name=SsxPhoto id=SsxPhoto uri="+pictures.toFile().toURI()+"\n"), out);
  }

  @Test
  void aPictureNoReaderTakesHasNoThumbnailOrImage() throws Exception {
    // A text file with a .jpg name is still listed by its file time, but with no thumbnail, and
    // image 2 prints none.
    Files.writeString(pictures.resolve("bad.jpg"), "not a picture");
    pictures.resolve("bad.jpg").toFile().setLastModified(Timestamp.valueOf("2010-05-20 12:00:00").getTime());
    String out=run("menu SsxPhoto 1 "+pictures, "search 1 2010-05-20 2010-05-20", "image 2");
    assertTrue(out.contains("content 2 2010-05-20 12:00:00 - 2010-05-20 12:00:00 title=bad.jpg user= uri="+pictures.resolve("bad.jpg").toFile().toURI()+" thumbnail=none\n"), out);
    assertTrue(out.endsWith("search done\nnone\n"), out);
  }

  @Test
  void withoutMyPicturesFolderTheFolderMenuAndTheFolderListAreEmpty() throws Exception {
    // A setting command with no pairs prints an empty line and leaves no folder, so the menu gives
    // no group and getFolders is empty.
    assertEquals("\nno group\n", run("setting MyPicture", "menu SsxPhoto 1"));
    assertEquals(List.of(), new SsxPictureServicePlugin().getFolders());
  }
}
