/*
 * Runs the Picasa plugin through console commands against a server reset before each test with two
 * users, two albums, three photos and two comments. Menus find a user by e-mail or photos by
 * keyword; search, comments, related, save and open then act on the numbered results. Photo uris
 * join the album page with the photo id, and comment uris join the photo feed with the comment id.
 */
package chronology.Services.Picasa;

import static chronology.ConsoleRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chronology.StandInRun;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebServiceStandIn;

class PicasaServicePluginTest {
  /**
   * Album page of the first album; each content uri appends # and the photo id.
   */
  static final String ALBUM="http://picasaweb.google.com/alice/5001";
  /**
   * Prefix of comment uris, followed by the photo id, /commentid/ and the comment id.
   */
  static final String PHOTO_FEED="http://picasaweb.google.com/data/feed/api/user/alice/albumid/5001/photoid/";
  @TempDir
  Path folder;
  /**
   * Replaced per test, and again inside the paging test, which restarts it with other rows.
   */
  WebServiceStandIn server;

  @BeforeEach
  void start() throws Exception {
    server=StandInRun.start(folder,
      "user | alice | Alice Archer | alice@example.com", "user | bob | Bob Baker | bob@example.com",
      "album | 5001 | alice | Summer | By the sea", "album | 5002 | alice | Winter | Snow",
      "photo | 1001 | alice | 5001 | Beach | Sunny beach | sea, sand | 2010-08-15 10:30:00 | 2010-08-20 09:00:00",
      "photo | 1002 | alice | 5001 | Boats | Boats at the harbour | sea, boat | 2010-08-16 18:45:00 | 2010-08-20 09:05:00",
      "photo | 1003 | alice | 5002 | Snowman | Winter fun | snow | 2011-01-10 12:00:00 | 2011-01-11 12:00:00",
      "comment | c01 | 1001 | bob | 2010-08-21 12:00:00 | Lovely light", "comment | c02 | 1002 | guest | 2010-08-22 12:00:00 | Nice boats");
  }

  @AfterEach
  void stop() {
    server.stop();
  }

  static String photo(int number, String id, String date, String title) {
    return "content "+number+" "+date+" - "+date+" title="+title+" user=Alice Archer uri="+ALBUM+"#"+id+" thumbnail=48x36\n";
  }

  @Test
  void theEMailMenuGivesTheUsersGroupWhoseSearchListsTheirPhotosOfTheRange() throws Exception {
    // The menu takes an e-mail address but prints the account id as the group id; the photo in the
    // second album falls outside the range.
    assertEquals("group 1 User name=Alice Archer id=alice uri=http://picasaweb.google.com/alice\n"
      +photo(1, "1001", "2010-08-15 10:30:00", "Beach")+photo(2, "1002", "2010-08-16 18:45:00", "Boats")+"search done\n",
      run("menu Picasa 1 alice@example.com", "search 1 2010-01-01 2010-12-31"));
  }

  @Test
  void theKeywordMenuGivesAGroupWhoseSearchListsTheMatchingPhotos() throws Exception {
    assertEquals("group 1 Keyword name=harbour id=harbour uri=null\n"+photo(1, "1002", "2010-08-16 18:45:00", "Boats")+"search done\n",
      run("menu Picasa 2 harbour", "search 1 2010-01-01 2011-12-31"));
  }

  @Test
  void commentsComeWithTheirLinks() throws Exception {
    // A single-day range picks only the beach photo; its comment prints the commenter's display
    // name and the built uri.
    String out=run("menu Picasa 1 alice", "search 1 2010-08-15 2010-08-15", "comments 1");
    assertTrue(out.endsWith("comment Bob Baker: Lovely light uri="+PHOTO_FEED+"1001/commentid/c01\ncomments done\n"), out);
  }

  @Test
  void aCommentByAnAuthorWithoutAUriIsListed() throws Exception {
    // guest has no user row, so the comment prints the raw author name.
    String out=run("menu Picasa 1 alice", "search 1 2010-08-16 2010-08-16", "comments 1");
    assertTrue(out.endsWith("comment guest: Nice boats uri="+PHOTO_FEED+"1002/commentid/c02\ncomments done\n"), out);
  }

  @Test
  void relatedGivesTheUserAlbumAndTagGroupsAndTheAlbumsSearchListsItsPhotos() throws Exception {
    // The related user group is keyed by e-mail address, unlike the menu's account id, and the
    // album search continues the numbering at content 2.
    String out=run("menu Picasa 2 sand", "search 1 2010-01-01 2011-12-31", "related 1", "search 3 2010-01-01 2011-12-31");
    assertTrue(out.contains("group 2 User name=Alice Archer id=alice@example.com uri=http://picasaweb.google.com/alice\n"
      +"group 3 Album name=Summer id=5001 uri="+ALBUM+"\ngroup 4 Keyword name=sea id=sea uri=null\ngroup 5 Keyword name=sand id=sand uri=null\n"
      +photo(2, "1001", "2010-08-15 10:30:00", "Beach")+photo(3, "1002", "2010-08-16 18:45:00", "Boats")+"search done\n"), out);
  }

  @Test
  void saveThenOpenRestoresTheGroup() throws Exception {
    // The reopened group gets number 2, and a range of the later year lists only the snowman
    // photo, as content 1 because nothing was listed earlier.
    String out=run("menu Picasa 1 alice", "save 1", "open Picasa class=user id=alice", "search 2 2011-01-01 2011-12-31");
    assertTrue(out.endsWith("class=user id=alice\ngroup 2 User name=Alice Archer id=alice uri=http://picasaweb.google.com/alice\n"
      +"content 1 2011-01-10 12:00:00 - 2011-01-10 12:00:00 title=Snowman user=Alice Archer uri=http://picasaweb.google.com/alice/5002#1003 thumbnail=48x36\nsearch done\n"), out);
  }

  @Test
  void anUnknownUserOrWordGivesNothingAndTheProgramGoesOn() throws Exception {
    // An unknown e-mail gives no group, but an unmatched keyword still makes a group whose search
    // lists nothing.
    assertEquals("no group\ngroup 1 Keyword name=nothing id=nothing uri=null\nsearch done\n",
      run("menu Picasa 1 nobody", "menu Picasa 2 nothing", "search 1 2010-01-01 2011-12-31"));
  }

  @Test
  void anAlbumOfMoreThanOnePageIsReadWhole() throws Exception {
    // Rows 2 to 102 are 101 photos titled Photo 2 to Photo 102, so reading the album whole reaches
    // content 101 with the title Photo 102.
    String[] data=new String[103];
    data[0]="user | carol | Carol | carol@example.com";
    data[1]="album | 7 | carol | Many | Many photos";
    for (int i=2; i<data.length; i++) {
      data[i]="photo | p"+(1000+i)+" | carol | 7 | Photo "+i+" | | | 2012-03-04 05:06:07 | 2012-03-04 05:06:07";
    }
    // The running server is stopped before restarting on the same folder with the new rows.
    server.stop();
    server=StandInRun.start(folder, data);
    // Opening an album needs the owner's user_id alongside the album id.
    String out=run("open Picasa class=album id=7 user_id=carol", "search 1 2012-01-01 2012-12-31");
    assertTrue(out.contains("content 101 ")&&out.contains("title=Photo 102 "), out);
  }
}
