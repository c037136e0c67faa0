/*
 * Session identifier and key from a signup call, bound by Gson to the capitalised keys SessionId
 * and SessionKey and read through two accessors.
 */
package zallenix.android.REST.representations.signup;

import com.google.gson.annotations.SerializedName;

public class SignUpResponse
{
    /**
     * Key matching is case-sensitive, so a response using sessionId in lower camel case would not
     * fill this field.
     */
    @SerializedName("SessionId")
    int mSessionId;
    
    @SerializedName("SessionKey")
    String mSessionKey;

    public SignUpResponse(int aId, String aKey)
    {
        super();
        mSessionId = aId;
        mSessionKey = aKey;
    }
    
    public int sessionId()
    {
        return mSessionId;
    }
    
    public String sessionKey()
    {
        return mSessionKey;
    }
    
    
    
}
