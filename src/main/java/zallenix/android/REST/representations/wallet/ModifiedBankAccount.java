/*
 * Bank account fields from NewBankAccount plus a wallet identifier; the constructor hands all
 * other arguments, in the same order, to the parent.
 */
package zallenix.android.REST.representations.wallet;

public class ModifiedBankAccount extends NewBankAccount {
	public String walletID;

	public ModifiedBankAccount(String aWalletID, String aAlias, String aRouting, String aNum, String aType,
			String billingfirstname, String billinglastname, String aAddr1, String aAddr2, String aCity, String aState, String aCountry, String aZip) {
		super(aAlias, aRouting, aNum, aType, billingfirstname, billinglastname, aAddr1, aAddr2, aCity, aState, aCountry, aZip);
		walletID=aWalletID;
	}
}
