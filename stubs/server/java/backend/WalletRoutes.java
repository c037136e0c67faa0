/*
 * Part of the backend stand-in (see BackendServer): each member's wallet (members.svc/{id}/wallet,
 * wallet/card, wallet/check, wallet/default, deletewallet). Card numbers, CVVs and wallet ids come
 * encrypted, so they are opaque here: a new card's number can't be masked into its description
 * nor its type told, and an edit, make-default or delete names its item by an encrypted id that
 * is looked up as it is (with the hidden seed it matches no item: "Wallet item not found").
 */
package backend;

import com.google.gson.JsonObject;

import java.util.Map;

class WalletRoutes {

	static final String[] BILLING = { "billingfirstname", "billinglastname", "billingaddress1", "billingaddress2",
			"billingcity", "billingstate", "billingcountry", "billingpostalcode" };

	static void register(final BackendServer s) {
		s.route("GET", "members.svc/{me}/wallet", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				return Response.json(s.store.where("wallet", "memberid", p.get("me")));
			}
		});
		// Add a card; AddCard and AddCreditCard send no card type.
		s.route("POST", "members.svc/{me}/wallet/card", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject in = req.obj();
				JsonObject row = add(s.store, p.get("me"), in, "");
				row.addProperty("description", cardDescription(in, ""));
				return Response.json(Response.ok(Store.text(row, "id")));
			}
		});
		// Add a bank account; its numbers come in plain text and are kept masked.
		s.route("POST", "members.svc/{me}/wallet/check", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject in = req.obj();
				JsonObject row = add(s.store, p.get("me"), in, "CHECK");
				row.addProperty("bankAccountType", text(in, "bankAccountType"));
				row.addProperty("description", "Bank Account:  " + mask(text(in, "accountNumber"))
						+ " Routing Number:  " + mask(text(in, "routingNumber")));
				return Response.json(Response.ok(Store.text(row, "id")));
			}
		});
		// Edit the item named by walletID (name, expiry, billing; the numbers stay).
		for (final String kind : new String[] { "card", "check" }) {
			s.route("PUT", "members.svc/{me}/wallet/" + kind, new BackendServer.Handler() {
				public Response handle(Request req, Map<String, String> p) {
					JsonObject in = req.obj();
					JsonObject row = item(s.store, p.get("me"), text(in, "walletID"));
					if (row == null) {
						return notFound();
					}
					row.addProperty("name", text(in, "alias"));
					for (String f : BILLING) {
						row.addProperty(f, text(in, f));
					}
					if (kind.equals("card")) {
						String d = Store.text(row, "description");
						row.addProperty("description", cardDescription(in, d.substring(d.indexOf("Credit Card:") + 13, d.indexOf(" Expired Date:"))));
					}
					return Response.json(Response.ok(Store.text(row, "id")));
				}
			});
		}
		// The named item becomes the only default.
		s.route("POST", "members.svc/{me}/wallet/default", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject row = item(s.store, p.get("me"), text(req.obj(), "id"));
				if (row == null) {
					return notFound();
				}
				for (JsonObject other : s.store.where("wallet", "memberid", p.get("me"))) {
					other.addProperty("defaultwallet", other == row);
				}
				return Response.json(Response.ok(Store.text(row, "id")));
			}
		});
		// Remove the named item.
		s.route("POST", "members.svc/{me}/deletewallet", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject row = item(s.store, p.get("me"), text(req.obj(), "id"));
				if (row == null) {
					return notFound();
				}
				s.store.remove("wallet", row);
				return Response.json(Response.ok(Store.text(row, "id")));
			}
		});
	}

	/** A new wallet row; the member's first item becomes the default. */
	private static JsonObject add(Store store, String member, JsonObject in, String type) {
		JsonObject row = new JsonObject();
		row.addProperty("memberid", member);
		row.addProperty("name", text(in, "alias"));
		row.addProperty("type", type);
		row.addProperty("defaultwallet", store.where("wallet", "memberid", member).isEmpty());
		row.addProperty("URI", "");
		for (String f : BILLING) {
			row.addProperty(f, text(in, f));
		}
		store.insert("wallet", row);
		row.addProperty("vaultid", "V" + Store.text(row, "id"));
		return row;
	}

	/** "Name on Card: <name> Credit Card: <masked> Expired Date: MM/01/20YY", as the screens parse it. */
	private static String cardDescription(JsonObject in, String masked) {
		return "Name on Card: " + text(in, "nameoncard") + " Credit Card: " + masked + " Expired Date: "
				+ text(in, "expiredMonth") + "/01/20" + text(in, "expiredYear");
	}

	/** The member's item with this id, compared as an opaque value; null when none has it. */
	private static JsonObject item(Store store, String member, String id) {
		for (JsonObject row : store.where("wallet", "memberid", member)) {
			if (id != null && id.equals(Store.text(row, "id"))) {
				return row;
			}
		}
		return null;
	}

	private static Response notFound() {
		return Response.json(Response.error("01", "Wallet item not found"));
	}

	/** Nine characters: X's and the last four of the value. */
	private static String mask(String v) {
		String tail = v.length() > 4 ? v.substring(v.length() - 4) : v;
		return "XXXXXXXXX".substring(tail.length()) + tail;
	}

	private static String text(JsonObject in, String field) {
		String v = Store.text(in, field);
		return v == null ? "" : v;
	}
}
