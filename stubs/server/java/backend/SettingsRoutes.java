/*
 * Part of the backend stand-in (see BackendServer): merchant settings, member profile updates, addresses, countries and states, privacy.
 *
 * A merchant's settings live on its "orgs" row as the "merchantsettings" object (the app's
 * MerchantSettingsOption keys), where the passion details reply finds them too. A profile update
 * merges into the "members" row; pictures and signatures sent as base64 are kept in the "images"
 * table and handed out as image URLs. Addresses live in the "addresses" table (memberid,
 * address-type as the app's contact code, BaseAddress keys, addressdefault "True"/"False").
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class SettingsRoutes {

	/** Fields of a profile update that arrive encrypted (opaque): only a non-empty value replaces the stored one. */
	static final String[] OPAQUE = { "pin", "password", "security-response" };
	/** Fields of a profile update that carry an image as base64. */
	static final String[] IMAGES = { "picture", "signature" };
	/** Keys of MerchantSettingsOption that only the app keeps. */
	static final String[] CLIENT_ONLY = { "isFacebookIntegrated", "isTwitterIntegrated" };
	/** Contact codes of the address types, and the type names the summary shows. */
	static final String[] CODES = { "HOMECONTACT", "BUSINESSCONTACT", "PROPERTYCONTACT", "SHIPPINGCONTACT", "BILLINGCONTACT" };
	static final String[] TYPES = { "Home", "Business", "Property", "Shipping", "Billing" };

	/** Numbers the stored images, so that a new upload gets a URL no cache has seen. */
	private static final AtomicInteger IMAGE_SERIAL = new AtomicInteger();

	static void register(final BackendServer s) {
		// A merchant's card settings.
		s.route("GET", "merchants.svc/{mid}/settings/card", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject org = s.store.find("orgs", "id", p.get("mid"));
				if (org == null || !org.has("merchantsettings") || !org.get("merchantsettings").isJsonObject()) {
					return Response.json(400, "merchant settings not found", Response.error("01", "merchant settings not found"));
				}
				return Response.json(org.getAsJsonObject("merchantsettings"));
			}
		});
		s.route("PUT", "merchants.svc/{mid}/settings/card", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				if (SessionRoutes.memberOf(s.store, req) == null) {
					return Response.status(401, "Unauthorized");
				}
				JsonObject org = s.store.find("orgs", "id", p.get("mid"));
				if (org == null) {
					return Response.json(404, "merchant not found", Response.error("01", "merchant not found"));
				}
				JsonObject settings = req.obj();
				for (String f : CLIENT_ONLY) {
					settings.remove(f);
				}
				org.add("merchantsettings", settings);
				return Response.json(Response.ok(p.get("mid")));
			}
		});

		// The member's profile; GET is MemberRoutes'.
		s.route("PUT", "members.svc/{me}/profile", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) throws Exception {
				JsonObject member = self(s.store, req, p);
				if (member == null) {
					return Response.status(401, "Unauthorized");
				}
				for (Map.Entry<String, JsonElement> f : req.obj().entrySet()) {
					String key = f.getKey();
					String value = f.getValue().isJsonNull() ? null : f.getValue().getAsString();
					if (value == null || key.equals("userid") || key.equals("id") || key.equals("username")) {
						continue;
					}
					if (contains(OPAQUE, key) && value.isEmpty()) {
						continue;
					}
					if (contains(IMAGES, key)) {
						if (!value.isEmpty()) {
							member.addProperty(key, storeImage(s.store, Store.text(member, "id"), key, value));
						}
						continue;
					}
					member.add(key, f.getValue());
				}
				return Response.json(Response.ok(Store.text(member, "id")));
			}
		});
		s.route("GET", "images/members/{id}/{name}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject image = s.store.find("images", "id", "members/" + p.get("id") + "/" + p.get("name"));
				if (image == null) {
					return Response.status(404, "Not Found");
				}
				return Response.bytes(Store.text(image, "contentType"), Base64.getDecoder().decode(Store.text(image, "data")));
			}
		});

		// The tokens of the member's Twitter and Facebook links, under the login reply's keys.
		s.route("POST", "members.svc/{me}/twitter", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject member = self(s.store, req, p);
				if (member == null) {
					return Response.status(401, "Unauthorized");
				}
				JsonObject in = req.obj();
				String token = text(in, "twitterOAuthAccessCode");
				String name = text(in, "twitterUserName");
				if (!token.isEmpty()) {
					// Only a token the Twitter sign-in issued, with its secret, links an account.
					JsonObject issued = SocialRoutes.accessToken(s.store, token);
					if (issued == null || !Store.text(issued, "secret").equals(text(in, "twitterOAuthAccessSecretCode"))) {
						return Response.json(400, "Unknown Twitter access token", Response.error("01", "Unknown Twitter access token"));
					}
					if (name.isEmpty()) {
						name = Store.text(issued, "screen_name");
					}
				}
				member.addProperty("twitterAccessCode", token);
				member.addProperty("twitterAccessSecretCode", text(in, "twitterOAuthAccessSecretCode"));
				member.addProperty("twitterUserName", name);
				return Response.json(Response.ok(Store.text(member, "id")));
			}
		});
		s.route("POST", "members.svc/{me}/facebook", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject member = self(s.store, req, p);
				if (member == null) {
					return Response.status(401, "Unauthorized");
				}
				JsonObject in = req.obj();
				member.addProperty("facebookAccessCode", text(in, "faceBookAccessCode"));
				member.addProperty("facebookExpirationDate", text(in, "facebookExpiredDate"));
				member.addProperty("facebookId", text(in, "faceBookId"));
				return Response.json(Response.ok(Store.text(member, "id")));
			}
		});

		// Addresses.
		s.route("GET", "members.svc/{me}/addresscount", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonArray out = new JsonArray();
				for (int i = 0; i < CODES.length; i++) {
					List<JsonObject> rows = addresses(s.store, p.get("me"), CODES[i]);
					JsonObject shown = rows.isEmpty() ? null : rows.get(0);
					for (JsonObject row : rows) {
						if ("true".equalsIgnoreCase(Store.text(row, "addressdefault"))) {
							shown = row;
						}
					}
					JsonObject type = new JsonObject();
					type.addProperty("type", TYPES[i]);
					type.addProperty("addressCode", CODES[i]);
					type.addProperty("count", String.valueOf(rows.size()));
					type.addProperty("address", shown == null ? "" : Store.text(shown, "address-line-1"));
					type.addProperty("defaultaddress", shown != null && "true".equalsIgnoreCase(Store.text(shown, "addressdefault")));
					out.add(type);
				}
				return Response.json(out);
			}
		});
		s.route("GET", "members.svc/{me}/address/{code}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonArray out = new JsonArray();
				for (JsonObject row : addresses(s.store, p.get("me"), p.get("code"))) {
					JsonObject a = row.deepCopy();
					a.remove("memberid");
					a.addProperty("addressid", Store.text(row, "id"));
					out.add(a);
				}
				return Response.json(out);
			}
		});
		s.route("POST", "members.svc/{me}/address", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				if (self(s.store, req, p) == null) {
					return Response.status(401, "Unauthorized");
				}
				JsonObject in = req.obj();
				String code = addressCode(text(in, "address-type"));
				if (code == null) {
					return Response.json(Response.error("01", "Unknown address type"));
				}
				if (text(in, "address-line-1").trim().isEmpty() || text(in, "city").trim().isEmpty()) {
					return Response.json(Response.error("02", "Address and city are required"));
				}
				JsonObject row = null;
				String id = text(in, "addressid");
				if (!id.isEmpty()) {
					row = s.store.find("addresses", "id", id);
					if (row == null || !Store.matches(row, "memberid", p.get("me"))) {
						return Response.json(Response.error("03", "Address not found"));
					}
				} else {
					row = new JsonObject();
					row.addProperty("memberid", p.get("me"));
					s.store.insert("addresses", row);
				}
				for (Map.Entry<String, JsonElement> f : in.entrySet()) {
					if (!f.getKey().equals("addressid") && !f.getValue().isJsonNull()) {
						row.add(f.getKey(), f.getValue());
					}
				}
				row.addProperty("address-type", code);
				boolean isDefault = "true".equalsIgnoreCase(text(in, "addressdefault"));
				if (isDefault) {
					for (JsonObject other : addresses(s.store, p.get("me"), code)) {
						other.addProperty("addressdefault", "False");
					}
				}
				row.addProperty("addressdefault", isDefault ? "True" : "False");
				return Response.json(Response.ok(Store.text(row, "id")));
			}
		});

		// Countries and their states or provinces.
		s.route("GET", "general.svc/countrycodes", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonArray out = new JsonArray();
				for (JsonObject row : s.store.table("countries")) {
					JsonObject c = row.deepCopy();
					c.remove("id");
					out.add(c);
				}
				return Response.json(out);
			}
		});
		s.route("GET", "general.svc/stateprovince/{country}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonArray out = new JsonArray();
				for (JsonObject row : s.store.where("states", "countryid", p.get("country"))) {
					JsonObject st = row.deepCopy();
					st.remove("id");
					st.remove("countryid");
					out.add(st);
				}
				return Response.json(out);
			}
		});
	}

	/** The member named in the path, when the request's session belongs to that member. */
	static JsonObject self(Store store, Request req, Map<String, String> p) {
		JsonObject member = SessionRoutes.memberOf(store, req);
		return member != null && Store.matches(member, "id", p.get("me")) ? member : null;
	}

	/** Keeps an uploaded image (base64 JPEG or PNG) and returns the URL it is served from. */
	static String storeImage(Store store, String memberId, String kind, String base64) throws Exception {
		byte[] bytes = Base64.getMimeDecoder().decode(base64);
		boolean png = bytes.length > 3 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
		String name = kind + "-" + IMAGE_SERIAL.incrementAndGet() + (png ? ".png" : ".jpg");
		JsonObject image = new JsonObject();
		image.addProperty("id", "members/" + memberId + "/" + name);
		image.addProperty("contentType", png ? "image/png" : "image/jpeg");
		image.addProperty("data", Base64.getEncoder().encodeToString(bytes));
		store.insert("images", image);
		return store.baseUrl + "/images/" + Store.text(image, "id");
	}

	static List<JsonObject> addresses(Store store, String memberId, String code) {
		List<JsonObject> rows = store.where("addresses", "memberid", memberId);
		rows.retainAll(store.where("addresses", "address-type", code));
		return rows;
	}

	/** The contact code for a code or a type name as the app sends it, or null. */
	static String addressCode(String type) {
		for (int i = 0; i < CODES.length; i++) {
			if (CODES[i].equalsIgnoreCase(type) || TYPES[i].equalsIgnoreCase(type)) {
				return CODES[i];
			}
		}
		return null;
	}

	static String text(JsonObject row, String field) {
		String v = Store.text(row, field);
		return v == null ? "" : v;
	}

	private static boolean contains(String[] list, String key) {
		for (String k : list) {
			if (k.equals(key)) {
				return true;
			}
		}
		return false;
	}
}
