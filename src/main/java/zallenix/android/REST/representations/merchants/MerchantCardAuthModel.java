/*
 * Carries one card payment request, filled in through a single constructor that takes every value
 * as a String. No Gson annotations are present, so any JSON built from it uses the field names as
 * keys. Amount, tax, tip, fee and coordinates are all text, so their format is whatever the caller
 * passes.
 */
package zallenix.android.REST.representations.merchants;

public class MerchantCardAuthModel {

	/**
	 * The constructor does not set this; it stays null until assigned directly.
	 */
	public String shoppingcartid = null;
	public String bundleTrackingNumber = null;
	public String billingAddress1 = null;
	public String cardNumber = null;
	/**
	 * Distinct from billingPostalCode; the constructor fills the two from different parameters,
	 * aPostalCode and billingPostalCode.
	 */
	public String postalCode = null;
	public String processingAccount = null;
	public String billingLastName = null;
	public String nameOnCard = null;
	public String paymentType = null;
	public String billingAddress2 = null;
	public String relationshipInfo = null;
	public String purchaseType = null;
	public String billingStateProvince = null;
	/**
	 * Year and month are separate strings, and the constructor takes year thirteenth and month
	 * seventeenth, apart from each other.
	 */
	public String expiredYear = null;
	public String billingFirstName = null;
	public String billingCountry = null;
	public String amount = null;
	public String expiredMonth = null;
	public String billingHomePhone = null;
	public String company = null;
	public String clientNumber = null;
	public String latitude = null;
	public String occupation = null;
	public String billingEmail = null;
	public String relationshipType = null;
	public String billingCity = null;
	public String note = null;
	public String billingPostalCode = null;
	public String longitude = null;
	public String cardSwipeData = null;
	public String cvv = null;
	public String purchaseInfo = null;
	public String tax = null;
	public String tip = null;
	public String convenienceFee = null;

	/**
	 * Takes 34 Strings in an order that does not follow the field order. Since every parameter has
	 * the same type, the compiler cannot catch two swapped arguments, so callers must match this
	 * exact order: for instance cardNumber is third and cvv thirtieth, just after cardSwipeData.
	 */
	public MerchantCardAuthModel(String bundleTrackingNumber, String billingAddress1, String cardNumber,
			String aPostalCode, String processingAccount, String billingLastName,

			String nameOnCard, String paymentType, String billingAddress2, String relationshipInfo,
			String purchaseType, String billingStateProvince,

			String expiredYear, String billingFirstName, String billingCountry, String aAmount, String expiredMonth,
			String billingHomePhone, String company,

			String clientNumber, String aLatitude, String occupation, String billingEmail, String relationshipType,
			String billingCity, String aNote, String billingPostalCode, String aLongitude,

			String cardSwipeData, String cvv, String purchaseInfo, String tax, String tip, String convenienceFee) {

		this.bundleTrackingNumber = bundleTrackingNumber;
		this.billingAddress1 = billingAddress1;
		this.cardNumber = cardNumber;
		// Parameters prefixed with a, such as aPostalCode, aAmount and aNote, are stored under the
		// unprefixed field name.
		this.postalCode = aPostalCode;
		this.processingAccount = processingAccount;
		this.billingLastName = billingLastName;

		this.nameOnCard = nameOnCard;
		this.paymentType = paymentType;
		this.billingAddress2 = billingAddress2;
		this.relationshipInfo = relationshipInfo;
		this.purchaseType = purchaseType;
		this.billingStateProvince = billingStateProvince;

		this.expiredYear = expiredYear;
		this.billingFirstName = billingFirstName;
		this.billingCountry = billingCountry;
		// Stored as the caller's text, so "10.5" stays that string; no parsing or rounding happens
		// here.
		this.amount = aAmount;
		this.expiredMonth = expiredMonth;
		this.billingHomePhone = billingHomePhone;
		this.company = company;

		this.clientNumber = clientNumber;
		this.latitude = aLatitude;
		this.occupation = occupation;
		this.billingEmail = billingEmail;
		this.relationshipType = relationshipType;
		this.billingCity = billingCity;
		this.note = aNote;
		this.billingPostalCode = billingPostalCode;
		this.longitude = aLongitude;

		this.cardSwipeData = cardSwipeData;
		this.cvv = cvv;
		this.purchaseInfo = purchaseInfo;
		this.tax = tax;
		this.tip = tip;
		this.convenienceFee = convenienceFee;

	}

}
