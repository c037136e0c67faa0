package zallenix.android.REST.representations.login;

import java.io.Serializable;

/**
 * Send a pin code to the server to authenticate the user.
 */
public class PinCode implements Serializable
{
	public static final long serialVersionUID = 0L;

	/**
	 * The PIN code.
	 */
	public String pin = null;

	/**
	 * Latitude and longitude are sent as empty strings.
	 */
	public String latitude = null;
	public String longitude = null;

	/**
	 * This constructor is used by callers to fill out this object.  The other two
	 * members are set to empty strings here.
	 */
	public PinCode(String aPin)
	{
		// Latitude and longitude are set to empty strings, not left null, so they are still
		// included when serialized.
		pin = aPin;
		latitude = "";
		longitude = "";
	}
}
