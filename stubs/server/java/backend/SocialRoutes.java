/*
 * Part of the backend stand-in (see BackendServer): plain sign-in and posting stand-ins for Facebook and Twitter.
 *
 * Twitter sign-in: an OAuth 1.0a provider at twitter/oauth/request_token, twitter/oauth/authorize
 * and twitter/oauth/access_token on this server. Token requests must be signed (HMAC-SHA1, in the
 * Authorization header) by an app of the "twitter_apps" table (id = consumer key, secret); every
 * token it issues is kept in "twitter_tokens" (id = token, secret, kind "request" or "access",
 * consumer, callback, verifier, accountid, screen_name). The authorize page signs in an account of
 * "twitter_accounts" (id, screen_name, password, name) and redirects to the app's callback.
 */
package backend;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class SocialRoutes {

	private static final SecureRandom RANDOM = new SecureRandom();

	static void register(final BackendServer s) {
		s.route("POST", "twitter/oauth/request_token", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) throws Exception {
				Map<String, String> oauth = new LinkedHashMap<String, String>();
				String error = verify(s.store, req, oauth, null);
				String callback = oauth.get("oauth_callback");
				if (error == null && (callback == null || callback.isEmpty())) {
					error = "oauth_callback is required";
				}
				if (error != null) {
					return text(401, "Unauthorized", error);
				}
				JsonObject token = issue(s.store, "request", oauth.get("oauth_consumer_key"));
				token.addProperty("callback", callback);
				return form("oauth_token=" + Store.text(token, "id") + "&oauth_token_secret=" + Store.text(token, "secret")
						+ "&oauth_callback_confirmed=true");
			}
		});
		s.route("GET", "twitter/oauth/authorize", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject token = requestToken(s.store, req.query.get("oauth_token"));
				if (token == null) {
					return page(400, "Bad Request", "<p>This sign-in link is not valid.</p>");
				}
				return signInPage(s.store, token, "");
			}
		});
		s.route("POST", "twitter/oauth/authorize", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) throws Exception {
				Map<String, String> in = decodeForm(req.body);
				JsonObject token = requestToken(s.store, in.get("oauth_token"));
				if (token == null) {
					return page(400, "Bad Request", "<p>This sign-in link is not valid.</p>");
				}
				String callback = Store.text(token, "callback");
				if (in.containsKey("cancel")) {
					s.store.remove("twitter_tokens", token);
					return redirect(callback + "?denied=" + Store.text(token, "id"));
				}
				JsonObject account = s.store.find("twitter_accounts", "screen_name", in.get("session[username_or_email]"));
				if (account == null || !Store.text(account, "password").equals(in.get("session[password]"))) {
					return signInPage(s.store, token, "<p class=\"error\">The username and password did not match.</p>");
				}
				token.addProperty("verifier", random(16));
				token.addProperty("accountid", Store.text(account, "id"));
				token.addProperty("screen_name", Store.text(account, "screen_name"));
				return redirect(callback + "?oauth_token=" + Store.text(token, "id") + "&oauth_verifier=" + Store.text(token, "verifier"));
			}
		});
		s.route("POST", "twitter/oauth/access_token", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) throws Exception {
				Map<String, String> oauth = new LinkedHashMap<String, String>();
				JsonObject request = requestToken(s.store, header(req).get("oauth_token"));
				String error = request == null ? "unknown request token" : verify(s.store, req, oauth, request);
				if (error == null && (Store.text(request, "verifier") == null
						|| !Store.text(request, "verifier").equals(oauth.get("oauth_verifier")))) {
					error = "invalid oauth_verifier";
				}
				if (error != null) {
					return text(401, "Unauthorized", error);
				}
				s.store.remove("twitter_tokens", request);
				JsonObject token = issue(s.store, "access", oauth.get("oauth_consumer_key"));
				token.addProperty("accountid", Store.text(request, "accountid"));
				token.addProperty("screen_name", Store.text(request, "screen_name"));
				return form("oauth_token=" + Store.text(token, "id") + "&oauth_token_secret=" + Store.text(token, "secret")
						+ "&user_id=" + Store.text(token, "accountid") + "&screen_name=" + encode(Store.text(token, "screen_name")));
			}
		});
	}

	/** An access token the sign-in issued, or null. */
	static JsonObject accessToken(Store store, String token) {
		JsonObject row = store.find("twitter_tokens", "id", token);
		return row != null && Store.matches(row, "kind", "access") ? row : null;
	}

	private static JsonObject requestToken(Store store, String token) {
		JsonObject row = token == null ? null : store.find("twitter_tokens", "id", token);
		return row != null && Store.matches(row, "kind", "request") ? row : null;
	}

	private static JsonObject issue(Store store, String kind, String consumer) {
		JsonObject token = new JsonObject();
		token.addProperty("id", store.nextId("twitter_tokens") + "-" + random(12));
		token.addProperty("secret", random(20));
		token.addProperty("kind", kind);
		token.addProperty("consumer", consumer);
		return store.insert("twitter_tokens", token);
	}

	/**
	 * Checks the request's OAuth 1.0a HMAC-SHA1 signature against the consumer's secret and, when
	 * given, the token's secret; fills oauth with the header's parameters. Returns the error, or
	 * null when the signature holds.
	 */
	static String verify(Store store, Request req, Map<String, String> oauth, JsonObject token) throws Exception {
		oauth.putAll(header(req));
		if (!"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))) {
			return "unsupported signature method";
		}
		JsonObject app = store.find("twitter_apps", "id", oauth.get("oauth_consumer_key"));
		if (app == null) {
			return "unknown consumer key";
		}
		if (token != null && !Store.matches(token, "consumer", oauth.get("oauth_consumer_key"))) {
			return "token issued to another consumer";
		}
		String nonce = oauth.get("oauth_timestamp") + ":" + oauth.get("oauth_nonce");
		if (oauth.get("oauth_nonce") == null || store.find("twitter_nonces", "id", nonce) != null) {
			return "missing or reused nonce";
		}
		List<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, String> e : oauth.entrySet()) {
			if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) {
				pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
			}
		}
		for (Map.Entry<String, String> e : req.query.entrySet()) {
			pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
		}
		String type = req.header("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			for (Map.Entry<String, String> e : decodeForm(req.body).entrySet()) {
				pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
			}
		}
		Collections.sort(pairs);
		String path = req.target.indexOf('?') < 0 ? req.target : req.target.substring(0, req.target.indexOf('?'));
		String base = req.method + "&" + encode(store.baseUrl + path) + "&" + encode(String.join("&", pairs));
		String key = encode(Store.text(app, "secret")) + "&" + (token == null ? "" : encode(Store.text(token, "secret")));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		if (!expected.equals(oauth.get("oauth_signature"))) {
			return "invalid signature";
		}
		JsonObject used = new JsonObject();
		used.addProperty("id", nonce);
		store.insert("twitter_nonces", used);
		return null;
	}

	/** The parameters of an "OAuth k="v", …" Authorization header, decoded. */
	static Map<String, String> header(Request req) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		String h = req.header("Authorization");
		if (h == null || !h.startsWith("OAuth ")) {
			return out;
		}
		for (String part : h.substring(6).split(",")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				String v = part.substring(eq + 1).trim();
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
					v = v.substring(1, v.length() - 1);
				}
				out.put(decode(part.substring(0, eq).trim()), decode(v));
			}
		}
		return out;
	}

	private static Response signInPage(Store store, JsonObject token, String message) {
		JsonObject app = store.find("twitter_apps", "id", Store.text(token, "consumer"));
		String name = app == null ? "An app" : html(Store.text(app, "name"));
		return page(200, "OK", "<h1>Authorize " + name + " to use your account?</h1>" + message
				+ "<form method=\"post\" action=\"authorize\">"
				+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + html(Store.text(token, "id")) + "\">"
				+ "<label>Username <input name=\"session[username_or_email]\"></label>"
				+ "<label>Password <input type=\"password\" name=\"session[password]\"></label>"
				+ "<input type=\"submit\" value=\"Authorize app\">"
				+ "<input type=\"submit\" name=\"cancel\" value=\"Cancel\">"
				+ "</form>");
	}

	private static Response page(int status, String reason, String body) {
		String html = "<!DOCTYPE html><html><head><title>Twitter sign-in</title></head><body>" + body + "</body></html>";
		return new Response(status, reason, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static Response redirect(String location) {
		Response r = new Response(302, "Found", "text/html; charset=utf-8", new byte[0]);
		r.headers.put("Location", location);
		return r;
	}

	private static Response form(String body) {
		return new Response(200, "OK", "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
	}

	private static Response text(int status, String reason, String body) {
		return new Response(status, reason, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static Map<String, String> decodeForm(String body) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				out.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return out;
	}

	/** RFC 3986 percent-encoding, as OAuth 1.0a signs with. */
	static String encode(String s) {
		StringBuilder out = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xFF);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_' || c == '~') {
				out.append(c);
			} else {
				out.append('%').append(String.format("%02X", b & 0xFF));
			}
		}
		return out.toString();
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static String random(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder out = new StringBuilder();
		for (byte x : b) {
			out.append(String.format("%02x", x & 0xFF));
		}
		return out.toString();
	}
}
