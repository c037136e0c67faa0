/*
 * Counts of inbox items by kind, filled by Gson with each counter defaulting to zero when its key
 * is absent. equals compares all six counters. Clone returns a copy that is independent of the
 * original because every field is an int.
 */
package zallenix.android.REST.representations.inbox;

import com.google.gson.annotations.SerializedName;

public class InboxStatus implements Cloneable
{
	@SerializedName("rewards")
	public int rewards;

	@SerializedName("invites")
	public int invites;

	@SerializedName("offers")
	public int offers;

	@SerializedName("authRequests")
	public int authRequests;

	@SerializedName("paymentRequests")
	public int paymentRequests;

	@SerializedName("messages")
	public int messages;

	public InboxStatus()
	{
		rewards = 0;
		invites = 0;
		offers = 0;
		authRequests = 0;
		paymentRequests = 0;
		messages = 0;
	}

	@Override
	public boolean equals(final Object o)
	{
		boolean result = false;
		if (o instanceof InboxStatus)
		{
			InboxStatus compare = (InboxStatus) o;
			// Any counter differing makes the two unequal. For null or any other type the Object
			// fallback compares identity, which yields false.
			result = (compare.authRequests == this.authRequests) && (compare.invites == this.invites) && (compare.messages == this.messages) && (compare.offers == this.offers) && (compare.paymentRequests == this.paymentRequests) && (compare.rewards == this.rewards);
		}
		else
			result = super.equals(o);

		return result;
	}
	
	public InboxStatus Clone()
	{
		InboxStatus rtn = null;
		try
		{
			// Object.clone succeeds because the class implements Cloneable, so the catch below
			// only returns null on an unexpected failure.
			rtn = (InboxStatus)this.clone();
		}
		catch(Exception e)
		{
			//Do Nothing
		}
		
		return rtn;
	}
}
