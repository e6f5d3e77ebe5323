// Replacement for the app's HTTP servers (the backend at Consts.URL_MOBYDOM_BASE and at the user's baseURL, push registration, BestParking, parko lines): one in-memory server on loopback, reached through the JVM's proxy settings.
package com.belnenor.pangousa.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Routes each request by the last segment of its path (whatever the host) to the Handler
 * registered under that name. Each area registers its endpoints in its own class, one line each
 * in the static block below. State lives in memory; reset() brings back the shipped state.
 */
public final class PangoServer {

	/** Error-Code for a request whose Basic credentials match no account. */
	public static final int ERR_LOGIN = 101;

	public interface Handler {
		Reply handle(Request request) throws Exception;
	}

	/** Thrown by a handler: answered as HTTP 500 with the Error-Code and Error-Message headers RestError reads. */
	public static class Fail extends RuntimeException {
		public final int code;

		public Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	public static class Account {
		/** Changed by passwordChange. */
		public String password;
		/** The user as shipped (sysInformation merged with the shared one); its cars are in carsStatus. */
		public final JsonObject user;
		/** Active parking sessions: car_no -> the CarStatus answered for that car. */
		public final Map<String, JsonObject> sessions = new LinkedHashMap<>();

		Account(String password, JsonObject user) {
			this.password = password;
			this.user = user;
		}

		/** The full user the server answers: each car with its active session, if any. */
		public JsonObject answer() {
			JsonObject answer = user.deepCopy();
			JsonArray cars = new JsonArray();
			for (JsonElement car : user.getAsJsonArray("carsStatus")) {
				JsonObject session = sessions.get(car.getAsJsonObject().get("car_no").getAsString());
				cars.add(session != null ? session.deepCopy() : car.deepCopy());
			}
			answer.add("carsStatus", cars);
			return answer;
		}
	}

	public static class Request {
		public final String method, host, path, body;
		public final Map<String, String> query;
		public final Headers headers;
		/** The account the Basic credentials name, or null when they match none. */
		public final Account account;

		Request(String method, String host, String path, Map<String, String> query, Headers headers, String body, Account account) {
			this.method = method;
			this.host = host;
			this.path = path;
			this.query = query;
			this.headers = headers;
			this.body = body;
			this.account = account;
		}

		public JsonObject json() {
			return JsonParser.parseString(body).getAsJsonObject();
		}

		/** The query value as a number, 0 when absent. */
		public double number(String name) {
			return Double.parseDouble(query.getOrDefault(name, "0"));
		}

		/** The authenticated account; refuses the request when there is none. */
		public Account user() {
			if (account == null)
				throw new Fail(ERR_LOGIN, "Wrong e-mail or password");
			return account;
		}
	}

	public static class Reply {
		final int status;
		final String type, body;
		/** A binary body (an image), sent in place of body when set. */
		byte[] bytes;
		final Map<String, String> headers = new LinkedHashMap<>();

		public Reply(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public static Reply json(JsonElement json) {
			return new Reply(200, "application/json; charset=utf-8", json.toString());
		}

		public static Reply bytes(String type, byte[] bytes) {
			Reply reply = new Reply(200, type, "");
			reply.bytes = bytes;
			return reply;
		}

		public static Reply text(String text) {
			return new Reply(200, "text/plain; charset=utf-8", text);
		}

		public Reply header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	private static final Map<String, Handler> ROUTES = new HashMap<>();

	static {
		AccountRoutes.register();
		MapRoutes.register();
		ParkingRoutes.register();
		SessionRoutes.register();
		InboxCouponTicketRoutes.register();
		GarageRoutes.register();
		ReminderRoutes.register();
		RegistrationRoutes.register();
		ProfileRoutes.register();
		HistoryRoutes.register();
	}

	public static void route(String name, Handler handler) {
		ROUTES.put(name, handler);
	}

	// State, brought back to the shipped one by reset().
	/** The shipped data as parsed (ServerData.JSON); areas may read their own keys from it. */
	public static JsonObject data;
	/** Accounts by user name (e-mail, lower case). */
	public static final Map<String, Account> accounts = new LinkedHashMap<>();
	/** Cities, each with its zones. */
	public static JsonArray cities;
	/** Push tokens as recorded: DeviceID -> RegistrationUID. */
	public static final Map<String, String> pushTokens = new LinkedHashMap<>();
	/** The last request each endpoint got, by route name (for tests). */
	public static final Map<String, Request> last = new HashMap<>();
	/** Number of requests handled (a run is quiet while it stays the same). */
	public static int requests;

	private static HttpServer server;

	/** Starts on a free loopback port (once) and points the JVM's HTTP proxy at it. */
	public static synchronized void start() throws IOException {
		if (server == null) {
			reset();
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", PangoServer::serve);
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	public static synchronized void reset() {
		data = JsonParser.parseString(ServerData.JSON).getAsJsonObject();
		cities = data.getAsJsonArray("cities");
		accounts.clear();
		for (JsonElement element : data.getAsJsonArray("accounts")) {
			JsonObject user = element.getAsJsonObject().getAsJsonObject("user");
			JsonObject sysInfo = data.getAsJsonObject("sysInformation").deepCopy();
			for (Map.Entry<String, JsonElement> own : user.getAsJsonObject("sysInformation").entrySet())
				sysInfo.add(own.getKey(), own.getValue());
			user.add("sysInformation", sysInfo);
			accounts.put(user.get("email").getAsString().toLowerCase(), new Account(element.getAsJsonObject().get("password").getAsString(), user));
		}
		pushTokens.clear();
		last.clear();
		SessionRoutes.reset();
		RegistrationRoutes.reset();
		ProfileRoutes.reset();
		InboxCouponTicketRoutes.reset();
	}

	private static Account accountOf(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic "))
			return null;
		String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		Account account = accounts.get(credentials[0].toLowerCase());
		return account != null && credentials.length == 2 && account.password.equals(credentials[1]) ? account : null;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new LinkedHashMap<>();
		if (raw != null)
			for (String pair : raw.split("&"))
				if (!pair.isEmpty()) {
					String[] kv = pair.split("=", 2);
					query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
		return query;
	}

	private static void serve(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getRawPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Reply reply;
		synchronized (PangoServer.class) {
			requests++;
			try {
				Request request = new Request(exchange.getRequestMethod(),
						uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host"), path,
						query(uri.getRawQuery()), exchange.getRequestHeaders(), body,
						accountOf(exchange.getRequestHeaders().getFirst("Authorization")));
				last.put(name, request);
				Handler handler = ROUTES.get(name);
				reply = handler == null ? new Reply(404, "text/plain; charset=utf-8", "No endpoint " + path) : handler.handle(request);
			} catch (Fail fail) {
				reply = new Reply(500, "text/plain; charset=utf-8", fail.getMessage())
						.header("Error-Code", String.valueOf(fail.code))
						.header("Error-Message", URLEncoder.encode(fail.getMessage(), StandardCharsets.UTF_8));
			} catch (Exception e) {
				e.printStackTrace();
				reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e));
			}
		}
		byte[] bytes = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.getResponseHeaders().set("Cache-Control", "no-store");
		reply.headers.forEach(exchange.getResponseHeaders()::set);
		exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
