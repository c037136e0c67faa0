/*
 * Part of the backend stand-in (see BackendServer): in-memory tables of JSON rows. A table is
 * seeded on first use from seed/<name>.json on the class path (a JSON array), if there is one.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Store {

	private final Map<String, List<JsonObject>> tables = new HashMap<String, List<JsonObject>>();

	public synchronized List<JsonObject> table(String name) {
		List<JsonObject> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<JsonObject>();
			InputStream in = Store.class.getResourceAsStream("/seed/" + name + ".json");
			if (in != null) {
				JsonArray rows = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
				for (JsonElement e : rows) {
					t.add(e.getAsJsonObject());
				}
			}
			tables.put(name, t);
		}
		return t;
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
