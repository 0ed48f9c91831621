/*
 * Runs a line-based console over the service plugins. The constructor loads every service, sorts
 * them by getOrder and initializes each one with its stored setting data, and run then feeds each
 * input line to execute. The menu, related and open commands add to a numbered list of groups, and
 * search adds to a numbered list of contents. Later commands pick an entry by the 1-based number
 * printed when it was added. The setting command writes through the shared SettingStatus, and a
 * runtime failure in any command prints one error line while the loop goes on.
 */
package chronology;

import chronology.Model.SettingStatus;
import chronology.Model.Setting;
import chronology.ServicePlugin.Comment;
import chronology.ServicePlugin.ContentPluginIF;
import chronology.ServicePlugin.GroupPluginIF;
import chronology.ServicePlugin.SearchMenuPluginIF;
import chronology.ServicePlugin.ServicePluginIF;
import chronology.Services.Flickr.FlickrServicePlugin;
import chronology.Services.MyPicture.MyPictureServicePlugin;
import chronology.Services.Picasa.PicasaServicePlugin;
import chronology.Services.SsxMusic.SsxMusicServicePlugin;
import chronology.Services.SsxPicture.SsxPictureServicePlugin;
import chronology.Services.YouTube.YouTubeServicePlugin;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

// サービスプラグインを読み込み、標準入力から1行ずつ受け取ったコマンドで操作するコンソールです。
public class Main {
  private final PrintStream m_out;
  /**
   * Kept in getOrder order after the constructor. List.sort is stable, so services with equal
   * order stay in their listed sequence, and service() returns the first match in this order.
   */
  private final List<ServicePluginIF> m_services=new ArrayList<ServicePluginIF>();
  /**
   * Only ever grows. Command number n names element n-1, so a number printed once stays valid for
   * the life of the console.
   */
  private final List<GroupPluginIF> m_groups=new ArrayList<GroupPluginIF>();
  /**
   * Filled by search in the order contents arrive, across all searches. It is indexed the same
   * 1-based way as the groups.
   */
  private final List<ContentPluginIF> m_contents=new ArrayList<ContentPluginIF>();
  private final SimpleDateFormat m_date_format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  public Main(PrintStream out) {
    m_out=out;
    m_services.addAll(Arrays.asList(new ServicePluginIF[] {
      new MyPictureServicePlugin(), new SsxPictureServicePlugin(), new SsxMusicServicePlugin(),
      new PicasaServicePlugin(), new YouTubeServicePlugin(), new FlickrServicePlugin()}));
    // Sorting happens before initialization and before any printing, so every later loop sees
    // display order.
    m_services.sort(Comparator.comparingInt(ServicePluginIF::getOrder));
    SettingStatus setting_status=Setting.getInstance().getUserSettingStatus();
    for (ServicePluginIF service : m_services) {
      // Every loaded service is marked enabled before its initialize call.
      setting_status.setServiceEnable(service.getServiceName());
      // MyPicture receives the FolderPath seeded by SettingStatus, and a service with no stored
      // data gets a fresh empty map.
      service.initialize(setting_status.getServiceModelData(service.getServiceName()));
    }
  }

  public static void main(String[] args) throws IOException {
    new Main(System.out).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
  }

  // quit または入力の終わりまでコマンドを実行します。
  public void run(BufferedReader in) throws IOException {
    String line;
    // Stops at end of input, where readLine returns null, or on a line that is just quit once
    // trimmed. Blank lines pass through to execute and do nothing.
    while (((line=in.readLine())!=null)&&!line.trim().equals("quit")) {
      execute(line.trim());
    }
  }

