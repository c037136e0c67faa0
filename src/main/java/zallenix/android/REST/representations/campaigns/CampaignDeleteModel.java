package zallenix.android.REST.representations.campaigns;

/**
 * This represents a modle for a campaign that is used to represent a brief representation
 * of a campaign when a campaign is deleted.
 */
public class CampaignDeleteModel
{
	/**
	 * Represents the campaign id.
	 */
	public String id = null;

	/**
	 * Represents the typeid.
	 */
	public int typeid;

	/**
	 * With no annotations, the JSON keys are the field names "id" and "typeid".
	 */
	public CampaignDeleteModel(String anID, int aTypeID)
	{
		id = anID;
		typeid = aTypeID;
	}
}
