/*
 * Login reply that Gson fills from the server's JSON. Keys missing from the reply leave strings
 * null and ints zero. Several yes/no values, such as facebookEnabled and twitterEnabled, arrive as
 * strings and are kept as strings. The nested response object carries the server's status for the
 * call.
 */
package zallenix.android.REST.representations.login;

import com.google.gson.annotations.SerializedName;

import zallenix.android.app.webservice.ServerResponse;

/**
 * This class holds the representation for a login response from the server.
 */
public class LoginResponse
{
	@SerializedName("sessionKey")
	public String mSessionKey;

	@SerializedName("userId")
	public int mUserId;

	@SerializedName("userType")
	public int mUserType;

	@SerializedName("response")
	public ServerResponse mSrvResponse;

	@SerializedName("firstname")
	public String mFirstName;

	/**
	 * The JSON key starts with a capital letter, unlike the other keys, so the annotation must
	 * match it exactly or Gson leaves this field at zero.
	 */
	@SerializedName("ExistingUserId")
	public int mExistingUserId;

	@SerializedName("userImageURL")
	public String mUserImageURL;
	
	@SerializedName("walletexists")
	public int mWalletExists;
	
	@SerializedName("nipyek")
	public String mNipyek;
	
	@SerializedName("facebookEnabled")
	public String facebookEnabled;
	
	@SerializedName("facebookId")
	public String facebookId;
	
	@SerializedName("facebookAccessCode")
	public String facebookAccessCode;
	
	@SerializedName("facebookExpirationDate")
	public String facebookExpirationDate;
	
	@SerializedName("twitterEnabled")
	public String twitterEnabled;
	
	@SerializedName("twitterAccessCode")
	public String twitterAccessCode;
	
	@SerializedName("twitterAccessSecretCode")
	public String twitterAccessSecretCode;
	
	@SerializedName("twitterUserName")
	public String twitterUserName;
	
	@SerializedName("inviteMsg")
	public String inviteMsg;
	
	@SerializedName("messageId")
	public String messageId;

	/**
	 * Kept as a string, so callers must parse it before using it as a number.
	 */
	@SerializedName("inboxCount")
	public String inboxCount;

	//Whether or not the server reports that a payment request is pending
	@SerializedName("paymentRequestPending")
	public String mPaymentRequestPending;

	@SerializedName("smstext")
	public String mSmsText;
}
