/*
 * Carries the inputs of one check authorization request as public strings. These cover client and
 * tracking identifiers, check number, billing name and address, purchase and relationship details,
 * amounts, fees and location. The class has no default constructor, so every instance is built
 * through the thirty-argument constructor.
 */
package zallenix.android.REST.representations.passions;

/**
 * This is the model object to interact with the local server
 * It takes in information necessary for CheckAuthentication
 */
public class PassionCheckAuthModel {

	public String clientNumber;
	public String tax;
	public String tip;
	public String bundleTrackingNumber;
	public String billingAddress1;
	public String postalCode;
	public String processingAccount;
	public String bankCheckNum;
	public String billingLastName;
	public String paymentType;
	public String billingAddress2;
	public String relationshipInfo;
	public String purchaseType;
	public String billingStateProvince;
	public String latitude;
	public String relationshipType;
	public String billingFirstName;
	public String amount;
	public String billingCountry;
	public String billingHomePhone;
	public String company;
	public String billingCity;
	public String note;
	public String occupation;
	/**
	 * shoppingcartid is the only field the constructor does not take; it stays null unless
	 * assigned afterwards.
	 */
	public String shoppingcartid = null;
	public String billingEmail;
	public String billingPostalCode;
	public String longitude;
	public String cardSwipeData;
	public String purchaseInfo;
	public String convenienceFee;
	

	/**
	 * The thirty parameters follow neither field order nor any grouping, and all are Strings, so a
	 * swapped pair still compiles; check call sites against this signature one position at a time.
	 * The a-prefixed parameters (postal code, latitude, amount, note and longitude) fill the
	 * unprefixed fields of the same name.
	 */
	public PassionCheckAuthModel(String clientNumber, String bundleTrackingNumber,
			String billingAddress1,  String aPostalCode, String processingAccount, String bankCheckNum,
			String billingLastName, String paymentType, String billingAddress2, String relationshipInfo,
			String purchaseType,String billingStateProvince,String aLatitude,String relationshipType,
			String billingFirstName, String aAmount, String billingCountry, String billingHomePhone, String company,
			String billingCity, String aNote, String occupation, String billingEmail, String billingPostalCode,
			String aLongitude, String cardSwipeData, String purchaseInfo, String tax, String tip, String convenienceFee) {
		this.clientNumber = clientNumber;
		
		this.bundleTrackingNumber = bundleTrackingNumber;
		this.billingAddress1 = billingAddress1;
		// postalCode and billingPostalCode are distinct fields fed by distinct arguments; setting
		// one does not set the other.
		this.postalCode = aPostalCode;
		this.processingAccount = processingAccount;
		this.bankCheckNum = bankCheckNum;
		this.billingLastName = billingLastName;
		this.paymentType = paymentType;
		this.billingAddress2 = billingAddress2;
		this.relationshipInfo = relationshipInfo;
		this.purchaseType = purchaseType;
		this.billingStateProvince = billingStateProvince;
		this.latitude = aLatitude;
		this.relationshipType = relationshipType;
		this.billingFirstName = billingFirstName;
		this.amount = aAmount;
		this.billingCountry = billingCountry;
		this.billingHomePhone = billingHomePhone;
		this.company = company;
		this.billingCity = billingCity;
		this.note = aNote;
		this.occupation = occupation;
		this.billingEmail = billingEmail;
		this.billingPostalCode = billingPostalCode;
		this.longitude = aLongitude;
		this.cardSwipeData = cardSwipeData;
		this.purchaseInfo = purchaseInfo;
		this.tax = tax;
		this.tip = tip;
		this.convenienceFee = convenienceFee;
	}
	
	
	
}
