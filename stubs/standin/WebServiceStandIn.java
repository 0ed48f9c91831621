/*
 * No key, token or signature is read from any request, and only the Host and GData-Version headers
 * matter; Flickr itself refuses a REST call without a valid api_key with error 100, which never
 * happens here.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Stand-in for the web services that the Picasa, YouTube and Flickr services read (GData Atom
 * feeds, Flickr's REST answers and the images they link to), which these machines cannot reach. The program
 * reaches it as its HTTP proxy (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT), so the fixed
 * addresses in the services arrive here unchanged, and every answer is computed from a plain-text
 * data file. A request it has no data for gets 404.
 *
 * Data file: one record a line, fields split by '|', '#' starts a comment line; dates are
 * "yyyy-MM-dd HH:mm:ss" in UTC and lists are split by ','.
 *   user | id | name | e-mail
 *   album | id | owner | title | description
 *   photo | id | owner | album | title | description | tags | taken | uploaded
 *   video | id | owner | title | description | keywords | recorded | published
 *   comment | id | photo or video id | author | date | text
 * A Picasa comment whose author is no user is signed with the author field alone, without a URI.
 *
 * Start: java -cp CLASSPATH standin.WebServiceStandIn PORT DATA_FILE
 */
public class WebServiceStandIn {
  static final String PICASA="http://picasaweb.google.com/";
  static final String YOUTUBE="http://gdata.youtube.com/feeds/api/";

  final List<String[]> m_records=new ArrayList<String[]>();
  private final HttpServer m_server;

  public WebServiceStandIn(int port, Path data_file) throws IOException {
    for (String line : Files.readAllLines(data_file, StandardCharsets.UTF_8)) {
      String[] fields=line.split("\\|", -1);
      for (int i=0; i<fields.length; i++) {
        fields[i]=fields[i].trim();
      }
      if (!fields[0].startsWith("#")&&(fields.length>1)) {
        m_records.add(fields);
      }
    }
    m_server=HttpServer.create(new InetSocketAddress("localhost", port), 0);
    m_server.createContext("/", this::handle);
    m_server.start();
  }

  public static void main(String[] args) throws IOException {
    WebServiceStandIn server=new WebServiceStandIn(Integer.parseInt(args[0]), Path.of(args[1]));
    System.out.println("web service stand-in on port "+server.getPort());
  }

  public int getPort() {
    return m_server.getAddress().getPort();
  }

  public void stop() {
    m_server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    URI uri=exchange.getRequestURI();
    String host=(uri.getHost()!=null) ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
    Map<String, String> query=query(uri.getRawQuery());
    String path=uri.getPath();
    String version=exchange.getRequestHeaders().getFirst("GData-Version");
    String open_search=((version!=null)&&version.startsWith("1")) ? "http://a9.com/-/spec/opensearchrss/1.0/" : "http://a9.com/-/spec/opensearch/1.1/";
    byte[] body=null;
    String type="application/atom+xml; charset=UTF-8";
    try {
      if (path.startsWith("/image/")||path.startsWith("/thumb/")||path.startsWith("/vi/")) {
        // Any image path with a known photo or video id gets the same blank 48 by 36 PNG, even for
        // YouTube's default.jpg thumbnails, which the real services serve as the actual picture
        // and as JPEG.
        body=image(path.split("/")[2]);
        type="image/png";
      } else if ("picasaweb.google.com".equals(host)&&path.startsWith("/data/feed/api/")) {
        body=bytes(picasa(path.substring("/data/feed/api/".length()).split("/"), query, open_search));
      } else if ("gdata.youtube.com".equals(host)&&path.startsWith("/feeds/api/")) {
        body=bytes(youtube(path.substring("/feeds/api/".length()), query, open_search));
      } else if ("www.flickr.com".equals(host)&&path.equals("/services/rest/")) {
        String answer=flickr(query);
        // Every failed Flickr call reports code 1 with 'Not found', while Flickr uses
        // method-specific codes, such as 112 for an unknown method.
        body=bytes("<?xml version='1.0' encoding='UTF-8'?>"+((answer!=null) ? "<rsp stat='ok'>"+answer+"</rsp>"
          : "<rsp stat='fail'><err code='1' msg='Not found'/></rsp>"));
        type="text/xml; charset=UTF-8";
      }
    } catch (RuntimeException ex) {
      // A RuntimeException, such as a non-numeric start-index or a path too short for the index
      // read, ends as 404 here, where GData answers a malformed query with 400 Bad Request.
      body=null;
    }
    int status=200;
    if (body==null) {
      body=bytes("no data for "+uri);
      type="text/plain; charset=UTF-8";
      status=404;
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out=exchange.getResponseBody()) {
      out.write(body);
    }
  }

