/*
 * Part of the backend stand-in (see BackendServer): members.svc login, sign-up and member
 * profiles, and the General.svc secret questions, password recovery and PIN routes.
 * Passwords and PINs arrive encrypted by the app; they are kept and compared as opaque values.
 * The PIN check (mypin) is the one place the app sends a PIN in plain text: it is compared with
 * the member's "pinPlain" where the seed gives one, else with the stored (opaque) "pin".
 * A sign-up in progress is kept on the session row under "registration", keyed by the session
 * key the sign-up reply hands out (the app sends it back in the Sessionkey header).
 */
package backend;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Random;

class MemberRoutes {

	/** Member fields that are not part of the profile (Settings) reply. */
	static final String[] PRIVATE = { "pinPlain", "tempCode", "profilePicture" };

	/** Fields a new member starts with (the profile keys of the seed members). */
	static final String[] PROFILE = { "address-line-1", "address-line-2", "city", "state", "stateid", "postal-code",
			"country", "countryid", "picture", "signature", "publishFacebook", "postToFacebookWall",
			"publishAmountToFacebook", "publishTwitter", "tweetToTwiter", "publishAmountToTwitter" };

	/** Registration fields copied as they come (opaque where the app encrypts them). */
	static final String[] REGISTRATION = { "password", "pin", "firstname", "lastname", "email",
			"facebookAccessCode", "facebookId", "facebookExpirationDate", "twitterAccessCode",
			"twitterAccessSecretCode", "twitterUserName", "profilePicture" };

