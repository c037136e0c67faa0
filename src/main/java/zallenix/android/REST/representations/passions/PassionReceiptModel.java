package zallenix.android.REST.representations.passions;

/**
 * This is the model object to interact with the local serverm
 * It takes in information necessary when emailing the Receipt
 */
public class PassionReceiptModel {
	
	 public String emailList = null;

	public PassionReceiptModel() {
	}
	
	/**
	 * A single string fills emailList as given; no splitting or checking happens here.
	 */
	public PassionReceiptModel(String aEmailAddr) {
		emailList  = aEmailAddr;
	}

	
}
