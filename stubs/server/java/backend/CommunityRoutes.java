/*
 * Part of the backend stand-in (see BackendServer): the member's community: network, members, messages, invites.
 *
 * A member's network is every member linked to them in the "community" table (memberid, friendid,
 * since) plus every member who accepted one of their invites; asked for one passion, it is every
 * other member of that passion (relations with member "yes"). Invites live in the shared "invites"
 * table (frommemberid, orgid, receiver name/email/phone, protocol, status, invitedate, memberid of
 * the receiver when known, messageid of the INVITE inbox item made for a known receiver). Messages
 * are rows of the shared "inbox" table: memberid = recipient, frommemberid = sending member,
 * fromClientNumber = sending merchant or passion ("" for a member's own message).
 */
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CommunityRoutes {

	static final String INVITE_DATE = "MM/dd/yyyy";

	static void register(final BackendServer s) {
		// Counts for the community screens, optionally for one passion.
		s.route("GET", "members.svc/{me}/network", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				String me = p.get("me");
				String passion = req.query.get("passionid");
				JsonObject out = new JsonObject();
				out.addProperty("myNetworkCount", network(s.store, me, passion, "").size());
				out.addProperty("myInviteHistoryCount", invitesBy(s.store, me, passion, null).size());
				out.addProperty("myBusinessInvitesCount", invitesBy(s.store, me, passion, "Accepted").size());
				int received = 0;
				for (JsonObject m : s.store.where("inbox", "memberid", me)) {
					received += Store.matches(m, "inboxtype", "INVITE") ? 1 : 0;
				}
				out.addProperty("myTotalScoreBoard", received);
				return Response.json(out);
			}
		});
		// The member's network (or a passion's members), by name, narrowed by search, paged.
		s.route("GET", "members.svc/{me}/begin/{b}/end/{e}/count/{c}/mynetwork", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				return Response.json(Pages.page(network(s.store, p.get("me"), req.query.get("passionid"),
						req.query.get("search")), p));
			}
		});
		// Invites the member sent, by status ("Decline" and "Declined" alike), optionally for one passion.
		s.route("GET", "members.svc/{me}/begin/{b}/end/{e}/status/{s}/invites", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				return Response.json(Pages.page(invitesBy(s.store, p.get("me"), req.query.get("passionid"),
						status(p.get("s"))), p));
			}
		});
		// Invite by e-mail to a passion named by its client number; the add-member screen also
		// posts here (with its own body) for the member's own community.
		s.route("POST", "members.svc/{me}/invite", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject in = req.obj();
				if (in.has("inviteProtocal")) {
					return invite(s.store, p.get("me"), "", in);
				}
				JsonObject add = new JsonObject();
				add.addProperty("fullname", "");
				add.addProperty("email", Store.text(in, "email"));
				add.addProperty("phone", "");
				add.addProperty("inviteProtocal", "EMAIL");
				add.addProperty("note", Store.text(in, "message"));
				return invite(s.store, p.get("me"), orgByClientNumber(s.store, Store.text(in, "clientnumber")), add);
			}
		});
		// Invite by SMS to a passion.
		s.route("POST", "members.svc/{me}/passions/{pid}/smsinvite", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject in = req.obj();
				JsonObject add = new JsonObject();
				add.addProperty("fullname", "");
				add.addProperty("email", "");
				add.addProperty("phone", Store.text(in, "cellphonenumber"));
				add.addProperty("inviteProtocal", "SMS");
				add.addProperty("note", Store.text(in, "message"));
				return invite(s.store, p.get("me"), p.get("pid"), add);
			}
		});
		// A member's message to another member of their community, by SMS or e-mail.
		s.route("POST", "members.svc/{me}/message", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				return message(s.store, req, p.get("me"), "", null);
			}
		});
	}

	/** The app's status segment as stored: Pending, Accepted or Declined (also sent as "Decline"). */
	static String status(String s) {
		return s.toLowerCase().startsWith("decline") ? "Declined" : s;
	}

	static String orgByClientNumber(Store store, String clientNumber) {
		JsonObject org = store.find("orgs", "clientnumber", clientNumber);
		return org == null ? "" : Store.text(org, "id");
	}

	static String fullName(JsonObject member) {
		return Store.text(member, "firstname") + " " + Store.text(member, "lastname");
	}

	/**
	 * A member as both list screens read it: Member (firstname/lastname) and CommunityMember
	 * (receivername); corpayid and memberid are the member id; invitedate is "member since".
	 */
	static JsonObject memberView(JsonObject m, String since) {
		JsonObject out = new JsonObject();
		String id = Store.text(m, "id");
		out.addProperty("corpayid", id);
		out.addProperty("memberid", id);
		out.addProperty("firstname", Store.text(m, "firstname"));
		out.addProperty("lastname", Store.text(m, "lastname"));
		out.addProperty("receivername", fullName(m));
		out.addProperty("screenName", Store.text(m, "screenname"));
		out.addProperty("email", Store.text(m, "email"));
		out.addProperty("receiveremail", Store.text(m, "email"));
		out.addProperty("phone", Store.text(m, "phone"));
		out.addProperty("receiverphone", Store.text(m, "phone"));
		out.addProperty("address", Store.text(m, "address-line-1") + ", " + Store.text(m, "city") + ", "
				+ Store.text(m, "state"));
		out.addProperty("picture", Store.text(m, "picture"));
		out.addProperty("invitedate", since == null ? "" : since);
		out.addProperty("createdate", since == null ? "" : since);
		out.addProperty("facebookId", "");
		out.addProperty("twitterScreenName", "");
		out.addProperty("status", "Accepted");
		return out;
	}

	/**
	 * The member's network without a passion; with one, the passion's other members. Sorted by
	 * name; search matches any part of the name, screen name or e-mail, ignoring case.
	 */
	static List<JsonObject> network(Store store, String me, String passion, String search) {
		Map<String, String> since = new LinkedHashMap<String, String>();
		if (passion != null && !passion.isEmpty()) {
			for (JsonObject r : store.where("relations", "orgid", passion)) {
				if (Store.matches(r, "member", "yes") && !Store.matches(r, "memberid", me)) {
					since.put(Store.text(r, "memberid"), Store.text(r, "since"));
				}
			}
		} else {
			for (JsonObject c : store.where("community", "memberid", me)) {
				since.put(Store.text(c, "friendid"), Store.text(c, "since"));
			}
			for (JsonObject i : invitesBy(store, me, null, "Accepted")) {
				if (Store.text(i, "memberid") != null && !since.containsKey(Store.text(i, "memberid"))) {
					since.put(Store.text(i, "memberid"), Store.text(i, "invitedate"));
				}
			}
		}
		return members(store, since, search);
	}

	/** The members named by the keys of since, as list rows sorted by name, narrowed by search. */
	static List<JsonObject> members(Store store, Map<String, String> since, String search) {
		String q = search == null ? "" : search.trim().toLowerCase();
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (Map.Entry<String, String> e : since.entrySet()) {
			JsonObject m = store.find("members", "id", e.getKey());
			if (m == null) {
				continue;
			}
			String text = (fullName(m) + " " + Store.text(m, "screenname") + " " + Store.text(m, "email")).toLowerCase();
			if (text.contains(q)) {
				out.add(memberView(m, e.getValue()));
			}
		}
		Collections.sort(out, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return Store.text(a, "receivername").compareToIgnoreCase(Store.text(b, "receivername"));
			}
		});
		return out;
	}

	/** Invites a member sent, newest first, optionally for one passion and of one status. */
	static List<JsonObject> invitesBy(Store store, String me, String passion, String status) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject i : store.where("invites", "frommemberid", me)) {
			if ((passion == null || passion.isEmpty() || Store.matches(i, "orgid", passion))
					&& (status == null || Store.matches(i, "status", status))) {
				out.add(i);
			}
		}
		Collections.reverse(out);
		return out;
	}

	/** The first member whose e-mail or phone digits equal the given ones, or null. */
	static JsonObject memberByContact(Store store, String email, String phone) {
		String digits = phone == null ? "" : phone.replaceAll("\\D", "");
		for (JsonObject m : store.table("members")) {
			if ((email != null && !email.isEmpty() && Store.matches(m, "email", email.trim()))
					|| (!digits.isEmpty() && digits.equals(String.valueOf(Store.text(m, "phone")).replaceAll("\\D", "")))) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Records an invite from member me (for org orgId, "" for the member's own community) out of
	 * an AddMember body {fullname, phone, email, inviteProtocal EMAIL|SMS, note} (or FACEBOOK|TWITTER
 * with the friend's facebookId or the follower's twitterId and twitterScreenName). A bad address or
	 * number is refused with 204 and a reason; a receiver who is already a member gets an INVITE in
	 * their inbox.
	 */
	static Response invite(Store store, String me, String orgId, JsonObject in) {
		String protocol = Store.text(in, "inviteProtocal");
		String email = Store.text(in, "email") == null ? "" : Store.text(in, "email").trim();
		String phone = Store.text(in, "phone") == null ? "" : Store.text(in, "phone").trim();
		if (SocialRoutes.socialInvite(in)) {
			// a Facebook friend or Twitter follower, named by their id there
		} else if ("EMAIL".equalsIgnoreCase(protocol)) {
			if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				return Response.status(204, "Invalid e-mail address");
			}
		} else if (!phone.matches("[0-9()+\\-. ]+") || phone.replaceAll("\\D", "").length() < 7) {
			return Response.status(204, "Invalid phone number or e-mail address");
		}
		JsonObject sender = store.find("members", "id", me);
		JsonObject org = orgId.isEmpty() ? null : store.find("orgs", "id", orgId);
		if (sender == null || (!orgId.isEmpty() && org == null)) {
			return Response.status(204, "Unknown member or organization");
		}
		JsonObject receiver = memberByContact(store, email, phone);
		String name = Store.text(in, "fullname") == null ? "" : Store.text(in, "fullname");
		JsonObject i = inviteRow(store, me, org, name.isEmpty() && receiver != null ? fullName(receiver) : name,
				email, phone, protocol, Store.text(in, "note") == null ? "" : Store.text(in, "note"), receiver);
		SocialRoutes.socialIds(in, i);
		if (receiver != null) {
			JsonObject m = inboxRow(store, Store.text(receiver, "id"), me, org, "INVITE", "INVITE",
					Store.text(i, "note"));
			m.addProperty("inviteid", Store.text(i, "id"));
			i.addProperty("messageid", Store.text(m, "id"));
		}
		JsonObject out = Response.ok(Store.text(i, "id"));
		return Response.json(out);
	}

	/**
	 * Records a Pending invite from member me for org (null: the member's own community) to the
	 * receiver (null: not a member) and returns it.
	 */
	static JsonObject inviteRow(Store store, String me, JsonObject org, String name, String email, String phone,
			String protocol, String note, JsonObject receiver) {
		JsonObject i = new JsonObject();
		i.addProperty("id", store.nextId("invites", "I", 0));
		i.addProperty("frommemberid", me);
		i.addProperty("orgid", org == null ? "" : Store.text(org, "id"));
		i.addProperty("merchantid", org == null ? "" : Store.text(org, "id"));
		i.addProperty("businessname", org == null ? "" : Store.text(org, "name"));
		i.addProperty("receivername", name);
		i.addProperty("receiveremail", email);
		i.addProperty("receiverphone", phone);
		i.addProperty("email", email);
		i.addProperty("phone", phone);
		i.addProperty("protocol", protocol);
		i.addProperty("note", note);
		i.addProperty("status", "Pending");
		i.addProperty("invitedate", Store.now(INVITE_DATE));
		i.addProperty("createdate", Store.now(INVITE_DATE));
		i.addProperty("corpayid", receiver == null ? "" : Store.text(receiver, "id"));
		i.addProperty("memberid", receiver == null ? null : Store.text(receiver, "id"));
		return store.insert("invites", i);
	}

	/**
	 * Adds an inbox row for recipient, sent by member from on behalf of org (null: the member
	 * themself), and returns it.
	 */
	static JsonObject inboxRow(Store store, String recipient, String from, JsonObject org, String inboxType,
			String type, String text) {
		JsonObject sender = store.find("members", "id", from);
		JsonObject m = new JsonObject();
		m.addProperty("id", store.nextId("inbox", "M", 0));
		m.addProperty("messageId", Store.text(m, "id"));
		m.addProperty("memberid", recipient);
		m.addProperty("frommemberid", from);
		m.addProperty("fromClientNumber", org == null ? "" : Store.text(org, "clientnumber"));
		m.addProperty("inboxtype", inboxType);
		m.addProperty("type", type);
		m.addProperty("from", org != null && (sender == null || operates(store, from, Store.text(org, "id")))
				? Store.text(org, "name") : fullName(sender));
		m.addProperty("message", text == null ? "" : text);
		m.addProperty("merchantname", org == null ? "" : Store.text(org, "name"));
		m.addProperty("merchantimage", org == null ? "" : Store.text(org, "uri"));
		m.addProperty("merchantwebsite", org == null ? "" : Store.text(org, "site"));
		m.addProperty("requestAmount", "");
		m.addProperty("receiptURL", "");
		m.addProperty("senddate", Store.now(InboxRoutes.SEND_DATE));
		m.addProperty("accepteddate", "");
		m.addProperty("rejecteddate", "");
		m.addProperty("paymentdate", "");
		m.addProperty("dirty", "NO");
		m.addProperty("note", "");
		return store.insert("inbox", m);
	}

	/** True when the member operates the org through a linked merchant account. */
	static boolean operates(Store store, String member, String orgId) {
		return MerchantRoutes.account(store, member, orgId) != null;
	}

	/**
	 * A SendMessage body {memberid, message} with phone, email, facebookId or twitterScreenName
	 * naming the channel, from member me (on behalf of org, or null). 204 when the recipient is
	 * unknown or the message is empty.
	 */
	static Response message(Store store, Request req, String me, String channelDefault, JsonObject org) {
		JsonObject in = req.obj();
		JsonObject recipient = store.find("members", "id", Store.text(in, "memberid"));
		String text = Store.text(in, "message");
		if (recipient == null || store.find("members", "id", me) == null) {
			return Response.status(204, "Member not found");
		}
		if (text == null || text.trim().isEmpty()) {
			return Response.status(204, "Message is empty");
		}
		String channel = in.has("phone") ? "SMS" : in.has("email") ? "EMAIL" : in.has("facebookId") ? "FACEBOOK"
				: in.has("twitterScreenName") ? "TWITTER" : channelDefault;
		JsonObject m = inboxRow(store, Store.text(recipient, "id"), me, org, "MESSAGE", channel, text);
		return Response.json(Response.ok(Store.text(m, "id")));
	}
}
