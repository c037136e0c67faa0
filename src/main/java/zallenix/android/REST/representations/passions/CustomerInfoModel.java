/*
 * Collects everything about one payment in progress as public mutable fields: processing and
 * receipt data, card or check details, membership, purchase and relationship choices, and the
 * customer's contact details. The no-argument constructor gives nearly every string an empty
 * default and every index -1. The second constructor calls it first and then overwrites only the
 * purchase, relationship and customer fields, so the payment fields keep their defaults until set
 * one by one.
 */
package zallenix.android.REST.representations.passions;

import android.graphics.Bitmap;

/**
 * Model object that stores customer information about credit card, address to be used to make payment
 */
public class CustomerInfoModel {

	public boolean cvvRequired;
	public boolean zipRequired;


	/**
	 * Empty strings let most fields be read without null checks. The exceptions are mAmount,
	 * mReceiptUrl and mReceipt, which are set to null here, and mPassionID, which no constructor
	 * assigns and so also starts null.
	 */
	public CustomerInfoModel() {

		cvvRequired = false;
		zipRequired = false;
		mProcessingAccountNumber = "";

		// Unlike its neighbours, mAmount starts null rather than empty, so a check for "not yet
		// set" must test for null.
		mAmount = null;

		mNote = "";


		mNameOnCard = "";
		clientNumber = "";
		mTax = "";
		mTip = "";
		mBundleTrackingNumber = "";
		mProcessingMethod = "";
		mProvisionAccountId = "";
		// The convenience fee defaults to the text 0.0 rather than empty, so it reads as a zero
		// amount if never set.
		mConvenienceFee = "0.0";

		mCheckingAccountOwner = "";
		mCheckRoutingNumber = "";
		mCheckAccNumber = "";
		mCheckNumber = "";


		mPaymentType = "";
		mDigits = "";
		mApprovalCode = "";
		mTransactionIdentifier = "";
		mPaymentMerchantEmail = "";


		mCardNum = "";
		mRawCardData = "";
		mCardExpiration = "";
		mExpYear = "";
		mExpMonth = "";
		mCardType = "";
		mCVV = "";
		mZip = "";

		mReceiptUrl = null;
		mReceipt = null;
		
		mCategory = "";
		mPassionName = "";
		mPassionLogoUrl = "";
		
		purchaseType = "";
		// -1 is the unset value for all four index fields (purchase, relationship, state and
		// country), below any non-negative index.
		purchaseIndex = -1;
		purchaseInfo = "";
		
		relationshipType = "";
		relationshipIndex = -1;
		relationshipInfo = "";
		
		firstname = "";
		lastname = "";
		phone = "";
		email = "";
		address1 = "";
		address2 = "";
		city = "";
		state = "";
		stateIndex = -1;
		postal = "";
		country = "";
		countryIndex = -1;
		company = "";
		occupation = "";
	}

	public CustomerInfoModel(String purchaseType, int purchaseIndex, String purchaseInfo, String relationshipType,
			int relationshipIndex, String relationshipInfo, String firstname, String lastname, String phone,
			String email, String address1, String address2, String city, String state, int stateIndex, String postal,
			String country, int countryIndex, String company, String occupation) {
		// this() runs first so the card, check, processing and receipt fields get their defaults
		// before the lines below run. A null argument here replaces the empty default with null.
		this();

		this.purchaseType = purchaseType;
		this.purchaseIndex = purchaseIndex;
		this.purchaseInfo = purchaseInfo;
		this.relationshipType = relationshipType;
		this.relationshipIndex = relationshipIndex;
		this.relationshipInfo = relationshipInfo;
		this.firstname = firstname;
		this.lastname = lastname;
		this.phone = phone;
		this.email = email;
		this.address1 = address1;
		this.address2 = address2;
		this.city = city;
		this.state = state;
		this.stateIndex = stateIndex;
		this.postal = postal;
		this.country = country;
		this.countryIndex = countryIndex;
		this.company = company;
		this.occupation = occupation;
	}

	//process & receipt info
	public String mProcessingAccountNumber;
	/**
	 * No constructor assigns mPassionID, so it starts null.
	 */
	public String mPassionID ;
	public String mAmount ;
	public String mNote ;
	//cc info
	public String mNameOnCard ;
	public String clientNumber;
	public String mTax;
	public String mTip;
	public String mBundleTrackingNumber;
	public String mProcessingMethod;
	public String mProvisionAccountId;
	public String mConvenienceFee;
	//check info
	public String mCheckingAccountOwner ;
	public String mCheckRoutingNumber ;
	public String mCheckAccNumber ;
	public String mCheckNumber;

	public String mPaymentType;
	public String mDigits;
	public String mApprovalCode;
	public String mTransactionIdentifier;
	public String mPaymentMerchantEmail ;


	//credit card info
	public String mCardNum ;
	public String mRawCardData ;
	public String mCardExpiration ;
	public String mExpYear ;
	public String mExpMonth ;
	public String mCardType ;
	public String mCVV ;
	public String mZip ;


	//receipt
	public String mReceiptUrl ;
	/**
	 * The receipt image is held in memory as an Android Bitmap and stays null until assigned.
	 */
	public Bitmap mReceipt ;


	//membership
	public String mCategory; // campaign or passion
	public String mPassionName; // passion name
	public String mPassionLogoUrl; // passion logo
	
	//transaction
	public String purchaseType; //transaction type
	public int purchaseIndex;
	public String purchaseInfo; //transaction info
	
	//relationship
	public String relationshipType; //relationship type
	public int relationshipIndex;
	public String relationshipInfo; //relationship value
	
	//customer info
	public String firstname;
	public String lastname;
	public String phone;
	public String email;

	public String address1;
	public String address2;
	public String city;
	public String state;
	public int    stateIndex;
	public String postal;
	public String country;
	public int   countryIndex;
	public String company;
	public String occupation;

}
