/*
 * Part of the backend stand-in (see BackendServer): members.svc login and member profiles, and
 * the secret questions (General.svc).
 * Passwords and PINs arrive encrypted by the app; they are kept and compared as opaque values.
 */
package backend;

import com.google.gson.JsonObject;

import java.util.Map;

class MemberRoutes {

	/** Member fields that are not part of the profile (Settings) reply. */
	static final String[] PRIVATE = { "pinPlain", "tempCode" };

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
				return Response.json(out);
			}
		});
		s.route("GET", "general.svc/secretquestion", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				return Response.json(s.store.table("secretquestions"));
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
