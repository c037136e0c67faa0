/*
 * Gson-mapped address record that adds the server's address identifier, under the JSON key
 * addressid, to the fields it inherits from BaseAddress.
 */
package zallenix.android.REST.representations.settings;

import com.google.gson.annotations.SerializedName;

public class Address extends BaseAddress
{
	@SerializedName("addressid")
	public String addressid;

	public Address(
			String address_alias,
			String address_line_1,
			String address_line_2,
			String address_type,
			String address_default,
			String addressid,
			String city,
			String country,
			String countryid,
			String state,
			String stateid,
			String postal_code)
	{
		// The parent takes the other eleven values in its own order; addressid sits sixth among
		// this constructor's parameters, but the parent has no such field, so it is set only after
		// super returns.
		super(address_alias, address_line_1, address_line_2, address_type, address_default, city, country, countryid, state, stateid, postal_code);
		this.addressid = addressid;
	}
}
