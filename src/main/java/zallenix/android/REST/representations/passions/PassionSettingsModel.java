/*
 * Holds per-passion settings as strings, with defaults set where the fields are declared. Most
 * flags start at 0, while relationshipcode, relationshipdata, teamid, eventid, campaignid and city
 * start empty. The no-argument constructor keeps these defaults, and the full constructor replaces
 * all twenty-one fields.
 */
package zallenix.android.REST.representations.passions;

/**
 * Model Object for PassionSettings (payment settings)
 */
public class PassionSettingsModel
{
	
	public String autocheckin = "0";
	public String acceptinvites = "0";
	public String picture = "0";
	public String relationshipcode = "";
	/**
	 * zipcode defaults to 0 like the flags, not to empty like city.
	 */
	public String zipcode = "0";
	public String relationshipdata = "";
	public String name = "0";
	public String acceptoffers = "0";
	public String phone = "0";
	public String dob = "0";
	public String autocheckout = "0";
	public String age = "0";
	public String email = "0";
	public String teamid = "";
	public String nickname = "0";
	public String eventid = "";
	public String campaignid = "";
	public String address = "0";
	public String confirmcheckin = "0";
	public String country = "0";
	/**
	 * city defaults to empty, while country defaults to 0.
	 */
	public String city = "";
	
	public PassionSettingsModel(){}
	
	/**
	 * Parameters are in alphabetical order by name, not in field declaration order, so match call
	 * sites by that order. A null argument replaces the field's default with null.
	 */
	public PassionSettingsModel( String acceptinvites,
			String acceptoffers,
			String address,
			String age,
			String autocheckin,
			String autocheckout,
			String campaignid,
			String city,
			String confirmcheckin,
			String country,
			String dob,
			String email,
			String eventid,
			String name,
			String nickname,
			String phone,
			String picture,
			String relationshipcode,
			String relationshipdata,
			String teamid,
			String zipcode )
	{
		this.acceptinvites = acceptinvites;
		this.acceptoffers = acceptoffers;
		this.address = address;
		this.age = age;
		this.autocheckin = autocheckin;
		this.autocheckout = autocheckout;
		this.campaignid = campaignid;
		this.city = city;
		this.confirmcheckin = confirmcheckin;
		this.country = country;
		this.dob = dob;
		this.email = email;
		this.eventid = eventid;
		this.name = name;
		this.nickname = nickname;
		this.phone = phone;
		this.picture = picture;
		this.relationshipcode = relationshipcode;
		this.relationshipdata = relationshipdata;
		this.teamid = teamid;
		this.zipcode = zipcode;
	}
}
