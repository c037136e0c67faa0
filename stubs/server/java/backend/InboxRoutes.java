/*
 * Part of the backend stand-in (see BackendServer): the inbox, campaigns and offers.
 */
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class InboxRoutes {

	static final String SEND_DATE = "M/d/yyyy h:mm:ss a";

	static void register(final BackendServer s) {
		// A member's inbox, newest first, narrowed by msgtype. Asked for another member's id (the
		// community screen), it lists the messages between that member and the one signed in.
		s.route("GET", "members.svc/{x}/begin/{b}/end/{e}/count/{c}/inbox", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject me = SessionRoutes.memberOf(s.store, req);
				String x = p.get("x");
				String meId = me == null ? x : Store.text(me, "id");
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject m : s.store.table("inbox")) {
					boolean mine = Store.matches(m, "memberid", x);
					if (!x.equals(meId)) {
						mine = (mine && Store.matches(m, "frommemberid", meId))
								|| (Store.matches(m, "memberid", meId) && Store.matches(m, "frommemberid", x));
					}
					String type = req.query.get("msgtype");
					if (mine && (type == null || type.isEmpty() || Store.matches(m, "inboxtype", type))) {
						rows.add(m);
					}
				}
				return Response.json(Pages.newestFirst(rows, "senddate", SEND_DATE, p));
			}
		});
	}
}
