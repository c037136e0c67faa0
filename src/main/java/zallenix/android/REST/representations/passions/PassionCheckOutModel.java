package zallenix.android.REST.representations.passions;

/**
 * This is the model object to interact with the local serverm
 * It takes in information necessary for CheckOut
 */
public class PassionCheckOutModel {
	
	 public String type = null;
	 public String purchaseinfo = null;
	 public String amount = null;
	 public String latitude = null;
	 public String walletId = null;
	 public String passionId = null;
	 public String longitude = null;
	 public String purchasevalue = null;

	public PassionCheckOutModel() {
	}
	
	/**
	 * Argument order differs from field order: passion ID comes first, latitude comes before
	 * wallet, and longitude comes after it.
	 */
	public PassionCheckOutModel(String passionid,
			String type,  String purchaseinfo, String amount, String lat, String wallet,
			String lo, String purchasevalue) {
		 this.passionId = passionid;
		 this.type  = type;
		 this.purchaseinfo = purchaseinfo;
		 this.amount = amount;
		 this.latitude  = lat;
		 this.walletId = wallet;
		 this.longitude  = lo;
		 this.purchasevalue = purchasevalue;
	}

	
}
