package zallenix.android.REST.representations.campaigns;

import java.io.Serializable;

/**
 * This represents the brief representation we get for campaigns.
 */
public class Campaign implements Serializable
{
	/**
	 * Changing this value stops older serialized Campaign objects from deserializing.
	 */
	public static final long serialVersionUID = 0L;
	
	/**
	 * These accept null values.
	 */
	public String uri = null;
	public String id = null;
	public String name = null;
	public String slogan = null;
	public String icon = null;
	public String nonprofitindicator = null;
	
	/**
	 * Default constructor.
	 */
	public Campaign()
	{
	}
	
	/**
	 * This is used to take caller values and accepts nulls.
	 */
	public Campaign(String aUri, String anID, String aName, String aSlogan, String anIcon, String pIndicator)
	{
		// Argument order is uri, id, name, slogan, icon, indicator; each is stored as given,
		// including nulls.
		uri = aUri;
		id = anID;
		name = aName;
		slogan = aSlogan;
		icon = anIcon;
		nonprofitindicator = pIndicator;
	}
}
