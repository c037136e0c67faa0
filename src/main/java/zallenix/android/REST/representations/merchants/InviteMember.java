/*
 * Holds a member invitation record mapped to and from JSON by Gson. Many Java field names differ
 * from their JSON keys, so the SerializedName values, not the field names, set the wire format.
 */
package zallenix.android.REST.representations.merchants;

import com.google.gson.annotations.SerializedName;

public class InviteMember {

	/**
	 * Sets only the creation date and the receiver's email and name; every other field stays null
	 * until assigned. With no no-argument constructor, Gson builds instances without running this
	 * one.
	 */
	public InviteMember(String CreatedDate, String ReceiverEmailID, String ReceiverName){
		this.CreatedDate = CreatedDate;
		this.ReceiverEmailID = ReceiverEmailID;
		this.ReceiverName   = ReceiverName;
	}

	@SerializedName("address")
	public String Address;

	@SerializedName("businessname")
	public String BusinessName;

	/**
	 * The field name differs from the key corpayid; renaming the field is harmless, but editing
	 * the annotation changes what JSON it matches.
	 */
	@SerializedName("corpayid")
	public String ZallenixPayID;

	@SerializedName("email")
	public String EmailID;

	@SerializedName("facebookId")
	public String FacebookId;

	@SerializedName("firstname")
	public String FirstName;

	@SerializedName("invitedate")
	public String InviteDate;

	@SerializedName("lastname")
	public String LastName;

	@SerializedName("merchantid")
	public String MerchantID;

	@SerializedName("note")
	public String Note;

	@SerializedName("phone")
	public String Phone;

	@SerializedName("picture")
	public String PictureURI;

	@SerializedName("receiverphone")
	public String ReceiverPhone;

	@SerializedName("status")
	public String Status;

	@SerializedName("twitterId")
	public String TwitterID;

	@SerializedName("createdate")
	public String CreatedDate;

	@SerializedName("receiveremail")
	public String ReceiverEmailID;

	@SerializedName("receivername")
	public String ReceiverName;

}
