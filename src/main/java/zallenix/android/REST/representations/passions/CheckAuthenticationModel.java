/*
 * Carries the inputs of one check authentication request as public strings, copied one-for-one
 * from the constructor with no parsing or validation. Amount, tax, tip, fee and coordinates stay
 * as text in whatever format the caller passes.
 */
package zallenix.android.REST.representations.passions;

/**
 * This is the model object to interact with the local serverm
 * It takes in information necessary to perform a CheckAuthentication. ie. Payment Model objects.
 */
public class CheckAuthenticationModel {

	 public String cardSwipeData;
	 public String paymentType;
	 public String volunteer;
	 public String amount;
	 public String provisionId;
	 public String bankAccountNum;
	 public String note;
	 public String longitude;
	 public String latitude;
	 public String bankABAcode;
	 public String bankAccountName;
	 public String bankCheckNum;
	 public String checkImageFront;
	 public String checkImageBack;
	 public String tax;
	 public String tip;
	 public String convenienceFee;

	/**
	 * Parameter order differs from field order: bank account name comes before note, aABA fills
	 * bankABAcode, and aFront and aBack fill the two check image fields. Every argument is a
	 * String, so a swapped pair still compiles.
	 */
	public CheckAuthenticationModel(String aCardSwipeData,
			String aPaymentType,  String aVolunteer, String aAmount,
			String aProvisionId, String aBankAccountNum, String aBankAccountName,
			String aNote, String aLongitude,String aLatitude, String aABA,
			String aBankCheckNum, String aFront, String aBack,
			String tax, String tip, String convenienceFee) {

		cardSwipeData  = aCardSwipeData;
		paymentType = aPaymentType;
		volunteer = aVolunteer;
		amount = aAmount;
		provisionId = aProvisionId;
		bankAccountNum  = aBankAccountNum;
		bankAccountName = aBankAccountName;
		note = aNote;
		longitude = aLongitude;
		latitude = aLatitude;
		bankABAcode = aABA;
		bankCheckNum = aBankCheckNum;
		checkImageFront = aFront;
		checkImageBack = aBack;
		// The this. prefix is required here because the parameters tax, tip and convenienceFee
		// shadow the fields of the same name.
		this.tax = tax;
		this.tip = tip;
		this.convenienceFee = convenienceFee;
	}



}
