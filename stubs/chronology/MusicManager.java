package chronology;

import chronology.Model.MusicAlbumInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the companion music library, which does not run here. It answers from the
 * albums of the catalogue (see CompanionCatalogue):
 *   album | jacket image path | yyyy/MM/dd | artist | genre | play range start | play range end
 */
public class MusicManager {
  private static final MusicManager s_instance=new MusicManager();

  public static MusicManager getInstance() {
    return s_instance;
  }

  // その年のアルバム
  public List<MusicAlbumInfo> getMusicAlbums(int year) {
    return albums(year, 0, null);
  }

  // その年の、アーティストが一致するアルバム
  public List<MusicAlbumInfo> getMusicAlbums_artist(int year, String artist) {
    return albums(year, 3, artist);
  }

  // その年の、ジャンルが一致するアルバム
  public List<MusicAlbumInfo> getMusicAlbums_genre(int year, String genre) {
    return albums(year, 4, genre);
  }

  // Albums of the year whose field at the index equals the value; a null value matches every album.
  private static List<MusicAlbumInfo> albums(int year, int index, String value) {
    List<MusicAlbumInfo> result=new ArrayList<MusicAlbumInfo>();
    Calendar calendar=Calendar.getInstance();
    for (String[] fields : CompanionCatalogue.entries("album")) {
      Date date;
      try {
        date=new SimpleDateFormat("yyyy/MM/dd").parse(fields[2]);
      } catch (ParseException ex) {
        throw new IllegalArgumentException("album date: "+fields[2], ex);
      }
      calendar.setTime(date);
      if ((calendar.get(Calendar.YEAR)==year)&&((value==null)||value.equals(fields[index]))) {
        result.add(new MusicAlbumInfo(fields[1], date, Long.parseLong(fields[5]), Long.parseLong(fields[6])));
      }
    }
    return result;
  }
}
