/*
 * Holds a merchant's profile as String fields plus a nested settings object, with flag methods
 * that test fields for the text Yes. It implements Serializable, so the object can go through Java
 * serialization.
 */
package zallenix.android.REST.representations.merchants;

import java.io.Serializable;

public class MerchantDetailsModel implements Serializable {

	/**
	 * Fixed at 0; changing it makes objects serialized under the old value fail to load.
	 */
	public static final long serialVersionUID = 0L;

	public String acceptcash = null;
	public String acceptcheck = null;
	public String acceptcheckimage = null;
	public String acceptecheck = null;
	public String accepts = null;
	public String address = null;
	public String allowinvite = null;
	public String ambassador = null;
	public String amex = null;
	public String city = null;
	public String clientid = null;
	public String clientnumber = null;
	public String country = null;
	public String description = null;
	public String discover = null;
	public String favorite = null;
	public String gives = null;
	public String icon = null;
	public String id = null;
	public String latitude = null;
	public String longitude = null;
	public String makes = null;
	public String mc = null;
	public String member = null;
	/**
	 * Java serialization of this model also writes this object, so its type must be Serializable
	 * whenever the field is non-null.
	 */
	public MerchantSettingsOption merchantsettings = null;
	public String name = null;
	public String nonprofitindicator = null;
	public String phone = null;
	public String processaccountnumber = null;
	public String shoppingcartid = null;
	public String site = null;
	public String slogan = null;
	public String state = null;
	public String uri = null;
	public String visa = null;
	public String userGUID = null;
	public String B2BClientGuid = null;

	/**
	 * This and each CanAccept method compare their field to "Yes" ignoring case, so "YES" or "yes"
	 * gives true and "No", "Y" or "1" give false. The field must be set before the call, since
	 * equalsIgnoreCase is invoked on it.
	 */
	public boolean isNonProfit() {
		return nonprofitindicator.equalsIgnoreCase("Yes");
	}

	public boolean CanAcceptCheck() {
		return acceptcheck.equalsIgnoreCase("Yes");
	}

	public boolean CanAcceptVISA() {
		return visa.equalsIgnoreCase("Yes");
	}

	public boolean CanAcceptAMEX() {
		return amex.equalsIgnoreCase("Yes");
	}

	public boolean CanAcceptMasterCard() {
		return mc.equalsIgnoreCase("Yes");
	}

	public boolean CanAcceptCash() {
		return acceptcash.equalsIgnoreCase("Yes");
	}

	public boolean CanAcceptDiscover() {
		return discover.equalsIgnoreCase("Yes");
	}
}
