/*
 * Extended serializable signup payload for Gson that adds to the RegistrationData fields a
 * separate phone, external client and B2B client identifiers, a Facebook id and a Twitter user
 * name. The constructor sets all twenty-four fields positionally, and no accessors are defined, so
 * the object is only built and serialized.
 */
package zallenix.android.REST.representations.signup;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RegistrationDataNew  implements Serializable
{
    /**
     * Kept at zero, so Java serialization compares against this constant and not a hash computed
     * from the class's fields.
     */
    public static final long serialVersionUID = (long)0;

    
    @SerializedName("secretAnswer")
    String mSecretAnswer;
    @SerializedName("userType")
    int mUserType;

    /**
     * Two separate int fields bind to userid and userId; Gson matches JSON names exactly, so both
     * keys are written, each with its own value.
     */
    @SerializedName("userid")
    int mUserid;
    @SerializedName("userId")
    int mUserId;
    @SerializedName("secretId")
    int mSecretId;
    @SerializedName("password")
    String mPassword;
    @SerializedName("lon")
    String mLon;

    /**
     * phone and mobilephone are distinct keys with independent values, and neither is derived from
     * the other.
     */
    @SerializedName("phone")
    String mPhone;
    @SerializedName("mobilephone")
    String mMobilePhone;

    @SerializedName("email")
    String mEmail;
    @SerializedName("extClientId")
    String mExtClientId;
    @SerializedName("b2bClientGUID")
    String mB2bClientGUID;

    @SerializedName("lat")
    String mLat;
    @SerializedName("pin")
    String mPin;
    @SerializedName("username")
    String mUsername;

    @SerializedName("lastname")
    String mLastName;
    @SerializedName("firstname")
    String mFirstName;

    @SerializedName("facebookAccessCode")
    String mfbaccess;
    
    @SerializedName("facebookId")
    String mFacebookId;
    
    @SerializedName("facebookExpirationDate")
    String mfacebookExpirationDate;
    @SerializedName("twitterAccessCode")
    String mtwtaccess;
    @SerializedName("twitterUserName")
    String mTwitterUserName;
    @SerializedName("twitterAccessSecretCode")
    String mtwtaccessSecret;
    @SerializedName("profilePicture")
    String mprofilePicture;
    
    /**
     * Order matters: aUserid (key userid) comes before aUserId (key userId), and both are ints, so
     * swapping them compiles and silently exchanges the two keys' values.
     */
    public RegistrationDataNew(String aSecretAnswer, int aUserType, int aUserid, int aUserId, int aSecretId, String aPassword, 
            String aLon, String aPhone, String aMobilePhone, String aEmail, String aExtClientId, String aB2bClientGUID, String aLat, 
            String aPin, String aUsername, String aLastName, String aFirstName, String aFbaccess, String aFacebookId, 
            String aFacebookExpirationDate, String aTwtaccess, String aTwitterUserName, String aTwtaccessSecret, String aProfilePicture)
    {
        super();
        mSecretAnswer = aSecretAnswer;
        mUserType = aUserType;
        mUserid = aUserid;
        mUserId = aUserId;
        mSecretId = aSecretId;
        mPassword = aPassword;
        mLon = aLon;
        mPhone = aPhone;
        mMobilePhone = aMobilePhone;
        mEmail = aEmail;
        mExtClientId = aExtClientId;
        mB2bClientGUID = aB2bClientGUID;
        mLat = aLat;
        mPin = aPin;
        mUsername = aUsername;
        mLastName = aLastName;
        mFirstName = aFirstName;
        mfbaccess = aFbaccess;
        mFacebookId = aFacebookId;
        mfacebookExpirationDate=aFacebookExpirationDate;
        mtwtaccess=aTwtaccess;
        mTwitterUserName=aTwitterUserName;
        mtwtaccessSecret= aTwtaccessSecret;
        mprofilePicture=aProfilePicture;
    }
    
    
}
