/*
 * Part of the backend stand-in (see BackendServer): the inbox (lists, unread counts, read marks,
 * answers to payment requests and invitations), campaigns (list, details, adding one as a
 * passion, inviting a friend) and offers.
 */
package backend;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class InboxRoutes {

	static final String SEND_DATE = "M/d/yyyy h:mm:ss a";
	/** Offers farther than this from the place the app sends are not "near me". */
	static final double NEAR_ME_MILES = 25;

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
		// Unread (dirty "NO") messages of the member, counted by kind.
		s.route("GET", "members.svc/{me}/inboxcount", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				int invites = 0, messages = 0, payments = 0;
				for (JsonObject m : s.store.where("inbox", "memberid", p.get("me"))) {
					if (Store.matches(m, "dirty", "NO")) {
						invites += Store.matches(m, "inboxtype", "INVITE") ? 1 : 0;
						messages += Store.matches(m, "inboxtype", "MESSAGE") ? 1 : 0;
						payments += Store.matches(m, "inboxtype", "PAYMENT_REQUEST") ? 1 : 0;
					}
				}
				JsonObject out = new JsonObject();
				out.addProperty("rewards", 0);
				out.addProperty("invites", invites);
				out.addProperty("offers", 0);
				out.addProperty("authRequests", 0);
				out.addProperty("paymentRequests", payments);
				out.addProperty("messages", messages);
				return Response.json(out);
			}
		});
		// Marks a message read.
		s.route("POST", "members.svc/{me}/inbox/{mid}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject m = message(s.store, p.get("me"), p.get("mid"), null);
				if (m == null) {
					return Response.json(Response.error("01", "Message not found"));
				}
				m.addProperty("dirty", "YES");
				return Response.json(Response.ok(p.get("mid")));
			}
		});
		// Pays a payment request from the wallet item the app names by its alias (its id comes
		// encrypted), or rejects it.
		s.route("POST", "members.svc/{me}/makepaymentrequest/{mid}/clientnumber/{cn}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject m = message(s.store, p.get("me"), p.get("mid"), "PAYMENT_REQUEST");
				if (m == null) {
					return Response.json(Response.error("01", "Payment request not found"));
				}
				if (!blank(Store.text(m, "paymentdate")) || !blank(Store.text(m, "rejecteddate"))) {
					return Response.json(Response.error("02", "This payment request was already answered"));
				}
				JsonObject in = req.obj();
				String note = Store.text(in, "note") == null ? "" : Store.text(in, "note");
				if (!"payment accepted".equalsIgnoreCase(Store.text(in, "type"))) {
					m.addProperty("rejecteddate", Store.now(SEND_DATE));
					m.addProperty("note", note);
					m.addProperty("dirty", "YES");
					return Response.json(Response.ok(p.get("mid")));
				}
				JsonObject wallet = null;
				for (JsonObject w : s.store.where("wallet", "memberid", p.get("me"))) {
					if (Store.matches(w, "name", Store.text(in, "walletAlias"))) {
						wallet = w;
					}
				}
				if (wallet == null) {
					return Response.json(Response.error("03", "Wallet item not found"));
				}
				JsonObject tx = payment(s.store, p.get("me"), p.get("cn"), Store.text(m, "requestAmount"), wallet, note);
				m.addProperty("paymentdate", Store.now(SEND_DATE));
				m.addProperty("note", note);
				m.addProperty("dirty", "YES");
				m.addProperty("transactionIdentifier", Store.text(tx, "id"));
				m.addProperty("receiptURL", Store.text(tx, "receipturl"));
				return Response.json(Response.ok(Store.text(tx, "id")));
			}
		});
		// Accepts ("1") or declines an invitation: accepting joins the inviting organization.
		s.route("POST", "members.svc/{me}/inviteresponse/{mid}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject m = message(s.store, p.get("me"), p.get("mid"), "INVITE");
				if (m == null) {
					return Response.json(Response.error("01", "Invitation not found"));
				}
				if (!blank(Store.text(m, "accepteddate")) || !blank(Store.text(m, "rejecteddate"))) {
					return Response.json(Response.error("02", "This invitation was already answered"));
				}
				JsonObject in = req.obj();
				boolean accept = "1".equals(Store.text(in, "accept"));
				String org = Store.text(m, "fromClientNumber");
				m.addProperty(accept ? "accepteddate" : "rejecteddate", Store.now(SEND_DATE));
				m.addProperty("note", Store.text(in, "notes") == null ? "" : Store.text(in, "notes"));
				m.addProperty("dirty", "YES");
				JsonObject invite = s.store.find("invites", "messageid", p.get("mid"));
				if (invite != null) {
					invite.addProperty("status", accept ? "Accepted" : "Declined");
				}
				if (accept && !blank(org)) {
					relation(s.store, p.get("me"), org).addProperty("member", "yes");
				}
				return Response.json(Response.ok(p.get("mid")));
			}
		});

		// Campaigns the member has not yet taken among the passions, narrowed by name, paged.
		s.route("GET", "campaigns.svc", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				String member = req.query.get("memberID");
				String name = rawQuery(req, "name").toLowerCase(Locale.US);
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject org : s.store.where("orgs", "type", "campaign")) {
					JsonObject rel = PassionRoutes.relation(s.store, member, Store.text(org, "id"));
					boolean taken = rel != null && (Store.matches(rel, "favorite", "yes")
							|| Store.matches(rel, "member", "yes") || Store.matches(rel, "ambassador", "yes"));
					if (!taken && Store.text(org, "name").toLowerCase(Locale.US).contains(name)) {
						rows.add(campaign(org));
					}
				}
				return Response.json(Pages.page(rows, Pages.range(req.query.get("begin"), req.query.get("end"))));
			}
		});
		// A campaign's details; its uri is the campaign's ad image, which the app downloads.
		s.route("GET", "campaigns.svc/{cid}/withadimage", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject org = s.store.find("orgs", "id", p.get("cid"));
				if (org == null || !Store.matches(org, "type", "campaign")) {
					return Response.status(404, "Campaign not found");
				}
				JsonObject out = campaign(org);
				for (String f : new String[] { "clientnumber", "description", "site", "status", "ad" }) {
					out.add(f, org.get(f));
				}
				out.add("uri", org.get("ad"));
				return Response.json(out);
			}
		});
		// Adds a campaign to the member's passions as a favorite or as a volunteer (ambassador).
		s.route("POST", "members.svc/{me}/passions", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject in = req.obj();
				JsonObject org = s.store.find("orgs", "id", Store.text(in, "id"));
				if (org == null) {
					return Response.status(400, "Passion not found");
				}
				JsonObject rel = relation(s.store, p.get("me"), Store.text(org, "id"));
				for (String f : new String[] { "favorite", "member", "ambassador" }) {
					if ("yes".equalsIgnoreCase(Store.text(in, f))) {
						rel.addProperty(f, "yes");
					}
				}
				return Response.json(Response.ok(Store.text(rel, "id")));
			}
		});
		// Invitations to a campaign by e-mail or SMS; several recipients come comma-separated.
		s.route("POST", "members.svc/{me}/campaign/{cid}/invite", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				return invite(s.store, p, req.obj(), "email", "EMAIL");
			}
		});
		s.route("POST", "members.svc/{me}/campaign/{cid}/smsinvite", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				return invite(s.store, p, req.obj(), "cellphonenumber", "SMS");
			}
		});

		// Offers: ALL, those of the member's passions (PASSION), or those near the place the app
		// sends (NEARME, nearest first; none without a place).
		s.route("GET", "members.svc/{me}/offers", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				String mode = req.query.get("mode");
				Double lat = number(req.query.get("latitude"));
				Double lon = number(req.query.get("longitude"));
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject offer : s.store.table("offers")) {
					JsonObject org = s.store.find("orgs", "id", Store.text(offer, "clientid"));
					JsonObject rel = PassionRoutes.relation(s.store, p.get("me"), Store.text(offer, "clientid"));
					JsonObject out = offer.deepCopy();
					out.remove("id");
					out.addProperty("clientname", Store.text(org, "name"));
					out.addProperty("clientURL", Store.text(org, "icon"));
					out.addProperty("website", Store.text(org, "site"));
					out.addProperty("phone", Store.text(org, "phone"));
					out.addProperty("address", Store.text(org, "address"));
					out.addProperty("isPassionMerchant", rel == null ? 0 : 1);
					Double olat = number(Store.text(org, "latitude"));
					Double olon = number(Store.text(org, "longitude"));
					out.addProperty("latitude", olat == null ? 0 : olat);
					out.addProperty("longitude", olon == null ? 0 : olon);
					double miles = lat == null || lon == null || olat == null || olon == null ? -1
							: miles(lat, lon, olat, olon);
					out.addProperty("distance", miles < 0 ? 0 : Math.round(miles * 10) / 10.0);
					if ("PASSION".equalsIgnoreCase(mode) ? rel != null
							: "NEARME".equalsIgnoreCase(mode) ? miles >= 0 && miles <= NEAR_ME_MILES : true) {
						rows.add(out);
					}
				}
				if ("NEARME".equalsIgnoreCase(mode)) {
					Collections.sort(rows, new Comparator<JsonObject>() {
						public int compare(JsonObject a, JsonObject b) {
							return Double.compare(a.get("distance").getAsDouble(), b.get("distance").getAsDouble());
						}
					});
				}
				return Response.json(Pages.page(rows, Pages.range(req.query.get("begin"), req.query.get("end"))));
			}
		});
	}

	/** The member's inbox message with that id (of that kind, unless null). */
	static JsonObject message(Store store, String member, String id, String kind) {
		for (JsonObject m : store.where("inbox", "memberid", member)) {
			if (Store.matches(m, "id", id) && (kind == null || Store.matches(m, "inboxtype", kind))) {
				return m;
			}
		}
		return null;
	}

	/** The member's relation with the organization, made (all flags "no") when there is none. */
	static JsonObject relation(Store store, String member, String org) {
		JsonObject r = PassionRoutes.relation(store, member, org);
		if (r == null) {
			r = new JsonObject();
			r.addProperty("memberid", member);
			r.addProperty("orgid", org);
			r.addProperty("favorite", "no");
			r.addProperty("member", "no");
			r.addProperty("ambassador", "no");
			store.insert("relations", r);
		}
		return r;
	}

	/** An organization as the app's Campaign. */
	static JsonObject campaign(JsonObject org) {
		JsonObject out = new JsonObject();
		for (String f : new String[] { "uri", "id", "name", "slogan", "icon", "nonprofitindicator" }) {
			out.add(f, org.get(f));
		}
		return out;
	}

	/** A completed payment of the member to the organization from the wallet item. */
	static JsonObject payment(Store store, String member, String org, String amount, JsonObject wallet, String note) {
		JsonObject payer = store.find("members", "id", member);
		JsonObject payee = store.find("orgs", "id", org);
		String description = String.valueOf(Store.text(wallet, "description"));
		java.util.regex.Matcher masked = java.util.regex.Pattern.compile("X+\\d+").matcher(description);
		String id = store.nextId("transactions", "T", 1000);
		JsonObject tx = new JsonObject();
		tx.addProperty("id", id);
		tx.addProperty("transactionIdentifier", id);
		tx.addProperty("memberid", member);
		tx.addProperty("orgid", org);
		tx.addProperty("amount", amount);
		tx.addProperty("transactiondate", Store.now(PassionRoutes.TRANSACTION_DATE));
		tx.addProperty("transactiontype", "Payment");
		tx.addProperty("paymenttype", Store.text(wallet, "type"));
		tx.addProperty("maskedcard", masked.find() ? masked.group() : "");
		tx.addProperty("cardholder", Store.text(payer, "firstname") + " " + Store.text(payer, "lastname"));
		tx.addProperty("voidable", "yes");
		tx.addProperty("refundable", "no");
		tx.addProperty("receipturl", PassionRoutes.receiptUrl(store, tx));
		tx.addProperty("notes", note);
		tx.addProperty("payee", payee == null ? "" : Store.text(payee, "name"));
		tx.addProperty("billingfirstname", Store.text(payer, "firstname"));
		tx.addProperty("billinglastname", Store.text(payer, "lastname"));
		tx.addProperty("phonenumber", Store.text(payer, "phone"));
		tx.addProperty("email", Store.text(payer, "email"));
		tx.addProperty("status", "Complete");
		tx.addProperty("pat", "0.00");
		tx.addProperty("createdbyuser", Store.text(payer, "username"));
		return store.insert("transactions", tx);
	}

	/**
	 * Records a Pending invitation to the campaign for each recipient; a recipient who is a
	 * member (same e-mail, or same phone digits) also gets an INVITE in the inbox.
	 */
	static Response invite(Store store, Map<String, String> p, JsonObject in, String field, String protocol) {
		JsonObject campaign = store.find("orgs", "id", p.get("cid"));
		String to = Store.text(in, field);
		if (campaign == null || to == null || to.trim().isEmpty()) {
			return Response.status(400, "Invitation not sent");
		}
		JsonObject sender = store.find("members", "id", p.get("me"));
		String from = Store.text(sender, "firstname") + " " + Store.text(sender, "lastname");
		String message = Store.text(in, "message") == null ? "" : Store.text(in, "message");
		for (String one : to.split(",")) {
			one = one.trim();
			String email = protocol.equals("EMAIL") ? one : "";
			String phone = protocol.equals("SMS") ? one : "";
			JsonObject receiver = CommunityRoutes.memberByContact(store, email, phone);
			JsonObject inv = CommunityRoutes.inviteRow(store, p.get("me"), campaign,
					receiver == null ? "" : CommunityRoutes.fullName(receiver), email, phone, protocol, message, receiver);
			inv.addProperty("type", "campaign");
			if (receiver != null) {
				JsonObject m = new JsonObject();
				String id = store.nextId("inbox", "M", 500);
				m.addProperty("id", id);
				m.addProperty("messageId", id);
				m.addProperty("memberid", Store.text(receiver, "id"));
				m.addProperty("frommemberid", p.get("me"));
				m.addProperty("inboxtype", "INVITE");
				m.addProperty("type", protocol);
				m.addProperty("from", from);
				m.addProperty("fromClientNumber", p.get("cid"));
				m.addProperty("message", message);
				m.addProperty("merchantname", Store.text(campaign, "name"));
				m.addProperty("merchantimage", Store.text(campaign, "icon"));
				m.addProperty("merchantwebsite", Store.text(campaign, "site"));
				for (String f : new String[] { "requestAmount", "receiptURL", "accepteddate", "rejecteddate",
						"paymentdate", "note" }) {
					m.addProperty(f, "");
				}
				m.addProperty("senddate", Store.now(SEND_DATE));
				m.addProperty("dirty", "NO");
				store.insert("inbox", m);
				inv.addProperty("messageid", id);
			}
		}
		return Response.json(Response.ok(p.get("cid")));
	}

	static boolean blank(String s) {
		return s == null || s.isEmpty();
	}

	static Double number(String s) {
		try {
			return s == null || s.isEmpty() ? null : Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Great-circle distance in miles. */
	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** A query value decoded as a form value ('+' is a space), as URLEncoder made it; "" when absent. */
	static String rawQuery(Request req, String name) {
		int q = req.target.indexOf('?');
		if (q >= 0) {
			for (String pair : req.target.substring(q + 1).split("&")) {
				if (pair.startsWith(name + "=")) {
					try {
						return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
					} catch (UnsupportedEncodingException | IllegalArgumentException e) {
						return pair.substring(name.length() + 1);
					}
				}
			}
		}
		return "";
	}
}
