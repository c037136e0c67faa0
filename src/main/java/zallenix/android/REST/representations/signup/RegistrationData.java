/*
 * Serializable signup payload that Gson maps to the JSON keys shown, from identity and contact
 * fields to Facebook and Twitter access values and a profile picture. Every field is set once by
 * the constructor and nothing here reads them back, so the object exists to be serialized.
 */
package zallenix.android.REST.representations.signup;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RegistrationData  implements Serializable
{
    /**
     * Fixed at zero, so Java serialization checks stream compatibility against this constant
     * rather than a hash computed from the class shape.
     */
    public static final long serialVersionUID = (long)0;

    
    @SerializedName("secretAnswer")
    String mSecretAnswer;
    /**
     * userType, userid and secretId are ints, so Gson writes them as JSON numbers, while every
     * other field here is written as a string.
     */
    @SerializedName("userType")
    int mUserType;
    @SerializedName("userid")
    int mUserId;
    @SerializedName("secretId")
    int mSecretId;
    @SerializedName("password")
    String mPassword;
    /**
     * Coordinates are kept as strings, so whatever text the caller passes is sent without any
     * numeric check or formatting.
     */
    @SerializedName("lon")
    String mLon;
    @SerializedName("mobilephone")
    String mMobilePhone;
    @SerializedName("email")
    String mEmail;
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
    @SerializedName("facebookExpirationDate")
    String mfacebookExpirationDate;
    @SerializedName("twitterAccessCode")
    String mtwtaccess;
    @SerializedName("twitterAccessSecretCode")
    String mtwtaccessSecret;
    @SerializedName("profilePicture")
    String mprofilePicture;


    /**
     * Arguments are positional and mostly Strings, so the compiler cannot catch two swapped
     * values; callers must follow this exact order, in which the secret answer comes first and the
     * user type and ids precede the password.
     */
    public RegistrationData(String aSecretAnswer, int aUserType, int aUserId, int aSecretId, String aPassword, String aLon, String aMobilePhone, String aEmail, String aLat, String aPin, String aUsername,
            String aLastName, String aFirstName, String aFbaccess, String afacebookExpirationDate, String aTwtaccess, String aTwtaccessSecret, String aProfilePicture)
    {
        super();
        mSecretAnswer = aSecretAnswer;
        mUserType = aUserType;
        mUserId = aUserId;
        mSecretId = aSecretId;
        mPassword = aPassword;
        mLon = aLon;
        mMobilePhone = aMobilePhone;
        mEmail = aEmail;
        mLat = aLat;
        mPin = aPin;
        mUsername = aUsername;
        mLastName = aLastName;
        mFirstName = aFirstName;
        mfbaccess=aFbaccess;
        mfacebookExpirationDate=afacebookExpirationDate;

        mtwtaccess=aTwtaccess;
        mtwtaccessSecret=aTwtaccessSecret;
        mprofilePicture=aProfilePicture;
    }
    
    
}
