/*
 * Drives the Flickr plugin through typed console commands against a server loaded once with users,
 * albums, photos and a comment, and compares the printed groups and contents. Menu options pick a
 * group by tag, user name, keyword or tag ranking; search lists that group's photos in a date
 * range; comments, related, save and open act on earlier numbered results. Group and content
 * numbers count up across one run, so each expected line carries the position it gets in that run.
 * The last tests call FlickrImageService and its resource manager directly.
 */
package chronology.Services.Flickr;

import static chronology.ConsoleRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chronology.Services.Flickr.ImageService.PhotoInfo;
import chronology.Services.Flickr.ImageService.PhotoInfoQuery;
import chronology.Services.Flickr.ImageService.User;
import chronology.Services.Flickr.ImageService.Flickr.FlickrImageService;
import chronology.Services.Flickr.ImageService.Flickr.FlickrImageServiceResourceManager;
import chronology.StandInRun;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebServiceStandIn;

class FlickrServicePluginTest {
  /**
   * Shared by every test and set once in start, because the server holds the one data pool for the
   * class.
   */
  static WebServiceStandIn s_server;

  // Flickr's users, photos and albums live in one pool for the whole program, so every test reads
  // the same data.
  @BeforeAll
  static void start(@TempDir Path folder) throws Exception {
    // Each row's first field names its kind. In photo rows the first timestamp is the one the
    // expected content lines print, and tags are comma-separated.
    List<String> data=new ArrayList<String>(List.of(
      "user | alice | Alice Archer | alice@example.com", "user | bob | Bob Baker | bob@example.com",
      "user | carol | Carol Clark | carol@example.com",
      "album | 5001 | alice | Summer | By the sea", "album | 5002 | bob | Town | Streets",
      "photo | 1001 | alice | 5001 | Beach | Sunny beach | sea, sand | 2010-08-15 10:30:00 | 2010-08-20 09:00:00",
      "photo | 1002 | alice | 5001 | Boats | Boats at the harbour | sea, boat | 2010-08-16 18:45:00 | 2010-08-20 09:05:00",
      "photo | 1003 | bob | 5002 | Bench | A quiet park | park, sea | 2011-04-02 14:10:00 | 2011-04-03 08:00:00",
      "photo | 1004 | bob | 5002 | Tower | The old tower | city | 2011-05-02 14:10:00 | 2011-05-03 08:00:00",
      "comment | c01 | 1001 | bob | 2010-08-21 12:00:00 | Lovely light"));
    // Adds 101 photos for the third user, ids 9100 to 9200 and titles Photo 0 to Photo 100, with
    // no album or tags, so only the paging test lists them.
    for (int i=0; i<101; i++) {
      data.add("photo | 9"+(100+i)+" | carol | | Photo "+i+" | | | 2012-03-04 05:06:07 | 2012-03-04 05:06:07");
    }
    // A static @TempDir parameter on a @BeforeAll method lasts for the whole class, which matches
    // the server's lifetime.
    s_server=StandInRun.start(folder, data.toArray(new String[0]));
  }

  @AfterAll
  static void stop() {
    s_server.stop();
  }

  /**
   * Builds the expected content line: the taken time stands for both ends of the span, the uri
   * joins owner and photo id, and every photo shows a 48x36 thumbnail.
   */
  static String photo(int number, String owner, String id, String date, String title, String user) {
    return "content "+number+" "+date+" - "+date+" title="+title+" user="+user+" uri=http://www.flickr.com/photos/"+owner+"/"+id+"/ thumbnail=48x36\n";
  }

  /**
   * Fixed as contents 1 and 2; tests where a photo lands at another position rewrite the number
   * with replace.
   */
  static final String BEACH=photo(1, "alice", "1001", "2010-08-15 10:30:00", "Beach", "Alice Archer");
  static final String BOATS=photo(2, "alice", "1002", "2010-08-16 18:45:00", "Boats", "Alice Archer");

  @Test
  void theTagMenuGivesAGroupWhoseSearchListsTheTaggedPhotosOfTheRange() throws Exception {
    // Three photos carry the tag sea, but the range covers only the first year, so the park photo
    // of the later year drops out and just two photos are listed.
    assertEquals("group 1 Tag name=sea id=sea uri=null\n"+BEACH+BOATS+"search done\n", run("menu Flickr 1 sea", "search 1 2010-01-01 2010-12-31"));
  }

