/*
 * Part of the backend stand-in (see BackendServer): passions and payments (members.svc passions,
 * favorites, join, privacy, payments, receipts; the merchants.svc directory; campaigns.svc
 * volunteer), and the member's payment history.
 *
 * A member's passions are the "relations" rows (memberid, orgid, favorite/member/ambassador
 * "yes"/"no") joined with their "orgs" row. Payments taken for a passion are "transactions" rows;
 * sent receipts are "receipts" rows, and a payment's receipt is served as a picture of its text
 * (images/receipts/<id>.png). Encrypted payment fields (card number, CVV, swipe data,
 * wallet id) arrive as opaque values: they are kept, never read. A wallet payment names its
 * wallet item only by such a value, so the item can't be told and the payment is refused.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

class PassionRoutes {

	static final String TRANSACTION_DATE = "MM/dd/yyyy hh:mm:ss a";
	static final String[] FLAGS = { "favorite", "member", "ambassador" };
	static final Pattern EMAIL = Pattern.compile("[^@\\s,]+@[^@\\s,]+\\.[^@\\s,]+");
	static final Pattern PHONE = Pattern.compile("\\+?[0-9]{7,15}");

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
		// The member's payments, newest first; merchantid narrows them to one passion or merchant,
		// startDate and endDate (MM/dd/yy, both days included) to a date range.
		s.route("GET", "members.svc/{me}/begin/{b}/end/{e}/count/{c}/payments", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				List<JsonObject> rows = MerchantRoutes.inDays(s.store.where("transactions", "memberid", p.get("me")),
						req.query.get("startDate"), req.query.get("endDate"));
				String merchant = req.query.get("merchantid");
				if (merchant != null && !merchant.isEmpty()) {
					rows.retainAll(s.store.where("transactions", "orgid", merchant));
				}
				return Response.json(Pages.newestFirst(rows, "transactiondate", TRANSACTION_DATE, p));
			}
		});

		// The member's passions: every organization with at least one flag set.
		s.route("GET", "members.svc/{me}/passions", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				return Response.json(passions(s.store, p.get("me"), null));
			}
		});
		s.route("GET", "members.svc/{me}/favorites", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				return Response.json(passions(s.store, p.get("me"), "favorite"));
			}
		});
		// One passion with this member's flags and the organization's payment settings.
		s.route("GET", "members.svc/{me}/passions/{pid}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject org = s.store.find("orgs", "id", p.get("pid"));
				if (org == null) {
					return Response.status(400, "Passion not found");
				}
				JsonObject out = org.deepCopy();
				JsonObject rel = relation(s.store, p.get("me"), p.get("pid"));
				for (String f : FLAGS) {
					out.addProperty(f, rel == null ? "no" : Store.text(rel, f));
				}
				out.addProperty("processaccountnumber", Store.text(org, "processingaccountnumber"));
				out.addProperty("shoppingcartid", InventoryRoutes.openCart(s.store, p.get("me"), p.get("pid")));
				out.addProperty("userGUID", "");
				out.addProperty("B2BClientGuid", "");
				out.add("merchantsettings", settings(org));
				return Response.json(out);
			}
		});
		s.route("POST", "members.svc/{me}/deletepassion/{pid}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject rel = relation(s.store, p.get("me"), p.get("pid"));
				if (rel == null) {
					return Response.json(Response.error("01", "Passion not found"));
				}
				s.store.remove("relations", rel);
				return Response.json(Response.ok(p.get("pid")));
			}
		});
		flagRoutes(s, "PUT", "DELETE", "members.svc/{me}/favorites/{pid}", "favorite");
		flagRoutes(s, "POST", "DELETE", "members.svc/{me}/join/{pid}", "member");
		flagRoutes(s, "PUT", "DELETE", "campaigns.svc/{pid}/volunteer/{me}", "ambassador");
		s.route("POST", "members.svc/{me}/deletefavorite/{pid}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				return setFlag(s.store, p.get("me"), p.get("pid"), "favorite", "no");
			}
		});

		// The directory of organizations a member can add, without those already among the
		// member's passions, filtered by category and name, paged by begin/end.
		s.route("GET", "merchants.svc", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				String category = String.valueOf(req.query.get("category"));
				String name = req.query.containsKey("name") ? req.query.get("name").toLowerCase() : "";
				String member = req.query.get("excludeuserid");
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject org : s.store.table("orgs")) {
					boolean nonProfit = "yes".equalsIgnoreCase(Store.text(org, "nonprofitindicator"));
					if (Store.matches(org, "type", "campaign")
							|| (category.equalsIgnoreCase("non-profit") && !nonProfit)
							|| (category.equalsIgnoreCase("for-profit") && nonProfit)
							|| !String.valueOf(Store.text(org, "name")).toLowerCase().contains(name)
							|| (member != null && hasFlag(relation(s.store, member, Store.text(org, "id"))))) {
						continue;
					}
					rows.add(org);
				}
				if (rows.isEmpty()) {
					return Response.status(204, "No records found");
				}
				return Response.json(Pages.page(rows, Pages.range(String.valueOf(number(req.query.get("begin"), 1)),
						String.valueOf(number(req.query.get("end"), rows.size())))));
			}
		});
		s.route("GET", "merchants.svc/{id}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject org = s.store.find("orgs", "id", p.get("id"));
				return org == null ? Response.status(400, "Merchant not found") : Response.json(org);
			}
		});
		// Adding a passion from the directory: favorite, join or volunteer.
		String[][] actions = { { "favorite", "favorite" }, { "join", "member" }, { "volunteer", "ambassador" } };
		for (final String[] a : actions) {
			s.route("POST", "merchants.svc/{id}/" + a[0] + "/{me}", new BackendServer.Handler() {
				public Response handle(Request req, Map<String, String> p) {
					if (s.store.find("members", "id", p.get("me")) == null) {
						return Response.json(Response.error("01", "Member not found"));
					}
					return setFlag(s.store, p.get("me"), p.get("id"), a[1], "yes");
				}
			});
		}

		// Paying a passion from a wallet item. The item is named only by its encrypted id, an
		// opaque value that matches no item, so the payment is refused with the app's error form.
		s.route("POST", "members.svc/{me}/walletpayment", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject in = req.obj();
				if (s.store.find("orgs", "id", Store.text(in, "passionId")) == null) {
					return Response.json(Response.error("01", "Passion not found"));
				}
				if (amount(Store.text(in, "amount")) <= 0) {
					return Response.json(Response.error("01", "Invalid amount"));
				}
				return Response.json(Response.error("01", "Wallet item not found"));
			}
		});
		// A payment taken for a passion, or the same way for a merchant: card (swiped or keyed),
		// check or cash. It is authorized here and completed by the signature below. A merchant's
		// cashier names the paid cart, which becomes an order (InventoryRoutes).
		BackendServer.Handler pay = new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject in = req.obj();
				JsonObject org = s.store.find("orgs", "id", p.get("pid"));
				String type = text(in, "paymentType").toUpperCase();
				if (org == null) {
					return Response.json(Response.error("01", "Passion not found"));
				}
				if (amount(Store.text(in, "amount")) <= 0) {
					return Response.json(Response.error("01", "Invalid amount"));
				}
				String masked = "";
				String holder = "";
				if (type.equals("CREDIT")) {
					// The card number and swipe data are encrypted, so no digits can be shown.
					holder = Store.text(in, "nameOnCard");
				} else if (type.equals("CHECK")) {
					String acc = text(in, "bankAccountNum");
					if (acc.isEmpty() || empty(in, "bankABAcode") || empty(in, "bankCheckNum")) {
						return Response.json(Response.error("01", "Check details missing"));
					}
					masked = "XXXXX" + acc.substring(Math.max(0, acc.length() - 4));
					holder = Store.text(in, "bankAccountName");
				} else if (type.equals("CASH")) {
					holder = (text(in, "billingFirstName") + " " + text(in, "billingLastName")).trim();
				} else {
					return Response.json(Response.error("01", "Unknown payment type"));
				}
				JsonObject tx = payment(s.store, p.get("me"), p.get("pid"), in, type, holder, masked);
				InventoryRoutes.orderFromCart(s.store, tx, in);
				return Response.json(authReply(s.store, tx));
			}
		};
		s.route("POST", "members.svc/{me}/passions/{pid}/payments", pay);
		s.route("POST", "members.svc/{me}/merchants/{pid}/payments", pay);
		// The signature for an authorized payment completes it and makes its receipt.
		BackendServer.Handler sign = new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject tx = transaction(s.store, p);
				if (tx == null || !Store.matches(tx, "orgid", p.get("pid"))) {
					return Response.json(Response.error("01", "Transaction not found"));
				}
				JsonObject sig = new JsonObject();
				sig.addProperty("id", Store.text(tx, "id"));
				sig.addProperty("signature", text(req.obj(), "signature"));
				s.store.table("signatures").remove(s.store.find("signatures", "id", Store.text(tx, "id")));
				s.store.insert("signatures", sig);
				tx.addProperty("status", "Complete");
				tx.addProperty("receipturl", receiptUrl(s.store, tx));
				return Response.json(authReply(s.store, tx));
			}
		};
		s.route("PUT", "members.svc/{me}/passions/{pid}/payments/{tx}", sign);
		s.route("PUT", "members.svc/{me}/merchants/{pid}/payments/{tx}", sign);
		// Sending a payment's receipt to e-mail addresses or phone numbers, comma separated.
		s.route("POST", "members.svc/{me}/passions/{pid}/payments/{tx}/receipt", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject tx = transaction(s.store, p);
				if (tx == null) {
					return Response.json(Response.error("01", "Transaction not found"));
				}
				String list = text(req.obj(), "emailList");
				if (list.trim().isEmpty()) {
					return Response.json(Response.error("01", "No receipt address given"));
				}
				for (String to : list.split(",")) {
					if (!EMAIL.matcher(to.trim()).matches() && !PHONE.matcher(to.trim()).matches()) {
						return Response.json(Response.error("01", "Invalid e-mail or phone number: " + to.trim()));
					}
				}
				JsonObject row = new JsonObject();
				row.addProperty("memberid", p.get("me"));
				row.addProperty("transactionIdentifier", Store.text(tx, "id"));
				row.addProperty("emailList", list);
				row.addProperty("senddate", Store.now(TRANSACTION_DATE));
				s.store.insert("receipts", row);
				return Response.json(Response.ok(Store.text(row, "id")));
			}
		});
		// A payment's receipt: a picture of its text.
		s.route("GET", "images/receipts/{file}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) throws Exception {
				String name = p.get("file");
				JsonObject tx = s.store.find("transactions", "id", name.replaceAll("\\.png$", ""));
				if (tx == null) {
					return Response.status(404, "Not Found");
				}
				return Response.bytes("image/png", receiptImage(tx, name));
			}
		});
	}

	/** The receipt as a PNG of its lines of text; a plain placeholder where no font can be had. */
	static byte[] receiptImage(JsonObject tx, String name) throws Exception {
		String type = text(tx, "paymenttype");
		String[] lines = { text(tx, "payee"), "Receipt " + text(tx, "id"), text(tx, "transactiondate"),
				"Amount: $" + text(tx, "amount"),
				"Paid by: " + (type.equals("CHECK") ? "Check " + text(tx, "maskedcard")
						: type.equals("CASH") ? "Cash" : "Card, " + text(tx, "cardholder")),
				"Approval: " + text(tx, "approvalCode"), "Status: " + text(tx, "status") };
		try {
			BufferedImage img = new BufferedImage(320, 40 + 22 * lines.length, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.setColor(Color.BLACK);
			g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 14));
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], 12, 30 + 22 * i);
			}
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (Throwable noFonts) {
			return StaticRoutes.png(name, 320, 200);
		}
	}

	/** A flag set by one method and cleared by the other on the same path. */
	private static void flagRoutes(final BackendServer s, String set, String clear, String path, final String flag) {
		s.route(set, path, new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				return setFlag(s.store, p.get("me"), p.get("pid"), flag, "yes");
			}
		});
		s.route(clear, path, new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				return setFlag(s.store, p.get("me"), p.get("pid"), flag, "no");
			}
		});
	}

	static Response setFlag(Store store, String member, String org, String flag, String value) {
		if (store.find("orgs", "id", org) == null) {
			return Response.json(Response.error("01", "Passion not found"));
		}
		JsonObject rel = relation(store, member, org);
		if (rel == null) {
			rel = new JsonObject();
			rel.addProperty("memberid", member);
			rel.addProperty("orgid", org);
			for (String f : FLAGS) {
				rel.addProperty(f, "no");
			}
			store.insert("relations", rel);
		}
		rel.addProperty(flag, value);
		return Response.json(Response.ok(Store.text(rel, "id")));
	}

	static JsonObject relation(Store store, String member, String org) {
		return store.find("relations", "memberid", member, "orgid", org);
	}

	static boolean hasFlag(JsonObject rel) {
		if (rel != null) {
			for (String f : FLAGS) {
				if ("yes".equalsIgnoreCase(Store.text(rel, f))) {
					return true;
				}
			}
		}
		return false;
	}

	/** The member's related organizations as PassionModel rows; only = one flag that must be set. */
	static JsonArray passions(Store store, String member, String only) {
		JsonArray out = new JsonArray();
		for (JsonObject rel : store.where("relations", "memberid", member)) {
			JsonObject org = store.find("orgs", "id", Store.text(rel, "orgid"));
			if (org == null || (only == null ? !hasFlag(rel) : !"yes".equalsIgnoreCase(Store.text(rel, only)))) {
				continue;
			}
			JsonObject row = org.deepCopy();
			row.remove("merchantsettings");
			for (String f : FLAGS) {
				row.addProperty(f, Store.text(rel, f));
			}
			row.addProperty("typeid", 0);
			out.add(row);
		}
		return out;
	}

	/** The organization's payment settings, with the defaults for what it leaves unset. */
	static JsonObject settings(JsonObject org) {
		JsonObject out = new JsonObject();
		String[][] defaults = { { "tax", "no" }, { "rate", "0" }, { "tip", "no" }, { "cvv", "no" }, { "zip", "no" },
				{ "convenienceFee", "" }, { "convenienceFeeType", "" }, { "requireConvFee", "no" },
				{ "signature", "yes" }, { "takePayment", "yes" }, { "getPaid", "yes" }, { "helpMe", "no" },
				{ "paymentEvent", "" }, { "paymentDepartment", "" }, { "paymentTeam", "" }, { "paymentCampaign", "" },
				{ "cultureName", "en-US" } };
		for (String[] d : defaults) {
			out.addProperty(d[0], d[1]);
		}
		out.addProperty("paymentEventValue", 0);
		JsonElement own = org.get("merchantsettings");
		if (own != null && own.isJsonObject()) {
			for (Map.Entry<String, JsonElement> f : own.getAsJsonObject().entrySet()) {
				out.add(f.getKey(), f.getValue());
			}
		}
		return out;
	}

	/** Records an authorized payment of the member to the organization. */
	static JsonObject payment(Store store, String member, String org, JsonObject in, String type, String holder,
			String masked) {
		JsonObject orgRow = store.find("orgs", "id", org);
		JsonObject tx = new JsonObject();
		int n = 2001;
		while (store.find("transactions", "id", "T" + n) != null) {
			n++;
		}
		String id = "T" + n;
		tx.addProperty("id", id);
		tx.addProperty("transactionIdentifier", id);
		tx.addProperty("memberid", member);
		tx.addProperty("orgid", org);
		tx.addProperty("amount", String.format(Locale.US, "%.2f", amount(Store.text(in, "amount"))));
		tx.addProperty("transactiondate", Store.now(TRANSACTION_DATE));
		tx.addProperty("transactiontype", "Payment");
		// a card of a brand the server can't tell (its number comes encrypted), as the app lists it
		tx.addProperty("paymenttype", type.equals("CREDIT") ? "CREDITCARD" : type);
		tx.addProperty("maskedcard", masked);
		tx.addProperty("cardholder", holder == null ? "" : holder);
		tx.addProperty("voidable", "yes");
		tx.addProperty("refundable", "no");
		tx.addProperty("receipturl", "");
		tx.addProperty("notes", text(in, "note"));
		tx.addProperty("payee", Store.text(orgRow, "name"));
		tx.addProperty("billingfirstname", text(in, "billingFirstName"));
		tx.addProperty("billinglastname", text(in, "billingLastName"));
		tx.addProperty("phonenumber", text(in, "billingHomePhone"));
		tx.addProperty("email", text(in, "billingEmail"));
		tx.addProperty("status", "Authorized");
		tx.addProperty("pat", text(in, "tip").isEmpty() ? "0.00" : text(in, "tip"));
		tx.addProperty("tax", text(in, "tax"));
		tx.addProperty("tip", text(in, "tip"));
		tx.addProperty("convenienceFee", text(in, "convenienceFee"));
		tx.addProperty("approvalCode", String.format("%06d", Math.abs(id.hashCode()) % 1000000));
		// the card number or swipe data, encrypted by the app: kept as it came
		tx.addProperty("carddata", text(in, "cardSwipeData").isEmpty() ? text(in, "cardNumber") : text(in, "cardSwipeData"));
		JsonObject creator = store.find("members", "id", member);
		tx.addProperty("createdbyuser", creator == null ? "" : Store.text(creator, "username"));
		store.insert("transactions", tx);
		return tx;
	}

	/** The PassionAuthResponse / PassionPaymentResponse of a payment. */
	static JsonObject authReply(Store store, JsonObject tx) {
		JsonObject org = store.find("orgs", "id", Store.text(tx, "orgid"));
		JsonObject out = Response.ok(Store.text(tx, "id"));
		String type = Store.text(tx, "paymenttype");
		out.addProperty("approvalCode", Store.text(tx, "approvalCode"));
		out.addProperty("approvalStatus", "APPROVED");
		out.addProperty("paymentMerchant", Store.text(org, "name"));
		out.addProperty("paymentMerchantEmail", text(org, "email"));
		out.addProperty("paymentMerchantPhone", text(org, "phone"));
		out.addProperty("processingMethod", type.equals("CREDITCARD") ? "Credit Card" : type.equals("CHECK") ? "Check" : "Cash");
		out.addProperty("receiptImage", Store.text(tx, "receipturl"));
		out.addProperty("transactionIdentifier", Store.text(tx, "id"));
		return out;
	}

	static String receiptUrl(Store store, JsonObject tx) {
		return store.baseUrl + "/images/receipts/" + Store.text(tx, "id") + ".png";
	}

	/** The member's transaction named by the "tx" parameter. */
	static JsonObject transaction(Store store, Map<String, String> p) {
		JsonObject tx = store.find("transactions", "id", p.get("tx"));
		return tx != null && Store.matches(tx, "memberid", p.get("me")) ? tx : null;
	}

	static String text(JsonObject row, String field) {
		String v = row == null ? null : Store.text(row, field);
		return v == null ? "" : v;
	}

	static boolean empty(JsonObject row, String field) {
		return text(row, field).trim().isEmpty();
	}

	static double amount(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static int number(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	static JsonObject privacy(Store store, Map<String, String> p) {
		return store.find("privacy", "memberid", p.get("me"), "orgid", p.get("pid"));
	}
}
