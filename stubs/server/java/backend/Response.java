/*
 * Part of the backend stand-in (see BackendServer): a reply, with the reason phrase the app may
 * read, and the ResponseCode envelopes the app's reply classes parse.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

public class Response {

	static final Gson GSON = new GsonBuilder().serializeNulls().create();

	public final int status;
	public final String reason;
	public final String contentType;
	public final byte[] body;
	/** Further response headers, e.g. Location for a redirect. */
	public final java.util.Map<String, String> headers = new java.util.LinkedHashMap<String, String>();

	public Response(int status, String reason, String contentType, byte[] body) {
		this.status = status;
		this.reason = reason;
		this.contentType = contentType;
		this.body = body;
	}

	/** 200 with the JSON of the value (a JsonElement as it is). */
	public static Response json(Object value) {
		return json(200, "OK", value);
	}

	public static Response json(int status, String reason, Object value) {
		String text = value instanceof JsonElement ? GSON.toJson((JsonElement) value) : GSON.toJson(value);
		return new Response(status, reason, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** A status line with an empty JSON body. */
	public static Response status(int status, String reason) {
		return new Response(status, reason, "application/json; charset=utf-8", new byte[0]);
	}

	public static Response bytes(String contentType, byte[] body) {
		return new Response(200, "OK", contentType, body);
	}

	/**
	 * The reply envelope in every form the app reads: top-level ResponseCode/ResponseMessage/id,
	 * and the same under "response" and "Response".
	 */
	public static JsonObject envelope(String code, String message, Object id) {
		JsonObject inner = new JsonObject();
		inner.addProperty("ResponseCode", code);
		inner.addProperty("ResponseMessage", message);
		inner.addProperty("id", id == null ? null : String.valueOf(id));
		JsonObject out = inner.deepCopy();
		out.add("response", inner.deepCopy());
		out.add("Response", inner);
		return out;
	}

	public static JsonObject ok(Object id) {
		return envelope("00", "Success", id);
	}

	public static JsonObject error(String code, String message) {
		return envelope(code, message, null);
	}
}
