/*
 * Runs the YouTube plugin through console commands against a server reset before each test with
 * two users, three videos and one comment. Menus find a user's videos or videos by keyword;
 * search, comments, related, save and open act on the numbered results. Content lines keep only
 * the day of each video's first timestamp, printed at midnight.
 */
package chronology.Services.YouTube;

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

class YouTubeServicePluginTest {
  @TempDir
  Path folder;
  /**
   * Replaced per test; the paging test restarts it with its own rows.
   */
  WebServiceStandIn server;

  @BeforeEach
  void start() throws Exception {
    server=StandInRun.start(folder, "user | alice | Alice Archer | alice@example.com", "user | bob | Bob Baker | bob@example.com",
      "video | v1 | alice | Surfing | Surfing at the beach | sea, surf | 2010-08-16 11:00:00 | 2010-08-21 08:00:00",
      "video | v2 | bob | Night city | Lights of the city | city, night | 2011-04-05 22:00:00 | 2011-04-06 10:00:00",
      "video | v3 | bob | Sailing | A day on the boat | sea, boat | 2011-06-01 09:00:00 | 2011-06-02 09:00:00",
      "comment | c1 | v1 | bob | 2010-08-22 09:30:00 | Great ride");
  }

  @AfterEach
  void stop() {
    server.stop();
  }

  static String video(int number, String id, String date, String title, String user) {
    // Only the day is kept, so both ends of the span show midnight; the uri uses the video id.
    return "content "+number+" "+date+" 00:00:00 - "+date+" 00:00:00 title="+title+" user="+user
      +" uri=http://www.youtube.com/watch?v="+id+" thumbnail=48x36\n";
  }

  @Test
  void theUserMenuGivesAGroupWhoseSearchListsTheUsersVideos() throws Exception {
    // The group name is the account id rather than the display name, and both of that user's
    // videos fall in the range.
    assertEquals("group 1 User name=bob id=bob uri=http://www.youtube.com/profile?user=bob\n"
      +video(1, "v2", "2011-04-05", "Night city", "bob")+video(2, "v3", "2011-06-01", "Sailing", "bob")+"search done\n",
      run("menu YouTube 1 bob", "search 1 2010-01-01 2011-12-31"));
  }

  @Test
  void theKeywordMenuGivesAGroupWhoseSearchCanBeRunAgain() throws Exception {
    // lights appears only in the night city video's description; repeating the search prints just
    // its search done line and no content.
    assertEquals("group 1 Keyword name=lights id=lights uri=null\n"+video(1, "v2", "2011-04-05", "Night city", "bob")+"search done\nsearch done\n",
      run("menu YouTube 2 lights", "search 1 2011-01-01 2011-12-31", "search 1 2011-01-01 2011-12-31"));
  }

  @Test
  void commentsListTheVideosComments() throws Exception {
    String out=run("menu YouTube 1 alice", "search 1 2010-01-01 2010-12-31", "comments 1");
    // The comment prints its author's account id, and its uri is built from the video id and the
    // comment id.
    assertTrue(out.endsWith("comment bob: Great ride uri=http://gdata.youtube.com/feeds/api/videos/v1/comments/c1\ncomments done\n"), out);
  }

  @Test
  void relatedGivesTheUserAndTagGroupsAndATagGroupsSearchListsVideosWithTheTag() throws Exception {
    // related 1 makes the user group 2 and a tag group for each tag, sea and surf; the sea search
    // ends with the sailing video as content 2.
    String out=run("menu YouTube 1 alice", "search 1 2010-01-01 2011-12-31", "related 1", "search 3 2010-01-01 2011-12-31");
    assertTrue(out.endsWith("group 2 User name=alice id=alice uri=http://www.youtube.com/profile?user=alice\n"
      +"group 3 Tag name=sea id=sea uri=null\ngroup 4 Tag name=surf id=surf uri=null\n"
      +video(2, "v3", "2011-06-01", "Sailing", "bob")+"search done\n"), out);
  }

  @Test
  void aTagSearchTagsAVideoThatAnEarlierSearchCached() throws Exception {
    String out=run("menu YouTube 1 alice", "search 1 2010-01-01 2011-12-31", "related 1", "search 3 2010-01-01 2011-12-31",
      "search 3 2010-01-01 2011-12-31");
    // Splitting on search done and its newline puts the repeated tag search's output at index 2,
    // where the surfing video must appear as content 3.
    assertTrue(out.split("search done\n")[2].contains(video(3, "v1", "2010-08-16", "Surfing", "alice")), out);
  }

  @Test
  void saveThenOpenRestoresTheGroup() throws Exception {
    String out=run("menu YouTube 2 boat", "save 1", "open YouTube class=Keyword id=boat", "search 2 2011-01-01 2011-12-31");
    // The reopened keyword group is group 2 and lists the sailing video of the later year as
    // content 1.
    assertTrue(out.endsWith("class=Keyword id=boat\ngroup 2 Keyword name=boat id=boat uri=null\n"
      +video(1, "v3", "2011-06-01", "Sailing", "bob")+"search done\n"), out);
  }

  @Test
  void anUnknownUserOrKeywordGivesNothingAndTheProgramGoesOn() throws Exception {
    // An unknown user gives no group, while an unmatched keyword still makes a group with an empty
    // search.
    assertEquals("no group\ngroup 1 Keyword name=nothing id=nothing uri=null\nsearch done\n",
      run("menu YouTube 1 nobody", "menu YouTube 2 nothing", "search 1 2010-01-01 2011-12-31"));
  }

  @Test
  void aUserWithMoreThanOnePageOfVideosIsReadWhole() throws Exception {
    // Rows 1 to 51 are 51 videos titled Video 1 to Video 51, so reading the user whole reaches
    // content 51 with the last title.
    String[] data=new String[52];
    data[0]="user | carol | Carol | carol@example.com";
    for (int i=1; i<data.length; i++) {
      data[i]="video | w"+(100+i)+" | carol | Video "+i+" | | | 2012-03-04 05:06:07 | 2012-03-04 05:06:07";
    }
    // The running server is stopped before restarting on the same folder with these rows.
    server.stop();
    server=StandInRun.start(folder, data);
    String out=run("menu YouTube 1 carol", "search 1 2012-01-01 2012-12-31");
    assertTrue(out.contains("content 51 ")&&out.contains("title=Video 51 "), out);
  }
}
