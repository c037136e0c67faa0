package zallenix.android.base;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Provides logging facilities for Zallenix specific debugging needs.
 */
public final class ZallenixDEBUG {
    // Set to NOT log any debugging captures to logcat
    private static final Boolean NO_LOGGING = true;

    // Global tag id for debugging facilities
    private static final String TAG = "=MB=";

    // Indicates whether the JSON content should be as a single line, or padded out so that
    // it looks more human readable.
    private static boolean use_json_formatting = false;

    public static boolean usingJSONFormatter() {
        return use_json_formatting;
    }

    /**
     * Enables or disables the JSON formatter
     * 
     * @param aOption
     * true - formatted for human readable interpretation, or
     * false - as compressed line data.
     */
    public static void useJSONFormatter(boolean aOption) {
        use_json_formatting = aOption;
    }

    /**
     * Builds a line of debugging text, prefixed by the class name.
     * 
     * @param aObject
     * The instance from which this is called (will extract its name)
     * 
     * @param aMsg
     * The desired message to convey
     */
    public static void log(Object aObject, String aMsg) {
        // Every method here is gated on NO_LOGGING. While it is true nothing is built or written,
        // and callers pay only for building their arguments.
        if (!NO_LOGGING) {
            StringBuffer data = new StringBuffer();
            data.append(aObject.getClass().getSimpleName());
            data.append(':');
            data.append(aMsg);
            log(data.toString());
        }
    }

    /**
     * Outputs a line of debugging text to logcat.
     * 
     * @param aMsg
     * The desired message to convey
     */
    public static void log(String aMsg) {
        if (!NO_LOGGING) {
            // All output shares the "=MB=" tag, so logcat can be filtered on it.
            Log.d(TAG, aMsg);
        }
    }

    /**
     * Generic string content logger.
     * 
     * @param aData
     * String object
     * 
     * @param aOption
     * AS_FORMATTED_JSON causes the input content to be logged as human readable JSON content.
     * Anything else just logs the data as it was sent in.
     */
    public static void log(String aData, Options aOption) {
        if (!NO_LOGGING) {
            StringBuffer msg = new StringBuffer();
            String data = new String(aData);
            // Any option other than AS_FORMATTED_JSON, including null, logs the text unchanged.
            if (aOption == Options.AS_FORMATTED_JSON) {
                msg.append(formatJSON(data));
            }
            else {
                msg.append(data);
            }
            log(msg.toString());
        }
    }

    /**
     * Logs the HTTP header data for an arbitrary request
     * 
     * @param aRequest
     * The request to log
     */
    public static void log(HttpRequestBase aRequest) {
        if (!NO_LOGGING) {
            log(toString(aRequest));
        }
    }

    /**
     * Logs the HTTP header, and content data for a request that encloses an entity body
     * 
     * @param aRequest
     * The request to log
     */
    public static void log(HttpEntityEnclosingRequestBase aRequest) {
        if (!NO_LOGGING) {
            StringBuffer msg = new StringBuffer();
            msg.append(toString(aRequest));
            msg.append("\n\t");
            // The request must carry an entity, because toString(HttpEntity) dereferences it.
            String data = toString(aRequest.getEntity());
            // This reads the global formatter flag, while log(String, Options) takes the choice
            // per call.
            if (usingJSONFormatter()) {
                msg.append('\n');
                msg.append(formatJSON(data));
            }
            else {
                msg.append(data);
            }
            log(msg.toString());
        }
    }

    /**
     * Logs the content data of an arbitrary entity body
     * 
     * @param aEntity
     * The payload to log
     */
    public static void log(HttpEntity aEntity) {
        if (!NO_LOGGING) {
            log(toString(aEntity));
        }
    }

    /**
     * Logs the content data of an arbitrary entity body
     * 
     * @param aEntity
     * The payload to log
     * @param aOption
     * AS_FORMATTED_JSON logs the content as human readable JSON
     */
    public static void log(HttpEntity aEntity, Options aOption) {
        if (!NO_LOGGING) {
            log(toString(aEntity), aOption);
        }
    }

    /**
     * SHOW_ALL and SKIP_ENTITY are read by the response logger. AS_FORMATTED_JSON is read by the
     * string and entity loggers.
     */
    public enum Options {
        SHOW_ALL, SKIP_ENTITY, AS_FORMATTED_JSON
    }

    /**
     * Logs the HTTP header, and content data for an HTTP response
     * 
     * @param aResponse
     * The response to log
     */
    public static void log(HttpResponse aResponse) {
        if (!NO_LOGGING) {
            log(aResponse, Options.SHOW_ALL);
        }
    }

