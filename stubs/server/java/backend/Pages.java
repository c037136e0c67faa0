/*
 * Part of the backend stand-in (see BackendServer): list replies as the app pages them, 1-based
 * with inclusive begin/end path segments.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Pages {

	/** Rows begin..end (1-based, inclusive) as given by the "b" and "e" route parameters. */
	static JsonArray page(List<JsonObject> rows, Map<String, String> p) {
		int begin = Integer.parseInt(p.get("b"));
		int end = Integer.parseInt(p.get("e"));
		JsonArray out = new JsonArray();
		for (int i = Math.max(begin, 1); i <= Math.min(end, rows.size()); i++) {
			out.add(rows.get(i - 1));
		}
		return out;
	}

	/** The "b" and "e" parameters page and newestFirst take, from a query's begin and end. */
	static Map<String, String> range(String begin, String end) {
		Map<String, String> range = new HashMap<String, String>();
		range.put("b", begin);
		range.put("e", end);
		return range;
	}

	/** The rows sorted newest first by a date field in the given format, then paged. */
	static JsonArray newestFirst(List<JsonObject> rows, final String field, String format, Map<String, String> p) {
		final SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
		List<JsonObject> sorted = new ArrayList<JsonObject>(rows);
		Collections.sort(sorted, new Comparator<JsonObject>() {
			public int compare(JsonObject a, JsonObject b) {
				return date(f, b, field).compareTo(date(f, a, field));
			}
		});
		return page(sorted, p);
	}

	private static Date date(SimpleDateFormat f, JsonObject row, String field) {
		try {
			return f.parse(Store.text(row, field));
		} catch (ParseException e) {
			return new Date(0);
		} catch (NullPointerException e) {
			return new Date(0);
		}
	}
}