  // ---- Picasa Web Albums ----

  private String picasa(String[] path, Map<String, String> query, String open_search) {
    String kind=query.getOrDefault("kind", "");
    if ((path.length==1)&&path[0].equals("all")&&kind.equals("photo")) {
      String word=query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
      List<String[]> photos=select("photo", photo -> text(photo[4], photo[5], photo[6]).contains(word));
      return feed(open_search, PICASA+"data/feed/api/all", PICASA+"search?q="+word, "Search", null, "", photos, query, this::photoEntry);
    }
    String[] user=user(path[1]);
    if (!path[0].equals("user")||(user==null)) {
      return null;
    }
    String feed_id=PICASA+"data/feed/api/user/"+user[1];
    if ((path.length==2)&&kind.equals("album")) {
      return feed(open_search, feed_id, PICASA+user[1], user[1], user, "<gphoto:user>"+xml(user[1])+"</gphoto:user><gphoto:nickname>"+xml(user[2])+"</gphoto:nickname>",
        select("album", album -> album[2].equals(user[1])), query, this::albumEntry);
    }
    String[] album=record("album", path[3]);
    if ((path.length<4)||!path[2].equals("albumid")||(album==null)||!album[2].equals(user[1])) {
      return null;
    }
    if ((path.length==4)&&kind.equals("photo")) {
      return feed(open_search, feed_id+"/albumid/"+album[1], PICASA+user[1]+"/"+album[1], album[3], user, "<gphoto:id>"+xml(album[1])+"</gphoto:id>",
        albumPhotos(album[1]), query, this::photoEntry);
    }
    String[] photo=record("photo", path[5]);
    if ((path.length!=6)||!path[4].equals("photoid")||(photo==null)||!photo[3].equals(album[1])) {
      return null;
    }
    String photo_id=feed_id+"/albumid/"+album[1]+"/photoid/"+photo[1];
    if (kind.equals("tag")) {
      List<String[]> tags=new ArrayList<String[]>();
      for (String tag : list(photo[6])) {
        tags.add(new String[] {"tag", tag});
      }
      return feed(open_search, photo_id, PICASA+user[1]+"/"+album[1]+"#"+photo[1], photo[4], user, "", tags, query, tag -> "<entry><id>"+xml(photo_id+"/tag/"+tag[1])+"</id>"
        +kind("http://schemas.google.com/photos/2007#tag")+"<title type='text'>"+xml(tag[1])+"</title></entry>");
    }
    if (kind.equals("comment")) {
      return feed(open_search, photo_id, PICASA+user[1]+"/"+album[1]+"#"+photo[1], photo[4], user, "", comments(photo[1]), query,
        comment -> "<entry><id>"+xml(photo_id+"/commentid/"+comment[1])+"</id>"+kind("http://schemas.google.com/photos/2007#comment")
          +"<published>"+atom(comment[4])+"</published><updated>"+atom(comment[4])+"</updated><title type='text'></title>"
          +"<content type='text'>"+xml(comment[5])+"</content>"
          +"<link rel='self' type='application/atom+xml' href='"+xml(photo_id+"/commentid/"+comment[1])+"'/>"
          +((user(comment[3])!=null) ? picasaAuthor(user(comment[3])) : "<author><name>"+xml(comment[3])+"</name></author>")+"<gphoto:id>"+xml(comment[1])+"</gphoto:id><gphoto:photoid>"+xml(photo[1])+"</gphoto:photoid></entry>");
    }
    return null;
  }

