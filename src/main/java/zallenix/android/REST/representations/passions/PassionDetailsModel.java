/*
 * Holds a passion's details as strings plus a MerchantSettingsOption, and turns text flags into
 * yes/no answers. Each check compares one flag with Yes ignoring case. For example, YES or yes
 * gives true, while No, an empty string or any other text gives false.
 */
package zallenix.android.REST.representations.passions;

import zallenix.android.REST.representations.merchants.MerchantSettingsOption;

/**
 * Model object that stores Passion information
 */
public class PassionDetailsModel {

    public String name;
    public String gives;
    public String acceptcash;
    public String clientid;
    public String makes;
    public String acceptcheck;
    public String slogan;
    public String accepts;
    public String allowinvite;
    public String id;
    public String shoppingcartid;
    public String processaccountnumber;
    public String mc;
    public String clientnumber;
    public String favorite;
    public String B2BClientGuid;
    public MerchantSettingsOption merchantsettings;
    public String amex;
    public String description;
    public String visa;
    public String uri;
    public String ambassador;
    public String icon;
    public String discover;
    public String site;
    public String member;

    public String userGUID;
    public String nonprofitindicator;


    public PassionDetailsModel()
    {

    }


	/**
	 * equalsIgnoreCase is called on the field itself, so a null nonprofitindicator throws
	 * NullPointerException instead of returning false. The constructor never sets the field, so it
	 * must be filled before this is called.
	 */
	public boolean isNonProfit() {
		return this.nonprofitindicator.equalsIgnoreCase("Yes");
	}

    /**
     * Works the same way as isNonProfit: each of these methods reads one flag field, which must be
     * non-null.
     */
    public boolean CanAcceptCheck(){ return acceptcheck.equalsIgnoreCase("Yes"); }
    public boolean CanAcceptVISA(){ return visa.equalsIgnoreCase("Yes"); }
    public boolean CanAcceptAMEX(){ return amex.equalsIgnoreCase("Yes"); }
    public boolean CanAcceptMasterCard(){ return mc.equalsIgnoreCase("Yes"); }
    public boolean CanAcceptCash(){ return acceptcash.equalsIgnoreCase("Yes"); }
    public boolean CanAcceptDiscover(){ return discover.equalsIgnoreCase("Yes"); }

}