  @Test
  void theKeywordMenuGivesAGroupWhoseSearchListsPhotosWithTheWord() throws Exception {
    // Only one description holds harbour; that photo is the first content of this run, hence the
    // replace to content 1.
    assertEquals("group 1 Keyword name=harbour id=harbour uri=null\n"+BOATS.replace("content 2", "content 1")+"search done\n",
      run("menu Flickr 3 harbour", "search 1 2010-01-01 2011-12-31"));
  }

  @Test
  void theUserMenuGivesTheNamedUsersGroupWhoseSearchListsTheirPhotos() throws Exception {
    // The menu takes the display name, space included, while the printed group id is the account
    // id.
    assertEquals("group 1 User name=Alice Archer id=alice uri=http://www.flickr.com/photos/alice/\n"+BEACH+BOATS+"search done\n",
      run("menu Flickr 2 Alice Archer", "search 1 2010-01-01 2011-12-31"));
  }

  @Test
  void theTagRankingListsAGroupForEachHotTagMostUsedFirst() throws Exception {
    // sea is on three photos, more than any other tag, so it heads the list; the assertion fixes
    // only the first two groups.
    assertTrue(run("menu Flickr 4").startsWith("group 1 Tag name=sea id=sea uri=null\ngroup 2 Tag name=sand id=sand uri=null\n"));
  }

  @Test
  void commentsListThePhotosComments() throws Exception {
    // sand matches only the beach photo, which becomes content 1; comments 1 then prints its
    // single comment under the commenter's display name.
    String out=run("menu Flickr 1 sand", "search 1 2010-01-01 2010-12-31", "comments 1");
    assertTrue(out.endsWith("comment Bob Baker: Lovely light uri=null\ncomments done\n"), out);
  }

  @Test
  void relatedGivesTheUserAlbumAndTagGroupsAndAnAlbumsSearchListsItsPhotos() throws Exception {
    // related 1 numbers the owner group 2 and the album group 3, then adds a group per tag of
    // content 1; search 3 reads that album.
    String out=run("menu Flickr 3 quiet", "search 1 2011-01-01 2011-12-31", "related 1", "search 3 2011-01-01 2011-12-31");
    assertTrue(out.contains("group 2 User name=Bob Baker id=bob uri=http://www.flickr.com/photos/bob/\ngroup 3 Album name=Town id=5002 uri=null\n"), out);
    // The tag groups are checked with contains, so their order is left open.
    assertTrue(out.contains("Tag name=park id=park")&&out.contains("Tag name=sea id=sea"), out);
    // The album's last photo must end the output as content 2.
    assertTrue(out.endsWith(photo(2, "bob", "1004", "2011-05-02 14:10:00", "Tower", "Bob Baker")+"search done\n"), out);
  }

  @Test
  void saveThenOpenRestoresEachKindOfGroup() throws Exception {
    // Three menus and one open make groups 1 to 4, save prints each group's settings, and the four
    // matching opens make groups 5 to 8.
    String out=run("menu Flickr 1 boat", "menu Flickr 2 Bob Baker", "menu Flickr 3 tower", "open Flickr class=album id=5001",
      "save 1", "save 2", "save 3", "save 4", "open Flickr class=tag id=boat", "open Flickr class=user id=bob",
      "open Flickr class=keyword id=tower", "open Flickr class=album id=5001");
    String[] lines=out.split("\n");
    assertEquals(List.of("class=tag id=boat", "class=user id=bob", "class=keyword id=tower", "class=album id=5001"), List.of(lines).subList(4, 8));
    for (int i=0; i<4; i++) {
      // Searching for a space from index 6 skips the word group and its one-digit number; in
      // 'group 5 Tag name=boat' the cut starts at index 7, so each reopened group must match its
      // original in everything but the number.
      assertEquals(lines[i].substring(lines[i].indexOf(' ', 6)), lines[i+8].substring(lines[i+8].indexOf(' ', 6)));
    }
  }

  @Test
  void anUnknownUserNameGivesNoGroupAndTheProgramGoesOn() throws Exception {
    // An unknown user name prints no group, and the next menu still numbers its group 1.
    assertEquals("no group\ngroup 1 Tag name=sea id=sea uri=null\n", run("menu Flickr 2 Nobody", "menu Flickr 1 sea"));
  }

