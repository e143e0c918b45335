/*
 * Stand-in for the app's server (api.example: getDB.php, getFeatured.php, getPage.php, getSectionContent.php)
 * and for the hosts its files come from (www.melrevex.com, www.media-portal.example, www.youtube.com), which
 * can't be had here. Every answer is computed from the request and from stubs/server/data/catalogue.json
 * (another file with -Dstub.data=PATH). Listens on port 80 of the address that "api.example" resolves to.
 * While the system property stub.fail names a path (e.g. getDB.php), that path answers 503; while stub.empty
 * names an API path, that path answers an empty JSON object.
 */
package com.melrevex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class StubApiServer implements HttpHandler {

	private static final String UTF8 = "UTF-8";
	private static final String JSON = "application/json; charset=utf-8";
	private static final String ABC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final Comparator<JsonNode> NEWEST_FIRST = (a, b) -> b.get("article_id").asInt() - a.get("article_id").asInt();

	private static HttpServer sServer;

	private final JsonNode mData;
	/** Articles as answered, newest first, under the href of their category or section. */
	private final Map<String, List<ObjectNode>> mLists = new HashMap<String, List<ObjectNode>>();
	private final Map<String, ObjectNode> mArticles = new LinkedHashMap<String, ObjectNode>();
	private final Map<String, JsonNode> mEntries = new HashMap<String, JsonNode>();
	/** "host/path" of the files served, host without "www.". */
	private final Set<String> mFiles = new HashSet<String>();
	/** Video articles by the YouTube id of their flv page. */
	private final Map<String, ObjectNode> mVideos = new HashMap<String, ObjectNode>();

	public static synchronized HttpServer start() throws IOException {
		if (sServer == null) {
			StubApiServer stub = new StubApiServer(new File(System.getProperty("stub.data", "stubs/server/data/catalogue.json")));
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), 80), 0);
			server.createContext("/", stub);
			// One thread per exchange, so a long download does not hold up the other requests.
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-api");
				t.setDaemon(true);
				return t;
			}));
			server.start();
			sServer = server;
		}
		return sServer;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Stub API server on " + start().getAddress());
	}

	public StubApiServer(File data) throws IOException {
		mData = MAPPER.readTree(data);
		for (JsonNode s : mData.get("sections")) {
			List<ObjectNode> all = new ArrayList<ObjectNode>();
			for (JsonNode c : s.path("categories")) {
				all.addAll(index(c.get("items"), s, c));
			}
			if (s.has("items")) {
				all.addAll(index(s.get("items"), s, s));
			}
			Collections.sort(all, NEWEST_FIRST);
			mLists.put(s.get("href").asText(), all);
		}
	}

	private String format(String key, Object... args) {
		return String.format(mData.get(key).asText(), args);
	}

	/**
	 * Makes the answered form of a container's entries and records the files they name.
	 */
	private List<ObjectNode> index(JsonNode items, JsonNode section, JsonNode container) {
		List<ObjectNode> list = new ArrayList<ObjectNode>();
		for (JsonNode d : items) {
			int id = d.get("id").asInt();
			String title = d.get("title").asText(), date = d.get("date").asText(), type = d.get("type").asText();
			ObjectNode a = MAPPER.createObjectNode();
			a.put("article_id", id);
			a.put("parent_section", section.get("id").asInt());
			a.put("parent_category", container == section ? 0 : container.get("id").asInt());
			a.put("title", title);
			a.put("body", title + " - " + mData.get("summary").asText());
			String href = d.has("href") ? d.get("href").asText() : format("href", id);
			a.put("href", href);
			if (section.path("numbered").asBoolean()) {
				a.put("numId", String.valueOf(id));
			}
			if (d.path("image").asBoolean(true)) {
				a.put("image", format("image", id));
				mFiles.add("melrevex.com/" + format("image", id));
				mFiles.add("melrevex.com/" + format("image", id).replaceAll("s.jp", ".jp"));
			}
			if (type.equals("video")) {
				a.put("flv", format("video", id));
				mVideos.put(code(format("video", id), 11), a);
			} else if (!type.equals("text")) {
				a.put(type.equals("audio") ? "music" : "real_video", format(type, id));
				mFiles.add("melrevex.com/" + format(type, id));
			}
			a.put("dateTime", date);
			a.put("dateNum", String.valueOf(Integer.parseInt(date.substring(8, 10))));
			a.put("dateMon", mData.get("months").get(Integer.parseInt(date.substring(5, 7)) - 1).asText());
			a.put("last_updated", date);
			if (d.path("featured").asBoolean()) {
				mFiles.add("melrevex.com/" + format("featured_image", id));
			}
			for (int i = 1; i <= d.path("gallery").asInt(); i++) {
				mFiles.add("media-portal.example/" + format("gallery", id, i));
			}
			mArticles.put(href, a);
			mEntries.put(href, d);
			list.add(a);
		}
		Collections.sort(list, NEWEST_FIRST);
		mLists.put(container.get("href").asText(), list);
		return list;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").replaceFirst("^www\\.", "");
			String path = ex.getRequestURI().getPath().substring(1), query = ex.getRequestURI().getRawQuery();
			Map<String, String> f = form("POST".equals(ex.getRequestMethod()) ? new String(read(ex.getRequestBody()), UTF8) : query);
			if (path.equals(System.getProperty("stub.fail"))) {
				send(ex, 503, "text/plain; charset=utf-8", ("Failing: " + path).getBytes(UTF8));
				return;
			}
			if (host.equals("api.example")) {
				if (path.equals(System.getProperty("stub.empty"))) {
					send(ex, 200, JSON, "{}".getBytes(UTF8));
					return;
				}
				JsonNode answer = path.equals("getDB.php") ? sections(f.get("old_array"))
						: path.equals("getFeatured.php") ? featured()
						: path.equals("getPage.php") ? page(f.get("page_href"))
						: path.equals("getSectionContent.php") ? content(f.get("section_href"), f.get("last_received_href"))
						: null;
				if (answer != null) {
					send(ex, 200, JSON, MAPPER.writeValueAsBytes(answer));
					return;
				}
			} else if (host.equals("melrevex.com") || host.equals("media-portal.example")) {
				if (mFiles.contains(host + "/" + path)) {
					if (path.endsWith(".mp3")) {
						send(ex, 200, "audio/mpeg", bytes(path, "ID3\3\0"));
					} else if (path.endsWith(".rm")) {
						// Real media is streamed as chunks, with no Content-Length.
						send(ex, 200, "application/vnd.rn-realmedia", bytes(path, ".RMF\0\0"), 0);
					} else {
						send(ex, 200, "image/png", png(path));
					}
					return;
				}
				String page = path + (query == null ? "" : "?" + query), id = code(page, 11);
				if (host.equals("melrevex.com") && mVideos.containsKey(id)) {
					send(ex, 200, "text/html; charset=utf-8", videoPage(id).getBytes(UTF8));
					return;
				}
			} else if (host.equals("youtube.com")) {
				if (path.equals("get_video_info") && mVideos.containsKey(f.get("video_id"))) {
					// The app writes "&amp;t=" into this URL, so the token may come as "amp;t".
					String token = f.containsKey("t") ? f.get("t") : f.get("amp;t");
					send(ex, 200, "application/x-www-form-urlencoded", videoInfo(f.get("video_id"), token).getBytes(UTF8));
					return;
				}
				if (path.equals("videoplayback") && mVideos.containsKey(f.get("id"))) {
					boolean flv = "5".equals(f.get("itag"));
					// The body is pseudo-random bytes behind a container signature, sized by the
					// id and itag, so it is not a decodable video, unlike YouTube's videoplayback,
					// which returns the actual stream.
					send(ex, 200, flv ? "video/x-flv" : "video/mp4", bytes(f.get("id") + (flv ? ".5" : ".18"), flv ? "FLV\1" : "\0\0\0\30ftypmp42"));
					return;
				}
			}
			send(ex, 404, "text/plain; charset=utf-8", ("Not found: " + host + "/" + path).getBytes(UTF8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF8));
		} finally {
			ex.close();
		}
	}

	/**
	 * getDB.php. A category or section posted with an article_id gets only its articles newer (higher id)
	 * than that; any other gets its newest "feed_size" articles.
	 */
	private ObjectNode sections(String oldArray) throws IOException {
		Map<String, Integer> posted = new HashMap<String, Integer>();
		if (oldArray != null) {
			for (JsonNode p : MAPPER.readTree(oldArray).path("sections")) {
				if (p.has("article_id")) {
					posted.put(p.path("section_id").asInt() + ":" + p.path("category_id").asInt(), p.get("article_id").asInt());
				}
			}
		}
		ObjectNode root = MAPPER.createObjectNode();
		ArrayNode out = root.putArray("sections");
		for (JsonNode s : mData.get("sections")) {
			int sid = s.get("id").asInt();
			String href = s.get("href").asText();
			ObjectNode sn = out.addObject();
			sn.put("section_id", sid);
			sn.put("section_title", s.get("title").asText());
			sn.put("section_href", href);
			sn.put("last_updated", mLists.get(href).get(0).get("last_updated").asText());
			ArrayNode categories = sn.putArray("categories");
			for (JsonNode c : s.path("categories")) {
				String chref = c.get("href").asText();
				ObjectNode cn = categories.addObject();
				cn.put("category_id", c.get("id").asInt());
				cn.put("parent_section", sid);
				cn.put("category_title", c.get("title").asText());
				cn.put("category_href", chref);
				cn.put("last_updated", mLists.get(chref).get(0).get("last_updated").asText());
				cn.put("items", newer(chref, posted.get(sid + ":" + c.get("id").asInt())));
			}
			if (s.has("items")) {
				sn.put("items", newer(href, posted.get(sid + ":0")));
			}
		}
		return root;
	}

	private ArrayNode newer(String href, Integer after) {
		ArrayNode items = MAPPER.createArrayNode();
		for (ObjectNode a : mLists.get(href)) {
			if (after == null ? items.size() < mData.get("feed_size").asInt() : a.get("article_id").asInt() > after) {
				items.add(a);
			}
		}
		return items;
	}

	private ObjectNode featured() {
		ObjectNode root = MAPPER.createObjectNode();
		ArrayNode out = root.putArray("featured");
		for (Map.Entry<String, ObjectNode> e : mArticles.entrySet()) {
			if (mEntries.get(e.getKey()).path("featured").asBoolean()) {
				ObjectNode a = out.addObject();
				a.putAll(e.getValue());
				a.put("image", format("featured_image", a.get("article_id").asInt()));
			}
		}
		return root;
	}

	/**
	 * getPage.php: the page of the article with that href, or null (404) for an unknown one.
	 */
	private ObjectNode page(String href) {
		ObjectNode a = mArticles.get(href);
		if (a == null) {
			return null;
		}
		ObjectNode p = MAPPER.createObjectNode();
		p.put("href", href);
		p.put("title_full", a.get("title").asText());
		p.put("body_full", "<p>" + a.get("body").asText() + "</p>" + mData.get("page_text").asText());
		ArrayNode images = p.putArray("images");
		for (int i = 1; i <= mEntries.get(href).path("gallery").asInt(); i++) {
			ObjectNode image = images.addObject();
			image.put("title", a.get("title").asText() + " " + i);
			image.put("href", format("gallery", a.get("article_id").asInt(), i));
		}
		p.put("dateMon", a.get("dateMon").asText());
		p.put("dateNum", a.get("dateNum").asText());
		p.put("fatawaInfo", a.has("numId") ? format("fatwa_info", a.get("numId").asText()) : "");
		return p;
	}

	/**
	 * getSectionContent.php: the next "page_size" articles of the section or category older than the one
	 * with last_received_href (from the newest when it is blank, none when it is not in that list).
	 */
	private ObjectNode content(String sectionHref, String lastHref) {
		List<ObjectNode> list = mLists.get(sectionHref);
		if (list == null) {
			return null;
		}
		int from = 0;
		if (lastHref != null && lastHref.length() > 0) {
			from = list.indexOf(mArticles.get(lastHref)) + 1;
			if (from == 0) {
				from = list.size();
			}
		}
		ObjectNode root = MAPPER.createObjectNode();
		ArrayNode items = root.putArray("items");
		for (ObjectNode a : list.subList(from, Math.min(list.size(), from + mData.get("page_size").asInt()))) {
			items.add(a);
		}
		return root;
	}

	private String videoPage(String id) {
		return "<!DOCTYPE html>\n<html><head><title>" + mVideos.get(id).get("title").asText() + "</title>\n"
				+ "<meta property=\"og:url\" content=\"http://www.youtube.com/watch?v=" + id + "\">\n</head>\n"
				+ "<body><script>var config = {\"args\": {\"video_id\": \"" + id + "\", \"t\": \"" + code("t" + id, 24)
				+ "\"}};</script></body></html>\n";
	}

	/**
	 * get_video_info: form fields, the stream map holding each link percent-encoded inside the
	 * percent-encoded map (mp4 then flv); status=fail for a wrong token.
	 */
	private String videoInfo(String id, String token) throws IOException {
		if (!code("t" + id, 24).equals(token)) {
			return "status=fail&errorcode=150&reason=" + URLEncoder.encode("Invalid parameters.", UTF8);
		}
		String link = "http://www.youtube.com/videoplayback?id=" + id + "&itag=";
		String map = "url=" + URLEncoder.encode(link + 18, UTF8) + "&itag=18&type=" + URLEncoder.encode("video/mp4", UTF8)
				+ ",url=" + URLEncoder.encode(link + 5, UTF8) + "&itag=5&type=" + URLEncoder.encode("video/x-flv", UTF8);
		return "status=ok&video_id=" + id + "&token=" + token + "&title=" + URLEncoder.encode(mVideos.get(id).get("title").asText(), UTF8)
				+ "&fmt_list=" + URLEncoder.encode("18/640x360,5/320x240", UTF8) + "&url_encoded_fmt_stream_map=" + URLEncoder.encode(map, UTF8);
	}

	/** A string of n letters and digits fixed by the seed. */
	private static String code(String seed, int n) {
		Random r = new Random(seed.hashCode());
		StringBuilder sb = new StringBuilder();
		while (sb.length() < n) {
			sb.append(ABC.charAt(r.nextInt(ABC.length())));
		}
		return sb.toString();
	}

	/** 200,000 to 1,499,999 bytes fixed by the name, starting with the magic. */
	private static byte[] bytes(String name, String magic) throws IOException {
		byte[] b = new byte[200000 + Math.floorMod(name.hashCode(), 1300000)];
		new Random(name.hashCode()).nextBytes(b);
		byte[] m = magic.getBytes("ISO-8859-1");
		System.arraycopy(m, 0, b, 0, m.length);
		return b;
	}

	/** A 480x320 PNG in a colour fixed by the name, a darker square in its middle. */
	private static byte[] png(String name) throws IOException {
		int w = 480, h = 320, c = Color.HSBtoRGB(Math.floorMod(name.hashCode(), 360) / 360f, 0.6f, 0.9f);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				image.setRGB(x, y, Math.abs(x - w / 2) < h / 4 && Math.abs(y - h / 2) < h / 4 ? (c >> 1) & 0x7f7f7f : c);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> form(String s) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (s != null) {
			for (String p : s.split("&")) {
				int i = p.indexOf('=');
				if (p.length() > 0) {
					m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), UTF8), i < 0 ? null : URLDecoder.decode(p.substring(i + 1), UTF8));
				}
			}
		}
		return m;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		send(ex, code, type, body, body.length);
	}

	/** A length of 0 sends the body chunked. */
	private static void send(HttpExchange ex, int code, String type, byte[] body, long length) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(code, head ? -1 : length);
		if (!head) {
			ex.getResponseBody().write(body);
		}
	}
}
