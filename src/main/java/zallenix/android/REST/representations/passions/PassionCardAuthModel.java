/*
 * Carries the inputs of one card authorization request as public strings, including both typed
 * card details and raw swipe data, copied from the constructor without validation.
 */
package zallenix.android.REST.representations.passions;

/**
 * This is the model object to interact with the local serverm
 * It takes in information necessary for Card Authentication
 */
public class PassionCardAuthModel {

	 /**
	  * postalCode and billingPostalCode are separate fields, each set from its own argument.
	  */
	 public String postalCode;
	 public String expiredYear;
	 public String cardNumber;
	 public String cardSwipeData;
	 public String note;
	 public String amount;
	 public String longitude;
	 public String processingAccount;
	 public String paymentType;
	 public String cvv;
	 public String nameOnCard;
	 public String expiredMonth;
	 public String billingPostalCode;
	 public String latitude;
	 public String tax;
	 public String tip;
	 public String convenienceFee;

	public PassionCardAuthModel() {
	}
	
	/**
	 * Argument order differs from field order. Note comes first, then postal code, name, swipe
	 * data and amount, and aYear, aMonth and aNumber fill expiredYear, expiredMonth and
	 * cardNumber. Every argument is a String, so a misplaced one still compiles.
	 */
	public PassionCardAuthModel(String aNote,
			String aPostalCode,  String aName, String cardSwipeData, String aAmount,
			String aYear, String aNumber, String processingAccount, String billingPostalCode, String aLongitude,String aLatitude,
			String paymentType, String aCvv, String aMonth, String tax, String tip, String convenienceFee) {
		
		note  = aNote;
		postalCode = aPostalCode;
		nameOnCard = aName;
		this.cardSwipeData = cardSwipeData;
		amount = aAmount;
		expiredYear = aYear;
		cardNumber  = aNumber;
		this.processingAccount = processingAccount;
		this.billingPostalCode = billingPostalCode;
		longitude = aLongitude;
		latitude = aLatitude;
		this.paymentType = paymentType;
		cvv = aCvv;
		expiredMonth = aMonth;
		this.tax = tax;
		this.tip = tip;
		this.convenienceFee = convenienceFee;
	}

	
}
