package zallenix.android.helpers;

public class CreditCardHelper {
	public final static String VISA = "Visa";
	public final static String AMERICAN_EXPRESS = "American Express";
	public final static String MASTER_CARD = "MasterCard";
	public final static String DISCOVER = "Discover";
	
	/**
	 * Return the banking issuer for a specific credit card number
	 * @param cardNo the card number, spaces allowed
	 * @return the issuer name, or null if unknown
	 */
	public static String getCardIssuer(String cardNo){
		// cardNo must not be null, because replace runs before the null check.
		String mCardNum = cardNo.replace(" ", "");
		String mCardType = null;

		if (mCardNum== null || mCardNum.length() == 0) return null;

		if (mCardNum.charAt(0) == '4') {
			mCardType = VISA;
		} else {
			// Numbers not starting with 4 are matched on 2, 3 or 4 leading digits; shorter
			// numbers are compared by as many digits as they have.
			String checkThis = mCardNum.substring(0, Math.min(2, mCardNum.length()));

			if (checkThis.equals("51") || checkThis.equals("52") ||
					checkThis.equals("53") || checkThis.equals("54") ||
					checkThis.equals("55")) {
				mCardType = MASTER_CARD;
			} else if (checkThis.equals("65")) {
				mCardType = DISCOVER;
			} else if (checkThis.equals("34") || checkThis.equals("37")) {
				mCardType = AMERICAN_EXPRESS;
			} else {
				checkThis = mCardNum.substring(0, Math.min(3, mCardNum.length()));
				if (checkThis.equals("644")) {
					mCardType = DISCOVER;
				} else {
					checkThis = mCardNum.substring(0, Math.min(4, mCardNum.length()));
					if (checkThis.equals("6011")) {
						mCardType = DISCOVER;
					}
				} // if-else inner
			} // if-else
		} // if-else
		
		// Null when no prefix matched.
		return mCardType;
	}
	
}
