/*
 * Carries one check or bank payment request, set through a constructor that takes eighteen
 * Strings. No Gson annotations are present, so any JSON built from it keys each value by its field
 * name.
 */
package zallenix.android.REST.representations.merchants;

public class MerchantCheckAuthenticationModel {

	/**
	 * The constructor leaves this null; assign it directly when needed.
	 */
	public String shoppingcartid = null;
	public String note = null;
	public String cardSwipeData = null;
	public String amount = null;
	public String bankAccountNum = null;
	public String processingAccount = null;
	public String longitude = null;
	public String clientNumber = null;
	public String latitude = null;
	public String paymentType = null;
	public String clientId = null;
	public String volunteer = null;
	public String bankABAcode = null;
	public String bankCheckNum = null;
	public String bankAccountName = null;
	public String provisionId = null;
	public String tax = null;
	public String tip = null;
	public String convenienceFee = null;

	/**
	 * All eighteen parameters are Strings, so the compiler cannot catch swapped arguments; for
	 * example aABA is twelfth and lands in bankABAcode. Longitude comes sixth and latitude eighth,
	 * the reverse of MerchantCardAuthModel's order.
	 */
	public MerchantCheckAuthenticationModel(String aNote, String aCardSwipeData, String aAmount, String aBankAccountNum,
			String aProcessingAccount, String aLongitude, String aClientNumber, String aLatitude, String aPaymentType,
			String aClientId, String aVolunteer, String aABA, String aBankCheckNum, String aBankAccountName,
			String aProvisionId, String tax, String tip, String convenienceFee) {
		this.note = aNote;
		this.cardSwipeData = aCardSwipeData;
		this.amount = aAmount;
		this.bankAccountNum = aBankAccountNum;
		this.processingAccount = aProcessingAccount;
		this.longitude = aLongitude;
		this.clientNumber = aClientNumber;
		this.latitude = aLatitude;
		this.paymentType = aPaymentType;
		this.clientId = aClientId;
		this.volunteer = aVolunteer;
		this.bankABAcode = aABA;
		this.bankCheckNum = aBankCheckNum;
		this.bankAccountName = aBankAccountName;
		this.provisionId = aProvisionId;
		this.tax = tax;
		this.tip = tip;
		this.convenienceFee = convenienceFee;
	}

}
