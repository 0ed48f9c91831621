package chronology;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the companion applications' data: reads the plain-text catalogue named by the
 * system property chronology.catalogue, which CommunicationThread and MusicManager answer from.
 * One entry a line, fields split by '|'; lines starting with '#' are comments. Without the
 * property the catalogue is empty.
 */
class CompanionCatalogue {
  static final String PROPERTY="chronology.catalogue";

  // The entries of one kind (the first field), each with its fields trimmed.
  static List<String[]> entries(String kind) {
    List<String[]> result=new ArrayList<String[]>();
    String name=System.getProperty(PROPERTY);
    if (name==null) {
      return result;
    }
    try {
      for (String line : Files.readAllLines(Path.of(name), StandardCharsets.UTF_8)) {
        String[] fields=line.split("\\|", -1);
        for (int i=0; i<fields.length; i++) {
          fields[i]=fields[i].trim();
        }
        if (fields[0].equals(kind)) {
          result.add(fields);
        }
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    return result;
  }

  // The second field of the first entry of a kind, or null.
  static String value(String kind) {
    List<String[]> entries=entries(kind);
    return entries.isEmpty() ? null : entries.get(0)[1];
  }
}
