/*
 * Holds a merchant summary that Gson maps from JSON through SerializedName keys, plus data kept
 * only in memory such as a logo Bitmap and settings set through a setter. The two argument
 * constructors fill id, name and slogan for building instances in code; getDescription and
 * setDescription read and write the slogan field.
 */
package zallenix.android.REST.representations.merchants;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

public class MerchantModel {
	
	public MerchantModel()
	{
		showDelete = false;
	}
	
	/**
	 * Leaves every other field at its default; showDelete still starts false from its initializer.
	 */
	public MerchantModel(int id, String name, String description) {
		this.MerchantID = id;
		this.Name = name;
		this.Slogan = description;
	}

	public MerchantModel(int id, String name, String description, Bitmap logo) {
		this.MerchantID = id;
		this.Name = name;
		this.Slogan = description;
		this.Logo = logo;
	}

	@SerializedName("id")
	public int MerchantID;

	@SerializedName("name")
	public String Name;

	@SerializedName("slogan")
	public String Slogan;

	@SerializedName("icon")
	public String Icon;
	
	/**
	 * The JSON key uri lands in LogoURI, while the image itself is held in Logo.
	 */
	@SerializedName("uri")
	public String LogoURI;

	/**
	 * Private and without SerializedName; code reaches it through getLogo and setLogo.
	 */
	private Bitmap Logo;
	
	@SerializedName("nonprofitindicator")
	public String NonProfitIndicator;
	
	@SerializedName("provisionaccountid")
	public int ProvisionAccountID;
	
	@SerializedName("processingaccountnumber")
	public String ProcessingAccountNumber;
	
	@SerializedName("type")
	public String Type;

	@SerializedName("clientnumber")
	public String ClientNumber;
	
	/**
	 * This and the plain fields below carry no SerializedName, so Gson keys them by their exact
	 * field names, case included.
	 */
	public String UserGUID;
	
	public String b2bGuid;
	public String taxonomyId;

	/**
	 * Private, so other code reads and replaces it through getSettings and setSettings.
	 */
	private MerchantSettingsOption settings;

	public String number;
	
	public String address;
	
	public String phone;
	
	public String site;
	
	public String category;
	
	public String organizationTypeID;
	
	public String parentIndicator;
	
	public String authonlymode, authonlyactiondays;

	public MerchantSettingsOption getSettings() {
		return settings;
	}

	public void setSettings(MerchantSettingsOption settings) {
		this.settings = settings;
	}

	public int getMerchantID() {
		return MerchantID;
	}

	public void setMerchantID(int id) {
		this.MerchantID = id;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}

	/**
	 * The description is the Slogan field, read from the JSON key slogan.
	 */
	public String getDescription() {
		return Slogan;
	}

	public void setDescription(String description) {
		this.Slogan = description;
	}
	public Bitmap getLogo() {
		return Logo;
	}

	public void setLogo(Bitmap logo) {
		this.Logo = logo;
	}

	public boolean isNonProfit() {
		// Compares to "Yes" ignoring case; NonProfitIndicator must be set first, since the
		// comparison is called on it.
		return NonProfitIndicator.equalsIgnoreCase("Yes");
	}
	
	public String distance;
	
	public Boolean showDelete = false;
}
