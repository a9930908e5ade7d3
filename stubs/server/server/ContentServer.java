/*
 * Stand-in for the app's backends (api.example, tv1.*.example, auth.example, www.verycd.com and
 * the stream hosts): one HTTP server on 127.0.0.1. start() points the JVM's proxy properties at
 * it, so every http:// request of the app arrives here with its URL unchanged; it is routed by
 * path and the replies are computed from content.json next to this file.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each request is matched in a fixed order: a path given to move() answers 302 first, then a path
 * held in sFiles (the content.json files or put()) is served as a ranged file, then the file name
 * picks a computed JSON reply, and any other path falls through to generated playlists, segments
 * and images, or 404. All state is static, so every caller in the JVM shares one server, one data
 * set and the same request logs.
 */
public final class ContentServer {
	private static final String DATA = "stubs/server/server/content.json";
	private static HttpServer sServer;
	private static JSONObject sData;
	// playlist path -> length in seconds, 0 for a live playlist
	private static final Map<String, Integer> sPlaylists = new HashMap<>();
	private static final Set<String> sImages = new HashSet<>();
	private static final Map<String, byte[]> sFiles = new ConcurrentHashMap<>();
	private static final Map<String, Integer> sHolds = new ConcurrentHashMap<>();
	private static final Map<String, String> sMoves = new ConcurrentHashMap<>();
	private static volatile CountDownLatch sRelease = new CountDownLatch(0);
	/** Each request for a put file: "path Range If-Range" ("null" where a header is missing). */
	public static final List<String> fileRequests = new CopyOnWriteArrayList<>();
	/** The URI of each request, as it arrived. */
	public static final List<String> requests = new CopyOnWriteArrayList<>();

