/*
 * Part of the backend stand-in (see BackendServer): one HTTP request as the routes see it.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Request {

	public final String method;
	/** The raw request target, query included. */
	public final String target;
	/** Decoded path segments from the *.svc segment on (lower-cased service name first); other paths whole. */
	public final List<String> segments = new ArrayList<String>();
	/** Decoded query parameters; a repeated name keeps the last value. */
	public final Map<String, String> query = new LinkedHashMap<String, String>();
	/** Header names in lower case. */
	public final Map<String, String> headers;
	/** The body, read as ISO-8859-1 as the app sends it. */
	public final String body;

	Request(String method, String target, Map<String, String> headers, byte[] body) {
		this.method = method;
		this.target = target;
		this.headers = headers;
		this.body = new String(body, StandardCharsets.ISO_8859_1);
		String path = target;
		int q = target.indexOf('?');
		if (q >= 0) {
			path = target.substring(0, q);
			for (String pair : target.substring(q + 1).split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int e = pair.indexOf('=');
				query.put(decode(e < 0 ? pair : pair.substring(0, e)), e < 0 ? "" : decode(pair.substring(e + 1)));
			}
		}
		List<String> all = new ArrayList<String>();
		for (String s : path.split("/")) {
			if (!s.isEmpty()) {
				all.add(decode(s));
			}
		}
		int svc = -1;
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i).toLowerCase().endsWith(".svc")) {
				svc = i;
				break;
			}
		}
		if (svc >= 0) {
			segments.add(all.get(svc).toLowerCase());
			segments.addAll(all.subList(svc + 1, all.size()));
		} else {
			segments.addAll(all);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	public String header(String name) {
		return headers.get(name.toLowerCase());
	}

	public String sessionKey() {
		return header("Sessionkey");
	}

	public JsonElement json() {
		return body.isEmpty() ? null : JsonParser.parseString(body);
	}

	/** The body as a JSON object; an empty object when there is none. */
	public JsonObject obj() {
		JsonElement e = json();
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	/** The path from the service on, joined with '/'. */
	public String path() {
		return String.join("/", segments);
	}

	@Override
	public String toString() {
		return method + " " + target;
	}
}
