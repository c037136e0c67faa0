package zallenix.android.REST.representations.login;

import zallenix.android.app.webservice.ServerResponse;

import java.io.Serializable;

/**
 * A response from the server for a secret question.
 */
public class SecretQuestion implements Serializable
{
	public static final long serialVersionUID = 0L;

	/**
	 * This can hold a null value.
	 */
	public String question = null;

	/**
	 * These stay 0 when missing from the reply.
	 */
	public int userid;
	public int secretquestionid;
	public ServerResponse response;
}
