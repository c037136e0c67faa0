/*
 * Part of the backend stand-in (see BackendServer): plain sign-in and posting stand-ins for Facebook and Twitter.
 *
 * Twitter sign-in: an OAuth 1.0a provider at twitter/oauth/request_token, twitter/oauth/authorize
 * and twitter/oauth/access_token on this server. Token requests must be signed (HMAC-SHA1, in the
 * Authorization header) by an app of the "twitter_apps" table (id = consumer key, secret); every
 * token it issues is kept in "twitter_tokens" (id = token, secret, kind "request" or "access",
 * consumer, callback, verifier, accountid, screen_name). The authorize page signs in an account of
 * "twitter_accounts" (id, screen_name, password, name, followers = ids of the accounts following it)
 * and redirects to the app's callback.
 *
 * Twitter API, under twitter/1.1: statuses/update.json, followers/ids.json, users/lookup.json and
 * account/verify_credentials.json answer only calls signed with an access token the sign-in issued
 * (and its app's secret); every tweet is kept in "tweets" (id, accountid, screen_name, text,
 * created_at), a repeated one refused as Twitter does. users/profile_image?screen_name= redirects
 * to the account's picture.
 *
 * Facebook, under facebook/: the login dialog (dialog/oauth) signs in a user of
 * "facebook_profiles" for an app of "facebook_apps" and redirects to the app's redirect_uri with a
 * user access token in the fragment (or error=access_denied when the user cancels). Tokens live in
 * "facebook_tokens" (id = token, kind "user" or "page", profileid, appid, grantedby). The Graph API
 * answers me (or the token's own id), me/friends, me/accounts (the pages the user administers, each
 * with a page token), me/feed (a post, kept in "facebook_posts": id, profileid, message,
 * created_time) and {id}/picture. A profile row is a user (name, first_name, last_name, email,
 * password, friends = ids) or a page (name, category, admins = user ids, friends = its fans' ids).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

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
		registerTwitterApi(s);
		registerFacebook(s);
	}

	private static void registerTwitterApi(final BackendServer s) {
		s.route("POST", "twitter/1.1/statuses/update.json", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) throws Exception {
				String[] error = new String[1];
				JsonObject account = caller(s.store, req, error);
				if (account == null) {
					return twitterError(401, "Unauthorized", 89, error[0]);
				}
				String status = decodeForm(req.body).get("status");
				if (status == null || status.trim().isEmpty()) {
					return twitterError(403, "Forbidden", 170, "Missing required parameter: status.");
				}
				for (JsonObject t : s.store.where("tweets", "accountid", Store.text(account, "id"))) {
					if (status.equals(Store.text(t, "text"))) {
						return twitterError(403, "Forbidden", 187, "Status is a duplicate.");
					}
				}
				JsonObject tweet = new JsonObject();
				tweet.addProperty("id", s.store.nextId("tweets"));
				tweet.addProperty("accountid", Store.text(account, "id"));
				tweet.addProperty("screen_name", Store.text(account, "screen_name"));
				tweet.addProperty("text", status);
				tweet.addProperty("created_at", Store.now("EEE MMM dd HH:mm:ss Z yyyy"));
				JsonObject out = s.store.insert("tweets", tweet).deepCopy();
				out.add("user", twitterUser(s.store, account));
				return Response.json(out);
			}
		});
		s.route("GET", "twitter/1.1/followers/ids.json", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) throws Exception {
				String[] error = new String[1];
				JsonObject account = caller(s.store, req, error);
				if (account == null) {
					return twitterError(401, "Unauthorized", 89, error[0]);
				}
				JsonArray ids = new JsonArray();
				if (account.has("followers")) {
					for (JsonElement id : account.getAsJsonArray("followers")) {
						ids.add(id.getAsLong());
					}
				}
				JsonObject out = new JsonObject();
				out.add("ids", ids);
				out.addProperty("next_cursor", 0);
				out.addProperty("previous_cursor", 0);
				return Response.json(out);
			}
		});
		s.route("GET", "twitter/1.1/users/lookup.json", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) throws Exception {
				String[] error = new String[1];
				if (caller(s.store, req, error) == null) {
					return twitterError(401, "Unauthorized", 89, error[0]);
				}
				JsonArray out = new JsonArray();
				String ids = req.query.get("user_id");
				for (String id : (ids == null ? "" : ids).split(",")) {
					JsonObject account = s.store.find("twitter_accounts", "id", id.trim());
					if (account != null) {
						out.add(twitterUser(s.store, account));
					}
				}
				return out.size() == 0 ? twitterError(404, "Not Found", 17, "No user matches for specified terms.")
						: Response.json(out);
			}
		});
		s.route("GET", "twitter/1.1/account/verify_credentials.json", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) throws Exception {
				String[] error = new String[1];
				JsonObject account = caller(s.store, req, error);
				return account == null ? twitterError(401, "Unauthorized", 89, error[0])
						: Response.json(twitterUser(s.store, account));
			}
		});
		s.route("GET", "twitter/1.1/users/profile_image", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject account = s.store.find("twitter_accounts", "screen_name", req.query.get("screen_name"));
				return account == null ? twitterError(404, "Not Found", 50, "User not found.")
						: redirect(Store.text(twitterUser(s.store, account), "profile_image_url"));
			}
		});
	}

	/** The account whose access token signed the call, once the signature holds; else null, and why in error[0]. */
	private static JsonObject caller(Store store, Request req, String[] error) throws Exception {
		JsonObject token = accessToken(store, header(req).get("oauth_token"));
		error[0] = token == null ? "Invalid or expired token." : verify(store, req, new LinkedHashMap<String, String>(), token);
		return error[0] == null ? store.find("twitter_accounts", "id", Store.text(token, "accountid")) : null;
	}

	private static JsonObject twitterUser(Store store, JsonObject account) {
		JsonObject u = new JsonObject();
		u.addProperty("id", Long.parseLong(Store.text(account, "id")));
		u.addProperty("id_str", Store.text(account, "id"));
		u.addProperty("screen_name", Store.text(account, "screen_name"));
		u.addProperty("name", Store.text(account, "name"));
		u.addProperty("profile_image_url", store.baseUrl + "/images/twitter/" + Store.text(account, "screen_name") + ".png");
		return u;
	}

	private static Response twitterError(int status, String reason, int code, String message) {
		JsonObject e = new JsonObject();
		e.addProperty("code", code);
		e.addProperty("message", message);
		JsonArray errors = new JsonArray();
		errors.add(e);
		JsonObject out = new JsonObject();
		out.add("errors", errors);
		return Response.json(status, reason, out);
	}

	private static void registerFacebook(final BackendServer s) {
		s.route("GET", "facebook/dialog/oauth", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject app = s.store.find("facebook_apps", "id", req.query.get("client_id"));
				if (app == null || req.query.get("redirect_uri") == null) {
					return page(400, "Bad Request", "Facebook", "<p>Invalid app ID or redirect URI.</p>");
				}
				return loginPage(app, req.query, "");
			}
		});
		s.route("POST", "facebook/dialog/oauth", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				Map<String, String> in = decodeForm(req.body);
				JsonObject app = s.store.find("facebook_apps", "id", in.get("client_id"));
				String back = in.get("redirect_uri");
				if (app == null || back == null) {
					return page(400, "Bad Request", "Facebook", "<p>Invalid app ID or redirect URI.</p>");
				}
				if (in.containsKey("cancel")) {
					return redirect(back + "?error=access_denied&error_code=200&error_reason=user_denied");
				}
				JsonObject user = s.store.find("facebook_profiles", "email", in.get("email"));
				if (user == null || !Store.matches(user, "kind", "user") || !Store.text(user, "password").equals(in.get("pass"))) {
					return loginPage(app, in, "<p class=\"error\">The email or password you entered is incorrect.</p>");
				}
				JsonObject token = facebookToken(s.store, "user", Store.text(user, "id"), Store.text(app, "id"), Store.text(user, "id"));
				return redirect(back + "#access_token=" + Store.text(token, "id") + "&expires_in=5183999");
			}
		});
		s.route("GET", "facebook/{id}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject profile = graphProfile(s.store, req.query.get("access_token"), p.get("id"));
				return profile == null ? graphError() : Response.json(profileView(profile));
			}
		});
		s.route("GET", "facebook/{id}/friends", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject profile = graphProfile(s.store, req.query.get("access_token"), p.get("id"));
				if (profile == null) {
					return graphError();
				}
				JsonArray data = new JsonArray();
				if (profile.has("friends")) {
					for (JsonElement id : profile.getAsJsonArray("friends")) {
						JsonObject friend = s.store.find("facebook_profiles", "id", id.getAsString());
						JsonObject f = new JsonObject();
						f.addProperty("id", Store.text(friend, "id"));
						f.addProperty("name", Store.text(friend, "name"));
						data.add(f);
					}
				}
				return Response.json(graphList(data));
			}
		});
		s.route("GET", "facebook/{id}/accounts", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject token = s.store.find("facebook_tokens", "id", req.query.get("access_token"));
				JsonObject user = graphProfile(s.store, req.query.get("access_token"), p.get("id"));
				if (user == null || !Store.matches(token, "kind", "user")) {
					return graphError();
				}
				JsonArray data = new JsonArray();
				for (JsonObject page : s.store.where("facebook_profiles", "kind", "page")) {
					if (page.has("admins") && page.getAsJsonArray("admins").contains(new JsonPrimitive(Store.text(user, "id")))) {
						JsonObject pageToken = facebookToken(s.store, "page", Store.text(page, "id"), Store.text(token, "appid"),
								Store.text(user, "id"));
						JsonObject a = profileView(page);
						a.addProperty("access_token", Store.text(pageToken, "id"));
						data.add(a);
					}
				}
				return Response.json(graphList(data));
			}
		});
		s.route("POST", "facebook/{id}/feed", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				Map<String, String> in = decodeForm(req.body);
				JsonObject profile = graphProfile(s.store, in.get("access_token"), p.get("id"));
				if (profile == null) {
					return graphError();
				}
				String message = in.get("message");
				if (message == null || message.trim().isEmpty()) {
					return Response.json(400, "Bad Request", graphErrorBody("(#100) Missing message or attachment", 100));
				}
				JsonObject post = new JsonObject();
				post.addProperty("id", Store.text(profile, "id") + "_" + s.store.nextId("facebook_posts"));
				post.addProperty("profileid", Store.text(profile, "id"));
				post.addProperty("message", message);
				post.addProperty("created_time", Store.now("yyyy-MM-dd'T'HH:mm:ssZ"));
				s.store.insert("facebook_posts", post);
				JsonObject out = new JsonObject();
				out.addProperty("id", Store.text(post, "id"));
				return Response.json(out);
			}
		});
		s.route("GET", "facebook/{id}/picture", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				return s.store.find("facebook_profiles", "id", p.get("id")) == null ? graphError()
						: redirect(s.store.baseUrl + "/images/facebook/" + p.get("id") + ".png");
			}
		});
	}

	/** The profile a Graph call names ("me" or the token's own id) when its token is valid, else null. */
	private static JsonObject graphProfile(Store store, String accessToken, String id) {
		JsonObject token = accessToken == null ? null : store.find("facebook_tokens", "id", accessToken);
		if (token == null || !("me".equals(id) || Store.matches(token, "profileid", id))) {
			return null;
		}
		return store.find("facebook_profiles", "id", Store.text(token, "profileid"));
	}

	/** A new token of the kind for the profile, issued to the app by the user; a page keeps the one issued before. */
	private static JsonObject facebookToken(Store store, String kind, String profile, String app, String grantedBy) {
		for (JsonObject t : store.where("facebook_tokens", "profileid", profile)) {
			if (kind.equals("page") && Store.matches(t, "kind", kind) && Store.matches(t, "appid", app)
					&& Store.matches(t, "grantedby", grantedBy)) {
				return t;
			}
		}
		JsonObject token = new JsonObject();
		token.addProperty("id", "EAA" + random(20));
		token.addProperty("kind", kind);
		token.addProperty("profileid", profile);
		token.addProperty("appid", app);
		token.addProperty("grantedby", grantedBy);
		return store.insert("facebook_tokens", token);
	}

	private static JsonObject profileView(JsonObject profile) {
		JsonObject out = new JsonObject();
		out.addProperty("id", Store.text(profile, "id"));
		out.addProperty("name", Store.text(profile, "name"));
		for (String f : new String[] { "first_name", "last_name", "category" }) {
			if (profile.has(f)) {
				out.add(f, profile.get(f));
			}
		}
		return out;
	}

	private static JsonObject graphList(JsonArray data) {
		JsonObject out = new JsonObject();
		out.add("data", data);
		out.add("paging", new JsonObject());
		return out;
	}

	private static Response graphError() {
		return Response.json(400, "Bad Request", graphErrorBody("Invalid OAuth access token.", 190));
	}

	private static JsonObject graphErrorBody(String message, int code) {
		JsonObject e = new JsonObject();
		e.addProperty("message", message);
		e.addProperty("type", "OAuthException");
		e.addProperty("code", code);
		JsonObject out = new JsonObject();
		out.add("error", e);
		return out;
	}

	private static Response loginPage(JsonObject app, Map<String, String> in, String message) {
		StringBuilder hidden = new StringBuilder();
		for (String f : new String[] { "client_id", "redirect_uri", "scope" }) {
			hidden.append("<input type=\"hidden\" name=\"").append(f).append("\" value=\"")
					.append(html(in.get(f) == null ? "" : in.get(f))).append("\">");
		}
		return page(200, "OK", "Log in to Facebook", "<h1>Log in to use your Facebook account with " + html(Store.text(app, "name"))
				+ "</h1>" + message + "<form method=\"post\" action=\"oauth\">" + hidden
				+ "<label>Email <input name=\"email\"></label>"
				+ "<label>Password <input type=\"password\" name=\"pass\"></label>"
				+ "<input type=\"submit\" value=\"Log In\">"
				+ "<input type=\"submit\" name=\"cancel\" value=\"Cancel\">"
				+ "</form>");
	}

	/** Whether an invite body names a Facebook friend or Twitter follower (CommunityRoutes.invite). */
	static boolean socialInvite(JsonObject in) {
		String protocol = Store.text(in, "inviteProtocal");
		return ("FACEBOOK".equalsIgnoreCase(protocol) && !String.valueOf(Store.text(in, "facebookId")).matches("null|\\s*"))
				|| ("TWITTER".equalsIgnoreCase(protocol) && !String.valueOf(Store.text(in, "twitterScreenName")).matches("null|\\s*"));
	}

	/** Keeps the friend's or follower's ids on the invite. */
	static void socialIds(JsonObject in, JsonObject invite) {
		for (String f : new String[] { "facebookId", "twitterId", "twitterScreenName" }) {
			if (in.has(f)) {
				invite.add(f, in.get(f));
			}
		}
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
		return page(status, reason, "Twitter sign-in", body);
	}

	private static Response page(int status, String reason, String title, String body) {
		String html = "<!DOCTYPE html><html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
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
