/*
 * Checks that a Flickr user id the server does not know yields an empty favorites list within a
 * time limit and a photo count of zero.
 */
package chronology.Services.Flickr.ImageService.Flickr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import chronology.StandInRun;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebServiceStandIn;

class FlickrUserTest {
  @Test
  void anUnknownUserHasNoFavoritesAndNoPhotos(@TempDir Path folder) throws Exception {
    // The server holds one other user and is stopped in finally, so a failed assertion does not
    // leave it running for later tests.
    WebServiceStandIn server=StandInRun.start(folder, "user | alice | Alice Archer | alice@example.com");
    try {
      FlickrUser user=(FlickrUser)new FlickrImageService().getUser("nobody");
      assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertEquals(List.of(), user.getFavoritePhotos()));
      assertEquals(0, user.getPhotoNum());
    } finally {
      server.stop();
    }
  }
}
