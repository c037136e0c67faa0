/*
 * Part of the backend stand-in (see BackendServer): the session handshake (Session.svc). The
 * validate step can't check the key hash (its seed is hidden), so any hash of a known session
 * passes; an unknown session is refused. The handshake is open to the applications of the
 * "applications" table only.
 */
package backend;

import com.google.gson.JsonObject;

import java.util.UUID;

class SessionRoutes {

	static void register(final BackendServer s) {
		s.route("GET", "session.svc/validate/{sid}/{hash}/{hw}", new BackendServer.Handler() {
			public Response handle(Request req, java.util.Map<String, String> p) {
				JsonObject session = s.store.find("sessions", "SessionId", p.get("sid"));
				if (session == null) {
					return Response.json(sessionReply(Response.error("01", "Invalid session"), 0, null));
				}
				session.addProperty("validated", true);
				return Response.json(sessionReply(Response.ok(p.get("sid")), session.get("SessionId").getAsInt(),
						Store.text(session, "SessionKey")));
			}
		});
		s.route("GET", "session.svc/{app}/{version}/{n}", new BackendServer.Handler() {
			public Response handle(Request req, java.util.Map<String, String> p) {
				if (s.store.find("applications", "id", p.get("app")) == null) {
					return Response.json(sessionReply(Response.error("01", "Unknown application"), 0, null));
				}
				JsonObject session = newSession(s.store);
				return Response.json(sessionReply(Response.ok(session.get("SessionId").getAsString()),
						session.get("SessionId").getAsInt(), Store.text(session, "SessionKey")));
			}
		});
	}

	static JsonObject newSession(Store store) {
		JsonObject session = new JsonObject();
		session.addProperty("SessionId", store.nextId("sessions"));
		session.addProperty("id", session.get("SessionId").getAsInt());
		session.addProperty("SessionKey", UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase());
		return store.insert("sessions", session);
	}

	/** The member bound to the request's Sessionkey header, or null. */
	static JsonObject memberOf(Store store, Request req) {
		JsonObject session = store.find("sessions", "SessionKey", req.sessionKey());
		String memberId = session == null ? null : Store.text(session, "memberId");
		return memberId == null ? null : store.find("members", "id", memberId);
	}

	private static JsonObject sessionReply(JsonObject envelope, int sessionId, String key) {
		JsonObject out = new JsonObject();
		out.add("Response", envelope.get("Response"));
		out.addProperty("SessionId", sessionId);
		out.addProperty("SessionKey", key);
		out.addProperty("id", String.valueOf(sessionId));
		return out;
	}
}