	static void register(final BackendServer s) {
		s.route("POST", "members.svc/login", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject in = req.obj();
				JsonObject member = s.store.find("members", "username", Store.text(in, "username"));
				if (member == null || !String.valueOf(Store.text(member, "password")).equals(Store.text(in, "password"))) {
					JsonObject out = Response.error("01", "Invalid username or password");
					out.addProperty("userId", 0);
					return Response.json(out);
				}
				JsonObject session = SessionRoutes.newSession(s.store);
				session.addProperty("memberId", Store.text(member, "id"));
				JsonObject out = Response.ok(Store.text(member, "id"));
				out.addProperty("userId", member.get("id").getAsInt());
				out.addProperty("userType", 0);
				out.addProperty("sessionKey", Store.text(session, "SessionKey"));
				out.addProperty("firstname", Store.text(member, "firstname"));
				out.addProperty("userImageURL", Store.text(member, "picture"));
				out.addProperty("walletexists", s.store.where("wallet", "memberid", Store.text(member, "id")).isEmpty() ? 0 : 1);
				// the tokens of the member's Facebook and Twitter links (saved by SettingsRoutes)
				for (String f : new String[] { "facebookAccessCode", "facebookId", "facebookExpirationDate",
						"twitterAccessCode", "twitterAccessSecretCode", "twitterUserName" }) {
					out.addProperty(f, Store.text(member, f));
				}
				return Response.json(out);
			}
		});
		s.route("GET", "general.svc/secretquestion", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				return Response.json(s.store.table("secretquestions"));
			}
		});
		// Sign-up: the credentials step opens a registration, the contact step adds to it.
		s.route("POST", "members.svc", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject in = req.obj();
				return Response.json(in.has("email") ? contactCheck(s.store, req, in) : openRegistration(s.store, in));
			}
		});
		// Completes the sign-up; the app reads success from the reason phrase only.
		s.route("POST", "members.svc/complete", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject registration = registration(s.store, req);
				if (registration == null) {
					return Response.json(200, "Registration not found", Response.error("01", "Registration not found"));
				}
				if (s.store.find("members", "username", Store.text(registration, "username")) != null) {
					return Response.json(200, "Username already exists", Response.error("01", "Username already exists"));
				}
				JsonObject member = createMember(s.store, registration, req.obj());
				s.store.find("sessions", "SessionKey", req.sessionKey()).remove("registration");
				return Response.json(200, "Success", Response.ok(Store.text(member, "id")));
			}
		});
		s.route("POST", "members.svc/{id}/pinreset", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject member = s.store.find("members", "id", p.get("id"));
				if (member == null || Store.text(member, "tempCode") == null) {
					return Response.json(Response.error("01", "No PIN reset in progress"));
				}
				member.add("pin", req.obj().get("pin"));
				member.remove("pinPlain");
				member.remove("tempCode");
				return Response.json(Response.ok(p.get("id")));
			}
		});
		// The member's secret question, by user name (an empty question when none is set).
		s.route("GET", "general.svc/secretquestion/{username}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject member = s.store.find("members", "username", p.get("username"));
				if (member == null) {
					return Response.json(Response.error("01", "User not found"));
				}
				JsonObject out = Response.ok(Store.text(member, "id"));
				out.addProperty("question", text(member, "security-challenge"));
				out.addProperty("userid", member.get("id").getAsInt());
				String qid = text(member, "security-challengeid");
				out.addProperty("secretquestionid", qid.isEmpty() ? 0 : Integer.parseInt(qid));
				return Response.json(out);
			}
		});
		s.route("GET", "general.svc/secretquestion/{username}/answer/{answer}/questionid/{qid}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject member = s.store.find("members", "username", p.get("username"));
				if (member == null) {
					return Response.json(Response.error("01", "User not found"));
				}
				String answer = text(member, "security-response");
				if (answer.isEmpty() || !answer.equalsIgnoreCase(p.get("answer"))) {
					return Response.json(Response.error("01", "The answer is not correct"));
				}
				return Response.json(withUser(Response.ok(Store.text(member, "id")), member));
			}
		});
		s.route("POST", "general.svc/{id}/mypin", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject member = s.store.find("members", "id", p.get("id"));
				if (member == null) {
					return Response.json(Response.error("01", "Member not found"));
				}
				String pin = Store.text(member, member.has("pinPlain") ? "pinPlain" : "pin");
				String given = Store.text(req.obj(), "pin");
				if (given == null || given.isEmpty() || !given.equals(pin)) {
					return Response.json(Response.error("01", "Incorrect PIN"));
				}
				return Response.json(withUser(Response.ok(p.get("id")), member));
			}
		});
		s.route("POST", "general.svc/{id}/password", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject in = req.obj();
				JsonObject member = s.store.find("members", "id", p.get("id"));
				String username = Store.text(in, "username");
				if (member == null || (username != null && !username.equalsIgnoreCase(Store.text(member, "username")))) {
					return Response.json(Response.error("01", "Member not found"));
				}
				if (text(in, "password").isEmpty()) {
					return Response.json(Response.error("01", "The password is empty"));
				}
				member.add("password", in.get("password"));
				return Response.json(withUser(Response.ok(p.get("id")), member));
			}
		});
		// A temporary code to reset the PIN, "sent" by SMS or e-mail: kept on the member.
		s.route("POST", "general.svc/{id}/resetpin/{via}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject member = s.store.find("members", "id", p.get("id"));
				if (member == null) {
					return Response.json(Response.error("01", "Member not found"));
				}
				if (!p.get("via").equalsIgnoreCase("SMS") && !p.get("via").equalsIgnoreCase("Email")) {
					return Response.json(Response.error("01", "Unknown delivery " + p.get("via")));
				}
				member.addProperty("tempCode", String.format("%06d", new Random().nextInt(1000000)));
				return Response.json(Response.ok(p.get("id")));
			}
		});
		s.route("POST", "general.svc/{id}/pincode/{code}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject member = s.store.find("members", "id", p.get("id"));
				if (member == null || !p.get("code").equals(Store.text(member, "tempCode"))) {
					return Response.json(Response.error("-01", "Invalid reset code"));
				}
				return Response.json(Response.ok(p.get("id")));
			}
		});
		s.route("GET", "members.svc/{id}/profile", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject member = s.store.find("members", "id", p.get("id"));
				if (member == null) {
					return Response.status(400, "member not found");
				}
				return Response.json(profile(member));
			}
		});
	}

	/** Sign-up step 1: a free user name opens a registration under a new session key. */
	static JsonObject openRegistration(Store store, JsonObject in) {
		String username = text(in, "username");
		if (username.isEmpty() || store.find("members", "username", username) != null) {
			JsonObject out = Response.error("01", "Username already exists");
			out.addProperty("userId", 0);
			return out;
		}
		JsonObject registration = new JsonObject();
		registration.addProperty("username", username);
		registration.add("password", in.get("password"));
		JsonObject session = SessionRoutes.newSession(store);
		session.add("registration", registration);
		JsonObject out = Response.ok(null);
		out.addProperty("userId", 0);
		out.addProperty("userType", 0);
		out.addProperty("sessionKey", Store.text(session, "SessionKey"));
		return out;
	}

	/** Sign-up step 2: e-mail and phone not yet used by a member are added to the registration. */
	static JsonObject contactCheck(Store store, Request req, JsonObject in) {
		JsonObject registration = registration(store, req);
		if (registration == null) {
			return Response.error("01", "Registration not found");
		}
		String phone = digits(text(in, "phone"));
		for (JsonObject member : store.table("members")) {
			if (text(member, "email").equalsIgnoreCase(text(in, "email"))) {
				return Response.error("01", "This e-mail address is already registered");
			}
			if (!phone.isEmpty() && digits(text(member, "phone")).equals(phone)) {
				return Response.error("01", "This phone number is already registered");
			}
		}
		for (String f : new String[] { "email", "phone", "firstname", "lastname" }) {
			registration.addProperty(f, text(in, f));
		}
		JsonObject out = Response.ok(null);
		out.addProperty("sessionKey", req.sessionKey());
		return out;
	}

	/** The registration in progress under the request's session key, or null. */
	static JsonObject registration(Store store, Request req) {
		JsonObject session = store.find("sessions", "SessionKey", req.sessionKey());
		return session == null || !session.has("registration") ? null : session.getAsJsonObject("registration");
	}

	static JsonObject createMember(Store store, JsonObject registration, JsonObject in) {
		JsonObject member = new JsonObject();
		member.addProperty("id", store.nextId("members"));
		member.addProperty("username", Store.text(registration, "username"));
		member.addProperty("screenname", Store.text(registration, "username"));
		for (String f : PROFILE) {
			member.addProperty(f, f.startsWith("publish") || f.startsWith("post") || f.startsWith("tweet") ? "0" : "");
		}
		for (String f : registration.keySet()) {
			member.add(f, registration.get(f));
		}
		for (String f : REGISTRATION) {
			if (!text(in, f).isEmpty() || !member.has(f)) {
				member.addProperty(f, text(in, f));
			}
		}
		String phone = text(in, "phone").isEmpty() ? text(in, "mobilephone") : text(in, "phone");
		if (!phone.isEmpty()) {
			member.addProperty("phone", phone);
		}
		JsonObject question = store.find("secretquestions", "id", text(in, "secretId"));
		member.addProperty("security-challengeid", question == null ? "" : Store.text(question, "id"));
		member.addProperty("security-challenge", question == null ? "" : Store.text(question, "question"));
		member.addProperty("security-response", text(in, "secretAnswer"));
		member.addProperty("latitude", text(in, "lat"));
		member.addProperty("longitude", text(in, "lon"));
		return store.insert("members", member);
	}

	/** The LoginResponse fields the recovery screens read beside the envelope. */
	static JsonObject withUser(JsonObject out, JsonObject member) {
		out.addProperty("userId", member.get("id").getAsInt());
		out.addProperty("userType", 0);
		return out;
	}

	/** The field as text, "" when absent. */
	static String text(JsonObject row, String field) {
		String v = Store.text(row, field);
		return v == null ? "" : v;
	}

	static String digits(String s) {
		return s.replaceAll("[^0-9]", "");
	}

	/** The member as the app's Settings reply. */
	static JsonObject profile(JsonObject member) {
		JsonObject out = member.deepCopy();
		for (String f : PRIVATE) {
			out.remove(f);
		}
		out.addProperty("userid", Store.text(member, "id"));
		return out;
	}
}
