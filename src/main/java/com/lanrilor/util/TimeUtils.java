/*
 * Converts day and minute counts to milliseconds by chained multiplication, and holds two fixed
 * Date bounds.
 */
package com.lanrilor.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils
{
	public static final long HOURS_PER_DAY = 24;
	public static final long MINUTES_PER_HOUR = 60;
	public static final long SECONDS_PER_MINUTE = 60;
	
	private static final long MILLIS_PER_SECOND = 1000;
	public static final Date MAX_DATE = new Date(253402214400000L);
	public static final Date EPOCH_DATE = new Date(0);
	
	/**
	 * For one day: 1 × 24 × 60 = 1440 minutes, then 1440 × 60 × 1000 = 86,400,000 ms; there is no
	 * overflow check.
	 */
	public static long daysToMillis(long days)
	{
		return minutesToMillis(days * HOURS_PER_DAY * MINUTES_PER_HOUR);
	}
	
	public static long minutesToMillis(long minutes)
	{
		return minutes * SECONDS_PER_MINUTE * MILLIS_PER_SECOND;
	}

	public static Date toLocalTimeZone(Date date) 
	{
	    Calendar calendar = Calendar.getInstance();
	    calendar.setTime(date);
	    calendar.setTimeZone(TimeZone.getDefault());
	    return calendar.getTime();	
	}

}
