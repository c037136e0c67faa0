package zallenix.android.REST.representations.login;

import zallenix.android.app.webservice.ServerResponse;

import java.io.Serializable;

/**
 * The SessionKeyResponse has the URI, id, response, session id and session key provided by the server.
 */
public class SessionKeyResponse implements Serializable
{
	public static final long serialVersionUID = 0L;

	/**
	 * This can hold a null value.
	 */
	public String URI = null;

	/**
	 * This can hold a null value.
	 */
	public String id = null;

	public ServerResponse Response = null;

	/**
	 * Stays 0 when the default constructor is used.
	 */
	public int SessionId;

	/**
	 * This can hold a null value.
	 */
	public String SessionKey = null;

	public SessionKeyResponse()
	{
	}

	/**
	 * Argument order matches the field order; the strings and Response may be null.
	 */
	public SessionKeyResponse(String aURI, String anID, ServerResponse aResponse, int aSessionID, String aSessionKey)
	{
		URI = aURI;
		id = anID;
		Response = aResponse;
		SessionId = aSessionID;
		SessionKey = aSessionKey;
	}
}
