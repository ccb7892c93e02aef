/*
 * Stand-in for the image-board backend that ImgBoard2 talks to (no such server can be had here).
 * It answers only the routes ImgBoard2 calls, over an in-memory store seeded from seed.json
 * beside this file: galleries, comments, users, cookie sessions, captchas and the galleries'
 * images (plain one-colour PNGs). The app reaches it through the JVM's http.proxyHost and
 * http.proxyPort, so requests keep their backend.example host. Login and registration come over
 * https: through https.proxyHost and https.proxyPort to a CONNECT tunnel (the next port when a port
 * is given), on to an https server whose certificate for backend.example keytool makes at the first
 * start; getTrustStore() is that key store, which a client trusts. Credentials over plain http are
 * refused.
 *
 * Start: java -cp <class path> backend.BackendServer [port]   (see README.md)
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BackendServer {
	static final int PAGE = 10;
	static final int COMMENT_PAGE = 5;
	static final String IMAGES = "http://backend.example/images/";

	final List<JsonObject> galleries = new ArrayList<JsonObject>();
	final Map<String, List<JsonObject>> comments = new HashMap<String, List<JsonObject>>();
	final Map<String, JsonObject> users = new HashMap<String, JsonObject>();
	/** session id -> its state: "login" once logged in, "captcha" once one was fetched */
	final Map<String, Map<String, String>> sessions = new HashMap<String, Map<String, String>>();
	final Random random = new Random();
	String lastCaptcha = null;
	HttpServer server;
	HttpsServer secure;
	ServerSocket tunnel;
	static final String STORE_PASS = "backend";
	static File trustStore;
	static SSLContext ssl;

	public static void main(String[] args) throws Exception {
		BackendServer backend = new BackendServer();
		backend.start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
		System.out.println("Backend stand-in on 127.0.0.1:" + backend.getPort() + ", https tunnel on 127.0.0.1:"
				+ backend.getTunnelPort() + ", trust store " + getTrustStore() + " (PKCS12, password " + STORE_PASS + ")");
	}

	public BackendServer() {
		JsonObject seed = JsonParser.parseReader(new InputStreamReader(
				BackendServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement user : seed.getAsJsonArray("users"))
			users.put(user.getAsJsonObject().get("login").getAsString(), user.getAsJsonObject());
		for (JsonElement element : seed.getAsJsonArray("galleries")) {
			JsonObject gallery = element.getAsJsonObject();
			JsonArray urls = new JsonArray();
			urls.add(IMAGES + gallery.get("_id").getAsString() + ".png");
			gallery.add("urls", urls);
			recount(gallery);
			galleries.add(gallery);
		}
		galleries.sort(byDesc("date"));
		JsonObject seedComments = seed.getAsJsonObject("comments");
		for (String id : seedComments.keySet()) {
			List<JsonObject> list = new ArrayList<JsonObject>();
			for (JsonElement comment : seedComments.getAsJsonArray(id))
				list.add(comment.getAsJsonObject());
			comments.put(id, list);
		}
	}

	public void start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer each : new HttpServer[] { server, secure }) {
			each.createContext("/", exchange -> {
				try {
					handle(exchange);
				} catch (Throwable t) {
					t.printStackTrace();
					send(exchange, 500, message("Server error"));
				}
			});
			each.start();
		}
		tunnel = new ServerSocket(port == 0 ? 0 : port + 1, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (!tunnel.isClosed())
				try {
					Socket client = tunnel.accept();
					daemon(() -> connect(client));
				} catch (IOException closed) {
				}
		});
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public int getTunnelPort() {
		return tunnel.getLocalPort();
	}

	/** The key store of the https server's certificate, made by keytool once a JVM. */
	public static synchronized File getTrustStore() throws Exception {
		if (trustStore == null) {
			File store = File.createTempFile("backend", ".p12");
			store.delete();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "backend", "-keyalg", "RSA", "-dname", "CN=backend.example", "-ext", "san=dns:backend.example",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", STORE_PASS)
					.redirectErrorStream(true).start();
			keytool.getInputStream().readAllBytes();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed");
			store.deleteOnExit();
			trustStore = store;
		}
		return trustStore;
	}

	/** TLS with the certificate of getTrustStore, both to serve it and to trust it. */
	public static synchronized SSLContext sslContext() throws Exception {
		if (ssl == null)
			try (InputStream in = new FileInputStream(getTrustStore())) {
				KeyStore keys = KeyStore.getInstance("PKCS12");
				keys.load(in, STORE_PASS.toCharArray());
				KeyStore trusted = KeyStore.getInstance("PKCS12");
				trusted.load(null, null);
				trusted.setCertificateEntry("backend", keys.getCertificate("backend"));
				KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagers.init(keys, STORE_PASS.toCharArray());
				TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagers.init(trusted);
				ssl = SSLContext.getInstance("TLS");
				ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			}
		return ssl;
	}

	/** Answers a proxy CONNECT, then carries the bytes both ways between the client and the https server. */
	void connect(Socket client) {
		try (client; Socket https = new Socket(InetAddress.getLoopbackAddress(), secure.getAddress().getPort())) {
			InputStream in = client.getInputStream();
			// the request's header ends with an empty line
			for (String header = ""; !header.endsWith("\r\n\r\n");) {
				int b = in.read();
				if (b < 0)
					return;
				header += (char) b;
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			Thread back = daemon(() -> copy(https, client));
			copy(client, https);
			back.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException closed) {
		}
	}

	static Thread daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/** The text of the last captcha served, as a person would read it off the image. */
	public String getLastCaptcha() {
		return lastCaptcha;
	}

	public void stop() {
		server.stop(0);
		secure.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** votes and ratio from vote_stats */
	static void recount(JsonObject gallery) {
		JsonObject stats = gallery.getAsJsonObject("vote_stats");
		int votes = 0, sum = 0;
		for (int star = 1; star <= 5; star++) {
			int count = stats.has("" + star) ? stats.get("" + star).getAsInt() : 0;
			votes += count;
			sum += star * count;
		}
		gallery.addProperty("votes", votes);
		gallery.addProperty("ratio", votes == 0 ? 0 : Math.round(10.0 * sum / votes) / 10.0);
	}

	static Comparator<JsonObject> byDesc(final String field) {
		return (a, b) -> Double.compare(b.get(field).getAsDouble(), a.get(field).getAsDouble());
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/");
		for (int i = 0; i < path.length; i++)
			path[i] = URLDecoder.decode(path[i], "UTF-8");
		Map<String, List<String>> query = form(exchange.getRequestURI().getRawQuery());
		Map<String, List<String>> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Map<String, String> session = session(exchange);

		if (path[0].equals("images") && path.length == 2) {
			sendImage(exchange, solid(path[1]));
		} else if (path[0].equals("captcha")) {
			String text = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 5);
			session.put("captcha", text);
			lastCaptcha = text;
			sendImage(exchange, captcha(text));
		} else if (path.length >= 3 && path[0].equals("2") && path[1].equals("board")) {
			board(exchange, method, path, query, body);
		} else if (path.length >= 6 && path[0].equals("2") && path[1].equals("comments") && path[4].equals("gallery")) {
			comments(exchange, method, path, body, session);
		} else if (path.length == 5 && path[0].equals("2") && path[1].equals("user") && !(exchange instanceof HttpsExchange)
				&& (path[4].equals("new") || path[4].equals("session") && method.equals("POST"))) {
			send(exchange, 403, message("Login and password go over https only"));
		} else if (path.length == 5 && path[0].equals("2") && path[1].equals("user") && path[4].equals("session")) {
			session(exchange, method, body, session);
		} else if (path.length == 5 && path[0].equals("2") && path[1].equals("user") && path[4].equals("new")
				&& method.equals("PUT")) {
			register(exchange, body, session);
		} else {
			send(exchange, 404, message("Not found"));
		}
	}

	/** /2/board/{board}/... */
	void board(HttpExchange exchange, String method, String[] path, Map<String, List<String>> query,
			Map<String, List<String>> body) throws IOException {
		String route = path.length > 3 ? path[3] : "";
		if (path.length == 3 || route.equals("startkey")) {
			send(exchange, 200, page(galleries, path.length == 5 ? path[4] : null, PAGE));
		} else if (route.equals("tag") && path.length >= 5) {
			List<JsonObject> tagged = new ArrayList<JsonObject>();
			for (JsonObject gallery : galleries)
				if (gallery.getAsJsonArray("tags").contains(new com.google.gson.JsonPrimitive(path[4])))
					tagged.add(gallery);
			send(exchange, 200, page(tagged, path.length == 7 ? path[6] : null, PAGE));
		} else if (route.equals("top") && path.length >= 5) {
			List<JsonObject> top = new ArrayList<JsonObject>(galleries);
			top.sort(byDesc(path[4].equals("votes") ? "votes" : "ratio"));
			send(exchange, 200, array(top.subList(0, path.length == 6 ? Math.min(10, top.size()) : top.size())));
		} else if (route.equals("vote") && method.equals("POST")) {
			JsonObject gallery = find(first(body, "galleryid"));
			int vote = first(body, "vote").matches("[1-5]") ? Integer.parseInt(first(body, "vote")) : 0;
			if (gallery == null)
				send(exchange, 404, message("Gallery not found"));
			else if (vote == 0)
				send(exchange, 400, message("Vote must be 1 to 5"));
			else {
				JsonObject stats = gallery.getAsJsonObject("vote_stats");
				stats.addProperty("" + vote, (stats.has("" + vote) ? stats.get("" + vote).getAsInt() : 0) + 1);
				recount(gallery);
				send(exchange, 200, gallery.toString());
			}
		} else if (route.equals("gallery") && path.length == 5) {
			JsonObject gallery = find(path[4]);
			send(exchange, gallery == null ? 404 : 200, gallery == null ? message("Gallery not found") : gallery.toString());
		} else if (route.equals("gallery")) {
			JsonObject found = new JsonObject();
			for (String id : query.getOrDefault("id", new ArrayList<String>()))
				if (find(id) != null)
					found.add(id, find(id));
			send(exchange, 200, found.toString());
		} else if (route.equals("tags")) {
			TreeSet<String> tags = new TreeSet<String>();
			for (JsonObject gallery : galleries)
				for (JsonElement tag : gallery.getAsJsonArray("tags"))
					tags.add(tag.getAsString());
			JsonArray out = new JsonArray();
			for (String tag : tags)
				out.add(tag);
			send(exchange, 200, out.toString());
		} else if (route.equals("random")) {
			send(exchange, 200, galleries.get(random.nextInt(galleries.size())).toString());
		} else if (route.equals("search")) {
			String text = first(query, "query").toLowerCase();
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonObject gallery : galleries)
				if (gallery.get("title").getAsString().toLowerCase().contains(text))
					found.add(gallery);
			send(exchange, 200, array(found));
		} else {
			send(exchange, 404, message("Not found"));
		}
	}

	/** /2/comments/board/{board}/gallery/{gallery}[/startkey/{date} | /add] */
	void comments(HttpExchange exchange, String method, String[] path, Map<String, List<String>> body,
			Map<String, String> session) throws IOException {
		List<JsonObject> list = comments.computeIfAbsent(path[5], id -> new ArrayList<JsonObject>());
		if (path.length == 7 && path[6].equals("add") && method.equals("POST")) {
			if (session.get("login") == null) {
				send(exchange, 403, message("Login required"));
				return;
			}
			JsonObject comment = new JsonObject();
			comment.addProperty("user", session.get("login"));
			comment.addProperty("date", System.currentTimeMillis());
			comment.addProperty("comment", first(body, "comment"));
			list.add(comment);
			send(exchange, 200, message("Comment added"));
		} else {
			List<JsonObject> sorted = new ArrayList<JsonObject>(list);
			sorted.sort(byDesc("date"));
			send(exchange, 200, page(sorted, path.length == 8 ? path[7] : null, COMMENT_PAGE));
		}
	}

	/** /2/user/board/{board}/session */
	void session(HttpExchange exchange, String method, Map<String, List<String>> body, Map<String, String> session)
			throws IOException {
		if (method.equals("POST")) {
			JsonObject user = users.get(first(body, "login"));
			if (user == null || !user.get("pass").getAsString().equals(first(body, "pass"))) {
				send(exchange, 403, message("Wrong login or password"));
				return;
			}
			session.put("login", user.get("login").getAsString());
			send(exchange, 200, message("Welcome, " + user.get("login").getAsString()));
		} else if (method.equals("DELETE")) {
			session.remove("login");
			send(exchange, 200, message("Logged out"));
		} else {
			JsonObject status = new JsonObject();
			status.addProperty("status", session.get("login") == null ? "not_logged_in" : "logged_in");
			send(exchange, 200, status.toString());
		}
	}

	/** PUT /2/user/board/{board}/new */
	void register(HttpExchange exchange, Map<String, List<String>> body, Map<String, String> session) throws IOException {
		String login = first(body, "login");
		String captcha = session.remove("captcha");
		if (captcha == null || !captcha.equalsIgnoreCase(first(body, "captcha"))) {
			send(exchange, 400, message("Wrong security text"));
		} else if (login.isEmpty() || users.containsKey(login)) {
			send(exchange, 409, message("Login is taken"));
		} else {
			JsonObject user = new JsonObject();
			user.addProperty("login", login);
			user.addProperty("pass", first(body, "pass"));
			user.addProperty("email", first(body, "email"));
			users.put(login, user);
			send(exchange, 200, message("User registered"));
		}
	}

	JsonObject find(String id) {
		for (JsonObject gallery : galleries)
			if (gallery.get("_id").getAsString().equals(id))
				return gallery;
		return null;
	}

	/** The items, sorted newest first, from the one dated startKey (included) on. */
	static String page(List<JsonObject> sorted, String startKey, int size) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject item : sorted)
			if (out.size() < size && (startKey == null || item.get("date").getAsLong() <= Long.parseLong(startKey)))
				out.add(item);
		return array(out);
	}

	static String array(List<JsonObject> items) {
		JsonArray array = new JsonArray();
		for (JsonObject item : items)
			array.add(item);
		return array.toString();
	}

	static String message(String msg) {
		JsonObject out = new JsonObject();
		out.addProperty("msg", msg);
		return out.toString();
	}

	static Map<String, List<String>> form(String text) throws IOException {
		Map<String, List<String>> out = new HashMap<String, List<String>>();
		if (text != null)
			for (String pair : text.split("&"))
				if (!pair.isEmpty()) {
					String[] kv = pair.split("=", 2);
					out.computeIfAbsent(URLDecoder.decode(kv[0], "UTF-8"), k -> new ArrayList<String>())
							.add(kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
		return out;
	}

	static String first(Map<String, List<String>> form, String key) {
		return form.containsKey(key) ? form.get(key).get(0) : "";
	}

	/** The caller's session, from its cookie; a new one gets a cookie. */
	Map<String, String> session(HttpExchange exchange) {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie != null)
			for (String part : cookie.split(";\\s*"))
				if (part.startsWith("session=") && sessions.containsKey(part.substring(8)))
					return sessions.get(part.substring(8));
		String id = UUID.randomUUID().toString();
		exchange.getResponseHeaders().add("Set-Cookie", "session=" + id + "; Path=/");
		sessions.put(id, new HashMap<String, String>());
		return sessions.get(id);
	}

	static BufferedImage solid(String name) {
		int hash = name.hashCode();
		BufferedImage image = new BufferedImage(64, 48 + Math.abs(hash % 5) * 12, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor(Math.floorMod(hash, 97) / 97f, 0.6f, 0.8f));
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		return image;
	}

	static BufferedImage captcha(String text) {
		BufferedImage image = new BufferedImage(160, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 160, 50);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
		g.drawString(text, 20, 36);
		return image;
	}

	static void sendImage(HttpExchange exchange, BufferedImage image) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().add("Content-Type", "image/png");
		send(exchange, 200, png.toByteArray());
	}

	static void send(HttpExchange exchange, int status, String json) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
		exchange.sendResponseHeaders(status, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
