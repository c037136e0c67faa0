/*
 * Extends a campaign Reference with ad, status, site and description text. The copy constructor
 * copies the base fields through super and then these four. hasAdImage is true only when ad is
 * neither null nor empty.
 */
package zallenix.android.REST.representations.campaigns;

import java.io.Serializable;

/**
 * A representation for an instance for a given campaign.
 */
public class Instance extends Reference implements Serializable
{
	public static final long serialVersionUID = 0L;
	
	public String ad;
	public String status;
	public String site;
	public String description;
	
	public Instance()
	{
	}
	
	public Instance(Reference aRef)
	{
		super(aRef);
	}
	
	public Instance(Instance aOther)
	{
		super(aOther);
		description = aOther.description;
		site = aOther.site;
		status = aOther.status;
		ad  = aOther.ad;
	}
	
	public boolean hasAdImage()
	{
		return (ad != null) && (!"".equals(ad));
	}
}
