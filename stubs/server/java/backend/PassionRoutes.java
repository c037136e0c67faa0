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
}
