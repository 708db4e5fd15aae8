package org.lorrorel.middleware.shibshim.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeUtil {
	/**
	 * Converts a colon-separated time (year:month:day:hour:minute:second)
	 * into a GMT dateTime string. The value "0" maps to the epoch.
	 */
	public static String formatToGMT (String timeStr) {
		if (timeStr.equals("0") ) {
			return "1970-01-01T00:00:00.000Z";
		}
	
		String[] timeStrArr = timeStr.split (":");
	
		// Calendar months are zero-based.
		Calendar cal = new GregorianCalendar( Integer.parseInt( timeStrArr[ 0 ] ),
			Integer.parseInt( timeStrArr[ 1 ] ) - 1,
			Integer.parseInt( timeStrArr[ 2 ] ),
			Integer.parseInt( timeStrArr[ 3 ] ),
			Integer.parseInt( timeStrArr[ 4 ] ),
			Integer.parseInt( timeStrArr[ 5 ] ) );
	
		return formatToGMT( cal.getTime() );
	}

	/**
	 * This converts a date object into a GMT dateTime format.
	 * 
	 * @param dtObj Date object to format.
	 * @return Date object formatted into GMT.
	 */
	public static String formatToGMT (Date dtObj) {
		SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");
		dFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	
		SimpleDateFormat tFormat = new SimpleDateFormat("HH:mm:ss.SSS");
		tFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	
		return (dFormat.format(dtObj) + "T" + tFormat.format(dtObj) + "Z");
	}
}