    /**
     * Logs the headers, and optionally content, individually by request,
     * for HttpResponse objects
     * 
     * @param aResponse
     * The response object
     * 
     * @param aOption
     * Options.SHOW_ALL - Logs header and content data
     * Options.SKIP_ENTITY - Logs the header data only
     */
    public static void log(HttpResponse aResponse, Options aOption) {
        if (!NO_LOGGING) {
            StringBuffer msg = new StringBuffer();
            msg.append(toString(aResponse.getStatusLine()));
            // Every option except SKIP_ENTITY includes the body. AS_FORMATTED_JSON here still logs
            // it raw.
            if (aOption != Options.SKIP_ENTITY) {
                msg.append("\n\t");
                String data = toString(aResponse.getEntity());
                msg.append(data);
            }
            log(msg.toString());
        }
    }

    /**
     * Logs the status line of an HttpResponse followed by the given payload text
     * 
     * @param aResponse
     * The response object
     * 
     * @param aData
     * Payload text to display after the status line
     */
    public static void log(HttpResponse aResponse, String aData) {
        if (!NO_LOGGING) {
            StringBuffer msg = new StringBuffer();
            msg.append(toString(aResponse.getStatusLine()));
            msg.append("\n\t");
            msg.append(aData);
            log(msg.toString());
        }
    }

    /**
     * Returns a text string describing the arbitrary request header object
     * 
     * @param aRequest
     * The request object to examine
     * 
     * @return
     * A formatted string describing the request:
     * METHOD
     * URI
     * VERSION
     * 
     * Example:
     * POST http://blah/blah/blah?foo=bar HTTP/1.1
     */
    public static String toString(HttpRequestBase aRequest) {
        return toString(aRequest.getRequestLine());
    }

    /**
     * Returns a text string describing the request line object
     * 
     * @param aRequest
     * The request object to examine
     * 
     * @return A formatted string describing the
     * request:
     * METHOD
     * URI
     * VERSION
     * 
     * Example:
     * POST http://blah/blah/blah?foo=bar HTTP/1.1
     */
    public static String toString(RequestLine aRequest) {
        StringBuffer request_line = new StringBuffer();
        request_line.append(aRequest.getMethod());
        request_line.append(' ');
        request_line.append(aRequest.getUri());
        request_line.append(' ');
        request_line.append(aRequest.getProtocolVersion());
        return request_line.toString();
    }

    /**
     * Returns a text string describing the status line object
     * 
     * @param aResponse
     * The status object to examine
     * 
     * @return A formatted string describing the response:
     * VERSION
     * RESPONSE CODE
     * REASON PHRASE
     * 
     * Example:
     * HTTP/1.1 200 OK
     */
    public static String toString(StatusLine aResponse) {
        StringBuffer response_line = new StringBuffer();
        response_line.append(aResponse.getProtocolVersion());
        response_line.append(' ');
        response_line.append(aResponse.getStatusCode());
        response_line.append(' ');
        response_line.append(aResponse.getReasonPhrase());
        return response_line.toString();
    }

    /**
     * Returns a text string of the entity body object
     * 
     * @param aEntity
     * The entity object to convert to a string
     * 
     * @return The content as a string
     */
    public static String toString(HttpEntity aEntity) {
        String entity_str = "";
        try {
            // Only repeatable entities are read. Writing out a streamed entity would use up
            // content the caller still has to parse.
            if (aEntity.isRepeatable()) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                aEntity.writeTo(bo);
                // An IOException from writeTo or close replaces the logged text with the
                // exception's description. The bytes are decoded with the platform default
                // charset.
                aEntity.getContent().close();
                entity_str = bo.toString();
            }
            else {
                entity_str = "response content not logged "
                        + "(this request will consume the response, and it will not be reusable)";
            }
        }
        catch (IOException ex) {
            entity_str = ex.toString();
        }
        return entity_str;
    }

    /**
     * Converts a string of unformatted JSON data to a more readable format, using
     * simple line breaks. This does NOT do validation.
     * 
     * @param aJSONText
     * The JSON data as one continuous line
     * 
     * @return The line broken format
     */
    public static String formatJSON(String aJSONText) {
        // Low tech: braces and commas inside the text are replaced by line breaks,
        // and the whole result is wrapped in a single pair of braces.
        // This does not do validation!
        StringBuffer outBuf = new StringBuffer();
        String msg = new String(aJSONText);
        // Example: {"a":1,"b":2} becomes "\n"a":1\n"b":2\n", and after wrapping it is
        // {\n"a":1\n"b":2\n}. Nested braces are lost, and commas inside strings break lines too.
        msg = msg.replace('{', '\n').replace('}', '\n').replace(',', '\n');
        outBuf.append("{");
        outBuf.append(msg);
        outBuf.append("}");
        return outBuf.toString();
    }
}
