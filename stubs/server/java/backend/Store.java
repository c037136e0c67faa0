/*
 * Part of the backend stand-in (see BackendServer): in-memory tables of JSON rows. A table is
 * seeded on first use from seed/<name>.json on the class path (a JSON array), then from each
 * area's seed/<area>/<name>.json: a row whose "id" matches a row already loaded adds its fields
 * to that row, any other row is appended. "{base}" in a seed value stands for the server's URL.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Store {

	/** The areas whose seed fragments are merged into the tables, in this order. */
	static final String[] AREAS = { "account", "passions", "wallet", "inbox", "community", "merchant",
			"inventory", "settings", "background", "social" };

	private final Map<String, List<JsonObject>> tables = new HashMap<String, List<JsonObject>>();
	/** Replaces "{base}" in seed values; set by the server once it listens. */
	String baseUrl = "";

	public synchronized List<JsonObject> table(String name) {
		List<JsonObject> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<JsonObject>();
			tables.put(name, t);
			seed(t, "/seed/" + name + ".json");
			for (String area : AREAS) {
				seed(t, "/seed/" + area + "/" + name + ".json");
			}
		}
		return t;
	}

	private void seed(List<JsonObject> t, String resource) {
		InputStream in = Store.class.getResourceAsStream(resource);
		if (in == null) {
			return;
		}
		String text = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next().replace("{base}", baseUrl);
		for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) {
			JsonObject row = e.getAsJsonObject();
			JsonObject same = null;
			for (JsonObject old : t) {
				if (row.has("id") && old.has("id") && old.get("id").getAsString().equals(row.get("id").getAsString())) {
					same = old;
				}
			}
			if (same == null) {
				t.add(row);
			} else {
				for (Map.Entry<String, JsonElement> f : row.entrySet()) {
					same.add(f.getKey(), f.getValue());
				}
			}
		}
	}

	/** Drops every table, so the next use seeds it again. */
	public synchronized void reset() {
		tables.clear();
	}

	/** Rows whose field equals the value, compared as text ignoring case. */
	public List<JsonObject> where(String table, String field, Object value) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject row : table(table)) {
			if (matches(row, field, value)) {
				out.add(row);
			}
		}
		return out;
	}

	public JsonObject find(String table, String field, Object value) {
		for (JsonObject row : table(table)) {
			if (matches(row, field, value)) {
				return row;
			}
		}
		return null;
	}

	/** The first row whose two fields equal the values (as where compares them), or null. */
	public JsonObject find(String table, String field, Object value, String field2, Object value2) {
		for (JsonObject row : where(table, field, value)) {
			if (matches(row, field2, value2)) {
				return row;
			}
		}
		return null;
	}

	/** Adds the row, giving it the next numeric "id" when it has none; returns it. */
	public JsonObject insert(String table, JsonObject row) {
		if (!row.has("id")) {
			row.addProperty("id", nextId(table));
		}
		table(table).add(row);
		return row;
	}

	public int nextId(String table) {
		int max = 0;
		for (JsonObject row : table(table)) {
			try {
				max = Math.max(max, Integer.parseInt(text(row, "id")));
			} catch (NumberFormatException e) {
				// a non-numeric id takes no part
			}
		}
		return max + 1;
	}

	/** The prefix and a number above every id of that form in the table (and above the floor). */
	public String nextId(String table, String prefix, int floor) {
		int n = floor;
		for (JsonObject row : table(table)) {
			String id = String.valueOf(text(row, "id"));
			if (id.startsWith(prefix) && id.substring(prefix.length()).matches("\\d+")) {
				n = Math.max(n, Integer.parseInt(id.substring(prefix.length())));
			}
		}
		return prefix + (n + 1);
	}

	/** The time now in the format (US English). */
	public static String now(String format) {
		return new SimpleDateFormat(format, Locale.US).format(new Date());
	}

	public boolean remove(String table, JsonObject row) {
		return table(table).remove(row);
	}

	/** The field as text, or null when it is absent or JSON null. */
	public static String text(JsonObject row, String field) {
		JsonElement e = row.get(field);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static boolean matches(JsonObject row, String field, Object value) {
		String v = text(row, field);
		return v != null && value != null && v.equalsIgnoreCase(String.valueOf(value));
	}
}
