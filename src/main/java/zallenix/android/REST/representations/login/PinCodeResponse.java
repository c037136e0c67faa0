package zallenix.android.REST.representations.login;

import zallenix.android.app.webservice.ServerResponse;

/**
 * A response from the server to our pin code.
 */
public class PinCodeResponse
{
	/**
	 * Stays null if the server reply has no response object.
	 */
	public ServerResponse response;
}
