package zallenix.android.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;

/*****************************************************************************************************
 * This class is used to display date/time in specific formate. Formates are defined on below.
 */
public class DateUtil {
	public static final long SECOND = 1000;
	public static final long MINUTE = 60 * SECOND;
	public static final long HOUR   = 60 * MINUTE;
	public static final long DAY    = 24 * HOUR;
	/**
	 * MONTH is a fixed 30 days, so the month branch starts at exactly 30 days elapsed.
	 */
	public static final long MONTH  = 30 * DAY;
	
	public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm:ss a");
	
	public static String getElapsedDateString(Date elapsedDate, boolean facebookTimeStampEnabled) {
		long timeElapsed = System.currentTimeMillis() - elapsedDate.getTime();
		
		/***********************************************************************************************
		 * if elapsedDate is older than 30 days from current date then the date is formatted as 
		 * MM/dd/yyyy, followed by the time hh:mm:ss a unless facebookTimeStampEnabled is set.
		 */
		if (timeElapsed/MONTH > 0) {
			return facebookTimeStampEnabled ? DATE_FORMAT.format(elapsedDate) : DATE_TIME_FORMAT.format(elapsedDate);
		} else if (timeElapsed/DAY > 0) {
			// Only the largest whole unit is shown, truncated, e.g. 90 minutes gives "1h" and 29
			// days gives "29d".
			return (timeElapsed/DAY) + "d";
		} else if (timeElapsed/HOUR > 0) {
			return (timeElapsed/HOUR) + "h";
		}else if (timeElapsed/MINUTE > 0) {
			return (timeElapsed/MINUTE) + "m";
		} else if (timeElapsed/SECOND > 0) {
			return (timeElapsed/SECOND) + "s";
		} else {
			// Anything under one second gives "0s". So does a date in the future, because the
			// negative quotients are never above zero.
			return "0s";
		}
	}
	
	public static boolean isMoreThan30Days(Date elapsedDate) {
		long timeElapsed = System.currentTimeMillis() - elapsedDate.getTime();
		// True from exactly 30 days onward, not only beyond them.
		return (timeElapsed/MONTH > 0);
	}
	
	/**
	 * this method will return time in hh:mm:ss a formate.
	 */
	public static String formatTime(Date date) {
		return TIME_FORMAT.format(date);
	}
}
