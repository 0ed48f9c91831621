/*
 * Tests the SsxMusic plugin against a text catalogue of three albums whose cover files are copies
 * of one JPEG. The catalogue path goes through the chronology.catalogue system property, set
 * before and cleared after each test. Menus choose all albums, one artist or one genre, always as
 * the single SsxMusic group, and search lists the chosen albums with their dates and play spans.
 */
package chronology.Services.SsxMusic;

import static chronology.ConsoleRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test runs on its own thread and fails after 20 seconds.
 */
@Timeout(value=20, threadMode=Timeout.ThreadMode.SEPARATE_THREAD)
class SsxMusicServicePluginTest {
  @TempDir
  Path root;
  /**
   * File URIs of the three cover copies, as the content lines print them.
   */
  String first, second, third;

  @BeforeEach
  void library() throws Exception {
    Path jpeg=Path.of("src/test/resources/pictures/plain.jpg");
    first=Files.copy(jpeg, root.resolve("first.jpg")).toFile().toURI().toString();
    second=Files.copy(jpeg, root.resolve("second.jpg")).toFile().toURI().toString();
    third=Files.copy(jpeg, root.resolve("third.jpg")).toFile().toURI().toString();
    // Row fields: kind, cover path, date with slashes, artist, genre, and two numbers printed as
    // play=first-second. Two albums share the artist Blue Lines and two the genre Jazz.
    Path catalogue=Files.writeString(root.resolve("catalogue.txt"), String.join("\n",
      "album | "+root.resolve("first.jpg")+" | 2010/03/01 | Blue Lines | Rock | 1000 | 31000",
      "album | "+root.resolve("second.jpg")+" | 2010/09/20 | Green Fields | Jazz | 0 | 30000",
      "album | "+root.resolve("third.jpg")+" | 2011/05/05 | Blue Lines | Jazz | 5000 | 35000"));
    System.setProperty("chronology.catalogue", catalogue.toString());
  }

  @AfterEach
  void forgetCatalogue() {
    System.clearProperty("chronology.catalogue");
  }

  static String album(int number, String date, String uri, String play) {
    // The title is the last segment of the cover uri, and the date prints with dashes at midnight.
    return "content "+number+" "+date+" 00:00:00 - "+date+" 00:00:00 title="+uri.substring(uri.lastIndexOf('/')+1)
      +" user=null uri="+uri+" thumbnail=32x24 play="+play+"\n";
  }

  @Test
  void theFolderMenuListsAllAlbumsOfTheRangesYears() throws Exception {
    // The range covers one month of the first year, yet both albums of that year are listed, while
    // the album of the next year is not.
    assertEquals("group 1 Folder name=SsxMusic id=SsxMusic uri=null\n"
      +album(1, "2010-03-01", first, "1000-31000")+album(2, "2010-09-20", second, "0-30000")+"search done\n",
      run("menu SsxMusic 3", "search 1 2010-06-01 2010-06-30"));
  }

  @Test
  void selectGivesTheArtistsAlbums() throws Exception {
    // Menu 2 takes the artist; its two albums come from different years and both fall in the
    // range.
    assertEquals("group 1 Folder name=SsxMusic id=SsxMusic uri=null\n"
      +album(1, "2010-03-01", first, "1000-31000")+album(2, "2011-05-05", third, "5000-35000")+"search done\n",
      run("menu SsxMusic 2 Blue Lines", "search 1 2010-01-01 2011-12-31"));
  }

  @Test
  void selectGenreGivesTheGenresAlbums() throws Exception {
    assertEquals("group 1 Folder name=SsxMusic id=SsxMusic uri=null\n"
      +album(1, "2010-09-20", second, "0-30000")+album(2, "2011-05-05", third, "5000-35000")+"search done\n",
      run("menu SsxMusic 1 Jazz", "search 1 2010-01-01 2011-12-31"));
  }

  @Test
  void saveThenOpenKeepsTheArtistOrGenre() throws Exception {
    String out=run("menu SsxMusic 2 Green Fields", "menu SsxMusic 1 Rock", "save 1", "save 2",
      "open SsxMusic class=Folder id=SsxMusic select_artist=Green Fields", "open SsxMusic class=Folder id=SsxMusic select_genre=Rock",
      "search 3 2010-01-01 2011-12-31", "search 4 2010-01-01 2011-12-31");
    String[] lines=out.split("\n");
    assertEquals("class=Folder id=SsxMusic select_artist=Green Fields", lines[2]);
    assertEquals("class=Folder id=SsxMusic select_genre=Rock", lines[3]);
    assertEquals(album(1, "2010-09-20", second, "0-30000")+"search done\n"+album(2, "2010-03-01", first, "1000-31000")+"search done\n",
      out.substring(out.indexOf("content 1")));
  }
}