	/** Starts the server once, points http.proxyHost/http.proxyPort at it and returns its port. */
	public static synchronized int start() {
		try {
			if (sServer == null) {
				sData = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
				index();
				sServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
				sServer.createContext("/", ContentServer::handle);
				sServer.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "content-server");
					t.setDaemon(true);
					return t;
				}));
				sServer.start();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		int port = sServer.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	/** Serves body at path (any host) as a file with Range and ETag; replaces what was there, computed replies too. */
	public static void put(String path, byte[] body) {
		sFiles.put(path, body);
	}

	/** Whole-file replies for path stop after its first bytes until release(), then send the rest. */
	public static void hold(String path, int bytes) {
		sRelease = new CountDownLatch(1);
		sHolds.put(path, bytes);
	}

	/** Requests for path answer 302 to the url location, with a short body. */
	public static void move(String path, String location) {
		sMoves.put(path, location);
	}

	public static void release() {
		sHolds.clear();
		sRelease.countDown();
	}

	/** Drops what put served at path; a computed reply there comes back. */
	public static void remove(String path) {
		sFiles.remove(path);
	}

	private static void index() throws Exception {
		JSONArray channels = sData.getJSONArray("channels"), movies = sData.getJSONArray("movies"), files = sData.getJSONArray("files");
		for (int i = 0; i < channels.length(); i++) {
			sPlaylists.put(path(channels.getJSONObject(i).getString("url")), 0);
			sImages.add(path(channels.getJSONObject(i).getString("icon")));
		}
		for (int i = 0; i < movies.length(); i++) {
			JSONObject m = movies.getJSONObject(i);
			sImages.add(path(m.getString("poster")));
			if (m.has("episodes"))
				for (int n = 1; n <= m.getInt("episodes"); n++)
					sPlaylists.put(path(String.format(m.getString("episode_url"), n)), m.getInt("seconds"));
			else
				sPlaylists.put(path(m.getString("url")), m.getInt("seconds"));
		}
		sImages.add(path(sData.getJSONObject("bootscreen").getString("jpgurl")));
		for (int i = 0; i < files.length(); i++) {
			byte[] b = new byte[files.getJSONObject(i).getInt("size")];
			for (int j = 0; j < b.length; j++)
				b[j] = (byte) (j * 7 + j / 251);
			sFiles.put(files.getJSONObject(i).getString("path"), b);
		}
	}

	private static String path(String url) {
		return URI.create(url).getPath();
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			requests.add(uri.toString());
			String path = uri.getPath(), name = path.substring(path.lastIndexOf('/') + 1);
			if (sMoves.containsKey(path)) {
				ex.getResponseHeaders().set("Location", sMoves.get(path));
				send(ex, 302, "text/plain", "moved".getBytes());
				return;
			}
			if (sFiles.containsKey(path)) {
				fileRequests.add(path + " " + ex.getRequestHeaders().getFirst("Range") + " " + ex.getRequestHeaders().getFirst("If-Range"));
				file(ex, sFiles.get(path), sHolds.get(path));
				return;
			}
			Map<String, String> q = new HashMap<>();
			if (uri.getRawQuery() != null)
				for (String p : uri.getRawQuery().split("&")) {
					String[] kv = p.split("=", 2);
					q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
			JSONObject reply;
			switch (path.endsWith("/api/v2/base/entry") ? "entry" : name) {
				case "interface.php": reply = notice(q.get("catalog")); break;
				case "tvlive.php": reply = new JSONObject().put("list", channels(q.get("catalog"))); break;
				case "pagination.php": reply = new JSONObject().put("results", page(q)); break;
				case "search.php": reply = new JSONObject().put("result", search(q.getOrDefault("key", ""))); break;
				case "video_detail.php": reply = detail(q.get("vid")); break;
				case "tvdramalist.php": reply = episodes(q.get("id")); break;
				case "authorization.php": reply = authorize(uri.getRawQuery()); break;
				case "entry": reply = entry(q); break;
				default: media(ex, path, name); return;
			}
			if (reply == null)
				send(ex, 404, "text/plain", "not found".getBytes());
			else
				send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static JSONObject notice(String catalog) throws Exception {
		JSONObject item = "notice_bottom".equals(catalog) ? new JSONObject().put("notice", sData.getString("notice"))
				: "bootscreen".equals(catalog) ? sData.getJSONObject("bootscreen") : null;
		return item == null ? null : new JSONObject().put("list", new JSONArray().put(item));
	}

	private static JSONArray channels(String catalog) throws Exception {
		JSONArray all = sData.getJSONArray("channels"), list = new JSONArray();
		for (int i = 0; i < all.length(); i++)
			if ("all".equals(catalog) || all.getJSONObject(i).getString("catalog").equals(catalog))
				list.put(all.getJSONObject(i));
		return list;
	}

	private static List<JSONObject> movies(String type, String except) throws Exception {
		JSONArray all = sData.getJSONArray("movies");
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < all.length(); i++) {
			JSONObject m = all.getJSONObject(i);
			if ((type == null || m.getString("type").equals(type)) && !m.getString("vid").equals(except))
				list.add(m);
		}
		return list;
	}

	private static JSONObject movie(String vid) throws Exception {
		for (JSONObject m : movies(null, null))
			if (m.getString("vid").equals(vid))
				return m;
		return null;
	}

	// offset/limit or page (from 1)/limit, when the caller sends them
	private static JSONArray page(Map<String, String> q) throws Exception {
		List<JSONObject> list = movies(q.get("catalog"), null);
		int limit = Integer.parseInt(q.getOrDefault("limit", String.valueOf(list.size())));
		int from = q.containsKey("page") ? (Integer.parseInt(q.get("page")) - 1) * limit : Integer.parseInt(q.getOrDefault("offset", "0"));
		return new JSONArray(list.subList(Math.min(from, list.size()), Math.min(from + limit, list.size())));
	}

	private static JSONArray search(String key) throws Exception {
		JSONArray result = new JSONArray();
		for (JSONObject m : movies(null, null))
			if ((m.getString("zhname") + "\n" + m.getString("enname")).toLowerCase().contains(key.toLowerCase()))
				result.put(m);
		return result;
	}

	private static JSONObject detail(String vid) throws Exception {
		JSONObject m = movie(vid);
		return m == null ? null : new JSONObject(m.toString()).put("recommend", new JSONArray(movies(m.getString("type"), vid)));
	}

	private static JSONObject episodes(String vid) throws Exception {
		JSONObject m = movie(vid);
		if (m == null || !m.has("episodes"))
			return null;
		JSONArray list = new JSONArray();
		for (int n = 1; n <= m.getInt("episodes"); n++)
			list.put(new JSONObject().put("episode", n).put("url", String.format(m.getString("episode_url"), n)));
		return new JSONObject().put("episode_list", list);
	}

	// "add" is what the player appends to realpath: a token derived from it
	private static JSONObject authorize(String rawQuery) throws Exception {
		if (rawQuery == null || !rawQuery.startsWith("realpath=") || rawQuery.length() == 9)
			return null;
		String realpath = rawQuery.substring(9);
		return new JSONObject().put("add", (realpath.contains("?") ? "&" : "?") + "auth=" + md5(realpath.getBytes(StandardCharsets.UTF_8)).substring(0, 16));
	}

	// entry ids count the movies from 1; relative entries are the following ones
	private static JSONObject entry(Map<String, String> q) throws Exception {
		List<JSONObject> all = movies(null, null);
		int id = Integer.parseInt(q.getOrDefault("entry_id", "0")), count = Integer.parseInt(q.getOrDefault("relative_entries", "0"));
		if (id < 1 || id > all.size())
			return null;
		JSONArray related = new JSONArray();
		for (int i = 1; i <= count && i < all.size(); i++)
			related.put(new JSONObject().put("id", (id - 1 + i) % all.size() + 1).put("title", all.get((id - 1 + i) % all.size()).getString("zhname")));
		JSONObject m = all.get(id - 1);
		return new JSONObject().put("id", id).put("title", m.getString("zhname")).put("summary", m.getString("summary")).put("relative_entries", related);
	}

	private static void media(HttpExchange ex, String path, String name) throws Exception {
		Integer seconds = sPlaylists.get(path);
		if (seconds != null) {
			String base = name.substring(0, name.length() - 5) + "/";
			StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n");
			if (seconds == 0) {
				long seq = System.currentTimeMillis() / 10000;
				b.append("#EXT-X-MEDIA-SEQUENCE:").append(seq).append('\n');
				for (long i = seq; i < seq + 3; i++)
					b.append("#EXTINF:10.0,\n").append(base).append(i).append(".ts\n");
			} else {
				for (int s = 0; s < seconds; s += 10)
					b.append("#EXTINF:").append(Math.min(10, seconds - s)).append(".0,\n").append(base).append(s / 10).append(".ts\n");
				b.append("#EXT-X-ENDLIST\n");
			}
			send(ex, 200, "application/vnd.apple.mpegurl", b.toString().getBytes(StandardCharsets.UTF_8));
		} else if (name.endsWith(".ts") && (seconds = sPlaylists.get(path.substring(0, path.lastIndexOf('/')) + ".m3u8")) != null
				&& (seconds == 0 || Long.parseLong(name.substring(0, name.length() - 3)) * 10 < seconds)) {
			// ten 188-byte transport packets per segment
			byte[] b = new byte[1880];
			long index = Long.parseLong(name.substring(0, name.length() - 3));
			for (int i = 0; i < b.length; i++)
				b[i] = i % 188 == 0 ? 0x47 : (byte) (index * 31 + i);
			send(ex, 200, "video/mp2t", b);
		} else if (sImages.contains(path)) {
			boolean jpg = name.endsWith(".jpg");
			BufferedImage image = new BufferedImage(64, 36, jpg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
			for (int x = 0; x < 64; x++)
				for (int y = 0; y < 36; y++)
					image.setRGB(x, y, 0xff000000 | path.hashCode() + x * 0x040200 + y);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, jpg ? "jpg" : "png", out);
			send(ex, 200, jpg ? "image/jpeg" : "image/png", out.toByteArray());
		} else {
			send(ex, 404, "text/plain", "not found".getBytes());
		}
	}

	// Range "bytes=from-[to]" gives 206, unless If-Range names another ETag: then the whole file
	private static void file(HttpExchange ex, byte[] body, Integer hold) throws Exception {
		String etag = "\"" + md5(body) + "\"", range = ex.getRequestHeaders().getFirst("Range"), ifRange = ex.getRequestHeaders().getFirst("If-Range");
		ex.getResponseHeaders().set("ETag", etag);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range == null || !range.startsWith("bytes=") || (ifRange != null && !ifRange.equals(etag))) {
			if (hold != null) {
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body, 0, hold);
				ex.getResponseBody().flush();
				sRelease.await();
				ex.getResponseBody().write(body, hold, body.length - hold);
				ex.close();
				return;
			}
			send(ex, 200, "application/octet-stream", body);
			return;
		}
		String[] r = range.substring(6).split("-", 2);
		int from = Integer.parseInt(r[0]), to = r[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(r[1]), body.length - 1);
		if (from >= body.length) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
			send(ex, 416, "text/plain", new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
		send(ex, 206, "application/octet-stream", Arrays.copyOfRange(body, from, to + 1));
	}

	private static String md5(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data))
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
