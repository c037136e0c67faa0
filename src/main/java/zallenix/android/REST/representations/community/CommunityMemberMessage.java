package zallenix.android.REST.representations.community;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A representation of a community member's message.
 */
public class CommunityMemberMessage
{
	/**
	 * This is a format for a date as it comes in through a string format.
	 */
	public static final SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);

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

	/**
	 * This is a place holder for placing the send date as an actual Date. 
	 */
	public Date sendDate;

	/**
	 * Parsed once and cached in sendDate; later changes to senddate are not seen.
	 */
	public Date getSendDate()
	{
		if(sendDate == null)
		try
		{
			// Pattern M/d/yyyy h:mm:ss a accepts one-digit months, days and hours on a 12-hour
			// clock with an AM/PM marker.
			sendDate = format.parse(senddate);
		}
		catch(ParseException e)
		{
			// Only ParseException falls back to the epoch; other exceptions from parse reach the
			// caller.
			sendDate = new Date(0);
		}
		
		return sendDate;
	}
}
