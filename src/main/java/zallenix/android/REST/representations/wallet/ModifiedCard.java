/*
 * Plain holder of card and billing strings with a wallet identifier, filled entirely by its
 * constructor. It has the same layout as NewCard except that walletID sits where NewCard keeps
 * cvv.
 */
package zallenix.android.REST.representations.wallet;

public class ModifiedCard {
	public String cardnumber;
	public String postalcode;
	public String walletID;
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
	 * Arguments are positional: month is fourth and year sixth with alias between them, and aZip
	 * fills postalcode while the last argument fills the separate billingpostalcode.
	 */
	public ModifiedCard(String aNum, String aZip, String aWalletID, String aMonth, String aAlias, String aYear, String aName,
			String billingfirstname, String billinglastname, String billingaddress1, String billingaddress2, String billingcity, String billingstate, String billingcountry, String billingpostalcode) {
		cardnumber=aNum;
		postalcode=aZip;
		walletID=aWalletID;
		expiredMonth=aMonth;
		alias=aAlias;
		expiredYear=aYear;
		nameoncard=aName;
		this.billingfirstname=billingfirstname;
		this.billinglastname=billinglastname;
		this.billingaddress1 = billingaddress1;
		this.billingaddress2 = billingaddress2;
		this.billingcity = billingcity;
		this.billingstate = billingstate;
		this.billingcountry = billingcountry;
		this.billingpostalcode = billingpostalcode;
	}
}
