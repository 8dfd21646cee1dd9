/*
 * Static helpers that snap a time to the first or last millisecond of its calendar day in the JVM
 * default time zone, optionally after shifting it by a number of days. Each call builds its own
 * Calendar, so no state is shared between calls.
 */
package com.selsario.skywalk.common.util;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class DateUtils
{

	/**
	 * Adding zero days keeps today's date; the minimum of hour, minute, second and millisecond is
	 * 0 each, giving 00:00:00.000 today.
	 */
	public static Date getDayStartTime()
	{
		Calendar beforeThisDate = Calendar.getInstance();
		beforeThisDate.add(Calendar.DATE, 0);
		beforeThisDate.set(beforeThisDate.HOUR_OF_DAY, beforeThisDate.getMinimum(Calendar.HOUR_OF_DAY));
		beforeThisDate.set(beforeThisDate.MINUTE, beforeThisDate.getMinimum(Calendar.MINUTE));
		beforeThisDate.set(beforeThisDate.SECOND, beforeThisDate.getMinimum(Calendar.SECOND));
		beforeThisDate.set(beforeThisDate.MILLISECOND, beforeThisDate.getMinimum(Calendar.MILLISECOND));

		return new Date(beforeThisDate.getTimeInMillis());
	}

	/**
	 * The day shift is applied before truncating: an input at 14:30 with adjustment -1 gives
	 * 00:00:00.000 of the previous day. The adjustment is unboxed, so null throws
	 * NullPointerException.
	 */
	public static Timestamp getDayStartTime(Date inputDate, Integer adjustment)
	{
		Calendar calender = Calendar.getInstance();
		calender.setTime(inputDate);
		calender.add(Calendar.DATE, adjustment);
		calender.set(calender.HOUR_OF_DAY, calender.getMinimum(Calendar.HOUR_OF_DAY));
		calender.set(calender.MINUTE, calender.getMinimum(Calendar.MINUTE));
		calender.set(calender.SECOND, calender.getMinimum(Calendar.SECOND));
		calender.set(calender.MILLISECOND, calender.getMinimum(Calendar.MILLISECOND));
		return new Timestamp(calender.getTimeInMillis());
	}
	
	/**
	 * Same result as getDayStartTime, returned as epoch milliseconds.
	 */
	public static long getDayStartTimeMilliseconds()
	{
		Calendar beforeThisDate = Calendar.getInstance();
		beforeThisDate.add(Calendar.DATE, 0);
		beforeThisDate.set(beforeThisDate.HOUR_OF_DAY, beforeThisDate.getMinimum(Calendar.HOUR_OF_DAY));
		beforeThisDate.set(beforeThisDate.MINUTE, beforeThisDate.getMinimum(Calendar.MINUTE));
		beforeThisDate.set(beforeThisDate.SECOND, beforeThisDate.getMinimum(Calendar.SECOND));
		beforeThisDate.set(beforeThisDate.MILLISECOND, beforeThisDate.getMinimum(Calendar.MILLISECOND));
		return beforeThisDate.getTimeInMillis();
	}
	
	/**
	 * Wraps the epoch milliseconds in a Date, then shifts and truncates as in the Date overload.
	 */
	public static long getDayStartTimeMilliseconds(long inputDateMilliseconds, Integer adjustment)
	{
		Calendar calender = Calendar.getInstance();
		calender.setTime(new Date (inputDateMilliseconds));
		calender.add(Calendar.DATE, adjustment);
		calender.set(calender.HOUR_OF_DAY, calender.getMinimum(Calendar.HOUR_OF_DAY));
		calender.set(calender.MINUTE, calender.getMinimum(Calendar.MINUTE));
		calender.set(calender.SECOND, calender.getMinimum(Calendar.SECOND));
		calender.set(calender.MILLISECOND, calender.getMinimum(Calendar.MILLISECOND));
		return calender.getTimeInMillis();
	}
	
	/**
	 * The maxima are 23, 59, 59 and 999, so the result is 23:59:59.999 today, one millisecond
	 * before the next day's start.
	 */
	public static long getDayEndTimeMilliseconds()
	{
		Calendar beforeThisDate = Calendar.getInstance();
		beforeThisDate.add(Calendar.DATE, 0);
		beforeThisDate.set(beforeThisDate.HOUR_OF_DAY, beforeThisDate.getMaximum(Calendar.HOUR_OF_DAY));
		beforeThisDate.set(beforeThisDate.MINUTE, beforeThisDate.getMaximum(Calendar.MINUTE));
		beforeThisDate.set(beforeThisDate.SECOND, beforeThisDate.getMaximum(Calendar.SECOND));
		beforeThisDate.set(beforeThisDate.MILLISECOND, beforeThisDate.getMaximum(Calendar.MILLISECOND));
		return beforeThisDate.getTimeInMillis();
	}
	
	/**
	 * An input at 08:00 with adjustment 1 gives 23:59:59.999 of the following day; a null
	 * adjustment throws NullPointerException on unboxing.
	 */
	public static long getDayEndTimeMilliseconds(Date inputDate, Integer adjustment)
	{
		Calendar calender = Calendar.getInstance();
		calender.setTime(inputDate);
		calender.add(Calendar.DATE, adjustment);
		calender.set(calender.HOUR_OF_DAY, calender.getMaximum(Calendar.HOUR_OF_DAY));
		calender.set(calender.MINUTE, calender.getMaximum(Calendar.MINUTE));
		calender.set(calender.SECOND, calender.getMaximum(Calendar.SECOND));
		calender.set(calender.MILLISECOND, calender.getMaximum(Calendar.MILLISECOND));
		return calender.getTimeInMillis();
	}
	
	/**
	 * Epoch-millisecond variant of the Date overload, with the same shift and the same end-of-day
	 * values.
	 */
	public static long getDayEndTimeMilliseconds(long inputDateInMilliseconds, Integer adjustment)
	{
		Calendar calender = Calendar.getInstance();
		calender.setTime(new Date(inputDateInMilliseconds));
		calender.add(Calendar.DATE, adjustment);
		calender.set(calender.HOUR_OF_DAY, calender.getMaximum(Calendar.HOUR_OF_DAY));
		calender.set(calender.MINUTE, calender.getMaximum(Calendar.MINUTE));
		calender.set(calender.SECOND, calender.getMaximum(Calendar.SECOND));
		calender.set(calender.MILLISECOND, calender.getMaximum(Calendar.MILLISECOND));
		return calender.getTimeInMillis();
	}

}
