/*
 * Checks that Main answers each bad command with a single line and keeps reading, and that quit
 * stops every later command.
 */
package chronology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class MainTest {
  @Test
  void wrongCommandsPrintOneLineAndTheProgramGoesOn() throws IOException {
    String[] lines=ConsoleRun.run("bogus", "search 7 2010-01-01 2010-12-31", "menu MyPicture x",
      "setting Nowhere a=b", "open MyPicture novalue", "services", "quit", "services").split("\n");
    assertTrue(lines[0].startsWith("unknown command: bogus"));
    for (int i=1; i<5; i++) {
      assertTrue(lines[i].startsWith("error: "), lines[i]);
    }
    assertTrue(lines[5].startsWith("5000 MyPicture"), lines[5]);
    assertEquals("  menu 1 MENU_TYPE_DIRECT_MYPICTURE Folder", lines[6]);
    // Splitting with a limit of -1 and subtracting one counts the occurrences, so the services
    // command after quit must print nothing.
    assertEquals(1, String.join("\n", lines).split("5000 MyPicture", -1).length-1, "nothing runs after quit");
  }
}
