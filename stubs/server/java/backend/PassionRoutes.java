/*
 * Part of the backend stand-in (see BackendServer): passions and payments (members.svc passions,
 * favorites, join, privacy, payments, receipts; the merchants.svc directory; campaigns.svc
 * volunteer), and the member's payment history.
 */
package backend;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

class PassionRoutes {

	static final String TRANSACTION_DATE = "MM/dd/yyyy hh:mm:ss a";

	static void register(final BackendServer s) {
		// Privacy settings of a member for one passion; passion 0 holds the member's global ones.
		s.route("GET", "members.svc/{me}/merchants/{pid}/privacy", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject row = privacy(s.store, p);
				return row == null ? Response.json(200, "membersprivacy records not found", new JsonObject())
						: Response.json(row);
			}
		});
		s.route("PUT", "members.svc/{me}/merchants/{pid}/privacy", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject row = privacy(s.store, p);
				if (row == null) {
					row = s.store.insert("privacy", new JsonObject());
					row.addProperty("memberid", p.get("me"));
					row.addProperty("orgid", p.get("pid"));
				}
				for (Map.Entry<String, com.google.gson.JsonElement> f : req.obj().entrySet()) {
					row.add(f.getKey(), f.getValue());
				}
				return Response.json(Response.ok(row.get("id").getAsString()));
			}
		});
		// The member's payments, newest first; merchantid narrows them to one passion or merchant.
		s.route("GET", "members.svc/{me}/begin/{b}/end/{e}/count/{c}/payments", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				List<JsonObject> rows = s.store.where("transactions", "memberid", p.get("me"));
				String merchant = req.query.get("merchantid");
				if (merchant != null && !merchant.isEmpty()) {
					rows.retainAll(s.store.where("transactions", "orgid", merchant));
				}
				return Response.json(Pages.newestFirst(rows, "transactiondate", TRANSACTION_DATE, p));
			}
		});
	}

	static JsonObject privacy(Store store, Map<String, String> p) {
		for (JsonObject row : store.where("privacy", "memberid", p.get("me"))) {
			if (Store.matches(row, "orgid", p.get("pid"))) {
				return row;
			}
		}
		return null;
	}
}
