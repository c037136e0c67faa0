package zallenix.android.helpers;

import android.text.InputFilter;
import android.text.InputType;

/**
 * Postal code format of the device's country, picked from its mobile country code (MCC).
 * Without a SIM (MCC 0) or for a country not listed, the US format applies: 5 digits.
 * The country index points into R.array.Countries.
 */
public class PostalCodeFormater {

	static final int US_COUNTRY_INDEX = 224;
	static final int CANADA_COUNTRY_INDEX = 36;
	static final int UK_COUNTRY_INDEX = 223;

	private static int mInputType = InputType.TYPE_CLASS_NUMBER;
	private static int mMinLen = 5;
	private static int mMaxLen = 5;
	private static int mCountryIndex = US_COUNTRY_INDEX;

	public static void init(int mcc) {
		if (mcc == 302) {
			// Canada: "A1A 1A1"
			set(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, 5, 7, CANADA_COUNTRY_INDEX);
		} else if (mcc == 234 || mcc == 235) {
			// United Kingdom: "A9 9AA" to "AA99 9AA"
			set(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, 4, 8, UK_COUNTRY_INDEX);
		} else {
			set(InputType.TYPE_CLASS_NUMBER, 5, 5, US_COUNTRY_INDEX);
		}
	}

	private static void set(int inputType, int minLen, int maxLen, int countryIndex) {
		mInputType = inputType;
		mMinLen = minLen;
		mMaxLen = maxLen;
		mCountryIndex = countryIndex;
	}

	public static int getInputType() {
		return mInputType;
	}

	public static InputFilter[] getMaxLenght() {
		return new InputFilter[] { new InputFilter.LengthFilter(mMaxLen) };
	}

	public static int getMaxLen() {
		return mMaxLen;
	}

	public static int getMinLen() {
		return mMinLen;
	}

	public static int getCountryArrayIndex() {
		return mCountryIndex;
	}
}
