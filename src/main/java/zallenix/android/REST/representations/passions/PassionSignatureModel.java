package zallenix.android.REST.representations.passions;

/**
 * This is the model object to interact with the local serverm
 * It takes in information necessary to see the signature
 */
public class PassionSignatureModel {
	
	 String paymentMerchantEmail  = null;
	 String signature = null;
	
	public PassionSignatureModel ()
	{
	}
	
	/**
	 * Email comes first, then the signature; both fields are package-private.
	 */
	public PassionSignatureModel (String aEmail, String aSign)
	{
		paymentMerchantEmail  = aEmail;
		signature = aSign;
	}

	
}
