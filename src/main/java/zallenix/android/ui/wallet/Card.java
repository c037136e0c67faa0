/*
 * Lists the card brands with their icon, display name, prefix pattern, digit count and CVV length,
 * plus the positions where separators fall in a formatted number. The constructor derives the
 * formatted length and the number of separators from the third spacer position.
 */
package zallenix.android.ui.wallet;

import zallenix.android.R;

public enum Card {
	//      Card     visibility res      type        regex      Digits CVV length  1st spac 2nd spac 3rd spac
	AMEX	 (0, 	R.drawable.amexnew,    "Amex",     "[3](4|7)",	15,    4, 			4,	  	 11,		56),
	MASTERCARD(0, 	R.drawable.mastercardnew,    "MasterCard",     "[5][1-5]",	16,    3, 			4,	  	 9,		14),
	VISA	 (0, 	R.drawable.visanew  ,   "Visa",     "[4][0-9]",		16,    3, 			4,	  	 9,		14),
	DISCOVER (0, 	R.drawable.discovernew,	"Discover", "[6][0]",		16,    3, 			4,	  	 9,		14),
	DINERS   (0, 	R.drawable.diners_club,	"Diners",   "[3](0|6|8)",	14,    3, 			4,	  	 11,		56),
	JCB		 (0,	R.drawable.jcb_card,    "JCB",      "[2][1]",		16,    3, 			4,	  	 9,		14),
	UNKNOWN	 (0,	R.drawable.creditcardblue,"unknown",null,			16, 	  3,			4,	  	 9,		14),
	NONE	 (0,	R.drawable.creditcardblue,    "None",     null,			16,    3, 			4,	  	 9,		14),
	EMPTY	 (0,	R.drawable.transparent,"Empty",    null,				16,    3, 			4,	  	 9,		14);	
	
	public int visibility = 0;
	public int resId = 0;
	public int len;
	public int digits;
	public String type = null;
	/**
	 * Null for UNKNOWN, NONE and EMPTY; otherwise it matches the first two digits, e.g. 34 or 37
	 * for AMEX.
	 */
	public String regex = null;
	/**
	 * Enum constants are single shared instances, so a write to these public fields is seen by all
	 * code using them.
	 */
	public boolean accepted;
	public int numOfSpacers;
	public int cvvLen;
	public int spacer1;
	public int spacer2;
	public int spacer3;
	
	Card(int aVisibility, int aRes, String aType, String aRegex, int aDigits, int aCvvLen, int spa1, int spa2, int spa3) {
		visibility = aVisibility;
		resId = aRes;
		type = aType;
		regex = aRegex;
		digits = aDigits;
		cvvLen = aCvvLen - 1;//0 based
		spacer1 = spa1;
		spacer2 = spa2;
		spacer3 = spa3;
		accepted = false;
		// Example: AMEX has 15 digits and spacer3 56, which is above 20, so 2 separators and len
		// 17; VISA has 16 digits and spacer3 14, so 3 separators and len 19.
		len = (spacer3 > 20)? (digits + 2) : (digits + 3);
		numOfSpacers = (spacer3 > 20)? 2 : 3;
	}
}