  private String albumEntry(String[] album) {
    return "<entry><id>"+xml(PICASA+"data/entry/api/user/"+album[2]+"/albumid/"+album[1])+"</id>"
      +kind("http://schemas.google.com/photos/2007#album")+"<title type='text'>"+xml(album[3])+"</title>"
      +"<summary type='text'>"+xml(album[4])+"</summary>"
      +"<link rel='alternate' type='text/html' href='"+xml(PICASA+album[2]+"/"+album[1])+"'/>"
      +picasaAuthor(user(album[2]))+"<gphoto:id>"+xml(album[1])+"</gphoto:id><gphoto:user>"+xml(album[2])+"</gphoto:user></entry>";
  }

  private String photoEntry(String[] photo) {
    String self=PICASA+"data/entry/api/user/"+photo[2]+"/albumid/"+photo[3]+"/photoid/"+photo[1];
    return "<entry><id>"+xml(self)+"</id><published>"+atom(photo[8])+"</published><updated>"+atom(photo[8])+"</updated>"
      +kind("http://schemas.google.com/photos/2007#photo")+"<title type='text'>"+xml(photo[4])+"</title>"
      +"<summary type='text'>"+xml(photo[5])+"</summary><content type='image/png' src='"+xml(PICASA+"image/"+photo[1])+"'/>"
      +"<link rel='alternate' type='text/html' href='"+xml(PICASA+photo[2]+"/"+photo[3]+"#"+photo[1])+"'/>"
      +"<link rel='self' type='application/atom+xml' href='"+xml(self)+"'/>"+picasaAuthor(user(photo[2]))
      +"<gphoto:id>"+xml(photo[1])+"</gphoto:id><gphoto:albumid>"+xml(photo[3])+"</gphoto:albumid>"
      +"<gphoto:timestamp>"+date(photo[7]).getTime()+"</gphoto:timestamp>"
      +"<media:group><media:title type='plain'>"+xml(photo[4])+"</media:title>"
      +"<media:content url='"+xml(PICASA+"image/"+photo[1])+"' type='image/png' medium='image'/>"
      +"<media:thumbnail url='"+xml(PICASA+"thumb/"+photo[1])+"' width='"+IMAGE_WIDTH+"' height='"+IMAGE_HEIGHT+"'/>"
      +"<media:keywords>"+xml(photo[6])+"</media:keywords></media:group></entry>";
  }

  private static String picasaAuthor(String[] user) {
    return (user==null) ? "" : "<author><name>"+xml(user[2])+"</name><uri>"+xml(PICASA+user[1])+"</uri><email>"+xml(user[3])+"</email></author>";
  }

  // ---- YouTube ----

  private String youtube(String path, Map<String, String> query, String open_search) {
    if (path.startsWith("users/")) {
      String[] user=user(path.substring("users/".length()));
      return (user==null) ? null : "<?xml version='1.0' encoding='UTF-8'?><entry"+NAMESPACES.replace("%s", open_search)+">"
        +"<id>"+xml(YOUTUBE+"users/"+user[1])+"</id>"+kind("http://gdata.youtube.com/schemas/2007#userProfile")
        +"<title type='text'>"+xml(user[2])+"</title>"
        +"<link rel='alternate' type='text/html' href='"+xml("http://www.youtube.com/profile?user="+user[1])+"'/>"
        +youtubeAuthor(user)+"<yt:username>"+xml(user[1])+"</yt:username></entry>";
    }
    if (path.startsWith("videos/")&&path.endsWith("/comments")) {
      String[] video=record("video", path.substring("videos/".length(), path.length()-"/comments".length()));
      return (video==null) ? null : feed(open_search, YOUTUBE+path, "http://www.youtube.com/watch?v="+video[1], "Comments on "+video[3], null, "",
        comments(video[1]), query,
        comment -> "<entry><id>"+xml(YOUTUBE+path+"/"+comment[1])+"</id>"+kind("http://gdata.youtube.com/schemas/2007#comment")
          +"<published>"+atom(comment[4])+"</published><updated>"+atom(comment[4])+"</updated><title type='text'></title>"
          +"<content type='text'>"+xml(comment[5])+"</content>"
          +"<link rel='self' type='application/atom+xml' href='"+xml(YOUTUBE+path+"/"+comment[1])+"'/>"+youtubeAuthor(user(comment[3]))+"</entry>");
    }
    String tag=null;
    if (path.startsWith("videos/-/")) {
      tag=path.substring("videos/-/".length());
      tag=tag.substring(tag.indexOf('}')+1);
    } else if (!path.equals("videos")) {
      return null;
    }
    String author=query.get("author");
    String word=query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
    String keyword=tag;
    List<String[]> videos=select("video", video -> ((author==null)||video[2].equals(author))
      &&((keyword==null)||list(video[5]).contains(keyword))&&text(video[3], video[4], video[5]).contains(word));
    return feed(open_search, YOUTUBE+"videos", "http://www.youtube.com/", "Videos", null, "", videos, query, this::videoEntry);
  }

