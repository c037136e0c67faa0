package zallenix.android.REST.representations.campaigns;

import java.io.Serializable;

/**
 * A full representation for campaign details as provied by the server.
 */
public class CampaignDetails extends Campaign implements Serializable
{
	/**
	 * Serialized separately from Campaign; changing this value breaks reading objects stored
	 * earlier.
	 */
	public static final long serialVersionUID = 0L;

	/**
	 * Note: these all may be set to null
	 */
	public String clientnumber = null;
	/**
	 * These sit alongside the inherited Campaign fields.
	 */
	public String description = null;
	public String site = null;
	public String status = null;
	public String ad = null;
}
