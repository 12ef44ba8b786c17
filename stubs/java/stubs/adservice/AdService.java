// Stand-in for the ad service the SDK talks to (the ad engine engine.adnetwork.example, provisioning and ad
// notifications on engine.bellemex.com, user linking on lid.adlinker.example, and the ads' media files), not
// the real service: a small HTTPS server on 127.0.0.1:443 that answers each request from what it carries.
// Ads come from stubs/ads/<sid>.json, files from stubs/ads/files/; the ad engine answers after 300 ms, as a
// real engine does after its auction (the system property adservice.engineDelay, read at each request, sets
// it in ms, 0 for none). Tests and the example start it in-process (start(), stop(), and the accessors for
// what it received); `main` runs it on its own.
// Compiled with the SDK, kept out of its jar.
package stubs.adservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AdService {

	public static final String ENGINE_HOST = "engine.adnetwork.example";
	public static final String PROVISIONING_HOST = "engine.bellemex.com";
	public static final String LINKING_HOST = "lid.adlinker.example";
	public static final int PORT = 443;

	/** The folder that holds ads/ and the key store; -Dadservice.dir overrides it. */
	private static final String DIR = System.getProperty("adservice.dir", "stubs");
	/** The loopback address it listens on; -Dadservice.address overrides it, with a hosts file to match. */
	private static final String ADDRESS = System.getProperty("adservice.address", "127.0.0.1");
	/** The system property that sets how long the ad engine takes to answer, in ms (300 without it). */
	private static final String ENGINE_DELAY = "adservice.engineDelay";
	private static final String KEY_STORE = "adservice.p12";
	private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

	private static HttpsServer server;
	private static ExecutorService executor;
	private static boolean verbose;
	private static volatile int adEngineStatus = 200;

	private static final List<Received> requests = new CopyOnWriteArrayList<Received>();
	private static final List<Map<String, String>> notifications = new CopyOnWriteArrayList<Map<String, String>>();
	private static final Map<String, String> sessionKeys = new ConcurrentHashMap<String, String>();
	private static final AtomicInteger keyIndex = new AtomicInteger();
	private static final SecureRandom random = new SecureRandom();

	/** One request as the service received it; params hold the query and a form body, decoded. */
	public static final class Received {
		public final String method;
		public final String host;
		public final String path;
		public final String body;
		public final Map<String, String> params;

		Received(String method, String host, String path, String body, Map<String, String> params) {
			this.method = method;
			this.host = host;
			this.path = path;
			this.body = body;
			this.params = Collections.unmodifiableMap(params);
		}

		@Override
		public String toString() {
			return method + " https://" + host + path + " " + params;
		}
	}

	private AdService() {
	}

	public static void main(String[] args) throws Exception {
		verbose = true;
		start();
		System.out.println("Stand-in ad service listening on https://127.0.0.1:" + PORT + " (" + ENGINE_HOST + ", "
				+ PROVISIONING_HOST + ", " + LINKING_HOST + "), files from " + new File(DIR).getAbsolutePath());
	}

	/** Starts the server once; later calls while it runs do nothing. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(ADDRESS, PORT), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		httpsServer.createContext("/", new Handler());
		executor = Executors.newCachedThreadPool();
		httpsServer.setExecutor(executor);
		httpsServer.start();
		server = httpsServer;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** Forgets what was received and answers ad requests normally again. */
	public static void reset() {
		requests.clear();
		notifications.clear();
		adEngineStatus = 200;
	}

	/** Every request received since the start or the last reset, in order. */
	public static List<Received> requests() {
		return new ArrayList<Received>(requests);
	}

	/** The requests received on one path, e.g. "/map/engine/sdk". */
	public static List<Received> requests(String path) {
		List<Received> result = new ArrayList<Received>();
		for (Received received : requests) {
			if (received.path.equals(path)) {
				result.add(received);
			}
		}
		return result;
	}

	/** The parameters of each media notification received (operation, mediaName, playTime, ...). */
	public static List<Map<String, String>> notifications() {
		return new ArrayList<Map<String, String>>(notifications);
	}

	/** The session key handed out with a key index, or null. */
	public static String sessionKey(String index) {
		return index == null ? null : sessionKeys.get(index);
	}

	/** The ad engine answers with this HTTP status while it is not 200, as an engine behind a failing gateway. */
	public static void setAdEngineStatus(int status) {
		adEngineStatus = status;
	}

	private static SSLContext sslContext() throws IOException {
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(new File(DIR, KEY_STORE));
			try {
				keyStore.load(in, KEY_STORE_PASSWORD);
			} finally {
				in.close();
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keyStore, KEY_STORE_PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), null, null);
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("cannot load " + KEY_STORE, e);
		}
	}

	private static final class Handler implements HttpHandler {

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				String host = exchange.getRequestHeaders().getFirst("Host");
				host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
				String path = exchange.getRequestURI().getPath();
				String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
				Map<String, String> params = new LinkedHashMap<String, String>();
				parseForm(exchange.getRequestURI().getRawQuery(), params);
				String type = exchange.getRequestHeaders().getFirst("Content-Type");
				if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
					parseForm(body, params);
				}
				Received received = new Received(exchange.getRequestMethod(), host, path, body, params);
				requests.add(received);
				if (verbose) {
					System.out.println(received);
				}
				answer(exchange, received);
			} catch (RuntimeException e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			} finally {
				exchange.close();
			}
		}

		private void answer(HttpExchange exchange, Received received) throws IOException {
			String path = received.path;
			if (received.host.equals(ENGINE_HOST) && path.equals("/map/engine/sdk")) {
				adRequest(exchange, received.params);
			} else if (received.host.equals(ENGINE_HOST) && path.startsWith("/files/")) {
				file(exchange, path.substring("/files/".length()));
			} else if (received.host.equals(ENGINE_HOST) && path.equals("/map/engine/click")) {
				sendHtml(exchange, "Landing page of ad " + received.params.get("adId"));
			} else if (received.host.equals(PROVISIONING_HOST) && path.equals("/map/provisioning")) {
				provisioning(exchange);
			} else if (received.host.equals(PROVISIONING_HOST) && path.equals("/map/engine/adnotification")) {
				notification(exchange, received.params);
			} else if (received.host.equals(LINKING_HOST) && path.equals("/lid/v1/getLinkUrl")) {
				linking(exchange, received.params);
			} else if (received.host.equals(LINKING_HOST) && path.equals("/lid/v1/link")) {
				sendHtml(exchange, "Linked " + received.params.get("app"));
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
			}
		}

		/** The ad of the request's sid with a fresh request id (the files hold none); a bid request gets its currency. */
		private void adRequest(HttpExchange exchange, Map<String, String> params) throws IOException {
			try {
				Thread.sleep(Long.getLong(ENGINE_DELAY, 300));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			if (adEngineStatus != 200) {
				send(exchange, adEngineStatus, "text/plain", ("status " + adEngineStatus).getBytes("UTF-8"));
				return;
			}
			String sid = params.get("sid");
			File adFile = sid == null || !sid.matches("[A-Za-z0-9_.-]+") || sid.startsWith(".") ? null
					: new File(new File(DIR, "ads"), sid + ".json");
			if (adFile == null || !adFile.isFile()) {
				sendJson(exchange, "{\"status\":\"noAd\"}");
				return;
			}
			String ad = new String(Files.readAllBytes(adFile.toPath()), "UTF-8").trim();
			String currency = params.get("hb.currency");
			if ("1".equals(params.get("hb")) && currency != null && currency.matches("[A-Za-z]{3}")) {
				ad = ad.replaceFirst("\"currency\"\\s*:\\s*\"[^\"]*\"", "\"currency\": \"" + currency.toUpperCase() + "\"");
			}
			String rest = ad.substring(1).trim();
			sendJson(exchange, "{\"reqId\": \"" + UUID.randomUUID() + "\"" + (rest.startsWith("}") ? "" : ", ") + rest);
		}

		private void provisioning(HttpExchange exchange) throws IOException {
			byte[] keyBytes = new byte[8];
			random.nextBytes(keyBytes);
			StringBuilder key = new StringBuilder();
			for (byte b : keyBytes) {
				key.append(String.format("%02x", b));
			}
			String index = String.valueOf(keyIndex.incrementAndGet());
			sessionKeys.put(index, key.toString());
			sendJson(exchange, "{\"sdkEnabled\":\"true\",\"sessionInfo\":{\"key\":\"" + key + "\",\"keyIndex\":\"" + index + "\"}}");
		}

		private void notification(HttpExchange exchange, Map<String, String> params) throws IOException {
			if (params.get("operation") == null) {
				send(exchange, 400, "text/plain", "operation missing".getBytes("UTF-8"));
				return;
			}
			notifications.add(Collections.unmodifiableMap(params));
			send(exchange, 200, null, null);
		}

		/** A link URL for the app and advertising id asked about, to be prefetched; valid for 24 hours. */
		private void linking(HttpExchange exchange, Map<String, String> params) throws IOException {
			String appId = params.get("app.id");
			if (appId == null || appId.length() == 0) {
				sendJson(exchange, "{\"status\":\"error\",\"error\":\"app.id missing\"}");
				return;
			}
			String idfa = params.get("id.androidIdfa");
			String url = "https://" + LINKING_HOST + "/lid/v1/link?app=" + URLEncoder.encode(appId, "UTF-8")
					+ (idfa == null || idfa.length() == 0 ? "" : "&id=" + URLEncoder.encode(idfa, "UTF-8"));
			sendJson(exchange, "{\"status\":\"ok\",\"url\":\"" + url + "\",\"ttl\":\"24\"}");
		}

		private void file(HttpExchange exchange, String name) throws IOException {
			File file = new File(new File(new File(DIR, "ads"), "files"), name);
			if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*") || !file.isFile()) {
				send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
				return;
			}
			String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".mp3") ? "audio/mpeg"
					: name.endsWith(".ics") ? "text/calendar; charset=utf-8" : name.endsWith(".png") ? "image/png"
					: "application/octet-stream";
			send(exchange, 200, type, Files.readAllBytes(file.toPath()));
		}

		private void sendJson(HttpExchange exchange, String json) throws IOException {
			send(exchange, 200, "application/json; charset=utf-8", json.getBytes("UTF-8"));
		}

		private void sendHtml(HttpExchange exchange, String text) throws IOException {
			String html = "<html><body><p>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>";
			send(exchange, 200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
		}

		private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
			if (type != null) {
				exchange.getResponseHeaders().set("Content-Type", type);
			}
			boolean empty = body == null || body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
			exchange.sendResponseHeaders(status, empty ? -1 : body.length);
			if (!empty) {
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	/** Adds the pairs of an application/x-www-form-urlencoded string; the first value of a name wins. */
	private static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.length() == 0) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int equals = pair.indexOf('=');
			String name = decode(equals < 0 ? pair : pair.substring(0, equals));
			String value = equals < 0 ? "" : decode(pair.substring(equals + 1));
			if (!params.containsKey(name)) {
				params.put(name, value);
			}
		}
	}

	/** A malformed escape is kept as it came. */
	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		} catch (IllegalArgumentException e) {
			return text;
		}
	}
}
