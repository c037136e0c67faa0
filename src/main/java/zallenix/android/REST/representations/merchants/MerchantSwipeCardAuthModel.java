/*
 * Carries the data for a card-swipe payment request as public String fields, with amount, tax, tip
 * and fee stored as text. It has no @SerializedName annotations, so reflective serialization keys
 * each value by its Java field name.
 */
package zallenix.android.REST.representations.merchants;

public class MerchantSwipeCardAuthModel {

	public String processingAccount;
	public String paymentType;
	public String cardSwipeData;
	public String amount;
	public String nameOnCard;
	public String latitude;
	public String longitude;
	public String clientNumber;
	public String expiredMonth;
	public String expiredYear;
	public String tax;
	public String note;
	public String tip;
	public String volunteer;
	public String shoppingcartid;
	public String provisionId;
	public String convenienceFee;
	
	/**
	 * Parameter order differs from field order, for example name on card comes before payment type
	 * and expiry year before amount, so callers must follow this signature exactly; shoppingcartid
	 * is not a parameter and stays null.
	 */
	public MerchantSwipeCardAuthModel(String aProcessingAccount, String aNameOnCard, String aPaymentType, String aExpiredYear,
			String aAmount, String aExpiredMonth, String aClientNumber, String aLatitude,
			String aNote, String aLongitude, String aCardSwipeData, String aProvisionId, String aVolunteer, String aTax,
			String aTip, String aConvenienceFee) {
		processingAccount = aProcessingAccount;
		nameOnCard = aNameOnCard;
		paymentType = aPaymentType;
		expiredYear = aExpiredYear;
		amount = aAmount;
		expiredMonth = aExpiredMonth;
		clientNumber = aClientNumber;
		latitude = aLatitude;
		note = aNote;
		longitude = aLongitude;
		cardSwipeData = aCardSwipeData;
		provisionId = aProvisionId;
		volunteer = aVolunteer;
		tax = aTax;
		tip = aTip;
		convenienceFee = aConvenienceFee;
	}
}
