/*
 * Gson-mapped set of privacy and check-in flags, each stored as a String that the server exchanges
 * as "1" or "0", paired with boolean accessors that translate to and from that form. A few entries
 * (campaign, event, team and relationship values) are plain strings with pass-through accessors
 * instead. Each overloaded pair shares one name: the no-argument form reads and the boolean or
 * String form writes. Clone gives a field-by-field copy so one set of flags can be edited while an
 * earlier copy is kept.
 */
package zallenix.android.REST.representations.settings;

import com.google.gson.annotations.SerializedName;

public class PrivacyActivity implements Cloneable 
{
	/**
	 * Flag getters in this class return true only for the exact string "1"; "0", "true" or any
	 * other text reads as false. Because equals is called on the field itself, a flag that was
	 * never set, or was missing from the JSON, throws NullPointerException when read.
	 */
	@SerializedName("acceptinvites")
	public String acceptinvites;
	public boolean AcceptInvites()
	{
		return acceptinvites.equals("1");
	}
	public void AcceptInvites(boolean acceptinvites)
	{
		// Flag setters always write "1" or "0", so a value set through them never fails the null
		// check above and round-trips through the getter.
		this.acceptinvites = acceptinvites ? "1" : "0";
	}

	@SerializedName("acceptoffers")
	public String acceptoffers;
	public boolean AcceptOffer()
	{
		return acceptoffers.equals("1");
	}
	public void AcceptOffer(boolean acceptoffers)
	{
		this.acceptoffers = acceptoffers ? "1" : "0";
	}

	@SerializedName("address")
	public String address;
	public boolean Address()
	{
		return address.equals("1");
	}
	public void Address(boolean address)
	{
		this.address = address ? "1" : "0";
	}

	@SerializedName("age")
	public String age;
	public boolean Age()
	{
		return age.equals("1");
	}
	public void Age(boolean age)
	{
		this.age = age ? "1" : "0";
	}

	@SerializedName("autocheckin")
	public String autocheckin;
	public boolean AutoCheckIn()
	{
		return autocheckin.equals("1");
	}
	public void AutoCheckIn(boolean autocheckin)
	{
		this.autocheckin = autocheckin ? "1" : "0";
	}

	@SerializedName("autocheckout")
	public String autocheckout;
	public boolean AutoCheckOut()
	{
		return autocheckout.equals("1");
	}
	public void AutoCheckOut(boolean autocheckout)
	{
		this.autocheckout = autocheckout ? "1" : "0";
	}

	@SerializedName("city")
	public String city;
	public boolean City()
	{
		return city.equals("1");
	}
	public void City(boolean city)
	{
		this.city = city ? "1" : "0";
	}

	@SerializedName("confirmcheckin")
	public String confirmcheckin;
	public boolean ConfirmCheckIn()
	{
		return confirmcheckin.equals("1");
	}
	public void ConfirmCheckIn(boolean confirmcheckin)
	{
		this.confirmcheckin = confirmcheckin ? "1" : "0";
	}

	/**
	 * Not a flag: campaignid is stored and returned unchanged, and may be null without error
	 * because no method is called on it.
	 */
	@SerializedName("campaignid")
	public String campaignid;
	public String CampaignID()
	{
		return campaignid;
	}
	public void CampaignID(String campaignid)
	{
		this.campaignid = campaignid;
	}

	@SerializedName("country")
	public String country;
	public boolean Country()
	{
		return country.equals("1");
	}
	public void Country(boolean country)
	{
		this.country = country ? "1" : "0";
	}

	/**
	 * The JSON key and field are dob while the accessors are named DateOfBirth; both forms follow
	 * the same "1"/"0" rule as the other flags.
	 */
	@SerializedName("dob")
	public String dob;
	public boolean DateOfBirth()
	{
		return dob.equals("1");
	}

	public void DateOfBirth(boolean dateOfBirth)
	{
		dob = dateOfBirth ? "1" : "0";
	}

	@SerializedName("email")
	public String email;
	public boolean Email()
	{
		return email.equals("1");
	}

	public void Email(boolean email)
	{
		this.email = email ? "1" : "0";
	}

	@SerializedName("eventid")
	public String eventid;
	public String EventID()
	{
		return eventid;
	}
	public void EventID(String eventid)
	{
		this.eventid = eventid;
	}

	@SerializedName("name")
	public String name;
	public boolean Name()
	{
		return name.equals("1");
	}
	public void Name(boolean name)
	{
		this.name = name ? "1" : "0";
	}

	@SerializedName("nickname")
	public String nickname;
	public boolean NickName()
	{
		return nickname.equals("1");
	}

	public void NickName(boolean nickname)
	{
		this.nickname = nickname ? "1" : "0";
	}

	@SerializedName("phone")
	public String phone;
	public boolean Phone()
	{
		return phone.equals("1");
	}

	public void Phone(boolean phone)
	{
		this.phone = phone ? "1" : "0";
	}

	@SerializedName("picture")
	public String picture;
	public boolean Picture()
	{
		return picture.equals("1");
	}

	public void Picture(boolean picture)
	{
		this.picture = picture ? "1" : "0";
	}

	/**
	 * Relationship code and data are free-form strings passed through untouched, unlike the flag
	 * fields around them.
	 */
	@SerializedName("relationshipcode")
	public String relationshipcode;
	public String RelationshipCode()
	{
		return relationshipcode;
	}
	public void RelationshipCode(String relationshipcode)
	{
		this.relationshipcode = relationshipcode;
	}

	@SerializedName("relationshipdata")
	public String relationshipdata;
	public String RelationshipData()
	{
		return relationshipdata;
	}
	public void RelationshipData(String relationshipdata)
	{
		this.relationshipdata = relationshipdata;
	}

	@SerializedName("teamid")
	public String teamid;
	public String TeamID()
	{
		return teamid;
	}
	public void TeamID(String teamid)
	{
		this.teamid = teamid;
	}

	@SerializedName("zipcode")
	public String zipcode;
	public boolean ZipCode()
	{
		return zipcode.equals("1");
	}

	public void ZipCode(boolean zipcode)
	{
		this.zipcode = zipcode ? "1" : "0";
	}

	/**
	 * super.clone() makes a shallow copy of every field. Since the setters replace Strings rather
	 * than change them, later edits to the copy do not show in the original. The class implements
	 * Cloneable, so CloneNotSupportedException is not expected; if it were thrown, the method
	 * returns null.
	 */
	public PrivacyActivity Clone()
	{
		try
		{
			return (PrivacyActivity) super.clone();
		}
		catch (CloneNotSupportedException e) {}
		return null;
	}
}
