package zallenix.android.REST.representations.passions;

/**
 * This is the model object to interact with the local serverm
 * It takes in information necessary when emailing the receipt.
 */
public class PassionSendReceiptModel
{
	
	/**
	 * Package-private field, readable only inside this package or through reflection.
	 */
	String emailList = null;
	
	public PassionSendReceiptModel ()
	{
	}
	
	public PassionSendReceiptModel (String aEmailList)
	{
		emailList = aEmailList;
	}
}
