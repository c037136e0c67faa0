package zallenix.android.REST.representations.community;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Represents a single member in the given community.
 */
public class CommunityMember
{
	/**
	 * A simple DateFormat for the invite date.
	 */
	public static final SimpleDateFormat MM_DD_YYYY = new SimpleDateFormat("MM/dd/yyyy");

	/**
	 * Returned by getMemberID().
	 */
	@SerializedName("corpayid")
	public String corpayid;

	//Use getFullName() to access this value
	@SerializedName("receivername")
	public String receivername;

	//Use getPhoneNumber() to access this value
	@SerializedName("phone")
	public String phone;

	@SerializedName("receiverphone")
	public String receiverphone;

	//Use getEmailID() to access this value.
	@SerializedName("email")
	public String email;

	@SerializedName("createdate")
	public String createdate;

	//Use getAddress() to access this value.
	@SerializedName("address")
	public String address;

	@SerializedName("invitedate")
	public String invitedate;

	@SerializedName("receiveremail")
	public String receiveremail;

	/**
	 * This is a place holder for placing the invite date as an actual Date. 
	 */
	public Date MemberSince;

	@SerializedName("note")
	public String note;

	@SerializedName("picture")
	public String picture;

	@SerializedName("firstname")
	public String firstname;

	@SerializedName("lastname")
	public String lastname;

	@SerializedName("merchantid")
	public String merchantid;

	@SerializedName("businessname")
	public String businessname;

	@SerializedName("screenName")
	public String screenName;

	@SerializedName("twitterId")
	public String twitterId;

	@SerializedName("status")
	public String status;

	@SerializedName("twitterScreenName")
	public String twitterScreenName;

	@SerializedName("facebookAccessCode")
	public String facebookAccessCode;

	@SerializedName("facebookId")
	public String facebookId;
	
	public String getMemberID()
	{
		return corpayid;
	}
	
	public String getFullName()
	{
		// Returns null both when the name is absent and when it is exactly one space; a longer
		// blank string is returned as is.
		return (receivername != null) && (!receivername.contentEquals(" ")) ? receivername : null;
	}
	
	public String getPhoneNumber()
	{
		return phone;
	}
	
	public String getEmailID()
	{
		return email;
	}
	
	/**
	 * Parses invitedate once and caches the result, so later changes to invitedate are not seen.
	 */
	public Date getMemberSince()
	{
		if(MemberSince == null)
		try
		{
			// Expects the form MM/dd/yyyy; a null invitedate throws here and is caught below.
			MemberSince = MM_DD_YYYY.parse(invitedate);
		}
		catch(Exception e)
		{
			// Any failure, null input included, gives the epoch (time 0) instead of null, so
			// callers never receive null.
			MemberSince = new Date(0);
		}
		
		return MemberSince;
	}
	
	public String getAddress()
	{
		return address;
	}
	
	/**
	 * All other fields stay null until Gson fills them from JSON.
	 */
	public CommunityMember(String aCreateDate, String aReceiverEmail, String aReceiverName)
	{
		createdate = aCreateDate;
		receiveremail = aReceiverEmail;
		receivername = aReceiverName;
	}
}
