/*
 * Gson-mapped postal address whose Java fields bind to the JSON keys named in each
 * @SerializedName, several of which are hyphenated. The constructor copies its eleven arguments
 * one-for-one into the matching public fields, and Address extends this class to add an
 * identifier.
 */
package zallenix.android.REST.representations.settings;

import com.google.gson.annotations.SerializedName;

public class BaseAddress

{
	
	/**
	 * Hyphenated keys such as address-alias are not legal Java identifiers, so the annotation
	 * carries the wire name and the field uses an underscore.
	 */
	@SerializedName("address-alias")
	public String address_alias;

	
	@SerializedName("address-line-1")
	public String address_line_1;

	
	@SerializedName("address-line-2")
	public String address_line_2;

	
	@SerializedName("address-type")
	public String address_type;

	
	/**
	 * Unlike its neighbours, this key has no hyphen, so renaming it to match them would change the
	 * JSON that Gson reads and writes.
	 */
	@SerializedName("addressdefault")
	public String addressdefault;

	
	@SerializedName("city")
	public String city;

	
	@SerializedName("country")
	public String country;

	
	@SerializedName("countryid")
	public String countryid;

	
	@SerializedName("state")
	public String state;

	
	@SerializedName("stateid")
	public String stateid;

	
	@SerializedName("postal-code")
	public String postal_code;


	/**
	 * Parameters run in the same order as the fields above, and Address passes its values
	 * positionally in this order, so reordering them here silently moves values between fields.
	 */
	public BaseAddress(
			String address_alias,
			String address_line_1,
			String address_line_2,
			String address_type,
			String addressdefault,
			String city,
			String country,
			String countryid,
			String state,
			String stateid,
			String postal_code)
	{
		this.address_alias = address_alias;
		this.address_line_1 = address_line_1;
		this.address_line_2 = address_line_2;
		this.address_type = address_type;
		this.addressdefault = addressdefault;
		this.city = city;
		this.country = country;
		this.countryid = countryid;
		this.state = state;
		this.stateid = stateid;
		this.postal_code = postal_code;
	}
}
