/*
 * Restricts typing in a date field to MM/dd/yyyy one character at a time. filter accepts only
 * single characters added at the end and checks the month digits itself. It asks isValidDate to
 * check the day digits against the month's length, using getMonth and getMaxDay, and it inserts
 * the slashes after the month and the day. Deletions go unchanged to DateKeyListener.
 */
package zallenix.android.helpers;

import android.text.Spanned;
import android.text.method.DateKeyListener;

import java.util.Calendar;

/*********************************************************************************************************
 * Date Text listener
 * 
 * this class is used to make sure that user can only enter valid date format (MM/dd/yyyy).as we do 
 * not have any formatted control for date in Android
 */
public class DateTextListener extends DateKeyListener {
	public static final String ACCEPTABLE_MONTH_FIRST_DIGIT = "[01]";
	public static final String ACCEPTABLE_MONTH_SECOND_DIGIT = "[0-9]";

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		final CharSequence NOTHING = "";

		// Ten characters make a complete MM/dd/yyyy, so any further input is dropped.
		if (dest.length() == 10)
			return NOTHING;

		if (source.toString().matches("[\\.-]"))
			return NOTHING;

		// Pasted or multi-character input is rejected; only single keystrokes are checked.
		if (source.length() > 1)
			return NOTHING;

		// deleting characters is always passed on
		if (source.length() == 0 && start == 0 && end == 0
				&& dend - dstart > 0) {
			return super.filter(source, start, end, dest, dstart, dend);
		} else if (dest.length() != dstart) {
			// Edits anywhere but the end are rejected, because the checks below assume dest holds
			// the prefix typed so far.
			return NOTHING;
		}

		if (dest.length() == 0) {
			if (!source.toString().matches(ACCEPTABLE_MONTH_FIRST_DIGIT))
				return NOTHING;
		} else if (dest.length() == 1) {
			// For the second month digit, 00 is refused and a leading 1 allows only 10, 11 or 12.
			if (!source.toString().matches(ACCEPTABLE_MONTH_SECOND_DIGIT))
				return NOTHING;
			else if (dest.toString().equals("0")
					&& source.toString().equals("0"))
				return NOTHING;
			else if (dest.toString().equals("1")
					&& !source.toString().matches("[012]"))
				return NOTHING;
		}

		if (dest.length() > 2 && dest.length() < 5) {
			if (!isValidDate(source.toString(), dest.toString()))
				return NOTHING;
		}

		if (dest.length() == 1 || dest.length() == 4) {
			// The second month or day digit gets a slash appended, e.g. dest "1" plus "2" becomes
			// "12/".
			return source + "/";
		}

		if (dest.length() == 2 || dest.length() == 5) {
			// Reached after a slash was deleted; the slash is restored ahead of the typed digit.
			return source.toString().equals("/") ? "/" : "/" + source;
		}

		if (dest.toString().equals("/")) {
			return NOTHING;
		}

		return super.filter(source, start, end, dest, dstart, dend);
	}

	public int getMonth(String value) {
		int Month = -1;
		// Needs at least "MM/"; returns the zero-based month, or -1 if the text is too short or
		// not numeric.
		if (value.length() > 2) {
			String strMonth = value.substring(0, 2);
			try {
				Month = Integer.parseInt(strMonth);
				Month--;
			} catch (Exception e) {
			}

		}
		return Month;
	}

	public int getMaxDay(int Month) {
		int maxDays = -1;
		try {
			Calendar mCalendar = Calendar.getInstance();
			// The fixed leap year 2000 makes February give 29 days.
			mCalendar.set(Calendar.YEAR, 2000);
			mCalendar.set(Calendar.MONTH, Month);
			mCalendar.set(Calendar.DATE, 1);
			maxDays = mCalendar.getActualMaximum(Calendar.DATE);
		} catch (Exception e) {
		}

		return maxDays;

	}

	public String getDayREFirstDigit(int maxDays) {
		if (maxDays >= 30) {
			return "[0123]";
		} else {
			return "[012]";
		}
	}

	public boolean isValidDate(String source, String value) {
		int Month = getMonth(value);
		int maxDays = getMaxDay(Month);
		
		if (Month == -1) {
			return false;
		} else {
			try {
				if (value.length() == 3) {
					return source.matches(getDayREFirstDigit(maxDays));
				} else if (value.length() == 4) {
					String firstDigitDay = value.substring(3, 4);
					if (firstDigitDay.equals("0")) {
						return source.matches("[123456789]");
					} else if (firstDigitDay.equals("1")) {
						return source.matches("[0-9]");
					} else if (firstDigitDay.equals("2")) {
						if (maxDays >= 30) {
							return source.matches("[0-9]");
						} else {
							// Only February reaches here: 29 days gives 29-20, so the pattern is
							// [0-9].
							return source
									.matches("[0-" + (maxDays - 20) + "]");
						}
					} else if (firstDigitDay.equals("3")) {
						// A 30-day month allows only 30, and a 31-day month allows 30 or 31.
						if ((maxDays - 30) == 0)
							return source.equals("0");
						else
							return source.matches("[01]");
					}
				}

			} catch (Exception e) {
			}
		}
		return false;

	}
}
