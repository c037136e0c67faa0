/*
 * Gson-mapped user profile and account settings, held as public String fields whose JSON keys come
 * from the @SerializedName annotations. Most values are exchanged unchanged, while the social
 * publishing options have setters that encode a boolean as "1" or "0". Clone returns a
 * field-by-field copy.
 */
package zallenix.android.REST.representations.settings;

import com.google.gson.annotations.SerializedName;

public class Settings implements Cloneable 
{
	/**
	 * Profile fields are plain strings with no accessors; callers read and assign them directly
	 * and no format is checked here.
	 */
	@SerializedName("DLN")
	public String DLN;

	@SerializedName("DLStateID")
	public String DLStateID;

	@SerializedName("DOB")
	public String DOB;

	@SerializedName("SSN")
	public String SSN;

	@SerializedName("address-line-1")
	public String address_line_1;

	@SerializedName("address-line-2")
	public String address_line_2;

	@SerializedName("city")
	public String city;

	@SerializedName("country")
	public String country;

	@SerializedName("countryid")
	public String countryid;

	@SerializedName("department")
	public String department;

	@SerializedName("email")
	public String email;

	@SerializedName("employeeid")
	public String employeeid;

	@SerializedName("employer")
	public String employer;

	@SerializedName("facility")
	public String facility;

	@SerializedName("firstname")
	public String firstname;

	@SerializedName("lastname")
	public String lastname;

	@SerializedName("nextPaymentDate")
	public String nextPaymentDate;

	@SerializedName("occupation")
	public String occupation;

	@SerializedName("password")
	public String password;

	@SerializedName("paySchedule")
	public String paySchedule;

	@SerializedName("phone")
	public String phone;

	@SerializedName("picture")
	public String picture;

	@SerializedName("pin")
	public String pin;

	@SerializedName("postal-code")
	public String postal_code;

	@SerializedName("salary")
	public String salary;

	@SerializedName("screenname")
	public String screenname;

	@SerializedName("security-challenge")
	public String security_challenge;

	@SerializedName("security-challengeid")
	public String security_challengeid;

	@SerializedName("security-response")
	public String security_response;

	@SerializedName("signature")
	public String signature;

	@SerializedName("state")
	public String state;

	@SerializedName("stateid")
	public String stateid;

	@SerializedName("title")
	public String title;

	@SerializedName("userid")
	public String userid;

	@SerializedName("username")
	public String username;

	/**
	 * Publishing options are write-only through these setters: each stores "1" for true and "0"
	 * for false, and there is no matching getter.
	 */
	@SerializedName("publishTwitter")
	public String publishTwitter;
	public void PublishTwitter(boolean publish)
	{
		publishTwitter = publish ? "1" : "0";
	}

	/**
	 * Field and JSON key are both spelled tweetToTwiter while the setter is TweetToTwitter;
	 * changing the key's spelling changes the JSON name Gson uses.
	 */
	@SerializedName("tweetToTwiter")
	public String tweetToTwiter;
	public void TweetToTwitter(boolean tweet)
	{
		tweetToTwiter = tweet ? "1" : "0";
	}

	@SerializedName("publishAmountToTwitter")
	public String publishAmountToTwitter;
	public void PublishAmountToTwitter(boolean publish)
	{
		publishAmountToTwitter = publish ? "1" : "0";
	}

	@SerializedName("publishFacebook")
	public String publishFacebook;
	public void PublishFacebook(boolean publish)
	{
		publishFacebook = publish ? "1" : "0";
	}

	@SerializedName("postToFacebookWall")
	public String postToFacebookWall;
	public void PostToFacebookWall(boolean post)
	{
		postToFacebookWall = post ? "1" : "0";
	}

	@SerializedName("publishAmountToFacebook")
	public String publishAmountToFacebook;
	/**
	 * Despite its general name, this setter changes only the Facebook amount flag; the Twitter
	 * amount flag has its own setter above.
	 */
	public void PublishAmount(boolean publish)
	{
		publishAmountToFacebook = publish ? "1" : "0";
	}


	/**
	 * The bare clone() call resolves to Object.clone, because Clone with a capital C is a separate
	 * method and does not override it; the result is a shallow copy of all fields. If
	 * CloneNotSupportedException were thrown, null is returned.
	 */
	public Settings Clone()
	{
		try
		{
			return (Settings) clone();
		}
		catch (CloneNotSupportedException e) {}
		return null;
	}
}
