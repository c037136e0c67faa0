package zallenix.android.REST.representations.passions;

/**
 * This is the model object to interact with the local server
 * It takes in information necessary to informing the server about Payment/Contribution
 */
public class PassionPaymentModel {

	   public String type = null;
	   public String walletId = null;
	   public String longitude = null;
	   public String latitude = null;
	   public String amount = null;
	   public String passionId = null;
	   
	public PassionPaymentModel() {

	}
	/**
	 * Longitude is passed before latitude and the passion ID last. All are Strings, so a swap
	 * still compiles.
	 */
	public PassionPaymentModel(String type,
			String wallet,  String lo, String lat, String amount, String passion
									) {
		   this.type  = type;
		   this.walletId = wallet;
		   this.longitude = lo;
		   this.latitude = lat;
		   this.amount = amount;
		   this.passionId = passion;
	}



}