  private String videoEntry(String[] video) {
    StringBuilder result=new StringBuilder("<entry><id>"+xml(YOUTUBE+"videos/"+video[1])+"</id>"
      +"<published>"+atom(video[7])+"</published><updated>"+atom(video[7])+"</updated>"+kind("http://gdata.youtube.com/schemas/2007#video"));
    for (String keyword : list(video[5])) {
      result.append("<category scheme='http://gdata.youtube.com/schemas/2007/keywords.cat' term='").append(xml(keyword)).append("'/>");
    }
    return result+"<title type='text'>"+xml(video[3])+"</title><content type='text'>"+xml(video[4])+"</content>"
      +"<link rel='alternate' type='text/html' href='"+xml("http://www.youtube.com/watch?v="+video[1])+"'/>"
      +"<link rel='self' type='application/atom+xml' href='"+xml(YOUTUBE+"videos/"+video[1])+"'/>"+youtubeAuthor(user(video[2]))
      +"<gd:comments><gd:feedLink href='"+xml(YOUTUBE+"videos/"+video[1]+"/comments")+"' countHint='"
      +comments(video[1]).size()+"'/></gd:comments>"
      +"<media:group><media:title type='plain'>"+xml(video[3])+"</media:title>"
      +"<media:description type='plain'>"+xml(video[4])+"</media:description><media:keywords>"+xml(video[5])+"</media:keywords>"
      +"<media:thumbnail url='"+xml("http://i.ytimg.com/vi/"+video[1]+"/default.jpg")+"' width='"+IMAGE_WIDTH+"' height='"+IMAGE_HEIGHT+"'/>"
      +"<yt:videoid>"+xml(video[1])+"</yt:videoid></media:group>"
      +"<yt:recorded>"+video[6].substring(0, 10)+"</yt:recorded></entry>";
  }

  private static String youtubeAuthor(String[] user) {
    return (user==null) ? "" : "<author><name>"+xml(user[1])+"</name><uri>"+xml(YOUTUBE+"users/"+user[1])+"</uri></author>";
  }

  // ---- Flickr ----

  static final String FLICKR="http://www.flickr.com/";

