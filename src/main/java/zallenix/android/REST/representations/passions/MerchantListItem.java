/*
 * Maps one merchant entry from JSON onto string fields through Gson, where each @SerializedName
 * gives the exact JSON key. A key missing from the input leaves its field null.
 */
package zallenix.android.REST.representations.passions;

import com.google.gson.annotations.SerializedName;

/**
 * Model object that handles information for Merchants.
 */
public class MerchantListItem
{
	
	@SerializedName("slogan")
	public String slogan;	

	@SerializedName("clientnumber")
	public String clientnumber;		

	@SerializedName("type")
	public String type;		

	@SerializedName("uri")
	public String uri;		

	@SerializedName("icon")
	public String icon;		

	@SerializedName("nonprofitindicator")
	public String nonprofitindicator;	

	/**
	 * Gson matches keys case-sensitively, so this field reads only the key spelled UserGUID with
	 * capitals.
	 */
	@SerializedName("UserGUID")
	public String UserGUID;	

	@SerializedName("processingaccountnumber")
	public String processingaccountnumber;

	@SerializedName("number")
	public String number;	

	@SerializedName("id")
	public String id;

	@SerializedName("name")
	public String name;

	/**
	 * Gson fills this field only from the key b2bBuid, spelled exactly as written.
	 */
	@SerializedName("b2bBuid")
	public String b2bBuid;

	@SerializedName("provisionaccountid")
	public String provisionaccountid;

}
