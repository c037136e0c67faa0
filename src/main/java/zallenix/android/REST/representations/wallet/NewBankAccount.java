/*
 * Plain holder of a bank account's alias, type, routing and account numbers and billing name and
 * address, all public strings set by the constructor; ModifiedBankAccount extends it.
 */
package zallenix.android.REST.representations.wallet;

public class NewBankAccount {
	public String alias;
	public String bankAccountType;
	public String routingNumber;
	public String accountNumber;
	public String billingfirstname;
	public String billinglastname;
	public String billingaddress1;
	public String billingaddress2;
	public String billingcity;
	public String billingstate;
	public String billingcountry;
	public String billingpostalcode;

    /**
     * Argument order differs from field order: routing comes before number, then type, and aZip
     * fills billingpostalcode.
     */
    public NewBankAccount(String aAlias, String aRouting, String aNum, String aType,
    		String billingfirstname, String billinglastname, String aAddr1, String aAddr2, String aCity,
    		String aState, String aCountry, String aZip ) {
        alias=aAlias;
        routingNumber=aRouting;
        accountNumber=aNum;
        bankAccountType=aType;
        this.billingfirstname=billingfirstname;
        this.billinglastname=billinglastname;
        this.billingaddress1=aAddr1;
        this.billingaddress2=aAddr2;
        this.billingcity=aCity;
        this.billingstate=aState;
        this.billingcountry=aCountry;
        this.billingpostalcode=aZip;
	}
}