  @Test
  void aUserWithMoreThanOnePageOfPhotosIsReadWhole() throws Exception {
    // All 101 photos must be listed: content 101 and the last title, Photo 100, both appear only
    // if every row was read.
    String out=run("open Flickr class=user id=carol", "search 1 2012-01-01 2012-12-31");
    assertTrue(out.contains("content 101 ")&&out.contains("title=Photo 100 "), out);
  }

  @Test
  void aTagSearchTagsAPhotoThatAnEarlierSearchCached() throws Exception {
    // Numbering runs across the run and the user search prints contents 1 and 2, so the beach
    // photo printed as content 3 straight after the preceding search done line comes from the
    // repeated tag search.
    String out=run("menu Flickr 2 Alice Archer", "search 1 2010-01-01 2010-12-31", "menu Flickr 1 sand",
      "search 2 2010-01-01 2010-12-31", "search 2 2010-01-01 2010-12-31");
    assertTrue(out.endsWith("search done\n"+BEACH.replace("content 1", "content 3")+"search done\n"), out);
  }

  @Test
  void listsOfAnUnknownUserOrAlbumEndEmpty() {
    // The preemptive timeout fails the test if either listing never finishes, rather than letting
    // the run hang.
    assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
      String out=run("open Flickr class=user id=nobody", "search 1 2010-01-01 2011-12-31",
        "open Flickr class=album id=9999", "search 2 2010-01-01 2011-12-31");
      // Both searches must finish with search done and print no content at all.
      assertTrue(out.endsWith("search done\n")&&!out.contains("content "), out);
    });
  }

  /**
   * Keeps the result order, so assertions check sorting as well as membership.
   */
  static List<String> ids(List<PhotoInfo> photos) {
    List<String> result=new ArrayList<String>();
    for (PhotoInfo photo : photos) {
      result.add(photo.getID());
    }
    return result;
  }

  @Test
  void theQueryConditionsReachTheSearch() {
    FlickrImageService service=new FlickrImageService();
    PhotoInfoQuery query=new PhotoInfoQuery();
    // Tag sea, a minimum taken time after the beach photo and a maximum at the end of the later
    // year leave 1002 and 1003, oldest first.
    query.addTagCondition("sea");
    query.setMinDateTakenCondition(Timestamp.valueOf("2010-08-16 00:00:00"));
    query.setMaxDateTakenCondition(Timestamp.valueOf("2011-12-31 00:00:00"));
    query.setSortType(PhotoInfoQuery.SortType.DATE_TAKEN_ASC);
    assertEquals(List.of("1002", "1003"), ids(service.searchPhotoInfos(query)));
    // Descending order with a count of one keeps only the newest match, 1003.
    query.setSortType(PhotoInfoQuery.SortType.DATE_TAKEN_DESC);
    query.setNumCondition(1);
    assertEquals(List.of("1003"), ids(service.searchPhotoInfos(query)));
    PhotoInfoQuery words=new PhotoInfoQuery();
    // A description condition alone matches only the harbour photo.
    words.setDescriptionCondition("harbour");
    assertEquals(List.of("1002"), ids(service.searchPhotoInfos(words)));
  }

  @Test
  void theResourceManagerKeepsOneObjectPerIdUntilItIsDestroyed() {
    new FlickrImageService();
    FlickrImageServiceResourceManager manager=FlickrImageServiceResourceManager.getInstance();
    // The manager hands out objects for ids the data does not hold and returns the same object for
    // the same id.
    User user=manager.getUser("dave");
    assertSame(user, manager.getUser("dave"));
    assertNotSame(user, manager.getUser("erin"));
    // destroy and removePhotoInfo drop the held object, so the next lookup for that id makes a new
    // one.
    user.destroy();
    assertNotSame(user, manager.getUser("dave"));
    PhotoInfo photo=manager.getPhotoInfo("7001");
    assertSame(photo, manager.getPhotoInfo("7001"));
    manager.removePhotoInfo("7001");
    assertNotSame(photo, manager.getPhotoInfo("7001"));
    assertSame(manager.getAlbum("8001"), manager.getAlbum("8001"));
  }
}
