package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * A replacement for the app's content server, for running and testing the app on this machine. It
 * listens on localhost:18080 and answers the app's requests (home feed, category pages, search,
 * details, seasons, update statuses, feedback, version), computed from the catalogue
 * /catalogue.json (stubs/server/data). Pictures, pages, mp4 files, m3u8 playlists (index.m3u8:
 * ./N.ts lines, abs.m3u8: http:// lines) and ts segments are generated from their names. Robolectric loads test classes once per sandbox, so the static
 * API hands its calls to the copy of this class the system class loader holds: one server per JVM.
 */
public class ContentServer implements HttpHandler {
	public static final String HOST = "http://localhost:18080/";
	private static HttpServer server;
	private static double version = 1.1;
	private static final List<Map<String, String>> FEEDBACK = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private static final Map<String, String> RAW = Collections.synchronizedMap(new HashMap<String, String>());

	private final Map<String, Object> catalogue;
	private final Map<String, Map<String, Object>> categories = new HashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> titles = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> seasons = new HashMap<String, Map<String, Object>>();

	public static void main(String[] args) {
		start();
		System.out.println("内容服务: " + HOST + "dmvideo/");
	}

	/** Starts the server once per JVM; later calls do nothing. */
	public static synchronized void start() {
		Method m = shared("start");
		if (m != null) {
			call(m);
		} else if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
				server.createContext("/", new ContentServer());
				server.setExecutor(Executors.newFixedThreadPool(16));
				server.start();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Stops the server, so that the app's requests find nothing listening until start is called again. */
	public static synchronized void stop() {
		Method m = shared("stop");
		if (m != null) {
			call(m);
		} else if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The newest version the server announces (1.1 unless set). */
	public static void setVersion(double v) {
		Method m = shared("setVersion", double.class);
		if (m != null) {
			call(m, v);
		} else {
			version = v;
		}
	}

	/** Makes a request (e.g. "list", "detail2") answer 200 with this body in place of its JSON; null puts the JSON back. */
	public static void setRaw(String name, String body) {
		Method m = shared("setRaw", String.class, String.class);
		if (m != null) {
			call(m, name, body);
		} else if (body == null) {
			RAW.remove(name);
		} else {
			RAW.put(name, body);
		}
	}

	/** Feedback posts received, in order: device, app_name, content, contact. */
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> feedback() {
		Method m = shared("feedback");
		return m != null ? (List<Map<String, String>>) call(m) : FEEDBACK;
	}

	/** Bytes of a generated mp4 file or ts segment, from its path (e.g. /media/111.mp4). */
	public static byte[] media(String path) {
		byte[] b = new byte[(path.endsWith(".mp4") ? 300000 : 4000) + Math.abs(path.hashCode() % 1000)];
		new Random(path.hashCode()).nextBytes(b);
		return b;
	}

	/** The method of the system class loader's copy of this class, null when this is that copy. */
	private static Method shared(String name, Class<?>... types) {
		try {
			Class<?> home = Class.forName(ContentServer.class.getName(), true, ClassLoader.getSystemClassLoader());
			return home == ContentServer.class ? null : home.getMethod(name, types);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	private static Object call(Method m, Object... args) {
		try {
			return m.invoke(null, args);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private ContentServer() throws IOException {
		catalogue = (Map<String, Object>) Json.parse(new String(ContentServer.class.getResourceAsStream("/catalogue.json").readAllBytes(), "UTF-8"));
		int id = 0;
		for (Map<String, Object> c : list(catalogue, "category")) {
			categories.put(c.get("id").toString(), c);
			for (Map<String, Object> t : list(c, "titles")) {
				t.put("id", ++id);
				t.put("cid", c.get("id"));
				titles.put((String) t.get("app_name"), t);
				for (Map<String, Object> s : list(t, "season")) {
					seasons.put(s.get("id").toString(), s);
				}
			}
		}
	}

	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		try {
			Map<String, String> q = form(x.getRequestURI().getRawQuery());
			if (path.startsWith("/dmvideo/page/")) {
				String name = path.substring(14);
				send(x, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"></head><body><h1>网页播放: " + name + "</h1></body></html>").getBytes("UTF-8"));
			} else if (path.startsWith("/dmvideo/")) {
				String raw = RAW.get(path.substring(9));
				send(x, "application/json; charset=utf-8", (raw != null ? raw : Json.write(answer(path.substring(9), q, x))).getBytes("UTF-8"));
			} else if (path.startsWith("/img/") && path.endsWith(".png")) {
				send(x, "image/png", png(path));
			} else if (path.startsWith("/media/") && path.endsWith(".m3u8")) {
				String dir = path.substring(0, path.lastIndexOf('/') + 1);
				StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
				for (int n = 0, count = 3 + Math.abs(path.hashCode() % 2); n < count; n++) {
					b.append("#EXTINF:10,\n").append(path.endsWith("/abs.m3u8") ? HOST + dir.substring(1) : "./").append(n).append(".ts\n");
				}
				send(x, "application/vnd.apple.mpegurl", b.append("#EXT-X-ENDLIST\n").toString().getBytes("UTF-8"));
			} else if (path.startsWith("/media/") && (path.endsWith(".mp4") || path.endsWith(".ts"))) {
				send(x, path.endsWith(".mp4") ? "video/mp4" : "video/mp2t", media(path));
			} else {
				x.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			x.sendResponseHeaders(500, -1);
		} finally {
			x.close();
		}
	}

	private Map<String, Object> answer(String name, Map<String, String> q, HttpExchange x) throws IOException {
		Map<String, Object> a = map("error_code", 0);
		if (name.equals("")) { // ?devices=3
			List<Object> focus = new ArrayList<Object>();
			for (Map<String, Object> f : list(catalogue, "focus")) {
				focus.add(map("title", f.get("title"), "img", url(f.get("img")), "url", url(f.get("url")), "app_name", f.get("app_name")));
			}
			List<Object> rows = new ArrayList<Object>();
			for (Map<String, Object> c : list(catalogue, "category")) {
				List<Map<String, Object>> t = list(c, "titles");
				rows.add(map("id", c.get("id"), "name", c.get("name"), "count", t.size(), "info", items(t.subList(0, Math.min(6, t.size())))));
			}
			a.put("focus", focus);
			a.put("list", rows);
		} else if (name.equals("list") && categories.containsKey(q.get("id"))) {
			List<Map<String, Object>> t = list(categories.get(q.get("id")), "titles");
			int num = q.containsKey("num") ? Integer.parseInt(q.get("num")) : 10;
			int from = Math.max(0, ((q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1) - 1) * num);
			a.put("result", items(t.subList(Math.min(from, t.size()), Math.min(from + num, t.size()))));
		} else if (name.equals("search")) {
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> t : titles.values()) {
				if (((String) t.get("title")).contains(q.get("keyword"))) {
					found.add(t);
				}
			}
			a.put("error_code", found.isEmpty() ? 1 : 0);
			a.put("result", items(found));
		} else if (name.equals("detail2") && titles.containsKey(q.get("app"))) {
			Map<String, Object> t = titles.get(q.get("app"));
			List<Object> season = new ArrayList<Object>();
			for (Map<String, Object> s : list(t, "season")) {
				season.add(map("id", s.get("id"), "name", s.get("name"), "list", episodes(s)));
			}
			a.put("result", map("info", map("img", HOST + "img/" + t.get("app_name") + ".png", "intro", t.get("intro"), "playCount", t.get("playCount"),
					"favorCount", t.get("favorCount"), "born", t.get("born"), "protagonist", Json.write(t.get("protagonist")),
					"type", Json.write(t.get("type")), "director", Json.write(t.get("director"))), "season", season));
		} else if (name.equals("season") && seasons.containsKey(q.get("id"))) {
			Map<String, Object> s = seasons.get(q.get("id"));
			a.put("id", s.get("id"));
			a.put("result", episodes(s));
		} else if (name.equals("update_info")) {
			Map<String, Object> r = new LinkedHashMap<String, Object>();
			for (String app : q.get("app_names").split(",")) {
				r.put(app, titles.containsKey(app) ? titles.get(app).get("up_status") : "");
			}
			a.put("result", r);
		} else if (name.equals("version")) {
			a.put("version", version);
		} else if (name.equals("question")) {
			Map<String, String> f = form(new String(x.getRequestBody().readAllBytes(), "UTF-8"));
			FEEDBACK.add(f);
			System.out.println("反馈: " + f);
		} else if (!name.equals("statistics_favor")) {
			a.put("error_code", 1); // unknown request, category, title or season
		}
		return a;
	}

	/** Titles as the lists show them. */
	private static List<Object> items(List<Map<String, Object>> titles) {
		List<Object> r = new ArrayList<Object>();
		for (Map<String, Object> t : titles) {
			r.add(map("id", t.get("id"), "cid", t.get("cid"), "app_name", t.get("app_name"), "title", t.get("title"),
					"img", HOST + "img/" + t.get("app_name") + ".png", "up_status", t.get("up_status")));
		}
		return r;
	}

	private static List<Object> episodes(Map<String, Object> season) {
		List<Object> r = new ArrayList<Object>();
		for (Map<String, Object> e : list(season, "list")) {
			r.add(map("id", e.get("id"), "name", e.get("name"), "video_addr", url(e.get("video_addr")),
					"video_addr_high", url(e.get("video_addr_high")), "video_addr_super", url(e.get("video_addr_super"))));
		}
		return r;
	}

	/** A catalogue address: "" when missing, relative ones resolved against HOST. */
	private static String url(Object a) {
		String s = a == null ? "" : a.toString();
		return s.equals("") || s.startsWith("http") ? s : HOST + s;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> list(Map<String, Object> m, String key) {
		return (List<Map<String, Object>>) m.get(key);
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	/** A query string or a URL-encoded form. */
	private static Map<String, String> form(String s) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String p : s == null || s.equals("") ? new String[0] : s.split("&")) {
			int e = p.indexOf('=');
			m.put(URLDecoder.decode(e < 0 ? p : p.substring(0, e), "UTF-8"), e < 0 ? "" : URLDecoder.decode(p.substring(e + 1), "UTF-8"));
		}
		return m;
	}

	/** A solid placeholder whose colour comes from the name. */
	private static byte[] png(String name) throws IOException {
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB(Math.abs(name.hashCode() % 360) / 360f, 0.55f, 0.85f);
		for (int y = 0; y < 120; y++) {
			for (int x = 0; x < 160; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/**
	 * Answers 200 with all bytes, or 206 with those a "Range: bytes=a-b" (or "bytes=a-") asks for;
	 * files under /media/whole/ ignore Range and always come whole, as some servers send them.
	 */
	private static void send(HttpExchange x, String type, byte[] b) throws IOException {
		int code = 200, from = 0, to = b.length - 1;
		String range = x.getRequestHeaders().getFirst("Range");
		x.getResponseHeaders().set("Content-Type", type);
		if (range != null && range.startsWith("bytes=") && !x.getRequestURI().getPath().startsWith("/media/whole/")) {
			String[] r = range.substring(6).split("-", -1);
			from = Integer.parseInt(r[0].trim());
			to = r[1].trim().equals("") ? to : Math.min(to, Integer.parseInt(r[1].trim()));
			code = 206;
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		}
		x.sendResponseHeaders(code, to - from + 1);
		x.getResponseBody().write(b, from, to - from + 1);
	}
}
