/*
 * Part of the backend stand-in (see BackendServer): inventory.svc categories, items, menus, shopping carts, and merchant orders.
 *
 * A merchant's catalogue is a two-level tree of "inventorycategories" rows (orgid, parentid 0 for a
 * top-level category, else the category it belongs to): the second level, the subcategories, hold
 * the "inventoryitems" rows (orgid, categoryid, price, quantity in stock, taxable 1/0, image URL).
 * "menus" rows list items through "menuitems" rows (menuid, itemid). A member taking payments
 * builds a "carts" row (orgid, memberid) of "cartitems" lines (cartid, itemid, price, quantity); a
 * merchant payment that names the cart (its shoppingcartid, see PassionRoutes) turns it into a
 * Pending "orders" row with "orderitems" lines, takes the items out of stock and drops the cart.
 * Deleting uses PUT with action=DELETE, as the app sends it. Empty list pages past the first are
 * empty arrays; an empty first page is 204 "No records found", except for categories (the
 * category screens close on 204), which are always an array.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class InventoryRoutes {

	static final String DATE = "MM/dd/yyyy hh:mm a";
	/** The item keys kept as text; price, quantity, taxable and the ids are set apart. */
	static final String[] ITEM_TEXT = { "item", "description", "type", "sku", "plu", "gl", "availabledate" };
	static final String[] ORDER_KEYS = { "customer", "customeremail", "customerphone", "dateordered", "datepaid",
			"datecompleted", "datecancelled", "totalamount", "orderstatus" };

	static void register(final BackendServer s) {
		// The categories under a parent (0 = top level), with their item or subcategory counts.
		s.route("GET", "inventory.svc/{mid}/category", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				String parent = number(req.query.get("categoryid"));
				if (!parent.equals("0") && category(s.store, p.get("mid"), parent) == null) {
					return Response.status(400, "Category not found");
				}
				JsonArray out = new JsonArray();
				for (JsonObject c : children(s.store, p.get("mid"), parent)) {
					boolean leaf = !parent.equals("0");
					JsonObject row = new JsonObject();
					row.addProperty("category", Store.text(c, "category"));
					row.addProperty("categoryid", Integer.parseInt(Store.text(c, "id")));
					row.addProperty("count", String.valueOf(leaf ? s.store.where("inventoryitems", "categoryid", Store.text(c, "id")).size()
							: children(s.store, p.get("mid"), Store.text(c, "id")).size()));
					row.addProperty("description", PassionRoutes.text(c, "description"));
					row.addProperty("subcategory", String.valueOf(leaf));
					out.add(row);
				}
				return Response.json(out);
			}
		});
		// A new category under the parent; a subcategory can hold no further level.
		s.route("POST", "inventory.svc/{mid}/category", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject in = req.obj();
				String parent = number(req.query.get("categoryid"));
				JsonObject up = category(s.store, p.get("mid"), parent);
				if (!parent.equals("0") && (up == null || !Store.matches(up, "parentid", "0"))) {
					return Response.status(400, "Category not found");
				}
				if (PassionRoutes.empty(in, "category")) {
					return Response.status(400, "Category name is required");
				}
				JsonObject c = new JsonObject();
				c.addProperty("id", String.valueOf(s.store.nextId("inventorycategories")));
				c.addProperty("orgid", p.get("mid"));
				c.addProperty("parentid", parent);
				c.addProperty("category", Store.text(in, "category").trim());
				c.addProperty("description", PassionRoutes.text(in, "description"));
				s.store.insert("inventorycategories", c);
				return Response.json(Response.ok(Store.text(c, "id")));
			}
		});
		// Deletes a category with its subcategories and their items.
		s.route("PUT", "inventory.svc/{mid}/category/{cid}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject c = category(s.store, p.get("mid"), p.get("cid"));
				if (c == null || !"DELETE".equalsIgnoreCase(req.query.get("action"))) {
					return Response.status(400, "Category not found");
				}
				for (JsonObject sub : children(s.store, p.get("mid"), p.get("cid"))) {
					deleteCategory(s.store, sub);
				}
				deleteCategory(s.store, c);
				return Response.json(Response.ok(p.get("cid")));
			}
		});
		// The merchant's items by name, in one subcategory (0 = all), matching the search,
		// without those on excludemenuid.
		s.route("GET", "inventory.svc/{mid}/inventory", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				String cat = number(req.query.get("categoryid"));
				String search = search(req);
				String menu = number(req.query.get("excludemenuid"));
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject i : items(s.store, p.get("mid"))) {
					if ((cat.equals("0") || Store.matches(i, "categoryid", cat))
							&& (Store.text(i, "item") + " " + PassionRoutes.text(i, "description")).toLowerCase().contains(search)
							&& (menu.equals("0") || onMenu(s.store, menu, Store.text(i, "id")) == null)) {
						rows.add(item(s.store, i, null));
					}
				}
				return list(rows, req);
			}
		});
		// One item.
		s.route("GET", "inventory.svc/{mid}/item/{itemid}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject i = find(s.store, "inventoryitems", p.get("mid"), p.get("itemid"));
				return i == null ? Response.status(400, "Item not found") : Response.json(item(s.store, i, null));
			}
		});
		// A new item.
		s.route("POST", "inventory.svc/{mid}/item", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) throws Exception {
				JsonObject i = new JsonObject();
				i.addProperty("id", String.valueOf(s.store.nextId("inventoryitems")));
				i.addProperty("orgid", p.get("mid"));
				i.addProperty("image", "");
				String refused = saveItem(s.store, i, req.obj());
				if (refused != null) {
					return Response.status(400, refused);
				}
				s.store.insert("inventoryitems", i);
				return Response.json(Response.ok(Store.text(i, "id")));
			}
		});
		// Updates the item named by itemid, or with action=DELETE deletes it.
		s.route("PUT", "inventory.svc/{mid}/item", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) throws Exception {
				JsonObject in = req.obj();
				JsonObject i = find(s.store, "inventoryitems", p.get("mid"), PassionRoutes.text(in, "itemid"));
				if (i == null) {
					return Response.status(400, "Item not found");
				}
				if ("DELETE".equalsIgnoreCase(req.query.get("action"))) {
					deleteItem(s.store, i);
					return Response.json(Response.ok(Store.text(i, "id")));
				}
				JsonObject changed = i.deepCopy();
				String refused = saveItem(s.store, changed, in);
				if (refused != null) {
					return Response.status(400, refused);
				}
				for (Map.Entry<String, JsonElement> f : changed.entrySet()) {
					i.add(f.getKey(), f.getValue());
				}
				return Response.json(Response.ok(Store.text(i, "id")));
			}
		});
		// The merchant's menus by name, matching the search, with their item counts.
		s.route("GET", "inventory.svc/{mid}/menus", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				String search = search(req);
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject m : byName(s.store.where("menus", "orgid", p.get("mid")), "name")) {
					if (Store.text(m, "name").toLowerCase().contains(search)) {
						JsonObject row = new JsonObject();
						row.addProperty("count", String.valueOf(s.store.where("menuitems", "menuid", Store.text(m, "id")).size()));
						row.addProperty("description", PassionRoutes.text(m, "description"));
						row.addProperty("enabled", PassionRoutes.number(Store.text(m, "enabled"), 0));
						row.addProperty("menuid", Integer.parseInt(Store.text(m, "id")));
						row.addProperty("name", Store.text(m, "name"));
						row.addProperty("startdate", PassionRoutes.text(m, "startdate"));
						row.addProperty("visible", PassionRoutes.number(Store.text(m, "visible"), 0));
						rows.add(row);
					}
				}
				return list(rows, req);
			}
		});
		// A new menu; with action=DELETE, deletes the menu named by menuid.
		s.route("POST", "inventory.svc/{mid}/menu", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject in = req.obj();
				if (PassionRoutes.empty(in, "name")) {
					return Response.status(400, "Menu name is required");
				}
				if (!PassionRoutes.empty(in, "startdate") && MerchantRoutes.day(Store.text(in, "startdate"), 0) == null) {
					return Response.status(400, "Invalid start date");
				}
				JsonObject m = new JsonObject();
				m.addProperty("id", String.valueOf(s.store.nextId("menus")));
				m.addProperty("orgid", p.get("mid"));
				m.addProperty("name", Store.text(in, "name").trim());
				m.addProperty("description", PassionRoutes.text(in, "description"));
				m.addProperty("enabled", PassionRoutes.number(PassionRoutes.text(in, "enabled"), 0));
				m.addProperty("visible", PassionRoutes.number(PassionRoutes.text(in, "visible"), 0));
				m.addProperty("startdate", PassionRoutes.text(in, "startdate"));
				s.store.insert("menus", m);
				return Response.json(Response.ok(Store.text(m, "id")));
			}
		});
		s.route("PUT", "inventory.svc/{mid}/menu", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject m = find(s.store, "menus", p.get("mid"), PassionRoutes.text(req.obj(), "menuid"));
				if (m == null || !"DELETE".equalsIgnoreCase(req.query.get("action"))) {
					return Response.status(400, "Menu not found");
				}
				s.store.table("menuitems").removeAll(s.store.where("menuitems", "menuid", Store.text(m, "id")));
				s.store.remove("menus", m);
				return Response.json(Response.ok(Store.text(m, "id")));
			}
		});
		// The items on a menu, matching the search.
		s.route("GET", "inventory.svc/{mid}/menuitems/{menuid}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				if (find(s.store, "menus", p.get("mid"), p.get("menuid")) == null) {
					return Response.status(400, "Menu not found");
				}
				String search = search(req);
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject i : items(s.store, p.get("mid"))) {
					if (onMenu(s.store, p.get("menuid"), Store.text(i, "id")) != null
							&& Store.text(i, "item").toLowerCase().contains(search)) {
						rows.add(item(s.store, i, Boolean.TRUE));
					}
				}
				return list(rows, req);
			}
		});
		// The items (a list of {itemID}) added to a menu; one already on it stays there once.
		s.route("POST", "inventory.svc/{mid}/menuitems/{menuid}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonElement in = req.json();
				if (find(s.store, "menus", p.get("mid"), p.get("menuid")) == null) {
					return Response.status(400, "Menu not found");
				}
				if (in == null || !in.isJsonArray()) {
					return Response.status(400, "Items are required");
				}
				for (JsonElement e : in.getAsJsonArray()) {
					String itemId = number(PassionRoutes.text(e.getAsJsonObject(), "itemID"));
					if (find(s.store, "inventoryitems", p.get("mid"), itemId) != null && onMenu(s.store, p.get("menuid"), itemId) == null) {
						JsonObject row = new JsonObject();
						row.addProperty("id", String.valueOf(s.store.nextId("menuitems")));
						row.addProperty("menuid", p.get("menuid"));
						row.addProperty("itemid", itemId);
						s.store.insert("menuitems", row);
					}
				}
				return Response.json(Response.ok(p.get("menuid")));
			}
		});
		// Adds an item to the cart (shoppingcartid 0 starts a cart for the member), at the
		// item's own price, no more than is in stock.
		s.route("POST", "inventory.svc/{mid}/shoppingcart/{me}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject in = req.obj();
				String cartId = number(PassionRoutes.text(in, "shoppingcartid"));
				JsonObject cart = cartId.equals("0") ? null : find(s.store, "carts", p.get("mid"), cartId);
				JsonObject i = find(s.store, "inventoryitems", p.get("mid"), PassionRoutes.text(in, "itemid"));
				if (!cartId.equals("0") && cart == null) {
					return Response.json(Response.error("01", "Shopping cart not found"));
				}
				if (i == null) {
					return Response.json(Response.error("01", "Item not found"));
				}
				JsonObject line = cart == null ? null : line(s.store, cart, Store.text(i, "id"));
				int quantity = PassionRoutes.number(PassionRoutes.text(in, "quantity"), 0);
				String refused = quantity(i, quantity + (line == null ? 0 : line.get("quantity").getAsInt()));
				if (quantity < 1 || refused != null) {
					return Response.json(Response.error("01", quantity < 1 ? "Invalid quantity" : refused));
				}
				if (cart == null) {
					cart = new JsonObject();
					cart.addProperty("id", String.valueOf(s.store.nextId("carts")));
					cart.addProperty("orgid", p.get("mid"));
					cart.addProperty("memberid", p.get("me"));
					cart.addProperty("created", Store.now(DATE));
					s.store.insert("carts", cart);
				}
				if (line == null) {
					line = new JsonObject();
					line.addProperty("cartid", Store.text(cart, "id"));
					line.addProperty("itemid", Store.text(i, "id"));
					line.addProperty("price", i.get("price").getAsDouble());
					line.addProperty("quantity", 0);
					s.store.insert("cartitems", line);
				}
				line.addProperty("quantity", line.get("quantity").getAsInt() + quantity);
				JsonObject out = Response.ok(Store.text(cart, "id"));
				out.addProperty("shoppingcartid", Store.text(cart, "id"));
				out.addProperty("runningTotal", total(s.store, cart).movePointRight(2).intValue());
				return Response.json(out);
			}
		});
		// The cart's lines.
		s.route("GET", "inventory.svc/{mid}/shoppingcart/{cartid}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject cart = find(s.store, "carts", p.get("mid"), p.get("cartid"));
				if (cart == null) {
					return Response.status(400, "Shopping cart not found");
				}
				JsonArray out = new JsonArray();
				for (JsonObject line : s.store.where("cartitems", "cartid", Store.text(cart, "id"))) {
					JsonObject row = item(s.store, s.store.find("inventoryitems", "id", Store.text(line, "itemid")), Boolean.TRUE);
					row.add("price", line.get("price"));
					row.add("quantity", line.get("quantity"));
					row.addProperty("shoppingcartid", Integer.parseInt(Store.text(cart, "id")));
					out.add(row);
				}
				return Response.json(out);
			}
		});
		// Sets the quantity of one line of the cart.
		s.route("PUT", "inventory.svc/{mid}/shoppingcart/{cartid}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject in = req.obj();
				JsonObject cart = find(s.store, "carts", p.get("mid"), p.get("cartid"));
				JsonObject line = cart == null ? null : line(s.store, cart, PassionRoutes.text(in, "itemid"));
				if (line == null) {
					return Response.json(Response.error("01", cart == null ? "Shopping cart not found" : "Item not in cart"));
				}
				int quantity = PassionRoutes.number(PassionRoutes.text(in, "quantity"), 0);
				String refused = quantity(s.store.find("inventoryitems", "id", Store.text(line, "itemid")), quantity);
				if (quantity < 1 || refused != null) {
					return Response.json(Response.error("01", quantity < 1 ? "Invalid quantity" : refused));
				}
				line.addProperty("quantity", quantity);
				return Response.json(Response.ok(Store.text(cart, "id")));
			}
		});
		// Deletes the whole cart.
		s.route("PUT", "inventory.svc/{mid}/deletecart/{cartid}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject cart = find(s.store, "carts", p.get("mid"), p.get("cartid"));
				if (cart == null || !"DELETE".equalsIgnoreCase(req.query.get("action"))) {
					return Response.status(400, "Shopping cart not found");
				}
				dropCart(s.store, cart);
				return Response.json(Response.ok(p.get("cartid")));
			}
		});
		// The merchant's orders of a status (ALL, PENDING, CANCELLED, COMPLETED), newest first.
		s.route("GET", "merchants.svc/{mid}/orders", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				String status = String.valueOf(req.query.get("status"));
				List<JsonObject> rows = new ArrayList<JsonObject>();
				for (JsonObject o : s.store.where("orders", "orgid", p.get("mid"))) {
					if (status.equalsIgnoreCase("ALL") || status.equalsIgnoreCase(Store.text(o, "orderstatus"))) {
						JsonObject row = new JsonObject();
						row.addProperty("orderid", Store.text(o, "id"));
						for (String k : ORDER_KEYS) {
							row.addProperty(k, PassionRoutes.text(o, k));
						}
						JsonObject tx = s.store.find("transactions", "id", Store.text(o, "transactionIdentifier"));
						row.addProperty("receiptURL", PassionRoutes.text(tx, "receipturl"));
						rows.add(row);
					}
				}
				Map<String, String> range = Pages.range(number(req.query.get("begin")), number(req.query.get("end")));
				JsonArray out = Pages.newestFirst(rows, "dateordered", DATE, range);
				return out.size() == 0 && PassionRoutes.number(range.get("b"), 1) <= 1 ? Response.status(204, "No records found")
						: Response.json(out);
			}
		});
		// An order's lines.
		s.route("GET", "merchants.svc/{mid}/orders/{orderid}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject o = find(s.store, "orders", p.get("mid"), p.get("orderid"));
				if (o == null) {
					return Response.status(400, "Order not found");
				}
				JsonArray out = new JsonArray();
				for (JsonObject line : s.store.where("orderitems", "orderid", Store.text(o, "id"))) {
					JsonObject row = line.deepCopy();
					row.remove("id");
					row.remove("orderid");
					row.addProperty("itemid", PassionRoutes.number(Store.text(line, "itemid"), 0));
					out.add(row);
				}
				return Response.json(out);
			}
		});
		// Completes or cancels a pending order.
		s.route("PUT", "merchants.svc/{mid}/orders/{orderid}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) {
				JsonObject o = find(s.store, "orders", p.get("mid"), p.get("orderid"));
				String status = String.valueOf(req.query.get("status")).toUpperCase();
				if (o == null || !Store.matches(o, "orderstatus", "Pending")
						|| !(status.equals("CANCEL") || status.equals("COMPLETE"))) {
					return Response.status(400, "Order is not pending");
				}
				boolean cancel = status.equals("CANCEL");
				o.addProperty("orderstatus", cancel ? "Cancelled" : "Completed");
				o.addProperty(cancel ? "datecancelled" : "datecompleted", Store.now(DATE));
				return Response.json(Response.ok(Store.text(o, "id")));
			}
		});
		// The items' pictures: the one last uploaded for the item, else a placeholder.
		s.route("GET", "images/inventory/{mid}/{name}", new BackendServer.Handler() {
			public Response handle(Request req, Map<String, String> p) throws Exception {
				JsonObject image = s.store.find("images", "id", "inventory/" + p.get("mid") + "/" + p.get("name"));
				return image == null ? Response.bytes("image/png", StaticRoutes.png(p.get("name"), 64, 64))
						: Response.bytes("image/jpeg", Base64.getDecoder().decode(Store.text(image, "data")));
			}
		});
	}

	/**
	 * A merchant payment with shoppingcartid (called by PassionRoutes once the payment is taken): the
	 * member's open cart at the merchant becomes a Pending order of the payment; an unknown or
	 * empty cart is left alone.
	 */
	static void orderFromCart(Store store, JsonObject tx, JsonObject in) {
		JsonObject cart = find(store, "carts", Store.text(tx, "orgid"), PassionRoutes.text(in, "shoppingcartid"));
		if (cart == null || store.where("cartitems", "cartid", Store.text(cart, "id")).isEmpty()) {
			return;
		}
		JsonObject o = new JsonObject();
		o.addProperty("id", String.valueOf(Math.max(1001, store.nextId("orders"))));
		o.addProperty("orgid", Store.text(tx, "orgid"));
		o.addProperty("memberid", Store.text(tx, "memberid"));
		o.addProperty("transactionIdentifier", Store.text(tx, "id"));
		String name = PassionRoutes.text(tx, "cardholder").trim();
		o.addProperty("customer", name.isEmpty() ? "Walk-in customer" : name);
		o.addProperty("customeremail", PassionRoutes.text(tx, "email"));
		o.addProperty("customerphone", PassionRoutes.text(tx, "phonenumber"));
		o.addProperty("dateordered", Store.text(cart, "created"));
		o.addProperty("datepaid", Store.now(DATE));
		o.addProperty("datecompleted", "");
		o.addProperty("datecancelled", "");
		o.addProperty("totalamount", Store.text(tx, "amount"));
		o.addProperty("orderstatus", "Pending");
		store.insert("orders", o);
		for (JsonObject line : store.where("cartitems", "cartid", Store.text(cart, "id"))) {
			JsonObject i = store.find("inventoryitems", "id", Store.text(line, "itemid"));
			JsonObject row = new JsonObject();
			row.addProperty("orderid", Store.text(o, "id"));
			row.addProperty("itemid", Store.text(line, "itemid"));
			row.addProperty("item", PassionRoutes.text(i, "item"));
			row.addProperty("description", PassionRoutes.text(i, "description"));
			row.addProperty("image", PassionRoutes.text(i, "image"));
			row.add("price", line.get("price"));
			row.add("quantity", line.get("quantity"));
			store.insert("orderitems", row);
			if (i != null) {
				i.addProperty("quantity", Math.max(0, i.get("quantity").getAsInt() - line.get("quantity").getAsInt()));
			}
		}
		dropCart(store, cart);
	}

	/** The member's open cart at the merchant, as the passion's details tell the dashboard; "" when there is none. */
	static String openCart(Store store, String member, String org) {
		JsonObject cart = store.find("carts", "memberid", member, "orgid", org);
		return cart == null ? "" : Store.text(cart, "id");
	}

	/** The item as the app reads it; taxable as a JSON boolean for the cashier's shape, else "1"/"0". */
	static JsonObject item(Store store, JsonObject i, Boolean cashier) {
		JsonObject out = new JsonObject();
		out.addProperty("itemid", Integer.parseInt(Store.text(i, "id")));
		for (String k : ITEM_TEXT) {
			out.addProperty(k, PassionRoutes.text(i, k));
		}
		JsonObject c = store.find("inventorycategories", "id", Store.text(i, "categoryid"));
		out.addProperty("category", PassionRoutes.text(c, "category"));
		out.addProperty("categoryid", Integer.parseInt(Store.text(i, "categoryid")));
		out.add("price", i.get("price"));
		out.add("quantity", i.get("quantity"));
		boolean taxable = Store.matches(i, "taxable", "1");
		if (cashier != null) {
			out.addProperty("taxable", taxable);
		} else {
			out.addProperty("taxable", taxable ? "1" : "0");
		}
		out.addProperty("image", PassionRoutes.text(i, "image"));
		return out;
	}

	/** Copies a BaseInventoryItem into the row; the reason it is refused, or null. */
	static String saveItem(Store store, JsonObject row, JsonObject in) throws Exception {
		if (PassionRoutes.empty(in, "item")) {
			return "Item name is required";
		}
		JsonObject c = category(store, Store.text(row, "orgid"), PassionRoutes.text(in, "categoryid"));
		if (c == null || Store.matches(c, "parentid", "0")) {
			return "Category not found";
		}
		double price = PassionRoutes.amount(PassionRoutes.text(in, "price"));
		int quantity = PassionRoutes.number(PassionRoutes.text(in, "quantity"), 0);
		if (price < 0 || quantity < 0) {
			return "Invalid price or quantity";
		}
		if (!PassionRoutes.empty(in, "availabledate") && MerchantRoutes.day(Store.text(in, "availabledate"), 0) == null) {
			return "Invalid availability date";
		}
		for (String k : ITEM_TEXT) {
			row.addProperty(k, PassionRoutes.text(in, k).trim());
		}
		row.addProperty("categoryid", Store.text(c, "id"));
		row.addProperty("price", BigDecimal.valueOf(price).setScale(2, BigDecimal.ROUND_HALF_UP));
		row.addProperty("quantity", quantity);
		row.addProperty("taxable", PassionRoutes.number(PassionRoutes.text(in, "taxable"), 0) == 1 ? "1" : "0");
		if (!PassionRoutes.empty(in, "image")) {
			String id = "inventory/" + Store.text(row, "orgid") + "/" + Store.text(row, "id") + ".jpg";
			store.remove("images", store.find("images", "id", id));
			JsonObject image = new JsonObject();
			image.addProperty("id", id);
			image.addProperty("data", Base64.getEncoder().encodeToString(Base64.getMimeDecoder().decode(Store.text(in, "image"))));
			store.insert("images", image);
			row.addProperty("image", store.baseUrl + "/images/" + id);
		}
		return null;
	}

	/** Why the stock can't cover the quantity, or null when it can. */
	static String quantity(JsonObject item, int quantity) {
		int stock = item.get("quantity").getAsInt();
		return quantity > stock ? (stock == 0 ? "Out of stock" : "Only " + stock + " in stock") : null;
	}

	static void deleteCategory(Store store, JsonObject c) {
		for (JsonObject i : store.where("inventoryitems", "categoryid", Store.text(c, "id"))) {
			if (Store.matches(i, "orgid", Store.text(c, "orgid"))) {
				deleteItem(store, i);
			}
		}
		store.remove("inventorycategories", c);
	}

	/** Removes the item, from the menus and the open carts too. */
	static void deleteItem(Store store, JsonObject i) {
		store.table("menuitems").removeAll(store.where("menuitems", "itemid", Store.text(i, "id")));
		store.table("cartitems").removeAll(store.where("cartitems", "itemid", Store.text(i, "id")));
		store.remove("inventoryitems", i);
	}

	static void dropCart(Store store, JsonObject cart) {
		store.table("cartitems").removeAll(store.where("cartitems", "cartid", Store.text(cart, "id")));
		store.remove("carts", cart);
	}

	static BigDecimal total(Store store, JsonObject cart) {
		BigDecimal sum = BigDecimal.ZERO;
		for (JsonObject line : store.where("cartitems", "cartid", Store.text(cart, "id"))) {
			sum = sum.add(line.get("price").getAsBigDecimal().multiply(BigDecimal.valueOf(line.get("quantity").getAsInt())));
		}
		return sum;
	}

	static JsonObject line(Store store, JsonObject cart, String itemId) {
		return store.find("cartitems", "cartid", Store.text(cart, "id"), "itemid", itemId);
	}

	static JsonObject onMenu(Store store, String menu, String itemId) {
		return store.find("menuitems", "menuid", menu, "itemid", itemId);
	}

	/** The row of the table with that id, when it belongs to the merchant. */
	static JsonObject find(Store store, String table, String mid, String id) {
		JsonObject row = store.find(table, "id", id);
		return row != null && Store.matches(row, "orgid", mid) ? row : null;
	}

	static JsonObject category(Store store, String mid, String id) {
		return find(store, "inventorycategories", mid, id);
	}

	static List<JsonObject> children(Store store, String mid, String parent) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject c : store.where("inventorycategories", "orgid", mid)) {
			if (Store.matches(c, "parentid", parent)) {
				out.add(c);
			}
		}
		return byName(out, "category");
	}

	static List<JsonObject> items(Store store, String mid) {
		return byName(store.where("inventoryitems", "orgid", mid), "item");
	}

	static List<JsonObject> byName(List<JsonObject> rows, final String field) {
		Collections.sort(rows, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return Store.text(a, field).compareToIgnoreCase(Store.text(b, field));
			}
		});
		return rows;
	}

	/** The begin..end page of the rows; 204 for an empty first page. */
	static Response list(List<JsonObject> rows, Request req) {
		Map<String, String> range = Pages.range(number(req.query.get("begin")),
				req.query.containsKey("end") ? number(req.query.get("end")) : String.valueOf(rows.size()));
		JsonArray out = Pages.page(rows, range);
		return out.size() == 0 && PassionRoutes.number(range.get("b"), 1) <= 1 ? Response.status(204, "No records found")
				: Response.json(out);
	}

	/** The search text in lower case, "" when none; a '+' is a space, as URLEncoder writes it. */
	static String search(Request req) {
		String q = req.query.get("search");
		return q == null ? "" : q.replace('+', ' ').trim().toLowerCase();
	}

	/** A whole number as text, "0" for anything else. */
	static String number(String text) {
		return String.valueOf(PassionRoutes.number(String.valueOf(text), 0));
	}
}
