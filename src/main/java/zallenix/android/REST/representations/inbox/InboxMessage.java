/*
 * Holds one inbox message as Gson fills it from the server's JSON keys. Every field is a raw
 * string, dates included, and no parsing happens here. The keys match CommunityMemberMessage,
 * which adds getSendDate parsing that this class lacks.
 */
package zallenix.android.REST.representations.inbox;

import com.google.gson.annotations.SerializedName;

public class InboxMessage
{
	@SerializedName("messageId")
	public String messageId;

	@SerializedName("from")
	public String from;

	@SerializedName("message")
	public String message;

	@SerializedName("type")
	public String type;

	@SerializedName("merchantname")
	public String merchantname;

	@SerializedName("merchantimage")
	public String merchantimage;

	@SerializedName("merchantwebsite")
	public String merchantwebsite;

	@SerializedName("requestAmount")
	public String requestAmount;

	@SerializedName("receiptURL")
	public String receiptURL;

	@SerializedName("inboxtype")
	public String inboxtype;

	@SerializedName("senddate")
	public String senddate;

	@SerializedName("accepteddate")
	public String accepteddate;

	@SerializedName("rejecteddate")
	public String rejecteddate;

	@SerializedName("paymentdate")
	public String paymentdate;

	@SerializedName("dirty")
	public String dirty;

	@SerializedName("note")
	public String note;

	@SerializedName("fromClientNumber")
	public String fromClientNumber;
}