  // 1行のコマンドを実行します。誤ったコマンドは1行で知らせ、処理を続けます。
  public void execute(String line) {
    // Splits off only the command word, and rest keeps the remaining text for the cases that
    // reparse it. For "menu SsxMusic 2 jazz rock", words[0] is menu, rest is "SsxMusic 2 jazz
    // rock" and args has four items; the three-way split in the menu case then yields the word
    // "jazz rock".
    String[] words=line.split("\\s+", 2);
    String rest=(words.length>1) ? words[1] : "";
    // An empty rest gives no args, so a command sent without arguments fails on args[0] and is
    // reported by the catch below.
    String[] args=rest.isEmpty() ? new String[0] : rest.split("\\s+");
    try {
      switch (words[0]) {
        case "": break;
        case "services": printServices(); break;
        case "setting": setting(service(args[0]), toMap(rest)); break;
        case "menu": menu(service(args[0]), Integer.parseInt(args[1]), rest.split("\\s+", 3)); break;
        // The end date is the last millisecond of the second day, so both named days fall inside
        // the search.
        case "search": search(m_groups.get(index(args[0])), day(args[1], 0), day(args[2], 1)); break;
        case "image": m_out.println(size(m_contents.get(index(args[0])).getImage())); break;
        case "comments": comments(m_contents.get(index(args[0]))); break;
        case "related": related(m_contents.get(index(args[0]))); break;
        // Prints the group's persistent data as space-separated key=value pairs, which open can
        // read back through toMap.
        case "save": m_out.println(format(m_groups.get(index(args[0])).getPersistentData())); break;
        case "open": open(service(args[0]).createGroupPlugin(toMap(rest))); break;
        default: m_out.println("unknown command: "+words[0]); break;
      }
    } catch (RuntimeException ex) {
      // Bad numbers, out-of-range indexes, missing arguments, unparsable dates and
      // IllegalArgumentException all arrive here and print a single line.
      m_out.println("error: "+ex);
    }
  }

  private void printServices() {
    for (ServicePluginIF service : m_services) {
      m_out.println(service.getOrder()+" "+service.getServiceID()+" name="+service.getServiceName()
        +" formal="+service.getServiceFormalName(Locale.getDefault())+" version="+service.getVersion()
        +" uri="+service.getServiceRelatedURI()+" max="+service.getMaxDisplayContents()
        +" image="+size(service.getServiceImage())+" weblink="+size(service.getWebLinkIcon(ServicePluginIF.ButtonIconType.NORMAL)));
      SearchMenuPluginIF[] menus=service.getSearchMenus();
      for (int i=0; i<menus.length; i++) {
        m_out.println("  menu "+(i+1)+" "+menus[i].getMenuType()+" "+menus[i].getName(Locale.getDefault()));
      }
    }
  }

  private void setting(ServicePluginIF service, Map<String, String> dialog_data) {
    // The service turns dialog data into model data. Storing it replaces that service's stored
    // map, but initialize is not called again here.
    Map<String, String> model_data=service.reflectSetting(dialog_data);
    Setting.getInstance().getUserSettingStatus().setServiceModelData(service.getServiceName(), model_data);
    m_out.println(format(model_data));
  }

  private void menu(ServicePluginIF service, int number, String[] words) {
    // The menu number is 1-based, so 0 or a number past the last menu throws
    // ArrayIndexOutOfBoundsException, which is reported as an error.
    SearchMenuPluginIF menu=service.getSearchMenus()[number-1];
    // words has a third item only when text follows the menu number. In that case the word search
    // is used, and otherwise the direct one.
    addGroups((words.length>2) ? menu.createGroupPluginsWord(words[2]) : menu.createGroupPluginsDirect());
  }

  private void search(GroupPluginIF group, Date begin, Date end) {
    Iterator<Set<ContentPluginIF>> iterator=group.searchContents(begin, end);
    while (iterator.hasNext()) {
      Set<ContentPluginIF> contents=iterator.next();
      // A null set from the iterator counts as empty and does not end the search.
      for (ContentPluginIF content : (contents!=null) ? contents : Set.<ContentPluginIF>of()) {
        m_contents.add(content);
        // The printed number is the content's position in m_contents, which is the number image,
        // comments and related expect. The play range is shown only for contents that return album
        // info.
        m_out.println("content "+m_contents.size()+" "+date(content.getStartDate())+" - "+date(content.getEndDate())
          +" title="+content.getTitle()+" user="+content.getUserName()+" uri="+content.getRelatedURI()
          +" thumbnail="+size(content.getThumbnail())
          +((content.getAlbum_info()!=null) ? " play="+content.getPlay_range_L()+"-"+content.getPlay_range_R() : ""));
      }
    }
    m_out.println("search done");
  }

