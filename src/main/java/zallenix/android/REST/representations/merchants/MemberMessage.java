/*
 * Holds an inbox message mapped from JSON by Gson, with every value kept as a string; getSendDate
 * turns senddate into a Date on first call and caches it in sendDate.
 */
package zallenix.android.REST.representations.merchants;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MemberMessage {

	/**
	 * US locale keeps the AM/PM marker read as AM or PM whatever the device language; month and
	 * day need no padding, and hours use a 12-hour clock.
	 */
	public static final SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US);

	@SerializedName("dirty")
	public String dirty;

	@SerializedName("from")
	public String from;

	@SerializedName("fromClientNumber")
	public String fromClientNumber;

	@SerializedName("inboxtype")
	public String inboxtype;

	@SerializedName("message")
	public String message;

	@SerializedName("messageId")
	public String messageId;

	@SerializedName("note")
	public String note;

	@SerializedName("paymentdate")
	public String paymentdate;

	@SerializedName("rejecteddate")
	public String rejecteddate;

	@SerializedName("requestAmount")
	public String requestAmount;

	@SerializedName("senddate")
	public String senddate;

	@SerializedName("type")
	public String type;

	/**
	 * Without SerializedName Gson keys this as sendDate, which differs in case from the senddate
	 * key.
	 */
	public Date sendDate;

	public Date getSendDate() {
		// Once set, the cached Date is returned even if senddate changes; text that does not match
		// the pattern yields Date(0) instead of an exception.
		if (sendDate == null) {
			try {
				sendDate = format.parse(senddate);

			} catch (ParseException e) {
				sendDate = new Date(0);
			}
		}
		return sendDate;
	}

}