  // The answer inside <rsp stat='ok'>, or null for a method or ID it has no data for.
  private String flickr(Map<String, String> query) {
    String method=query.getOrDefault("method", "");
    String[] user=user(query.getOrDefault("user_id", ""));
    String[] photo=record("photo", query.getOrDefault("photo_id", ""));
    String[] album=record("album", query.getOrDefault("photoset_id", ""));
    switch (method) {
      case "flickr.people.findByUsername": {
        List<String[]> users=select("user", found -> found[2].equalsIgnoreCase(query.getOrDefault("username", "")));
        return users.isEmpty() ? null : "<user id='"+xml(users.get(0)[1])+"' nsid='"+xml(users.get(0)[1])+"'><username>"+xml(users.get(0)[2])+"</username></user>";
      }
      case "flickr.people.getInfo": {
        if (user==null) {
          return null;
        }
        List<String[]> photos=sorted(select("photo", found -> found[2].equals(user[1])), "date-taken-asc");
        // realname repeats the name field; on Flickr it is the separately set real name and may be
        // empty.
        return "<person id='"+xml(user[1])+"' nsid='"+xml(user[1])+"'><username>"+xml(user[2])+"</username><realname>"+xml(user[2])
          +"</realname><photosurl>"+xml(FLICKR+"photos/"+user[1]+"/")+"</photosurl><photos>"
          +(photos.isEmpty() ? "" : "<firstdatetaken>"+photos.get(0)[7]+"</firstdatetaken><firstdate>"+seconds(photos.get(0)[8])+"</firstdate>")
          +"<count>"+photos.size()+"</count></photos></person>";
      }
      case "flickr.people.getPublicPhotos":
        return (user==null) ? null : photoPage("photos", "", select("photo", found -> found[2].equals(user[1])), query);
      case "flickr.photos.search": {
        List<String> tags=list(query.getOrDefault("tags", ""));
        String word=query.getOrDefault("text", "").toLowerCase(Locale.ROOT);
        // Taken-date bounds are compared as text against 'yyyy-MM-dd HH:mm:ss', so only bounds in
        // that form work here, whereas Flickr also accepts them as Unix seconds.
        List<String[]> photos=select("photo", found -> (tags.isEmpty()||!Collections.disjoint(tags, list(found[6])))
          &&text(found[4], found[5], found[6]).contains(word)&&(!query.containsKey("user_id")||found[2].equals(query.get("user_id")))
          &&(found[7].compareTo(query.getOrDefault("min_taken_date", ""))>=0)&&(found[7].compareTo(query.getOrDefault("max_taken_date", "9"))<=0)
          &&(seconds(found[8])>=Long.parseLong(query.getOrDefault("min_upload_date", "0")))
          &&(seconds(found[8])<=Long.parseLong(query.getOrDefault("max_upload_date", Long.toString(Long.MAX_VALUE)))));
        return photoPage("photos", "", sorted(photos, query.getOrDefault("sort", "date-posted-desc")), query);
      }
      case "flickr.photos.getInfo": {
        if (photo==null) {
          return null;
        }
        String[] owner=user(photo[2]);
        StringBuilder tags=new StringBuilder();
        for (String tag : list(photo[6])) {
          tags.append("<tag author='").append(xml(owner[1])).append("' raw='").append(xml(tag)).append("'>").append(xml(tag)).append("</tag>");
        }
        return "<photo id='"+xml(photo[1])+"' dateuploaded='"+seconds(photo[8])+"' rotation='0' originalformat='png'>"
          +"<owner nsid='"+xml(owner[1])+"' username='"+xml(owner[2])+"' realname='"+xml(owner[2])+"'/>"
          +"<title>"+xml(photo[4])+"</title><description>"+xml(photo[5])+"</description><visibility ispublic='1'/>"
          +"<dates taken='"+photo[7]+"' takengranularity='0' lastupdate='"+seconds(photo[8])+"'/><editability cancomment='1'/>"
          +"<comments>"+comments(photo[1]).size()+"</comments><tags>"+tags+"</tags>"
          +"<urls><url type='photopage'>"+xml(FLICKR+"photos/"+owner[1]+"/"+photo[1]+"/")+"</url></urls></photo>";
      }
      case "flickr.photos.getSizes": {
        if (photo==null) {
          return null;
        }
        StringBuilder sizes=new StringBuilder("<sizes>");
        // All three sizes claim the same 48 by 36 and serve the same blank image; on Flickr the
        // sizes differ in width and height, and more labels such as Square, Small and Original
        // appear.
        for (String label : new String[] {"Thumbnail", "Medium", "Large"}) {
          sizes.append("<size label='").append(label).append("' width='").append(IMAGE_WIDTH).append("' height='").append(IMAGE_HEIGHT)
            .append("' source='").append(xml("http://static.flickr.com/image/"+photo[1]+"/"+label)).append("' url='")
            .append(xml(FLICKR+"photos/"+photo[2]+"/"+photo[1]+"/sizes/"+label)).append("'/>");
        }
        return sizes+"</sizes>";
      }
      case "flickr.photos.comments.getList": {
        if (photo==null) {
          return null;
        }
        StringBuilder comments=new StringBuilder("<comments photo_id='"+xml(photo[1])+"'>");
        for (String[] comment : comments(photo[1])) {
          comments.append("<comment id='").append(xml(comment[1])).append("' author='").append(xml(comment[3]))
            .append("' datecreate='").append(seconds(comment[4])).append("'>").append(xml(comment[5])).append("</comment>");
        }
        return comments+"</comments>";
      }
      case "flickr.photos.getAllContexts": {
        if (photo==null) {
          return null;
        }
        String[] set=record("album", photo[3]);
        // At most the one set named by the photo's album field is listed and never a group pool,
        // whereas Flickr lists every set and pool the photo is in.
        return (set==null) ? "" : "<set id='"+xml(set[1])+"' title='"+xml(set[3])+"'/>";
      }
      case "flickr.photosets.getInfo":
        return (album==null) ? null : "<photoset id='"+xml(album[1])+"' owner='"+xml(album[2])+"' primary='"+xml(primary(album))
          +"' photos='"+albumPhotos(album[1]).size()+"'><title>"+xml(album[3])+"</title><description>"
          +xml(album[4])+"</description></photoset>";
      case "flickr.photosets.getPhotos":
        return (album==null) ? null : photoPage("photoset", " id='"+xml(album[1])+"' owner='"+xml(album[2])+"' primary='"+xml(primary(album))+"'",
          albumPhotos(album[1]), query);
      case "flickr.tags.getHotList": {
        Map<String, Integer> counts=new LinkedHashMap<String, Integer>();
        for (String[] found : select("photo", found -> true)) {
          for (String tag : list(found[6])) {
            counts.merge(tag, 1, Integer::sum);
          }
        }
        List<Map.Entry<String, Integer>> ranking=new ArrayList<Map.Entry<String, Integer>>(counts.entrySet());
        ranking.sort((a, b) -> b.getValue()-a.getValue());
        int count=Integer.parseInt(query.getOrDefault("count", "20"));
        // The period is always written as day and a period argument is ignored; Flickr's
        // getHotList also takes week.
        StringBuilder tags=new StringBuilder("<hottags period='day' count='"+count+"'>");
        for (int i=0; (i<ranking.size())&&(i<count); i++) {
          tags.append("<tag score='").append(ranking.get(i).getValue()).append("'>").append(xml(ranking.get(i).getKey())).append("</tag>");
        }
        return tags+"</hottags>";
      }
      default:
        return null;
    }
  }

