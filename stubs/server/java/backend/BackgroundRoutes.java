/*
 * Part of the backend stand-in (see BackendServer): location reports.
 *
 * The app's LocationEngine posts each location fix of the host; the member's row in
 * "members" keeps the last one ("latitude", "longitude" as the app sends them, "locationdate").
 * The unread counts are InboxRoutes' inboxcount route, which counts the inbox table.
 */
package backend;

import com.google.gson.JsonObject;

import java.util.Map;

class BackgroundRoutes {

	static void register(final BackendServer s) {
		// The member's last location; the app reads no reply.
		s.route("POST", "members.svc/{me}/location", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject me = SessionRoutes.memberOf(s.store, req);
				if (me == null || !Store.matches(me, "id", p.get("me"))) {
					return Response.status(401, "Unauthorized");
				}
				JsonObject in = req.obj();
				me.addProperty("latitude", Store.text(in, "latitude"));
				me.addProperty("longitude", Store.text(in, "longitude"));
				me.addProperty("locationdate", Store.now("MM/dd/yyyy hh:mm:ss a"));
				return Response.json(Response.ok(p.get("me")));
			}
		});
	}
}
