/*
 * Base record for a passion membership: identity, category, type and membership flags as strings,
 * plus an int typeid. It is Serializable with a fixed version. The copy constructor copies each
 * instance field one by one, so any new field must be added there as well or copies will lose it.
 */
package zallenix.android.REST.representations.passions;

import java.io.Serializable;

public class NewPassion implements Serializable
{

	public static final long serialVersionUID = 0L;

    public String b2bBuid;
	public String category;
	public String clientnumber;
	public String ambassador;
	public String favorite;
	public String member;
	public int typeid;
	public String type;
	public String processingaccountnumber;

	public NewPassion()
	{

	}

	public NewPassion(NewPassion newPassion) {
        this.category = newPassion.category;
        this.favorite = newPassion.favorite;
        this.member = newPassion.member;
        this.ambassador = newPassion.ambassador;
        this.clientnumber = newPassion.clientnumber;
        this.processingaccountnumber = newPassion.processingaccountnumber;
        this.b2bBuid = newPassion.b2bBuid;
		this.type = newPassion.type;
		this.typeid = newPassion.typeid;
    }
}
