package chronology;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.WebServiceStandIn;

// Starts the web service stand-in on a free port with the given data and points the HTTP proxy at it.
public class StandInRun {
  public static WebServiceStandIn start(Path folder, String... data) throws IOException {
    WebServiceStandIn server=new WebServiceStandIn(0, Files.write(folder.resolve("data.txt"), String.join("\n", data).getBytes("UTF-8")));
    System.setProperty("http.proxyHost", "localhost");
    System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
    return server;
  }
}