  // One page (page and per_page) of photos in the element named, with page, pages and total.
  private static String photoPage(String element, String attributes, List<String[]> photos, Map<String, String> query) {
    int page=Integer.parseInt(query.getOrDefault("page", "1"));
    // per_page has no upper bound here, while Flickr allows at most 500.
    int per_page=Integer.parseInt(query.getOrDefault("per_page", "100"));
    StringBuilder result=new StringBuilder("<"+element+attributes+" page='"+page+"' pages='"+Math.max(1, (photos.size()+per_page-1)/per_page)
      +"' perpage='"+per_page+"' total='"+photos.size()+"'>");
    for (int i=(page-1)*per_page; (i<photos.size())&&(i<page*per_page); i++) {
      String[] photo=photos.get(i);
      result.append("<photo id='").append(xml(photo[1])).append("' owner='").append(xml(photo[2])).append("' title='").append(xml(photo[4]))
        .append("' ispublic='1' dateupload='").append(seconds(photo[8])).append("' datetaken='").append(photo[7])
        .append("' datetakengranularity='0' lastupdate='").append(seconds(photo[8])).append("' originalformat='png'/>");
    }
    return result.append("</").append(element).append(">").toString();
  }

  // Photos in the order of a Flickr sort; interestingness is the number of comments.
  private List<String[]> sorted(List<String[]> photos, String sort) {
    Comparator<String[]> order;
    if (sort.startsWith("date-posted")) {
      order=Comparator.comparing(photo -> photo[8]);
    } else if (sort.startsWith("date-taken")) {
      order=Comparator.comparing(photo -> photo[7]);
    } else {
      order=Comparator.comparingInt(photo -> comments(photo[1]).size());
    }
    photos.sort(sort.endsWith("-asc") ? order : order.reversed());
    return photos;
  }

  private String primary(String[] album) {
    List<String[]> photos=albumPhotos(album[1]);
    return photos.isEmpty() ? "" : photos.get(0)[1];
  }

  static long seconds(String date) {
    return date(date).getTime()/1000;
  }

  // ---- Atom ----

  private static final String NAMESPACES=" xmlns='http://www.w3.org/2005/Atom' xmlns:openSearch='%s'"
    +" xmlns:gphoto='http://schemas.google.com/photos/2007' xmlns:media='http://search.yahoo.com/mrss/'"
    +" xmlns:gd='http://schemas.google.com/g/2005' xmlns:yt='http://gdata.youtube.com/schemas/2007'";

