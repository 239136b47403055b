// Stands in for the app server (appserver.example), the sync server (sync.chatcdn.example)
// and the upload server (static.upload.example), answering from the in-memory store loaded from stubs/data.json.
package com.quanebex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.*;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
	public static JSONObject data;
	public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
	static final String UPLOAD = "http://static.upload.example/upload/";
	static boolean started;

	public static synchronized void start() {
		if (started) return;
		started = true;
		System.setProperty("java.awt.headless", "true");
		try {
			data = new JSONObject(new String(Files.readAllBytes(new File("stubs/data.json").toPath()), UTF_8));
			for (File f : new File("stubs/media").listFiles()) files.put(f.getName(), Files.readAllBytes(f.toPath()));
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
			s.createContext("/", StubServer::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
			// the same server over TLS on 443, with the certificate of stubs/stub.p12 (the tests' trust store)
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(new FileInputStream("stubs/stub.p12"), "stubserver".toCharArray());
			KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			km.init(keys, "stubserver".toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(km.getKeyManagers(), null, null);
			HttpsServer secure = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
			secure.setHttpsConfigurator(new HttpsConfigurator(tls));
			secure.createContext("/", StubServer::handle);
			secure.setExecutor(Executors.newCachedThreadPool());
			secure.start();
			System.out.println("StubServer: listening on 127.0.0.1:80 and, over TLS, 443");
		} catch (BindException e) {
			System.out.println("StubServer: port 80 already bound (started earlier in this JVM), not starting another");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void handle(HttpExchange x) {
		try {
			String path = x.getRequestURI().getPath();
			String type = x.getRequestHeaders().getFirst("Content-Type");
			byte[] body = x.getRequestBody().readAllBytes();
			boolean multipart = type != null && type.startsWith("multipart/");
			// requests take their values from the form body alone, and over TLS alone, but for the files
			Map<String, String> p = multipart ? new HashMap<>() : form(new String(body, UTF_8));
			if (!(x instanceof HttpsExchange) && !path.startsWith("/upload/")) send(x, 403, "https only".getBytes(), "text/plain");
			else if (path.equals("/upload_file.php")) upload(x, p, multipart ? type : "", body);
			else if (path.equals("/syncMyPostsFromServerToClient.htm")) json(x, 200, posts(p));
			else if (path.equals("/syncContacts.htm")) json(x, 200, contacts(p));
			else if (path.equals("/loader.php")) loader(x, p.get("req"));
			else if (path.equals("/loadinvite.php")) invites(x, p);
			else if (path.startsWith("/upload/thumb/")) file(x, thumb(path.substring(14)), "image/jpeg");
			else if (path.startsWith("/upload/")) file(x, files.get(path.substring(8)), URLConnection.guessContentTypeFromName(path));
			else send(x, 404, "not found".getBytes(), "text/plain");
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, String.valueOf(e).getBytes(UTF_8), "text/plain");
		}
	}

	static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s == null || s.isEmpty()) return m;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
		return m;
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	static JSONObject user(String id) {
		JSONArray a = data.optJSONArray("users");
		for (int i = 0; a != null && i < a.length(); i++)
			if (a.optJSONObject(i).optString("userId").equals(id)) return a.optJSONObject(i);
		return null;
	}

	static JSONObject login(Map<String, String> p) {
		JSONArray a = data.optJSONArray("users");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject u = a.optJSONObject(i);
			if (digits(u.optString("mobileNo")).equals(digits(p.get("mobileNo"))) && u.optString("password").equals(p.get("password"))) return u;
		}
		return null;
	}

	static JSONObject userRef(String id) throws JSONException {
		JSONObject u = user(id), r = new JSONObject().put("userId", id);
		if (u != null) r.put("name", u.optString("name")).put("profileImageUrl", UPLOAD + u.optString("profileImage"));
		return r;
	}

	static JSONObject failure() throws JSONException {
		return new JSONObject().put("status", "failure");
	}

	static JSONObject success(Object d) throws JSONException {
		return new JSONObject().put("status", "success").put("data", d);
	}

	static JSONObject posts(Map<String, String> p) throws JSONException {
		JSONObject u = login(p);
		if (u == null) return failure();
		String uid = u.optString("userId");
		JSONObject out = new JSONObject();
		JSONArray posts = new JSONArray(), src = data.optJSONArray("posts");
		Set<String> ids = new HashSet<>();
		for (int i = 0; src != null && i < src.length(); i++) {
			JSONObject o = new JSONObject(src.getJSONObject(i).toString());
			if (!uid.equals(String.valueOf(o.remove("owner")))) continue;
			ids.add(o.optString("userGeneratedUniqueId"));
			posts.put(o.put("mobileUser", userRef(uid)));
		}
		out.put("posts", posts);
		for (String kind : new String[] {"likes", "comments"}) {
			JSONArray r = new JSONArray(), a = data.optJSONArray(kind);
			for (int i = 0; a != null && i < a.length(); i++) {
				JSONObject o = new JSONObject(a.getJSONObject(i).toString());
				Object post = o.remove("post"), by = o.remove("by");
				if (!ids.contains(String.valueOf(post))) continue;
				o.put("post", new JSONObject().put("userGeneratedUniqueId", post));
				r.put(o.put(kind.equals("likes") ? "likedBy" : "commentedBy", userRef(String.valueOf(by))));
			}
			out.put(kind, r);
		}
		return success(out);
	}

	static JSONObject contacts(Map<String, String> p) throws JSONException {
		JSONObject me = login(p);
		if (me == null) return failure();
		Set<String> sent = new HashSet<>();
		for (String n : String.valueOf(p.get("contacts")).split(",")) sent.add(digits(n));
		JSONArray r = new JSONArray(), a = data.optJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject u = a.getJSONObject(i);
			if (u == me || !sent.contains(digits(u.optString("mobileNo")))) continue;
			r.put(new JSONObject().put("userId", u.opt("userId")).put("name", u.opt("name"))
					.put("mobileNo", u.opt("mobileNo")).put("statusMessage", u.opt("statusMessage")));
		}
		return success(r);
	}

	static JSONObject group(String id) {
		JSONArray a = data.optJSONArray("groups");
		for (int i = 0; a != null && i < a.length(); i++)
			if (a.optJSONObject(i).optString("groupId").equals(id)) return a.optJSONObject(i);
		return null;
	}

	static void loader(HttpExchange x, String req) throws JSONException {
		JSONArray asked;
		try {
			asked = new JSONArray(req);
		} catch (Exception e) {
			send(x, 400, "req must be a JSON array".getBytes(), "text/plain");
			return;
		}
		JSONArray r = new JSONArray();
		for (int i = 0; i < asked.length(); i++) {
			JSONArray q = asked.optJSONArray(i);
			JSONObject g = q == null ? null : group(String.valueOf(q.opt(0)));
			if (g == null) continue;
			JSONArray msgs = g.optJSONArray("messages"), out = new JSONArray();
			int from = 0;
			for (int j = 0; msgs != null && j < msgs.length(); j++)
				if (msgs.getJSONObject(j).optString("packet_id").equals(String.valueOf(q.opt(1)))) from = j + 1;
			for (int j = from; msgs != null && j < msgs.length(); j++)
				out.put(new JSONObject(msgs.getJSONObject(j).toString()).put("to", g.optString("roomJid")));
			r.put(new JSONArray().put(g.optString("groupId")).put(out));
		}
		json(x, 200, success(r));
	}

	static void invites(HttpExchange x, Map<String, String> p) throws JSONException {
		JSONArray have;
		try {
			have = new JSONArray(p.get("req"));
		} catch (Exception e) {
			send(x, 400, "req must be a JSON array".getBytes(), "text/plain");
			return;
		}
		if (user(p.get("userId")) == null) {
			json(x, 200, failure());
			return;
		}
		Set<String> known = new HashSet<>();
		for (int i = 0; i < have.length(); i++) known.add(String.valueOf(have.opt(i)));
		JSONArray r = new JSONArray(), a = data.optJSONArray("invitations");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject v = a.getJSONObject(i);
			if (v.optString("userId").equals(p.get("userId")) && !known.contains(v.optString("groupId")))
				r.put(new JSONArray().put(v.optString("groupId")).put(v.optString("from")));
		}
		json(x, 200, success(r.length() == 0 ? JSONObject.NULL : r));
	}

	static void upload(HttpExchange x, Map<String, String> p, String type, byte[] body) throws JSONException {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		String fileName = null;
		byte[] bytes = null;
		if (bm.find()) {
			for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + bm.group(1)))) {
				int h = part.indexOf("\r\n\r\n");
				if (h < 0) continue;
				String head = part.substring(0, h), content = part.substring(h + 4);
				if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
				Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head), f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
				if (!n.find()) continue;
				if (f.find()) {
					fileName = f.group(1);
					bytes = content.getBytes(ISO_8859_1);
				} else p.put(n.group(1), new String(content.getBytes(ISO_8859_1), UTF_8));
			}
		}
		if (user(p.get("userId")) == null) {
			// plain text, as a refusing web server answers
			send(x, 403, "unknown user".getBytes(UTF_8), "text/plain");
			return;
		}
		if (bytes == null || bytes.length == 0) {
			// refused in the answer's status, as the upload script answers
			json(x, 200, failure());
			return;
		}
		int dot = fileName.lastIndexOf('.');
		String name = UUID.randomUUID().toString().replace("-", "") + (dot >= 0 ? fileName.substring(dot) : "");
		files.put(name, bytes);
		System.out.println("StubServer: stored " + name + " (" + bytes.length + " bytes, from " + fileName + ")");
		json(x, 200, success(new JSONObject().put("file_view_url", UPLOAD + name)));
	}

	static byte[] thumb(String name) throws Exception {
		byte[] b = files.get(name);
		BufferedImage src = b == null ? null : ImageIO.read(new ByteArrayInputStream(b)), out;
		if (src != null) {
			double f = Math.min(1.0, 100.0 / Math.max(src.getWidth(), src.getHeight()));
			int w = Math.max(1, (int) Math.round(src.getWidth() * f)), h = Math.max(1, (int) Math.round(src.getHeight() * f));
			out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
		} else if (b == null && name.endsWith(".jpg")) {
			String base = name.substring(0, name.length() - 4);
			byte[] other = null;
			for (Map.Entry<String, byte[]> e : files.entrySet())
				if (e.getKey().lastIndexOf('.') > 0 && e.getKey().substring(0, e.getKey().lastIndexOf('.')).equals(base)) other = e.getValue();
			if (other == null) return null;
			out = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.setColor(new Color(Arrays.hashCode(other) & 0xffffff));
			g.fillRect(0, 0, 64, 48);
			g.dispose();
		} else return null;
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", o);
		return o.toByteArray();
	}

	static void file(HttpExchange x, byte[] b, String type) {
		if (b == null) send(x, 404, "not found".getBytes(), "text/plain");
		else send(x, 200, b, type == null ? "application/octet-stream" : type, type != null && type.startsWith("video/"));
	}

	static void json(HttpExchange x, int code, JSONObject o) {
		send(x, code, o.toString().getBytes(UTF_8), "application/json; charset=utf-8");
	}

	static void send(HttpExchange x, int code, byte[] b, String type) {
		send(x, code, b, type, false);
	}

	/** Streamed: chunked, with no length given ahead, as videos are served. */
	static void send(HttpExchange x, int code, byte[] b, String type, boolean streamed) {
		System.out.println("StubServer: " + x.getRequestMethod() + " " + x.getRequestURI() + " -> " + code + " (" + b.length + " bytes)");
		try {
			x.getResponseHeaders().set("Content-Type", type);
			x.sendResponseHeaders(code, streamed ? 0 : b.length == 0 ? -1 : b.length);
			x.getResponseBody().write(b);
		} catch (Exception e) {
			System.out.println("StubServer: could not answer: " + e);
		} finally {
			x.close();
		}
	}
}
