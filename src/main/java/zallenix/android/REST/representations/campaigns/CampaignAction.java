/*
 * Carries one campaign action to the server as a Gson body whose JSON keys come from the
 * annotations, not the field names. Every value, flags included, is a string, and the constructor
 * is the only way to set them.
 */
package zallenix.android.REST.representations.campaigns;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * This is used to send to the server from Campaigns.
 */
public class CampaignAction implements Serializable
{
	public static final long serialVersionUID = 0L;

	@SerializedName("type")
	String mType;

	@SerializedName("id")
	String mId;

	@SerializedName("favorite")
	String mFavorite;

	@SerializedName("member")
	String mMember;

	@SerializedName("nonprofitindicator")
	String mNonprofitindicator;

	@SerializedName("ambassador")
	String mAmbassador;

	public CampaignAction(String aType, String aId, String aFav, String aMember, String anNpi, String anAmb)
	{
		mType = aType;
		mId = aId;
		mFavorite = aFav;
		mMember = aMember;
		mNonprofitindicator = anNpi;
		mAmbassador = anAmb;
	}
}
