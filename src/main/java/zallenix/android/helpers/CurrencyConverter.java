/*
 * Converts amounts held as penny strings to and from doubles in whole units, and formats them with
 * two decimal places.
 */
package zallenix.android.helpers;

import java.text.NumberFormat;
import java.util.Locale;

public class CurrencyConverter {
	public static NumberFormat CURRENCY_FORMAT = NumberFormat.getCurrencyInstance(Locale.US);

	static {
		CURRENCY_FORMAT.setGroupingUsed(true);
		CURRENCY_FORMAT.setMaximumFractionDigits(2);
		CURRENCY_FORMAT.setMinimumFractionDigits(2);
	} // static init

			
	/**
     * Format the given pennies as a number with two decimal places.
     * @param _digits amount in pennies
     * @return formatted string
     */
	public static String from(String _digits) {
		// Treats the string as pennies, so "1234" becomes 12.34 before formatting.
		return (from(fromBasisPoints(_digits)));
	}

	public static String from(double _amt) {
		// A fresh default-locale number format is used rather than CURRENCY_FORMAT, so no currency
		// symbol is added and separators follow the device locale.
		NumberFormat currency = NumberFormat.getInstance();
		currency.setGroupingUsed(true);
		currency.setMaximumFractionDigits(2);
		currency.setMinimumFractionDigits(2);
			
		return (currency.format(_amt));
	}
	
	public static double fromBasisPoints(String _value) {
		if (_value == null || _value.length() == 0) {
			_value = "0.00";
		} // if
		
		// Non-numeric text makes the Double constructor throw NumberFormatException; only null or
		// empty input falls back to zero.
		Double result = (new Double(_value));
		Double parsed = result / 100.0;
		return (parsed);
	}
	
	public static String toBasisPoints(double _value) {		
		// Rounds to the nearest penny: 1.5 gives 150, returned by Double.toString as "150.0".
		Double pennies = (double) Math.round(100.0 * _value);
		String result = Double.toString(pennies);
		return (result);
	}
}
