/*
 * Plain holder of a new card's number, CVV, expiry, alias, cardholder name and billing name and
 * address, each set from one constructor argument.
 */
package zallenix.android.REST.representations.wallet;

public class NewCard {
	public String cardnumber;
	public String postalcode;
	public String cvv;
	public String expiredMonth;
	public String alias;
	public String expiredYear;
	public String nameoncard;
	public String billingfirstname;
	public String billinglastname;
	public String billingaddress1;
	public String billingaddress2;
	public String billingcity;
	public String billingstate;
	public String billingcountry;
	public String billingpostalcode;

	/**
	 * Positional like ModifiedCard, with aCvv third; aZip fills postalcode and the final argument
	 * fills billingpostalcode, so the two postal codes can differ.
	 */
	public NewCard(String aNum, String aZip, String aCvv, String aMonth, String aAlias, String aYear, String aName,
			String billingfirstname, String billinglastname, String billingAddress1, String billingAddress2, String billingCity,
			String billingState, String billingCountry, String billingPostalcode) {
		cardnumber=aNum;
		postalcode=aZip;
		cvv=aCvv;
		expiredMonth=aMonth;
		alias=aAlias;
		expiredYear=aYear;
		nameoncard=aName;
		this.billingfirstname=billingfirstname;
		this.billinglastname=billinglastname;
		this.billingaddress1=billingAddress1;
		this.billingaddress2=billingAddress2;
		this.billingcity=billingCity;
		this.billingstate=billingState;
		this.billingcountry=billingCountry;
		this.billingpostalcode=billingPostalcode;
	}
}
