/*
 * Extends NewPassion with display and social fields such as uri, name, icon and access codes, plus
 * a showDelete flag. The copy constructor copies the base fields through super and then each field
 * declared here, except showDelete, which it resets.
 */
package zallenix.android.REST.representations.passions;

import java.io.Serializable;

/**
 * Model object that stores Passion information
 */
public class PassionModel extends NewPassion implements Serializable {

	public static final long serialVersionUID = 0L;

	public PassionModel()
	{

	}
	
    public PassionModel(PassionModel model) {
        super(model);

        this.uri = model.uri;
        this.id = model.id;
        this.name = model.name;
        this.slogan = model.slogan;
        this.icon = model.icon;
        this.acceptpayment = model.acceptpayment;
        this.gives = model.gives;
        this.makes = model.makes;
        this.nonprofitindicator = model.nonprofitindicator;
        this.facebookAccessCode = model.facebookAccessCode;
        this.twitterAccessCode = model.twitterAccessCode;
        this.twitterAccessSecretCode = model.twitterAccessSecretCode;
		this.clientid = model.clientid;
		
		// showDelete is not copied from the source, so a copy always starts with it false, even
		// when the source's flag is true.
		this.showDelete = false;
    }

    public String uri;
    public String id;
    public String name;
	public String slogan;
	public String icon;
    public String acceptpayment;
	public String gives;
	public String makes;
	public String nonprofitindicator;
	
	public String facebookAccessCode ;
	public String twitterAccessCode;
	public String twitterAccessSecretCode;
	public String clientid;

	/**
	 * This is a boxed Boolean, so it is initialised to false here to avoid starting as null.
	 */
	public Boolean showDelete = false;

}