  private void comments(ContentPluginIF content) {
    Iterator<List<Comment>> iterator=content.createRelatedCommentsIterator();
    while (iterator.hasNext()) {
      for (Comment comment : iterator.next()) {
        m_out.println("comment "+comment.getUserName()+": "+comment.getText()+" uri="+comment.getRelatedURI());
      }
    }
    m_out.println("comments done");
  }

  private void related(ContentPluginIF content) {
    // Pages from the iterator are merged into one list, so the groups are numbered and printed in
    // a single addGroups call.
    List<GroupPluginIF> groups=new ArrayList<GroupPluginIF>();
    Iterator<List<GroupPluginIF>> iterator=content.createRelatedGroupsIterator();
    while (iterator.hasNext()) {
      groups.addAll(iterator.next());
    }
    addGroups(groups);
  }

  private void addGroups(List<GroupPluginIF> groups) {
    // null and an empty list are both reported as no group and add nothing.
    if ((groups==null)||groups.isEmpty()) {
      m_out.println("no group");
      return;
    }
    for (GroupPluginIF group : groups) {
      m_groups.add(group);
      m_out.println("group "+m_groups.size()+" "+group.getGroupKindName(Locale.getDefault())+" name="+group.getName()
        +" id="+group.getID()+" uri="+group.getRelatedURI());
    }
  }

  private ServicePluginIF service(String name) {
    for (ServicePluginIF service : m_services) {
      // A name matches either the ID or the service name, checked service by service in display
      // order.
      if (service.getServiceID().equals(name)||service.getServiceName().equals(name)) {
        return service;
      }
    }
    throw new IllegalArgumentException("no service "+name);
  }

  private void open(GroupPluginIF group) {
    // A null group is passed on as null, so addGroups prints no group.
    addGroups((group!=null) ? List.of(group) : null);
  }

  // コマンドの番号(1から)をリストの添字にします。
  private static int index(String number) {
    // For "1" the result is 0. "0" gives -1, which List.get rejects with an exception.
    return Integer.parseInt(number)-1;
  }

  // yyyy-MM-dd の日の始まり(days=0)、または翌日の始まりの1ミリ秒前(days=1)を返します。
  private static Date day(String text, int days) {
    // For text D and days=1, the instant is the start of D+1 in the system zone, and subtracting
    // days milliseconds gives 23:59:59.999 on D. With days=0 nothing is added or subtracted.
    // atStartOfDay follows the zone's rules, so a day that does not begin at 00:00 still gets its
    // real first instant.
    long start=LocalDate.parse(text).plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    return new Date(start-days);
  }

  // サービス名に続く key=value の並びをマップにします。値は次の key= までの空白を含みます。
  private static Map<String, String> toMap(String rest) {
    Map<String, String> result=new LinkedHashMap<String, String>();
    // The first word is the service name and is dropped, and with no text after it the map is
    // empty.
    String[] words=rest.split("\\s+", 2);
    // The lookahead splits only at whitespace followed by a token ending in =, so "id=42 name=My
    // album" gives id to 42 and name to "My album". A value containing a space followed by
    // something= is cut there, and a repeated key keeps the later value.
    for (String pair : (words.length>1) ? words[1].split("\\s+(?=[^\\s=]+=)") : new String[0]) {
      int equal=pair.indexOf('=');
      if (equal<0) {
        throw new IllegalArgumentException("expected key=value: "+pair);
      }
      result.put(pair.substring(0, equal), pair.substring(equal+1));
    }
    return result;
  }

  private static String format(Map<String, String> map) {
    StringBuilder result=new StringBuilder();
    for (Map.Entry<String, String> entry : map.entrySet()) {
      // Entries are joined with single spaces and nothing is escaped. toMap can read the output
      // back unless a value looks like a new key to its split.
      result.append((result.length()>0) ? " " : "").append(entry.getKey()).append('=').append(entry.getValue());
    }
    return result.toString();
  }

  private String date(Date date) {
    // A null date prints none.
    return (date!=null) ? m_date_format.format(date) : "none";
  }

  private static String size(Image image) {
    // getWidth and getHeight with a null observer return -1 for an image whose size is not yet
    // known.
    return (image!=null) ? image.getWidth(null)+"x"+image.getHeight(null) : "none";
  }
}
