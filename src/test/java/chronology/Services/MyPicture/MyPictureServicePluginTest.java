/*
 * Tests the MyPicture plugin on a temporary tree of JPEG files: setting its folder path, listing
 * folders as groups, dating pictures by EXIF data or by file time for search, saving and reopening
 * a group, and walking folders that vanish or reach the filesystem root. Commands go through
 * ConsoleRun, plus one direct walk of the plugin's search iterator.
 */
package chronology.Services.MyPicture;

import static chronology.ConsoleRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chronology.ServicePlugin.ContentPluginIF;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MyPictureServicePluginTest {
  @TempDir
  Path root;

  @BeforeEach
  void pictures() throws Exception {
    Path pictures=Path.of("src/test/resources/pictures");
    Files.createDirectory(root.resolve("sub"));
    Files.copy(pictures.resolve("exif.jpg"), root.resolve("exif.jpg"));
    Files.copy(pictures.resolve("exif.jpg"), root.resolve("sub/b.jpg"));
    Files.copy(pictures.resolve("plain.jpg"), root.resolve("plain.jpg"));
    // plain.jpg gets a known modification time because its date must come from the file; exif.jpg
    // and sub/b.jpg share the EXIF date of their source.
    root.resolve("plain.jpg").toFile().setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2011-01-02 10:00").getTime());
  }

  @Test
  void settingIgnoresAPathThatIsNoFolderAndTheFolderMenuListsTheRootsFolders() throws Exception {
    // The second setting names a file, not a folder, and is ignored, so the folder menu still
    // lists the root as group 1 and sub as group 2.
    String out=run("setting MyPicture FolderPath="+root, "setting MyPicture FolderPath="+root.resolve("plain.jpg"), "menu MyPicture 1");
    assertTrue(out.contains("group 1 Folder name="+root.getFileName()+" id="+root+" "), out);
    assertTrue(out.contains("group 2 Folder name=sub id="+root.resolve("sub")+" "), out);
  }

  @Test
  void theFolderMenuWithAPathGivesThatFolder() throws Exception {
    String out=run("menu MyPicture 1 "+root.resolve("sub"));
    // The group id is the folder path and its uri is the folder's file URI.
    assertTrue(out.startsWith("group 1 Folder name=sub id="+root.resolve("sub")+" uri="+root.resolve("sub").toFile().toURI()), out);
  }

  @Test
  void searchDatesPicturesByExifOrFileDateAndLeavesOutThoseOutsideTheRange() throws Exception {
    // Two one-day ranges: the first matches the EXIF day of exif.jpg and b.jpg, the second matches
    // only plain.jpg's file time.
    String out=run("setting MyPicture FolderPath="+root, "menu MyPicture 1 "+root, "search 1 2010-05-06 2010-05-06", "search 1 2011-01-02 2011-01-02");
    // Splitting on search done puts each search's output in its own element.
    String[] searches=out.split("search done");
    assertTrue(searches[0].contains("2010-05-06 07:08:09 - 2010-05-06 07:08:09 title=exif.jpg user=null uri="+new File(root.toFile(), "exif.jpg").toURI()+" thumbnail=16x12"), out);
    assertTrue(searches[0].contains("title=b.jpg"), out);
    assertFalse(searches[0].contains("plain.jpg"), out);
    assertTrue(searches[1].contains("2011-01-02 10:00:00 - 2011-01-02 10:00:00 title=plain.jpg user=null uri="+new File(root.toFile(), "plain.jpg").toURI()+" thumbnail=32x24"), out);
    assertFalse(searches[1].contains("exif.jpg"), out);
  }

  @Test
  void saveThenOpenGivesTheSameGroupAndPictures() throws Exception {
    // save prints class=Folder with the path as id; reopening makes group 2, and its search over
    // both years reaches at least three contents.
    String out=run("menu MyPicture 1 "+root, "save 1", "open MyPicture class=Folder id="+root, "search 2 2010-01-01 2011-12-31");
    assertTrue(out.contains("class=Folder id="+root+"\n"), out);
    assertTrue(out.contains("group 2 Folder name="+root.getFileName()+" id="+root+" "), out);
    assertTrue(out.contains("content 3 "), out);
  }

  @Test
  void aFolderHoldsNoPictureOfASiblingWhoseNameBeginsWithItsName() throws Exception {
    // sub2 has sub's name as a prefix; the later search of sub must list b.jpg and leave out
    // c.jpg.
    Files.createDirectory(root.resolve("sub2"));
    Files.copy(root.resolve("exif.jpg"), root.resolve("sub2/c.jpg"));
    String out=run("menu MyPicture 1 "+root, "search 1 2010-05-06 2010-05-06", "menu MyPicture 1 "+root.resolve("sub"), "search 2 2010-05-06 2010-05-06");
    String[] searches=out.split("search done");
    assertTrue(searches[1].contains("title=b.jpg"), out);
    assertFalse(searches[1].contains("title=c.jpg"), out);
  }

  @Test
  void folderWalksEndWithoutARootAtAFolderThatIsGoneAndAtTheFilesystemRoot() throws Exception {
    MyPictureServicePlugin service=new MyPictureServicePlugin();
    Iterator<Set<ContentPluginIF>> search=service.createGroupPlugin(Map.of("class", "Folder", "id", root.toString()))
      .searchContents(new Date(0), new Date());
    // Two steps into the walk the sub folder is deleted; the walk must still yield one more set
    // and then report that nothing is left.
    search.next();
    search.next();
    Files.delete(root.resolve("sub/b.jpg"));
    Files.delete(root.resolve("sub"));
    assertNotNull(search.next());
    assertFalse(search.hasNext());
    // With no folder set in this run, the bare folder menu gives no group.
    assertEquals("no group\n", run("menu MyPicture 1"));
    // With the folder set to the filesystem root, related 1 must end on a group for that root, so
    // the upward walk stops there.
    String out=run("setting MyPicture FolderPath=/", "menu MyPicture 1 "+root, "search 1 2010-05-06 2010-05-06", "related 1");
    assertTrue(out.endsWith(" id=/ uri=file:/\n"), out);
  }
}
