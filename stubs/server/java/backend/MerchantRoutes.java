/*
 * Part of the backend stand-in (see BackendServer): merchant accounts, roles, network, invites, payment requests, merchant transaction history.
 *
 * A member operates a merchant through a row of "merchantaccounts" (memberid, orgid and the 16
 * role flags "1"/"0"); linking takes the merchant's own login (merchantusername and
 * merchantpassword on its orgs row). A merchant's members are the members related to it with
 * member "yes"; its invites are the "invites" rows with its orgid; its messages and payment
 * requests are the "inbox" rows whose fromClientNumber is its client number. Its history is the
 * "transactions" rows with its orgid; a refund or void marks the payment and adds a negative
 * row (notes REFUND or REVERSAL).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class MerchantRoutes {

	static final String[] ROLES = { "admin", "allowDiscount", "cartConsumerPay", "cartVolunteerAccept", "cashDrawer",
			"inventoryManagement", "proximityAdmin", "proximityCashier", "proximityOwner", "refundTrans", "refundVoid",
			"socialAdmin", "socialInvite", "socialMsg", "viewMembers", "voidTrans" };

	/** The MerchantModel keys the merchant list sends, taken from the orgs row. */
	static final String[] MERCHANT_KEYS = { "id", "name", "slogan", "icon", "uri", "nonprofitindicator",
			"provisionaccountid", "processingaccountnumber", "clientnumber", "category", "address", "phone", "site" };

	static void register(final BackendServer s) {
		// The merchants the member operates.
		s.route("GET", "members.svc/{me}/merchants", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonArray out = new JsonArray();
				for (JsonObject a : s.store.where("merchantaccounts", "memberid", p.get("me"))) {
					JsonObject org = s.store.find("orgs", "id", Store.text(a, "orgid"));
					if (org == null) {
						continue;
					}
					JsonObject m = new JsonObject();
					for (String k : MERCHANT_KEYS) {
						m.add(k, org.get(k));
					}
					m.addProperty("type", "merchant");
					out.add(m);
				}
				return Response.json(out);
			}
		});
		// Links a merchant to the member with the merchant's own login; the link holds every role.
		s.route("POST", "members.svc/{me}/merchants", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject in = req.obj();
				JsonObject org = s.store.find("orgs", "merchantusername", Store.text(in, "username"));
				if (org == null || !String.valueOf(Store.text(org, "merchantpassword")).equals(Store.text(in, "password"))) {
					return Response.status(204, "Invalid merchant username or password");
				}
				if (CommunityRoutes.operates(s.store, p.get("me"), Store.text(org, "id"))) {
					return Response.json(Response.error("01", "This merchant account is already linked"));
				}
				JsonObject a = new JsonObject();
				a.addProperty("memberid", p.get("me"));
				a.addProperty("orgid", Store.text(org, "id"));
				for (String r : ROLES) {
					a.addProperty(r, "1");
				}
				s.store.insert("merchantaccounts", a);
				return Response.json(Response.ok(Store.text(org, "id")));
			}
		});
		s.route("DELETE", "merchants.svc/member/{me}/merchant/{prov}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject a = account(s.store, p.get("me"), p.get("prov"));
				if (a == null) {
					return Response.status(400, "Merchant account not found");
				}
				s.store.remove("merchantaccounts", a);
				return Response.json(Response.ok(p.get("prov")));
			}
		});
		// The signed-in member's roles at the merchant; all "0" when they don't operate it.
		s.route("GET", "merchants.svc/{prov}/roles", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject me = SessionRoutes.memberOf(s.store, req);
				JsonObject a = me == null ? null : account(s.store, Store.text(me, "id"), p.get("prov"));
				JsonObject out = new JsonObject();
				for (String r : ROLES) {
					out.addProperty(r, a == null ? "0" : Store.text(a, r));
				}
				return Response.json(out);
			}
		});
		s.route("GET", "merchants.svc/{cn}/network", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject org = s.store.find("orgs", "clientnumber", p.get("cn"));
				if (org == null) {
					return Response.status(400, "Merchant not found");
				}
				JsonObject out = new JsonObject();
				out.addProperty("invites", s.store.where("invites", "orgid", Store.text(org, "id")).size());
				out.addProperty("members", members(s.store, org, "").size());
				out.addProperty("payrequests", messages(s.store, p.get("cn"), null, "PAYMENT_REQUEST", null).size());
				return Response.json(out);
			}
		});
		s.route("GET", "merchants.svc/{cn}/begin/{b}/end/{e}/count/{c}/members", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject org = s.store.find("orgs", "clientnumber", p.get("cn"));
				return Response.json(Pages.page(org == null ? new ArrayList<JsonObject>()
						: members(s.store, org, req.query.get("search")), p));
			}
		});
		s.route("GET", "merchants.svc/{cn}/begin/{b}/end/{e}/status/{s}/invites", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				String org = CommunityRoutes.orgByClientNumber(s.store, p.get("cn"));
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject i : s.store.where("invites", "orgid", org)) {
					if (!org.isEmpty() && Store.matches(i, "status", CommunityRoutes.status(p.get("s")))) {
						rows.add(0, i);
					}
				}
				return Response.json(Pages.page(rows, p));
			}
		});
		// Messages and payment requests sent for the merchant (or passion), newest first; to one
		// member, or to everyone (then "from" names the receiver). Someone who doesn't operate it
		// sees only their own.
		s.route("GET", "merchants.svc/{cn}/begin/{b}/end/{e}/count/{c}/inbox", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject me = SessionRoutes.memberOf(s.store, req);
				String meId = me == null ? "" : Store.text(me, "id");
				String memberId = req.query.get("memberid");
				List<JsonObject> rows = messages(s.store, p.get("cn"), memberId, req.query.get("msgtype"),
						CommunityRoutes.operates(s.store, meId, CommunityRoutes.orgByClientNumber(s.store, p.get("cn")))
								? null : meId);
				if (memberId == null || memberId.isEmpty()) {
					List<JsonObject> named = new ArrayList<JsonObject>();
					for (JsonObject m : rows) {
						JsonObject copy = m.deepCopy();
						JsonObject to = s.store.find("members", "id", Store.text(m, "memberid"));
						copy.addProperty("from", to != null ? CommunityRoutes.fullName(to) : Store.text(m, "receivername"));
						named.add(copy);
					}
					rows = named;
				}
				return Response.json(Pages.newestFirst(rows, "senddate", InboxRoutes.SEND_DATE, p));
			}
		});
		s.route("POST", "merchants.svc/{cn}/invite/{me}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				String org = CommunityRoutes.orgByClientNumber(s.store, p.get("cn"));
				return org.isEmpty() ? Response.status(204, "Merchant not found")
						: CommunityRoutes.invite(s.store, p.get("me"), org, req.obj());
			}
		});
		// A message to a member, or (messageType PAYMENT_REQUEST) a payment request to them.
		s.route("POST", "merchants.svc/{cn}/message/{me}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject org = s.store.find("orgs", "clientnumber", p.get("cn"));
				JsonObject in = req.obj();
				if (!"PAYMENT_REQUEST".equals(Store.text(in, "messageType"))) {
					return org == null ? Response.status(204, "Merchant not found")
							: CommunityRoutes.message(s.store, req, p.get("me"), "EMAIL", org);
				}
				JsonObject to = s.store.find("members", "id", Store.text(in, "memberid"));
				if (org == null || to == null) {
					return Response.json(Response.error("01", "Member not found"));
				}
				return paymentRequest(s.store, p.get("me"), org, Store.text(to, "id"), fullName(to),
						Store.text(in, "amount"), Store.text(in, "message"));
			}
		});
		// A payment request to a customer named by phone; a member with that phone gets it in their inbox.
		s.route("POST", "merchants.svc/{cn}/paymentrequest/{me}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject org = s.store.find("orgs", "clientnumber", p.get("cn"));
				JsonObject in = req.obj();
				String first = String.valueOf(Store.text(in, "firstname")).trim();
				String last = String.valueOf(Store.text(in, "lastname")).trim();
				String phone = String.valueOf(Store.text(in, "phonenumber"));
				if (org == null || first.isEmpty() || last.isEmpty() || phone.replaceAll("\\D", "").length() < 7) {
					return Response.json(Response.error("01", "Name and phone number are required"));
				}
				JsonObject to = CommunityRoutes.memberByContact(s.store, null, phone);
				return paymentRequest(s.store, p.get("me"), org, to == null ? "" : Store.text(to, "id"),
						first + " " + last, Store.text(in, "amount"), Store.text(in, "notes"));
			}
		});
		// The merchant's payments in a date range (MM/dd/yy, both days included), newest first.
		s.route("GET", "members.svc/{me}/merchants/{mid}/begin/{b}/end/{e}/count/{c}/payments", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				if (!CommunityRoutes.operates(s.store, p.get("me"), p.get("mid"))) {
					return Response.status(400, "Not a merchant account of this member");
				}
				List<JsonObject> rows = inDays(s.store.where("transactions", "orgid", p.get("mid")),
						req.query.get("startdate"), req.query.get("enddate"));
				return Response.json(Pages.newestFirst(rows, "transactiondate", PassionRoutes.TRANSACTION_DATE, p));
			}
		});
		s.route("GET", "members.svc/{mid}/transactiondetail/{tx}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject t = payment(s.store, p.get("mid"), p.get("tx"));
				return t == null ? Response.status(400, "Transaction not found") : Response.json(t);
			}
		});
		// Refunds the amount (at most what is left of the payment) and closes the payment to
		// further refunds and voids.
		s.route("POST", "members.svc/{me}/merchants/{mid}/payments/{tx}/amount/{amt}/refund", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject t = payment(s.store, p.get("mid"), p.get("tx"));
				if (t == null || !mayChange(s.store, p.get("me"), p.get("mid"), "refundTrans")) {
					return Response.status(400, "Transaction not found");
				}
				if (!Store.matches(t, "refundable", "yes")) {
					return Response.status(400, "Transaction is not refundable");
				}
				BigDecimal amount;
				try {
					amount = new BigDecimal(p.get("amt").replace(",", ""));
				} catch (NumberFormatException e) {
					return Response.status(400, "Invalid refund amount");
				}
				if (amount.signum() <= 0 || amount.compareTo(new BigDecimal(Store.text(t, "amount").replace(",", ""))) > 0) {
					return Response.status(400, "Invalid refund amount");
				}
				reverse(s.store, t, amount, "R", "REFUND", "Refund");
				t.addProperty("status", "Refunded");
				return Response.json(Response.ok(p.get("tx")));
			}
		});
		s.route("POST", "members.svc/{me}/merchants/{mid}/payments/{tx}/void", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject t = payment(s.store, p.get("mid"), p.get("tx"));
				if (t == null || !mayChange(s.store, p.get("me"), p.get("mid"), "voidTrans")) {
					return Response.status(400, "Transaction not found");
				}
				if (!Store.matches(t, "voidable", "yes")) {
					return Response.status(400, "Transaction can no longer be voided");
				}
				reverse(s.store, t, new BigDecimal(Store.text(t, "amount").replace(",", "")), "V", "REVERSAL", "Void");
				t.addProperty("status", "Voided");
				return Response.json(Response.ok(p.get("tx")));
			}
		});
	}

	static String fullName(JsonObject member) {
		return CommunityRoutes.fullName(member);
	}

	static JsonObject account(Store store, String member, String orgId) {
		return store.find("merchantaccounts", "memberid", member, "orgid", orgId);
	}

	/** The merchant's members, by name, narrowed by search. */
	static List<JsonObject> members(Store store, JsonObject org, String search) {
		Map<String, String> since = new LinkedHashMap<String, String>();
		for (JsonObject r : store.where("relations", "orgid", Store.text(org, "id"))) {
			if (Store.matches(r, "member", "yes")) {
				since.put(Store.text(r, "memberid"), Store.text(r, "since"));
			}
		}
		return CommunityRoutes.members(store, since, search);
	}

	/** Inbox rows sent for client number cn, to memberId and of msgType when given, by sender when given. */
	static List<JsonObject> messages(Store store, String cn, String memberId, String msgType, String sender) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject m : store.where("inbox", "fromClientNumber", cn)) {
			if ((memberId == null || memberId.isEmpty() || Store.matches(m, "memberid", memberId))
					&& (msgType == null || msgType.isEmpty() || Store.matches(m, "inboxtype", msgType))
					&& (sender == null || Store.matches(m, "frommemberid", sender))) {
				out.add(m);
			}
		}
		return out;
	}

	/** A PAYMENT_REQUEST inbox row to member to ("" for a customer who is no member). */
	static Response paymentRequest(Store store, String me, JsonObject org, String to, String toName, String amount,
			String note) {
		BigDecimal value;
		try {
			value = new BigDecimal(String.valueOf(amount).replaceAll("[^0-9.\\-]", ""));
		} catch (NumberFormatException e) {
			value = BigDecimal.ZERO;
		}
		if (value.signum() <= 0) {
			return Response.json(Response.error("01", "Invalid amount"));
		}
		JsonObject m = CommunityRoutes.inboxRow(store, to, me, org, "PAYMENT_REQUEST", "PAYMENT_REQUEST", note);
		m.addProperty("requestAmount", value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
		m.addProperty("note", note == null ? "" : note);
		m.addProperty("receivername", toName);
		JsonObject out = Response.ok(Store.text(m, "id"));
		out.addProperty("messageId", Store.text(m, "id"));
		return Response.json(out);
	}

	static JsonObject payment(Store store, String mid, String tx) {
		JsonObject t = store.find("transactions", "transactionIdentifier", tx);
		return t != null && Store.matches(t, "orgid", mid) ? t : null;
	}

	static boolean mayChange(Store store, String me, String mid, String role) {
		JsonObject a = account(store, me, mid);
		return a != null && (Store.matches(a, role, "1") || Store.matches(a, "admin", "1"));
	}

	/** Closes the payment to refunds and voids and records the negative amount as a new row. */
	static void reverse(Store store, JsonObject t, BigDecimal amount, String suffix, String notes, String type) {
		t.addProperty("refundable", "no");
		t.addProperty("voidable", "no");
		JsonObject r = t.deepCopy();
		String id = Store.text(t, "transactionIdentifier") + "-" + suffix;
		r.addProperty("id", id);
		r.addProperty("transactionIdentifier", id);
		r.addProperty("amount", amount.negate().setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
		r.addProperty("notes", notes);
		r.addProperty("transactiontype", type);
		r.addProperty("transactiondate", Store.now(PassionRoutes.TRANSACTION_DATE));
		r.addProperty("status", "Complete");
		r.addProperty("receipturl", "");
		store.insert("transactions", r);
	}

	static Date date(String text) {
		try {
			return new SimpleDateFormat(PassionRoutes.TRANSACTION_DATE, Locale.US).parse(text);
		} catch (ParseException e) {
			return new Date(0);
		} catch (NullPointerException e) {
			return new Date(0);
		}
	}

	/** The payments made from the start day to the end day (both included; an empty one leaves that side open). */
	static List<JsonObject> inDays(List<JsonObject> payments, String startDay, String endDay) {
		Date start = day(startDay, 0);
		Date end = day(endDay, 1);
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject t : payments) {
			Date at = date(Store.text(t, "transactiondate"));
			if ((start == null || !at.before(start)) && (end == null || at.before(end))) {
				rows.add(t);
			}
		}
		return rows;
	}

	/** The start of the given day (MM/dd/yy or MM/dd/yyyy) plus addDays days, or null when none is given. */
	static Date day(String text, int addDays) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		for (String f : new String[] { "MM/dd/yyyy", "MM/dd/yy" }) {
			SimpleDateFormat format = new SimpleDateFormat(f, Locale.US);
			format.setLenient(false);
			try {
				String t = text.trim();
				if (f.length() == 10 && t.length() != 10) {
					continue;
				}
				Calendar c = Calendar.getInstance();
				c.setTime(format.parse(t));
				c.add(Calendar.DAY_OF_MONTH, addDays);
				return c.getTime();
			} catch (ParseException e) {
				// try the other form
			}
		}
		return null;
	}
}
