/*
 * Gson mapping for a fuller merchant record. It shares most keys with the basic merchant item and
 * adds organization type, category, taxonomy, a parent flag, address, site and distance.
 */
package zallenix.android.REST.representations.passions;

import com.google.gson.annotations.SerializedName;

public class MerchantListItemAdvanced
{
	@SerializedName("name")
	public String name;	

	@SerializedName("slogan")
	public String slogan;	

	@SerializedName("clientnumber")
	public String clientnumber;		

	@SerializedName("type")
	public String type;		

	@SerializedName("uri")
	public String uri;		

	@SerializedName("number")
	public String number;		

	@SerializedName("icon")
	public String icon;		

	@SerializedName("nonprofitindicator")
	public String nonprofitindicator;	

	@SerializedName("UserGUID")
	public String UserGUID;	

	@SerializedName("processingaccountnumber")
	public String processingaccountnumber;

	@SerializedName("organizationTypeID")
	public String organizationTypeID;

	@SerializedName("id")
	public String id;

	@SerializedName("category")
	public String category;

	/**
	 * taxonomyId and parentIndicator are ints, so a missing key leaves 0, which cannot be told
	 * apart from an explicit 0.
	 */
	@SerializedName("taxonomyId")
	public int taxonomyId;

	/**
	 * This key is b2bGuid, spelled differently from the b2bBuid key in the basic merchant item, so
	 * the two classes do not read the same JSON field.
	 */
	@SerializedName("b2bGuid")
	public String b2bGuid;

	@SerializedName("parentIndicator")
	public int parentIndicator;

	@SerializedName("provisionaccountid")
	public String provisionaccountid;

	@SerializedName("address")
	public String address;

	@SerializedName("site")
	public String site;

	/**
	 * Distance arrives as a string, so any numeric comparison must parse it first.
	 */
	@SerializedName("distance")
	public String distance;

}
