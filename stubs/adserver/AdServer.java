/*
 * Stand-in for the ad network's server at http://client.example, an ad service that is not rebuilt
 * here. It answers the SDK's /json/....jsp requests from ads.json beside this file and serves the
 * icons and APKs in files/. Points start at 0 for every device; only addPoints, which tests call,
 * adds any. The JVM reaches it through the project's hosts file (-Djdk.net.hosts.file=hosts).
 */
package adserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdServer {

	private final File dir;
	/** The contents of ads.json; a test may change what it offers. */
	public final JSONObject data;
	/** The feedback received, each with its type and its decoded message. */
	public final List<JSONObject> reports = new CopyOnWriteArrayList<JSONObject>();
	private final Map<String, Integer> points = new HashMap<String, Integer>();
	private HttpServer server;

	public AdServer(File dir) throws IOException, JSONException {
		this.dir = dir;
		data = new JSONObject(new String(Files.readAllBytes(new File(dir, "ads.json").toPath()), UTF_8));
	}

	/** Listens on 127.0.0.1 at the given port, 80 for the SDK. */
	public AdServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void addPoints(String device, int added) {
		points.put(device, points.getOrDefault(device, 0) + added);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], UTF_8));
		}
		String files = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
		String path = exchange.getRequestURI().getPath();
		try {
			switch (path) {
			case "/json/get_ad_list.jsp":
				JSONArray ads = new JSONArray();
				JSONArray all = data.getJSONArray("ads");
				for (int i = 0; i < all.length(); i++) {
					JSONObject ad = all.getJSONObject(i);
					if (!ad.getString("packageName").equals(query.get("package"))) {
						ads.put(new JSONObject().put("title", ad.getString("title"))
								.put("memo", ad.getString("memo"))
								.put("packageName", ad.getString("packageName"))
								.put("icon", files + ad.getString("icon"))
								.put("link", files + ad.getString("apk")));
					}
				}
				reply(exchange, 200, new JSONObject().put("adFreePoints", data.getInt("adFreePoints")).put("ads", ads));
				break;
			case "/json/check_update.jsp":
				JSONObject app = data.getJSONObject("apps").optJSONObject(String.valueOf(query.get("package")));
				if (app == null) {
					reply(exchange, 404, "unknown package");
				} else {
					reply(exchange, 200, new JSONObject().put("versionCode", app.getInt("versionCode"))
							.put("versionName", app.getString("versionName"))
							.put("notes", app.getString("notes"))
							.put("url", files + app.getString("apk")));
				}
				break;
			case "/json/get_points.jsp":
			case "/json/spend_points.jsp":
				String device = query.get("device");
				int spent = path.endsWith("spend_points.jsp") ? Integer.parseInt(query.get("points")) : 0;
				int balance;
				synchronized (this) {
					balance = points.getOrDefault(device, 0);
					if (device == null || spent < 0 || spent > balance) {
						reply(exchange, 403, "refused");
						break;
					}
					balance -= spent;
					points.put(device, balance);
				}
				reply(exchange, 200, new JSONObject().put("currency", data.getString("currency")).put("points", balance));
				break;
			case "/json/push_report_error.jsp":
				reports.add(new JSONObject().put("type", Integer.parseInt(query.get("type")))
						.put("message", new JSONObject(query.get("message"))));
				reply(exchange, 200, new JSONObject().put("result", "ok"));
				break;
			default:
				File file = new File(dir, path.replaceFirst("^/files/", "files/"));
				if (path.startsWith("/files/") && file.isFile()) {
					reply(exchange, 200, Files.readAllBytes(file.toPath()));
				} else {
					reply(exchange, 404, "not found");
				}
			}
		} catch (JSONException | RuntimeException e) {
			reply(exchange, 400, e.toString());
		}
	}

	private static void reply(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
