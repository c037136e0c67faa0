/*
 * Login request body for Gson. The constructor takes type, password, name and id, an order that
 * differs from the field order.
 */
package zallenix.android.REST.representations.login;

import com.google.gson.annotations.SerializedName;

public class LoginData
{
	@SerializedName("username")
	String mName;

	@SerializedName("password")
	String mPwd;

	@SerializedName("userType")
	int mType;

	@SerializedName("userId")
	int mId;

	public LoginData(int aType, String aPwd, String aName, int aId)
	{
		mType = aType;
		mPwd = aPwd;
		mName = aName;
		mId = aId;
	}
}
