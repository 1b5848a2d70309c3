/*
 * Stand-in for the web sites and the analytics server that Main reaches (stubs/, named in the
 * README). One HTTPS server on 127.0.0.1:443 answers for every name in stubs/hosts and builds each
 * page from a data file of titles (stubs/sites.json, or the file that SITES_DATA names) in the
 * shape that Main's patterns read. Analytics events are printed and kept in events. A list or
 * slug that the data lacks answers 404. Its certificate is made by keytool at the first start.
 */
package personal.reel.tv.test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class Sites {
  static JSONObject data;
  static final List<String> events = new CopyOnWriteArrayList<>();
  static HttpsServer server;
  static byte[] poster;

  /** Loads the data and starts serving, once per run. */
  static synchronized void start() throws Exception {
    data = new JSONObject(Files.readString(Path.of(System.getenv().getOrDefault("SITES_DATA", "stubs/sites.json"))));
    if (server != null) return;
    poster = Files.readAllBytes(Path.of("stubs/poster.png"));
    String trust = System.getProperty("javax.net.ssl.trustStore");
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    File keys = new File(new File(trust).getParentFile(), "sites.p12");
    if (!new File(trust).exists()) {
      String names = Files.readString(Path.of("stubs/hosts")).replaceAll("(?m)^#.*\n", "").trim().replaceFirst("^\\S+\\s+", "");
      keytool("-genkeypair", "-keystore", keys.getPath(), "-alias", "sites", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "3650", "-ext", "SAN=dns:" + String.join(",dns:", names.split("\\s+")));
      keytool("-exportcert", "-keystore", keys.getPath(), "-alias", "sites", "-file", trust + ".cer");
      keytool("-importcert", "-noprompt", "-keystore", trust, "-alias", "sites", "-file", trust + ".cer");
    }
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keys)) { store.load(in, password); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(store, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", Sites::answer);
    server.start();
  }

  static void keytool(String... args) throws Exception {
    String[] command = new String[args.length + 5];
    command[0] = System.getProperty("java.home") + "/bin/keytool";
    System.arraycopy(args, 0, command, 1, args.length);
    System.arraycopy(new String[] {"-storetype", "PKCS12", "-storepass", System.getProperty("javax.net.ssl.trustStorePassword")}, 0, command, args.length + 1, 4);
    if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool failed");
  }

  static void answer(HttpExchange x) {
    try (x) {
      String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":.*", ""), path = x.getRequestURI().getPath();
      byte[] body;
      String type = "text/html; charset=utf-8";
      if (host.equals("analytics.example") && path.equals("/api/event")) {
        String event = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        events.add(event);
        System.out.println("analytics: " + event);
        body = "{}".getBytes();
      } else if (host.endsWith(".nflxso.net") || host.equals("image.tmdb.org") || path.startsWith("/images/")) {
        body = poster;
        type = "image/png";
      } else {
        String page = page(host, path, x.getRequestURI().getQuery());
        body = page == null ? null : page.getBytes(StandardCharsets.UTF_8);
        if (path.startsWith("/api/")) type = "application/json";
      }
      x.getResponseHeaders().set("Content-Type", type);
      x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) x.getResponseBody().write(body);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Builds the page at host and path from the data, or null where the data lacks it. */
  static String page(String host, String path, String query) throws Exception {
    JSONObject charts = data.getJSONObject("charts");
    if (host.equals("www.netflix.com") && path.equals("/lk/") && charts.has("lk")) {
      JSONObject chart = charts.getJSONObject("lk");
      JSONArray titles = chart.getJSONArray("titles");
      StringBuilder s = new StringBuilder("<html><head><title>Netflix " + chart.getString("region") + "</title></head><body>");
      for (int i = 0; i < titles.length(); i++) {
        JSONObject t = titles.getJSONObject(i);
        s.append("<div class=\"top-10-element-").append(i + 1).append("\"><div style=\"background-image:url(").append(t.getString("poster"))
            .append(")\"></div><span>").append(i + 1).append("</span>").append(html(t.getString("title"))).append("</div>\n");
      }
      JSONObject first = titles.getJSONObject(0);
      String synopsis = first.optString("synopsis").replace("\"", "").replace("'", "\\'");
      return s.append("<script>window.context={\"boxart\":\"").append(first.getString("poster")).append("\",\"BILLBOARD\":{\"image\":{\"url\":\"")
          .append(first.optString("backdrop")).append("\"}},\"shortSynopsis\":\"").append(synopsis).append("\"};</script></body></html>").toString();
    }
    if (host.equals("www.netflix.com") && path.startsWith("/tudum/top10/") && charts.has(path.substring(13))) {
      JSONObject chart = charts.getJSONObject(path.substring(13));
      JSONArray titles = chart.getJSONArray("titles");
      StringBuilder s = new StringBuilder("<html><head><title>Top 10 in " + chart.getString("region") + "</title></head><body><span class=\"filters-week-select-selected\">"
          + chart.getString("week") + "</span><table>\n");
      for (int i = 0; i < titles.length(); i++) {
        JSONObject t = titles.getJSONObject(i);
        s.append("<tr><td>").append(i + 1).append("</td><td class=\"top10-table-row-title\"><img src=\"").append(t.getString("poster"))
            .append("\"><button>").append(html(t.getString("title"))).append("</button></td></tr>\n");
      }
      return s.append("</table></body></html>").toString();
    }
    if (host.equals("www.whats-on-netflix.com") && path.equals("/most-popular/") && charts.has("most-popular")) {
      JSONObject chart = charts.getJSONObject("most-popular");
      StringBuilder s = new StringBuilder("<html><body><section id=\"won-mp-country-US\"><h2>United States top 10 · " + chart.getString("date") + "</h2>\n");
      for (String list : new String[] {"movies", "shows"}) {
        JSONArray titles = chart.getJSONArray(list);
        s.append("<table aria-label=\"").append(list.equals("movies") ? "Movies" : "TV series").append("\">\n");
        for (int i = 0; i < titles.length(); i++)
          s.append("<tr data-won-mp-trend-title=\"").append(html(titles.getString(i))).append("\"><td>").append(i + 1).append("</td><td>").append(html(titles.getString(i))).append("</td></tr>\n");
        s.append("</table>\n");
      }
      return s.append("</section></body></html>").toString();
    }
    if (!host.equals("www.lookmovie2.to")) return null;
    String[] parts = path.split("/");
    if (path.matches("/api/v1/(movies|shows)/do-search/")) {
      String words = query == null ? "" : query.replaceFirst("^q=", "").toLowerCase();
      JSONArray result = new JSONArray();
      JSONArray items = data.optJSONArray(parts[3]);
      if (items == null) return null;
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.getJSONObject(i);
        if (item.getString("title").toLowerCase().contains(words))
          result.put(new JSONObject().put("slug", item.getString("slug")).put("title", item.getString("title")).put("year", item.getInt("year"))
              .put("poster", new JSONObject().put("w200", item.getString("poster"))));
      }
      return new JSONObject().put("result", result).toString();
    }
    if (parts.length != 4 || !parts[1].equals("shows")) return null;
    JSONObject show = null;
    JSONArray shows = data.optJSONArray("shows");
    for (int i = 0; shows != null && i < shows.length(); i++)
      if (shows.getJSONObject(i).getString("slug").equals(parts[3])) show = shows.getJSONObject(i);
    if (show == null) return null;
    if (parts[2].equals("view")) return "<html><body><h1>" + html(show.getString("title")) + "</h1><a href=\"/shows/play/" + parts[3] + "\">Watch</a></body></html>";
    if (!parts[2].equals("play")) return null;
    JSONObject seasons = new JSONObject();
    JSONArray list = show.getJSONArray("seasons");
    for (int s = 0; s < list.length(); s++) {
      JSONObject episodes = new JSONObject();
      for (int e = 0; e < list.getJSONArray(s).length(); e++) {
        JSONObject episode = list.getJSONArray(s).getJSONObject(e);
        episodes.put(String.valueOf(e + 1), new JSONObject().put("title", episode.getString("title")).put("id_episode", episode.getInt("id")));
      }
      seasons.put(String.valueOf(s + 1), new JSONObject().put("episodes", episodes));
    }
    String literal = seasons.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
    return "<html><body><div id=\"player\"></div><script>window.seasons='" + literal + "';</script></body></html>";
  }

  static String html(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }
}
