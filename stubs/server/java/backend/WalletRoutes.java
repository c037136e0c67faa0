/*
 * Part of the backend stand-in (see BackendServer): each member's wallet (members.svc/{id}/wallet,
 * deletewallet).
 */
package backend;

import java.util.Map;

class WalletRoutes {

	static void register(final BackendServer s) {
		s.route("GET", "members.svc/{me}/wallet", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				return Response.json(s.store.where("wallet", "memberid", p.get("me")));
			}
		});
	}
}