  private interface EntryWriter {
    String entry(String[] record);
  }

  // A feed of one page of the records: start-index (from 1) and max-results pick the page.
  private static String feed(String open_search, String id, String html, String title, String[] author, String extensions,
      List<String[]> records, Map<String, String> query, EntryWriter writer) {
    int start=Integer.parseInt(query.getOrDefault("start-index", "1"));
    // max-results has no upper bound here, while YouTube's API allows at most 50.
    int max=Integer.parseInt(query.getOrDefault("max-results", "25"));
    // updated is the same fixed instant in every feed, whereas GData feeds give the time of their
    // latest change.
    StringBuilder result=new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><feed"+NAMESPACES.replace("%s", open_search)+">"
      +"<id>"+xml(id)+"</id><updated>"+atom("2010-01-01 00:00:00")+"</updated><title type='text'>"+xml(title)+"</title>"
      +"<link rel='alternate' type='text/html' href='"+xml(html)+"'/>"+picasaAuthor(author)
      +"<openSearch:totalResults>"+records.size()+"</openSearch:totalResults><openSearch:startIndex>"+start
      +"</openSearch:startIndex><openSearch:itemsPerPage>"+max+"</openSearch:itemsPerPage>"+extensions);
    for (int i=start-1; (i<records.size())&&(i<start-1+max); i++) {
      result.append(writer.entry(records.get(i)));
    }
    return result.append("</feed>").toString();
  }

  private static String kind(String term) {
    return "<category scheme='http://schemas.google.com/g/2005#kind' term='"+term+"'/>";
  }

  // ---- data ----

  // The records of a kind that pass the test, in the file's order.
  List<String[]> select(String kind, Predicate<String[]> test) {
    List<String[]> result=new ArrayList<String[]>();
    for (String[] record : m_records) {
      if (record[0].equals(kind)&&test.test(record)) {
        result.add(record);
      }
    }
    return result;
  }

  // The comments on a photo or video, in the file's order.
  List<String[]> comments(String id) {
    return select("comment", comment -> comment[2].equals(id));
  }

  // The photos of an album, in the file's order.
  List<String[]> albumPhotos(String id) {
    return select("photo", photo -> photo[3].equals(id));
  }

  String[] record(String kind, String id) {
    List<String[]> records=select(kind, record -> record[1].equals(id));
    return records.isEmpty() ? null : records.get(0);
  }

  // A user by id or e-mail address.
  String[] user(String id) {
    List<String[]> users=select("user", user -> user[1].equals(id)||user[3].equalsIgnoreCase(id));
    return users.isEmpty() ? null : users.get(0);
  }

  static List<String> list(String text) {
    List<String> result=new ArrayList<String>();
    for (String item : text.split(",")) {
      if (!item.trim().isEmpty()) {
        result.add(item.trim());
      }
    }
    return result;
  }

  // The fields joined in lower case, for a search by word.
  static String text(String... fields) {
    return String.join(" ", Arrays.asList(fields)).toLowerCase(Locale.ROOT);
  }

  static Date date(String text) {
    try {
      SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      return format.parse(text);
    } catch (ParseException ex) {
      throw new IllegalArgumentException("date: "+text, ex);
    }
  }

  static String atom(String text) {
    return text.replace(' ', 'T')+".000Z";
  }

  static final int IMAGE_WIDTH=48;
  static final int IMAGE_HEIGHT=36;

  // A blank image for a photo or video the data holds.
  private byte[] image(String id) throws IOException {
    if ((record("photo", id)==null)&&(record("video", id)==null)) {
      return null;
    }
    ByteArrayOutputStream result=new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB), "png", result);
    return result.toByteArray();
  }

  static Map<String, String> query(String raw_query) {
    Map<String, String> result=new LinkedHashMap<String, String>();
    if (raw_query!=null) {
      for (String pair : raw_query.split("&")) {
        int equal=pair.indexOf('=');
        if (equal>0) {
          result.put(URLDecoder.decode(pair.substring(0, equal), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equal+1), StandardCharsets.UTF_8));
        }
      }
    }
    return result;
  }

  static String xml(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
  }

  static byte[] bytes(String text) {
    return (text==null) ? null : text.getBytes(StandardCharsets.UTF_8);
  }
}
