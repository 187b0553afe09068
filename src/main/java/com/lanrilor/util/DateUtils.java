package com.lanrilor.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils
{
	/**
	 * Pattern for HTTP date headers; pair it with parseDate, which always parses with Locale.US so
	 * English day and month names match.
	 */
	public static final String HTTP_DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";
	/**
	 * Parses with the given pattern in the default time zone; a parse failure is rethrown
	 * unchecked, so callers get no null return.
	 */
	public static Date parseDate(final String dateInString, final String pattern)
    {
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        try
        {
            return format.parse(dateInString);
        }
        catch (final ParseException ex)
        {
            throw new RuntimeException(ex);
        }
    }

	
	/**
	 * Converts an int value of yyyyMMdd to a Date. 
	 * For example, if value passed in is 20110430, then the returned Date will be 
	 * Sat Apr 30 00:00:00 EDT 2011
	 * @param intValue An int value representing the date.  This should follow the 
	 * format: yyyyMMdd
	 * @return The parsed date if no exception is thrown; null otherwise 
	 */
	public static Date parseCompactDate(int intValue)
	{
		// Uses the default locale and time zone, so the result is midnight local time; the format
		// is lenient, so 20110230 rolls over into March.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date parsedDate = null;

		try 
		{
			parsedDate = sdf.parse(String.valueOf(intValue));

			// The formatted message is discarded; nothing is logged.
			String.format("Parsed Date: %s", parsedDate);
		} 
		catch (ParseException e) 
		{
			String.format("Error in parsing date from value: %s", intValue);
		}

		// Null only when parsing failed.
		return parsedDate;
	}
	
	/**
	 * Clear the time component of a Date object
	 * @param date Date object
	 * @return Date object with only the date component
	 */
	public static Date truncateToDay(Date date)
	{
		// Round-trips through the yyyyMMdd int, so the result is local midnight of the same
		// calendar day.
		int intDate = toCompactInt(date);
		return (DateUtils.parseCompactDate(intDate));
	}

	/**
	 * Get the day of the month a given date falls in
	 * @param date the Date object
	 * @return the Day of the Month
	 */
	public static int getDayOfMonth(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return (cal.get(Calendar.DATE));
	}

	/**
	 * Use this function to get a date time stamp suitable for an End User
	 * @return String date time as per unique format given below
	 */
	public static String formatDateTime(Date dateTime, String timeZone)
	{
		// Date part uses the default locale's FULL style; the time part that follows is always the
		// fixed hh:mm:ss with a.m./p.m.
		String formattedDateTime = DateFormat.getDateInstance(DateFormat.FULL).format(dateTime);
		Calendar cal = null;
		cal = Calendar.getInstance();
		cal.setTime(dateTime);
		// HOUR is 0 to 11, so an hour of 0 prints as 12; the timeZone argument is not used.
		formattedDateTime = String.format("%s, %s:%s:%s %s", formattedDateTime, 
				(cal.get(Calendar.HOUR) > 9) ? cal.get(Calendar.HOUR) : (cal.get(Calendar.HOUR) == 0) ? "12" : "0" + cal.get(Calendar.HOUR), 
						(cal.get(Calendar.MINUTE) > 9) ? cal.get(Calendar.MINUTE) : "0" + cal.get(Calendar.MINUTE), 
								(cal.get(Calendar.SECOND) > 9) ? cal.get(Calendar.SECOND) : "0" + cal.get(Calendar.SECOND), 
										(cal.get(Calendar.AM_PM) == 0) ? "a.m." : "p.m.");
		return formattedDateTime;
	}
	
	/**
	 * Use this function to get the Date in user's given locale time settings suitable for end user consumption
	 * @param context of app
	 * @param dateTime Date object
	 * @return String date time as per unique format given below
	 */
	public static String formatDateTimeForLocale(Context context, Date dateTime)
	{
		String formattedDateTime = DateFormat.getDateInstance(DateFormat.FULL).format(dateTime);
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateTime);
		// The 24-hour branch uses HOUR_OF_DAY and appends a single space where the am/pm marker
		// would go.
		if (android.text.format.DateFormat.is24HourFormat(context))
		{
			formattedDateTime = String.format("%s, %s:%s:%s %s",
					formattedDateTime,
					(cal.get(Calendar.HOUR_OF_DAY) > 9) ? cal
							.get(Calendar.HOUR_OF_DAY) : "0"
									+ cal.get(Calendar.HOUR_OF_DAY),
							(cal.get(Calendar.MINUTE) > 9) ? cal
									.get(Calendar.MINUTE) : "0"
											+ cal.get(Calendar.MINUTE),
											(cal.get(Calendar.SECOND) > 9) ? cal
													.get(Calendar.SECOND) : "0"
															+ cal.get(Calendar.SECOND),
															" ");
		}else{
			// The 12-hour output is the same as formatDateTime's.
			return formatDateTime(dateTime, null);
		}

		return formattedDateTime;
	}

	/**
	 * Get the month, January is 1, February is 2...
	 */
	public static int getMonth(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		// Calendar months start at 0, so January becomes 1
		return (cal.get(Calendar.MONTH) + 1);
	}
	
	/**
	 * Generate a truncated day compact int value for the given date
	 * 
	 * @param dateTime The date from which the int is to be calculated
	 * 
	 * @return A truncated (compact) integer that represents the date
	 */
	public static int toCompactInt(Date dateTime)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateTime);
		
		int day = cal.get(Calendar.DATE);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		
		// Builds the digits then parses them, for example 2011-04-30 gives "20110430", which is
		// 20110430; years below 1000 give fewer digits.
		return (Integer.valueOf(String.format("%d%02d%02d", year, month, day))); 
	}
	
	/**
	 * Get the year
	 */
	public static int getYear(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return (cal.get(Calendar.YEAR));
	}
}
