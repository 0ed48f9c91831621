/*
 * Feeds the given commands to Main as one newline-joined input and captures everything Main prints
 * through a UTF-8 stream, so tests compare a single string.
 */
package chronology;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

// Runs typed commands through Main and returns what it printed.
public class ConsoleRun {
  public static String run(String... commands) throws IOException {
    ByteArrayOutputStream bytes=new ByteArrayOutputStream();
    PrintStream out=new PrintStream(bytes, true, StandardCharsets.UTF_8);
    // The commands run in order before the captured text is read back.
    new Main(out).run(new BufferedReader(new StringReader(String.join("\n", commands))));
    return bytes.toString(StandardCharsets.UTF_8);
  }
}
