/*
 * Holds one offer as public mutable fields with no logic of its own; every field starts at null or
 * zero until a caller assigns it. The class is Serializable, so a whole instance can be written
 * out and read back with Java serialization.
 */
package zallenix.android.REST.representations.offers;

import java.io.Serializable;

/**
 * Model object that handles Offer
 */
public class OfferModel implements Serializable {

	/**
	 * Java serialization checks this value when reading, so changing it stops earlier serialized
	 * instances from loading.
	 */
	public static final long serialVersionUID = 0L;


	public String offername;
	public String endDate;
	public String clientname;
	public String website;
	public String phone;
	public String description;
	public String startDate;
	public String couponcode;
	public float discountamount;
	public String discountvalue;
	public String address;
	public float distance;
	public int clientid;
	public int discountpct;
	public int offerid;
	public int isPassionMerchant;
	public float latitude;
	public float longitude;
	public int maxOffersCount;
	public int offersRemaining;
	public int maxOffersPerPerson;
	public String offerURL;
	public String clientURL;

	
	public OfferModel() {}
}
