/*
 * Works out when recurring schedules next fire, and renders, validates and sizes those schedules.
 * Each schedule carries an interval type string ("Minute", "Hour", "Day", "Week" or "Month"), a
 * start date, an hh:mm time, a repeat interval and some type-specific fields.
 * calculateScheduleNextTime picks a helper for the type and returns one next time.
 * getScheduleNextTimes feeds each result back in as the new current time to list runs up to an end
 * time. determineNextScheduleTime and its month-day helpers form a separate path that works only
 * from the live clock. The remaining methods build readable rule text, check API input with the
 * regex patterns, estimate a snapshot count from retention and build a snapshot name suffix;
 * calendars are created in the JVM default time zone.
 */
package com.selsario.skywalk.service.scheduler;

import com.selsario.skywalk.api.v2.IPublicAPI_V2_1;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.service.scheduler.dto.Schedule;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.flex.remoting.RemotingInclude;

public class SchedulerUtils {
	
	static Logger logger = LoggerFactory.getLogger("SchedulerUtils");
	
	// Regex for YYYY-MM-DD format
	public static final Pattern startDatePattern = Pattern.compile("((20)\\d\\d)-(0[1-9]|1[012])-(0[1-9]|[12]\\d|3[01])");
	
	// Regex for 24 HH:MM format
	public static final Pattern timeIn24HRFormatPattern = Pattern.compile("([01]?[0-9]|2[0-3]):[0-5][0-9]");
	
	// Regex for week number:day of week in a month
	public static final Pattern weekDayOfMonthPattern = Pattern.compile("[1-5]:[1-7]");
	
	// Regex for days of week
	public static final Pattern daysOfWeekPattern = Pattern.compile("^[1-7](,[1-7])*$");
	
	/**
	 * Computed in int arithmetic as 86,400,000, which fits in an int, then stored as a double so
	 * that dividing elapsed millis by it gives fractional days.
	 */
	public static final double MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24;		
	
	/*
	 *	converts local time to utc 	 
	 */
	public static Timestamp convertLocaltoUTCTime(Timestamp localTime) {
				
		// The Timestamp's epoch millis fix an instant, which is viewed in the system zone, moved
		// to UTC and reduced to its wall-clock fields. Timestamp.valueOf then reads those fields
		// in the default zone. Example: in a +02:00 zone, 12:00 local becomes a Timestamp that
		// reads 10:00.
		Instant instant = Instant.ofEpochMilli(localTime.getTime());		
  		OffsetDateTime dateTime = OffsetDateTime.ofInstant(instant, ZoneId.systemDefault());
  		System.out.println(dateTime);
  		// Use LocalDateTime is OK here as truncating the zone and offset from the instant. Timestamp truncates the nanos.
  		return Timestamp.valueOf(dateTime.atZoneSameInstant(ZoneOffset.UTC).toLocalDateTime());
	}
	
	/**
	 * Reads the default zone's offset at the given instant and subtracts it from the millis. The
	 * result is in the default zone and the input is left unchanged. Example: at +02:00 the
	 * instant moves 7,200,000 ms earlier.
	 */
	public static Calendar convertUTCtoLocalCalendar(Calendar cal) {
		Calendar localCal = Calendar.getInstance();
		
		TimeZone localTz = TimeZone.getDefault();		
		long offset = localTz.getOffset(cal.getTimeInMillis());
		localCal.setTimeInMillis(cal.getTimeInMillis()-offset);
		
		return localCal;		
	}
	
	/**
	 * Mirror of the method above: the default zone's offset at the instant is added to the millis,
	 * and the result is a calendar in the UTC zone.
	 */
	public static Calendar convertLocaltoUTCCalendar(Calendar cal) {
		Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		TimeZone localTz = TimeZone.getDefault();		
		long offset = localTz.getOffset(cal.getTimeInMillis());
		utcCal.setTimeInMillis(cal.getTimeInMillis()+offset);
		
		return utcCal;		
	}
	
	public static Calendar getStartOfDay(Calendar cal) {
		// Works on a clone, so the caller's calendar keeps its time. Midnight is taken in the
		// calendar's own zone.
		Calendar startOfDay = (Calendar) cal.clone();
		startOfDay.set(Calendar.HOUR_OF_DAY, 0);
		startOfDay.set(Calendar.MINUTE, 0);
		startOfDay.set(Calendar.SECOND, 0);
		startOfDay.set(Calendar.MILLISECOND, 0);
		return startOfDay; 
	}
	
	
	/*
	 *	converts utc timestamp to local timestamp 	 
	 */	
	public static Timestamp convertUTCtoLocalTime(Timestamp utcTime) {	
		    
		Instant instant = Instant.ofEpochMilli(utcTime.getTime());		
  		OffsetDateTime dateTime = OffsetDateTime.ofInstant(instant, ZoneId.systemDefault());
  		// Adds the system zone's offset at that instant, in seconds. Example: a +05:30 zone adds
  		// 19,800 seconds.
  		instant = instant.plusSeconds(dateTime.getOffset().getTotalSeconds());
  		return Timestamp.from(instant);
	}
	
	/**
	 * Starts from the current time in the default zone and reads only the arguments the type
	 * needs: minutes for Minute, offsetMinutes for Hour, hh and mm for Day and Week, day for Week,
	 * dateInMonth for Month. An unknown type returns the current time with its seconds intact.
	 */
	public static Calendar determineNextScheduleTime(String intervalType, int minutes, int offsetMinutes , int hh, int mm, String day, int dateInMonth) {
		Calendar cal = Calendar.getInstance();		
		if("Minute".equals(intervalType)) {
			// Truncates to the whole minute and then adds the interval, so at 10:07:42 with
			// minutes 5 the result is 10:12:00.
			cal.set(Calendar.SECOND, 0);			
			cal.set(Calendar.MILLISECOND, 0);
			cal.add(Calendar.MINUTE, minutes);			
		}
		else if("Hour".equals(intervalType)) {
			// Goes back to the top of the current hour, then adds the offset. Example: at 10:40
			// with offset 15, 10:15 has passed, so the result is 11:15.
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);			
			cal.set(Calendar.MILLISECOND, 0);
			cal.add(Calendar.MINUTE, offsetMinutes);
			//if current time already past target minute offset then move ahead by 1 hour
			if(isCurrentTimePastScheduleTime(cal))
				cal.add(Calendar.HOUR_OF_DAY, 1);
		}
		else if("Day".equals(intervalType)) {
			cal.set(Calendar.HOUR_OF_DAY, hh);
			cal.set(Calendar.MINUTE, mm);
			cal.set(Calendar.SECOND, 0);			
			cal.set(Calendar.MILLISECOND, 0);
			//if current time already past schedule hh:mm then move ahead by 1 day
			if(isCurrentTimePastScheduleTime(cal))
				cal.add(Calendar.DATE, 1);
		}	
		else if("Week".equals(intervalType)) {
			// A past time today moves the search start to tomorrow. The loop then steps one day at
			// a time until the weekday matches, so it adds at most six more days. Example: Monday
			// 09:00 with a Monday 08:00 target moves to Tuesday and then to the next Monday.
			cal.set(Calendar.HOUR_OF_DAY, hh);
			cal.set(Calendar.MINUTE, mm);
			cal.set(Calendar.SECOND, 0);			
			cal.set(Calendar.MILLISECOND, 0);
			if(isCurrentTimePastScheduleTime(cal))
				cal.add(Calendar.DATE, 1);
					
			// Any name that is not recognised, including null, maps to Friday.
			int requiredDayOfWeek = determineRequiredDayOfWeek(day);			
			while(cal.get(Calendar.DAY_OF_WEEK)!=requiredDayOfWeek) {
				cal.add(Calendar.DATE, 1);
			}			
		}		
		else if("Month".equals(intervalType)) {
			handleMonthIntervalType(cal, hh, mm, dateInMonth);			
		}
		return cal;		
	}

	
	/**
	 * Branches on how today's day-of-month compares with dateInMonth; the equal case also checks
	 * the time of day. Every branch sets hh:mm with seconds and millis cleared, so the result
	 * always falls on a whole minute.
	 */
	private static void handleMonthIntervalType(Calendar cal, int hh, int mm, int dateInMonth) {
		cal.set(Calendar.HOUR_OF_DAY, hh);
		cal.set(Calendar.MINUTE, mm);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		// case 1 : if current date is greater than requested date
		if(isCurrentDateGreaterThanScheduleDate(dateInMonth)) {
			boolean givenDateValidForNextMonth = isGivenDateValidForNextMonth(dateInMonth);
			// Given date is valid for next mont
			if(givenDateValidForNextMonth) {
				// The month is added before the day is set. Calendar.add clamps a current day that
				// the next month lacks, so setting the day afterwards stays inside the target
				// month.
				cal.add(Calendar.MONTH, 1);
				cal.set(Calendar.DAY_OF_MONTH, dateInMonth);
			}
			// Given date is not valid for next month, then use last day of next month
			else {
				// A dateInMonth past the next month's length uses its last day. Example: 31 with a
				// 30-day next month gives the 30th.
				int lastDateOfNextMonth = getLastDayOfNextMonth();
				cal.add(Calendar.MONTH, 1);
				cal.set(Calendar.DATE, lastDateOfNextMonth);
			}
		}
		// curr date < given date
		else if(isCurrentDateLesserThanScheduleDate(dateInMonth)) {
			// The run stays in this month. When dateInMonth is beyond its length (31 in a 30-day
			// month), the last day is used instead.
			if(isGivenDateValidForMonth(dateInMonth))
				cal.set(Calendar.DAY_OF_MONTH, dateInMonth);
			else {
				int lastDateOfCurrentMonth = getLastDateOfCurrentMonth();
				cal.set(Calendar.DAY_OF_MONTH, lastDateOfCurrentMonth);
			}
		}
		// curr date == given date
		// Make sure curr time <= sched time
		else {
			// if current time already past schedule hh:mm then move ahead to next month
			if(isCurrentTimePastScheduleTime(cal)) {
				// Today is the run day but hh:mm has passed, so the same next-month rule as the
				// first branch applies.
				boolean givenDateValidForNextMonth = isGivenDateValidForNextMonth(dateInMonth);
				// Given date is valid for next mont
				if(givenDateValidForNextMonth) {
					cal.add(Calendar.MONTH, 1);
					cal.set(Calendar.DAY_OF_MONTH, dateInMonth);
				}
				else {
					int lastDateOfNextMonth = getLastDayOfNextMonth();
					cal.add(Calendar.MONTH, 1);
					cal.set(Calendar.DATE, lastDateOfNextMonth);
				}			
			}
		}	
	}
	
	/**
	 * Measured from the live clock rather than from the calendar being built. Example: on January
	 * 31 the add clamps to February, and the maximum returned is 28 or 29.
	 */
	private static int getLastDayOfNextMonth() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Any exception from the calendar is treated as "not valid", so the caller falls back to the
	 * last day.
	 */
	private static boolean isGivenDateValidForNextMonth(int dateInMonth) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, 1);
		try {
			return dateInMonth <= cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		}catch(Exception e) {
			return false;
		}		
	}
	
	private static int getLastDateOfCurrentMonth() {
		Calendar c = Calendar.getInstance();		
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	private static boolean isGivenDateValidForMonth(int dateInMonth) {
		Calendar cal = Calendar.getInstance();				
		try {
			return dateInMonth <= cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		}catch(Exception e) {
			return false;
		}		
	}
	
	/**
	 * Only day-of-month numbers are compared; month and year play no part.
	 */
	private static boolean isCurrentDateGreaterThanScheduleDate(int dateInMonth) {
		Calendar cal = Calendar.getInstance();
		int date = cal.get(Calendar.DATE);
		if(date>dateInMonth)
			return true;
		return false;
	}
	
	private static boolean isCurrentDateLesserThanScheduleDate(int dateInMonth) {
		Calendar cal = Calendar.getInstance();
		int date = cal.get(Calendar.DATE);
		if(date < dateInMonth)
			return true;
		return false;
	}
	
	/**
     * Logic to calculate the next time the partiular schedule should run
     * @param schedule
     * @param currentTime current time as a Calendar object
     * @return
     */
    public static Calendar calculateScheduleNextTime(Schedule schedule, Calendar currentTime) {
    		
    		// A null current time means now, which is how determineScheduleNextTime calls this.
    		if (null == currentTime) {
    			currentTime = Calendar.getInstance();   			
    		}
    		    		
    		// With no start date on the schedule, today is the anchor. Either way the time of day
    		// is replaced by the schedule's hh:mm with seconds and millis cleared, so the anchor
    		// sits on a whole minute.
    		Calendar startDate = Calendar.getInstance();
    		
    		if(schedule.getStartDate() != null) {
    			startDate.setTimeInMillis(schedule.getStartDate().getTime());
    		}
    		startDate.set(Calendar.HOUR_OF_DAY, schedule.getHh());
    		startDate.set(Calendar.MINUTE, schedule.getMm());
    		startDate.set(Calendar.SECOND, 0);
    		startDate.set(Calendar.MILLISECOND, 0);   
    		
    		logger.debug("{}, startDate: {}, currentDate: {}", schedule.details(), startDate.getTime().toString(), currentTime.getTime().toString());
    		
    		/*
    		 * If the next time we are calculating is later than the current time and now time drifting,
    		 * and the interval type is Minutes, Hours, or Days, the answer is simply the start date.
    		 */
    		if ((startDate.compareTo(currentTime) > 0) && 
    				(schedule.getIntervalType().equals("Minute") || schedule.getIntervalType().equals("Hour") || schedule.getIntervalType().equals("Day"))) {
    			// A future first run for these three types is returned as is. Week and Month still
    			// go through their helpers, because the start date itself may not be a selected
    			// weekday or month day.
    			logger.debug("schedule({}) next time: {}", schedule.getId(), startDate.getTime().toString());
    			return startDate;
    		}
    		
    		// Stays null when the type matches no case, so callers must handle a null result.
    		Calendar nextTime = null;
    		
        switch (schedule.getIntervalType()) {
            case "Minute":
            case "Hour":
            		// Minute and Hour share one helper, which turns an Hour interval into minutes.
            		nextTime = determineScheduleNextMinuteHour(schedule, startDate, currentTime);
                break;
            case "Day":    
            		// The helper moves startDate itself forward and returns that same object.
            		nextTime = determineScheduleNextDay(schedule, startDate, currentTime);
                break;
            case "Week":
            		nextTime = determineScheduleNextDayOfWeek(schedule, startDate, currentTime);
            		break;
            case "Month":
            		nextTime = determineScheduleNextMonthAndDate(schedule, startDate, currentTime);
            		break;
            default:
                // do nothing...
        }
        
        if (null != nextTime) {
        		logger.debug("schedule({}) next time: {}", schedule.getId(), nextTime.getTime().toString());
        } else {
        		logger.info("schedule({}) next time is NULL: {}", schedule.getId(), schedule.details());
        }
        
        return nextTime;
    	
    }
    
    /**
     * Uses the live clock as the current time.
     */
    public static Calendar determineScheduleNextTime(Schedule schedule) {
    		return calculateScheduleNextTime(schedule, null);
    }
    
    /**
     * Retrieve the next scheduled time for a particular schedule, between the two input times.
     * @param schedule the snapshot schedule
     * @param currentTime the start time
     * @param futureTime the end time
     * @return a list of next schedule times
     */
    public static List<Calendar> getScheduleNextTimes(SnapshotSchedule schedule, Calendar currentTime, Calendar futureTime) {
    		    		
    		// Returns an empty list, not null, when futureTime is missing.
    		List<Calendar> nextTimes = new ArrayList<>();
    	
    		if (null == futureTime) {
    			logger.error("getScheduleNextTimes: Future time must not be null");
    			return nextTimes;
    		}
    		
    		Calendar nextTime = Calendar.getInstance();
    		
    		if (null != currentTime) {
    			// Cloned so that the loop's reassignments never touch the caller's calendar.
    			nextTime = (Calendar) currentTime.clone();
    		}
    		
    		// Seconds and millis are zeroed so the starting point lines up with schedule times,
    		// which are kept on whole minutes.
    		nextTime.set(Calendar.SECOND, 0);
    		nextTime.set(Calendar.MILLISECOND, 0);    		    
    	
        // The bound is checked before each calculation and the result is added before the next
        // check. The last entry is therefore the first time computed past futureTime, unless a
        // null result ends the loop.
        while (nextTime.compareTo(futureTime) <= 0) {
        		nextTime = calculateScheduleNextTime(schedule, nextTime);
        		
        		if (null == nextTime)
        			break;
        				
        		// Each step writes its result onto the schedule, so after the loop the schedule
        		// holds the last time in the list.
        		schedule.setNextTime(nextTime.getTimeInMillis());
        		nextTimes.add(nextTime);
        }
        
        return nextTimes;
    }
    
    /*
	compares current time with the provided schedule time
	if current time greater than schedule time, returns true else false
	*/
	private static boolean isCurrentTimePastScheduleTime(
			Calendar scheduleTime) {
		// The comparison is strict: a schedule time equal to now to the millisecond does not count
		// as past.
		Calendar cal = Calendar.getInstance();
		if(cal.getTimeInMillis()>scheduleTime.getTimeInMillis())
			return true;
		return false;
	}
	
	/**
	 * Returns Calendar.DAY_OF_WEEK constants. The final else makes any unmatched string, including
	 * null or "Last", give Friday.
	 */
	private static int determineRequiredDayOfWeek(String day) {
		if("Saturday".equals(day))
			return Calendar.SATURDAY;
		else if("Sunday".equals(day))
			return Calendar.SUNDAY;
		else if("Monday".equals(day))
			return Calendar.MONDAY;
		else if("Tuesday".equals(day))
			return Calendar.TUESDAY;
		else if("Wednesday".equals(day))
			return Calendar.WEDNESDAY;
		else if("Thursday".equals(day))
			return Calendar.THURSDAY;
		else
			return Calendar.FRIDAY;		
	}
    
    /**
     * Each day has a window that starts at hh:mm on currentTime's date and lasts getEndTime()
     * minutes. Runs fall every repeat interval from the window start. A result past the window
     * moves to hh:mm on the following day.
     */
    public static Calendar determineScheduleNextMinuteHour(Schedule schedule, Calendar startDate, Calendar currentTime) {
		
		// Cloned so that currentTime itself is not moved.
		Calendar startTime = (Calendar) currentTime.clone();
		startTime.set(Calendar.HOUR_OF_DAY, schedule.getHh());
		startTime.set(Calendar.MINUTE, schedule.getMm());
		startTime.set(Calendar.SECOND, 0);
		startTime.set(Calendar.MILLISECOND, 0);
		
		// Today's start time is still ahead, so it is the next time
		if (startTime.after(currentTime)) {
			return startTime;
		}

		Calendar endTime = (Calendar) startTime.clone();
		// getEndTime() is a length in minutes from the start, not a clock time. Example: 600 with
		// a 09:00 start closes the window at 19:00.
		endTime.add(Calendar.MINUTE, schedule.getEndTime());
		
		int repeatIntervalMinutes = schedule.getRepeatInterval();
		
		if (schedule.getIntervalType().equals("Hour")) {
			// Hour intervals become minutes, so one formula serves both types.
			repeatIntervalMinutes = repeatIntervalMinutes * 60;
		}
		
		// The long division by 60,000 truncates before the double is assigned, so seconds are
		// dropped. Example: 10:07:30 against a 09:00 start gives 67.
		double minutesSinceStartTime = (currentTime.getTimeInMillis() - startTime.getTimeInMillis()) / (1000 * 60);
		
		// Rounds up to the next multiple of the interval. Example: 67 minutes with interval 15
		// gives ceil(4.47) * 15 = 75, which is 10:15.
		int nextIntervalMinutesSinceStartTime = (int) Math.ceil(minutesSinceStartTime / repeatIntervalMinutes) * repeatIntervalMinutes;
		
		/*
		 *	When the current time falls exactly on an interval boundary, the formula above yields the current
		 *  point in time, so move ahead by one more interval.
		 */
		
		if (minutesSinceStartTime % (repeatIntervalMinutes) == 0) {
			// Example: exactly 60 minutes with interval 15 gives 60, which becomes 75.
			nextIntervalMinutesSinceStartTime = nextIntervalMinutesSinceStartTime + repeatIntervalMinutes;
		}
				
		// Cloned from startTime, which already has zero seconds and millis, so the result lands on
		// a whole minute.
		Calendar nextTime = (Calendar) startTime.clone();
		nextTime.add(Calendar.MINUTE, nextIntervalMinutesSinceStartTime);				
		
		
		if (nextTime.after(endTime)) {
			// get next day
			if (nextTime.get(Calendar.DATE) == startTime.get(Calendar.DATE) ) {
				// A day is added only when the overshoot is still on the start date; if the
				// minutes added already crossed midnight, the date is kept. Example: window 09:00
				// to 19:00, interval 60, now 19:10: 20:00 is past the window, so the result is
				// tomorrow at 09:00.
				nextTime.add(Calendar.DATE, 1);
			}
			nextTime.set(Calendar.MINUTE, schedule.getMm());
			nextTime.set(Calendar.HOUR_OF_DAY, schedule.getHh());
		}
		
		return nextTime;
	}
    
    private static Calendar determineScheduleNextDay(Schedule schedule, Calendar startDate, Calendar currentTime) {
		
    		int offset = 0;
    		
    		// The DST correction applies only when the current zone observes daylight time.
    		// Example: a start with DST offset 0 and a current offset of 3,600,000 adds one hour.
    		if (currentTime.getTimeZone().useDaylightTime()) {
    			offset = currentTime.get(Calendar.DST_OFFSET) - startDate.get(Calendar.DST_OFFSET);
    		}
    		
		// The difference in DST offset between now and the start date is added, so whole days
		// stay whole. Example: a start 3 days ago at the same time with interval 2 gives 3.0 days,
		// then ceil(1.5) * 2 = 4, so the result is the start plus 4 days.
		double timeDiffInDays = ((currentTime.getTimeInMillis() - startDate.getTimeInMillis()) + offset) / MILLISECONDS_IN_DAY;
		
		// Used as a divisor below, so a zero interval gives infinite or NaN day counts.
		int repeatInterval = schedule.getRepeatInterval();
		
		//This finds the next highest interval since the start date
		int nextScheduleTime = (int) (Math.ceil ( timeDiffInDays / repeatInterval ) * repeatInterval);
		
		//This is verifying the case when all day exceeds a repeat interval boundary, lets move ahead this one more
		if ( timeDiffInDays % repeatInterval == 0) {
			// Example: exactly 4.0 days with interval 2 yields 4, which becomes 6. A current time
			// equal to the start, 0.0 days, likewise yields the start plus one interval.
			nextScheduleTime = nextScheduleTime + repeatInterval;			
		}
		
		//Move ahead only when the start date is in the past
		if  (nextScheduleTime > 0) 
			startDate.add(Calendar.DAY_OF_MONTH, nextScheduleTime);
		
		return startDate;
	}
    
    private static Calendar determineScheduleNextDayOfWeek(Schedule schedule, Calendar startDate, Calendar currentTime) {
		
		// Only blank input is rejected here; the parse below throws NumberFormatException on any
		// entry that is not a plain integer, such as " 3".
		if(StringUtil.isWhite(schedule.getDaysOfWeek())) {
			String errmsg = "Empty days_of_week found for a weekly schedule.";
			throw new ZebiException(errmsg, ZebiErrorCode.EZEBI_INVALID_SCHEDULE);
		}		
		
		// Day numbers follow Calendar.DAY_OF_WEEK (1 = Sunday ... 7 = Saturday). lastSelectedDay
		// is the latest day listed.
		Integer lastSelectedDay = 0;
		
		// Used as a set of selected weekdays; the stored value 1 is never read.
		HashMap<Integer, Integer> weekdays = new HashMap<>();
		String[] scheduleWeekDays = schedule.getDaysOfWeek().split(",");
		for (String day : scheduleWeekDays) {
			weekdays.put(Integer.parseInt(day),1);
			lastSelectedDay = Math.max(lastSelectedDay, Integer.parseInt(day));
		}
		
		int startDay = startDate.get(Calendar.DAY_OF_WEEK);
		Calendar startTime = (Calendar) startDate.clone();
		// Moves back to the Sunday of the start week at 00:00. Example: a Wednesday start (4)
		// steps back 3 days.
		startTime.add(Calendar.DATE, -(startDay -1));
		startTime.set(Calendar.HOUR_OF_DAY, 0);
		startTime.set(Calendar.MINUTE, 0);
		
		//Move week pushes it into next weeks runs
		if (startDay > lastSelectedDay) {
			// Example: a Friday start (6) with days "2,4" has no selected day left in that week,
			// so the search begins on the next Sunday.
			startTime.add(Calendar.DATE, 7);		
		}
		
		//Look how many weeks have passed 
		double timeDiffInWeeks = (currentTime.getTimeInMillis() - startDate.getTimeInMillis()) / (MILLISECONDS_IN_DAY * 7);
		int repeatInterval = schedule.getRepeatInterval();
		
		//This finds the next intererval since the last run of the start date
		
		int nextintervalSinceStartDate = (int) Math.floor ( (timeDiffInWeeks / repeatInterval) ) * repeatInterval;
		//Move ahead only when whole intervals have passed
		if  (nextintervalSinceStartDate > 0) 
			startTime.add(Calendar.DATE, nextintervalSinceStartDate * 7);
		
		// Starts as Sunday (1) and is stepped alongside startTime, so it always names startTime's
		// weekday without reading the calendar again.
		int nextWeekday = startTime.get(Calendar.DAY_OF_WEEK);
		
		startTime.set(Calendar.HOUR_OF_DAY, schedule.getHh());
		startTime.set(Calendar.MINUTE, schedule.getMm());

		// Walks one day at a time until the candidate is after both now and the start and falls on
		// a selected weekday.
		while (	startTime.compareTo(currentTime) <= 0 ||								// THE NEXT TIME MUST BE IN FUTURE
					startTime.compareTo(startDate) <= 0 ||									// THE NEXT TIME MUST BE AFTER THE START DATE
					null == weekdays.get(nextWeekday) ) {
			
			 
			// Reaching Saturday wraps to Sunday. The extra (interval - 1) weeks skip the off
			// weeks, so with interval 2 the search resumes on the Sunday two weeks after the last
			// one.
			if ( nextWeekday >= 7) {
				nextWeekday = 1;
				/*
				 * Go to the next week, first day, lets check the rest
				 */
				startTime.add(Calendar.DATE, 1);
				startTime.add(Calendar.DATE, (schedule.getRepeatInterval() - 1) * 7);
				// Re-tests the loop condition on the new Sunday without stepping the weekday
				// again.
				continue;				
			} else {
				nextWeekday++;
				startTime.add(Calendar.DATE, 1);
			}
		}		
		
		return startTime;
	}
    
	private static Calendar determineScheduleNextMonthAndDate(Schedule schedule, Calendar startDate, Calendar currentTime) {
		
		// Cloned, so the start date stays available for the "not before start" checks below.
		Calendar nextDate = (Calendar) startDate.clone();
		int iterations = 0;
		
		//lets find the difference
		double timeDiffInMonths = ((currentTime.get(Calendar.YEAR) - nextDate.get(Calendar.YEAR) ) * 12);
		timeDiffInMonths = timeDiffInMonths + (currentTime.get(Calendar.MONTH) - nextDate.get(Calendar.MONTH));
		
		int repeatInterval = schedule.getRepeatInterval();
		
		//Okay lets move ahead only if there is a time difference
		if ( timeDiffInMonths > 0) {
			//lets get the next interval
			int moveAheadFactor = (int) Math.floor ( (timeDiffInMonths / repeatInterval) );			
			// Jumps by a whole number of intervals without passing the current month. Example: 10
			// months with interval 3 adds 9, giving December 2023.
			nextDate.add(Calendar.MONTH, moveAheadFactor * repeatInterval);
		}
		
		// A blank day means a plain day-of-month. Otherwise the day holds "Last" or a weekday
		// name, and getDayOfMonth() then holds the week number.
		if (StringUtil.isWhite(schedule.getDay())) {
			
			//Protective check against February 30th
			if (nextDate.getActualMaximum(Calendar.DAY_OF_MONTH) >= schedule.getDayOfMonth())
				nextDate.set(Calendar.DAY_OF_MONTH, schedule.getDayOfMonth());
			
			// The body runs at most eleven times, iterations 0 through 10, before the schedule is
			// rejected. Months shorter than the requested day are stepped over. Example: the 31st
			// with interval 1 passes over a 30-day month to the next 31-day one.
			do {
				if ((nextDate.compareTo(currentTime) > 0) && (nextDate.compareTo(startDate) >= 0) &&
					(nextDate.getActualMaximum(Calendar.DAY_OF_MONTH) >= schedule.getDayOfMonth())) 
				{
					nextDate.set(Calendar.DAY_OF_MONTH, schedule.getDayOfMonth());
					return nextDate;
				} else {
					nextDate.add(Calendar.MONTH, schedule.getRepeatInterval());
				}
			} while (++iterations <= 10);			
			String message = "Invalid schedule: " + schedule.details(); 
			throw new ZebiException(message, ZebiErrorCode.EZEBI_INVALID_SCHEDULE);
		} else if (!schedule.getDay().equalsIgnoreCase("Last")) {
		
			// Setting the weekday with DAY_OF_WEEK_IN_MONTH 1 selects the first such weekday of
			// nextDate's month, and the add then reaches week n. Example: week 3 on Tuesday is the
			// first Tuesday plus 14 days.
			nextDate.set(Calendar.DAY_OF_WEEK, determineRequiredDayOfWeek(schedule.getDay()));
			nextDate.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
			nextDate.add(Calendar.DATE, 7 * (schedule.getDayOfMonth()-1));
			
			do {
				// Here the candidate must be strictly after the start date, while the plain-day
				// branch also accepts a time equal to it.
				if ((nextDate.compareTo(currentTime) > 0) && (nextDate.compareTo(startDate) > 0)) 
				{
					nextDate = (Calendar) nextDate.clone();
					return nextDate;
				} else {
					// A failure while stepping is only logged, and the loop goes on to its next
					// try.
					try {
						nextDate.add(Calendar.MONTH, schedule.getRepeatInterval());
						nextDate.set(Calendar.DAY_OF_WEEK, determineRequiredDayOfWeek(schedule.getDay()));
						nextDate.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
						nextDate.add(Calendar.DATE, 7 * (schedule.getDayOfMonth()-1));
					} catch (Exception ex) {
						logger.debug("date not valid for month", ex);
					}
				}
			} while (++iterations <= 10);
			
			String message = "Invalid schedule: " + schedule.details(); 			
			throw new ZebiException(message, ZebiErrorCode.EZEBI_INVALID_SCHEDULE);
			
		} else {
			
			// For "Last", only one interval step is taken and the start date is not checked.
			// Example: interval 1, hh:mm 18:00 and now January 31 at 20:00 gives the end of
			// February at 18:00.
			nextDate.set(Calendar.DAY_OF_MONTH, nextDate.getActualMaximum(Calendar.DAY_OF_MONTH));
			
			if (nextDate.compareTo(currentTime) <= 0) {
				// move ahead by the repeat interval
				nextDate.add(Calendar.MONTH, schedule.getRepeatInterval());
				nextDate.set(Calendar.DAY_OF_MONTH, nextDate.getActualMaximum(Calendar.DAY_OF_MONTH));
			}			
			
			return nextDate;
		}
		
	}
    
    
    
    /**
     * Values below 2 get the singular unit, and hh and mm are padded to two digits. Example: Day
     * with 7 and 5 gives "Every day at 07:05.". Month and any other type give "Unknown!".
     */
    public static String getRuleDisplayString(String intervalType, int minutes, int offsetMinutes , int hh, int mm, String day) {
		StringBuilder s = new StringBuilder();	
		
		if("Minute".equals(intervalType)) {
			s.append("Every ").append(minutes);
			if(minutes < 2)
				s.append(" minute.");
			else
				s.append(" minutes.");
		}
		else if("Hour".equals(intervalType)) {
			if(offsetMinutes==0)
				s.append("Every hour.");
			else {
				s.append("Every hour after ").append(offsetMinutes);
				if(offsetMinutes < 2)
					s.append(" minute.");
				else
					s.append(" minutes.");
			}
		}
		else if("Day".equals(intervalType)) {
			s.append("Every day at ");
			
			if(hh < 10)
				s.append("0");
			s.append(hh).append(":");
			
			if(mm < 10)
				s.append("0");
			s.append(mm).append(".");			
		}
		else if("Week".equals(intervalType)) {
			s.append("Every week on ").append(day).append(" at ");
			
			if(hh < 10)
				s.append("0");
			s.append(hh).append(":");
			
			if(mm < 10)
				s.append("0");
			s.append(mm).append(".");			
		}
		else {			
			s.append("Unknown!");
		}
		return s.toString();		
	}
    
    /**
     * matches() needs the whole string to fit. Years are limited to 2000 to 2099, and days 01 to
     * 31 are accepted for any month. A null argument throws NullPointerException from matcher().
     */
    public static boolean validStartDateFormat(String startDate) {
		Matcher matcher = startDatePattern.matcher(startDate);
		return matcher.matches();
	}
	
	/**
	 * The hour part allows one digit, so "7:05" passes as well as "07:05", while hours above 23
	 * fail.
	 */
	public static boolean valid24HoursFormat(String time) {		 
		Matcher matcher = timeIn24HRFormatPattern.matcher(time);
		return matcher.matches();
	}
	
	/**
	 * Expects exactly one week digit 1 to 5, a colon and one weekday digit 1 to 7, for example
	 * "3:2".
	 */
	public static boolean validWeekdayOfMonthFormat(String weekdayOfMonth) {
		Matcher matcher = weekDayOfMonthPattern.matcher(weekdayOfMonth);
		return matcher.matches();
	}
	
	/**
	 * Accepts one or more digits 1 to 7 separated by single commas, with no spaces, for example
	 * "2,4,6".
	 */
	public static boolean validDaysOfWeekFormat(String daysOfWeek) {		 
		Matcher matcher = daysOfWeekPattern.matcher(daysOfWeek);
		return matcher.matches();
	}
	
	/**
	 * Inverse of determineRequiredDayOfWeek; any number that is not a Calendar weekday constant
	 * gives "Friday".
	 */
	private static String getDayOfWeek(int dayOfWeek) {
		
		if(Calendar.SATURDAY == dayOfWeek) 
			return "Saturday";
		else if(Calendar.SUNDAY == dayOfWeek)
			return "Sunday";
		else if (Calendar.MONDAY == dayOfWeek)
			return "Monday";
		else if (Calendar.TUESDAY == dayOfWeek)
			return "Tuesday";
		else if (Calendar.WEDNESDAY == dayOfWeek)
			return "Wednesday";
		else if (Calendar.THURSDAY == dayOfWeek)
			return "Thursday";
		 else
		 	return "Friday";
	}
	
	/**
	 * 11, 12 and 13, also as the last two digits such as 112, take "th". Other values use the last
	 * digit, so 22 gives "22nd" and 103 gives "103rd".
	 */
	public static String ordinal(int i) {
	    String[] sufixes = new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };
	    switch (i % 100) {
	    case 11:
	    case 12:
	    case 13:
	        return i + "th";
	    default:            
	        return i + sufixes[i % 10];

	    }
	}
	
	 public static String getRuleDisplayString(Schedule schedule) {
		 
		//If start date is not set, then it is a basic snapshot schedules. Display accordingly
		 
		if (null == schedule.getStartDate()) {
			 // Schedules without a start date use the older formatter, which takes one weekday. A
			 // list such as "2,4" fails to parse and leaves "None".
			 String day = "None";
			 try {
				 int dayInt = Integer.parseInt(schedule.getDaysOfWeek());
				 day = getDayOfWeek(dayInt);				 
			 } catch (Exception ex) {			 
			 }		 
			return getRuleDisplayString(schedule.getIntervalType(), schedule.getMinutes(), schedule.getOffsetMinutes() ,
					schedule.getHh(), schedule.getMm() , day);
		 }
		 
		 StringBuilder sb = new StringBuilder();
		 String unit = "";
		 // Today at the schedule's hh:mm, used only to work out where the daily window ends.
		 Calendar currentTime = Calendar.getInstance();
		 currentTime.set(Calendar.HOUR_OF_DAY, schedule.getHh());
		 currentTime.set(Calendar.MINUTE, schedule.getMm());
		 
		 String startTime = String.format("%02d:%02d", schedule.getHh(), schedule.getMm());
		 
		 switch (schedule.getIntervalType()) {
		 
		 	case "Minute":
		 	case "Hour":
		 		int beginDate = currentTime.get(Calendar.DATE);
		 		currentTime.add(Calendar.MINUTE, schedule.getEndTime());
		 		String endTime = "23:59";
		 		// A window that runs past midnight is shown as ending at "23:59". Example: 09:00
		 		// plus 600 minutes shows "19:00".
		 		if (currentTime.get(Calendar.DATE) == beginDate) {
		 			endTime = String.format("%02d:%02d", currentTime.get(Calendar.HOUR_OF_DAY), currentTime.get(Calendar.MINUTE));
		 		} 
		 		
		 		unit = " Hour(s)";
		 		
		 		if (schedule.getIntervalType().equalsIgnoreCase("Minute")) {
		 			unit = " Minute(s)";
		 		}
		 		
		 		sb.append("Every ").append(schedule.getRepeatInterval()).append(unit);
		 		sb.append(", from ").append(startTime);
		 		sb.append(" to ").append(endTime).append(" every day.");
		 		
		 		break;
		 	case "Day":
		 		sb.append("Every ").append(schedule.getRepeatInterval()).append(" Day(s)");
		 		sb.append(", at ").append(startTime).append(".");
		 		break;
		 	case "Week":
		 		String[] scheduleWeekDays = schedule.getDaysOfWeek().split(",");		 		
		 		sb.append("Every ").append(schedule.getRepeatInterval()).append(" Week(s), on ");
		 		for (String dow : scheduleWeekDays) {
		 			// Each weekday name is followed by ", " before "at", for example "on Monday,
		 			// Wednesday, at 09:00.".
		 			sb.append(getDayOfWeek(Integer.parseInt(dow))).append(", ");
		 		}
		 		sb.append("at ").append(startTime).append(".");
		 		break;
		 	case "Month":
		 		sb.append("Every ").append(schedule.getRepeatInterval()).append(" Month(s), on the ");
		 		// Example outputs: "on the 3rd", "on the last day of the month" or "on the 3rd
		 		// Tuesday", each followed by ", at 09:00".
		 		if (StringUtil.isWhite(schedule.getDay())) {
		 			sb.append(ordinal(schedule.getDayOfMonth()));
		 		} else if (schedule.getDay().equalsIgnoreCase("Last")) {
		 			sb.append("last day of the month");
		 		} else {
		 			sb.append(ordinal(schedule.getDayOfMonth())).append(" ").append(schedule.getDay());
		 		}
		 		
		 		sb.append(", at ").append(startTime);
		 		
		 		
		 		break;
		 	default:
		 		sb.append("UNKNOWN");
		 		logger.error("unknown schedule tyep encountered : {}", schedule.toString());
		 		break;
		 		
		 	}
		 
		 return sb.toString();
	 }
    
    
    public static void validateSchedule(IPublicAPI_V2_1.SnapshotSchedule_V2_1 schedule) {
		
		// The interval type is checked without regard to case, and a null type throws
		// NullPointerException here.
		String intervalType = schedule.scheduleIntervalType;
				
		if (!intervalType.equalsIgnoreCase("Minute") && !intervalType.equalsIgnoreCase("Hour") &&
				!intervalType.equalsIgnoreCase("Day") && !intervalType.equalsIgnoreCase("Week") &&
				!intervalType.equalsIgnoreCase("Month")) {
			throw new ZebiException("Invalid schedule interval type. Possible values are: Minute, Hour, Day, Week, Month.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}
		
		// Verify start date is today or in future
		
		try {
			
			// The regex check runs before parsing. SimpleDateFormat would accept extra text or odd
			// forms that the regex rejects.
			if (!validStartDateFormat(schedule.startDate)) {
				throw new ZebiException("Invalid start date format. Should be specified in YYYY-MM-DD format.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}
			
			// Today's midnight is the cut-off, so any time today counts as a valid start date.
			Calendar now = Calendar.getInstance();	
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.getTime();
			
			Date date = new SimpleDateFormat("yyyy-MM-dd").parse(schedule.startDate);
			if (now.getTime().compareTo(date) > 0) {
				throw new ZebiException("Invalid start date. Start date can be either todays date or a date in future.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
			}
			
		} catch (ZebiException ex) {
			// Rethrown as is, so the specific messages above are not replaced by the generic
			// format message in the next catch.
			throw ex;
		} catch (Exception ex) {
			throw new ZebiException("Invalid start date format. Should be specified in YYYY-MM-DD format.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}
		
		// Verify start time is in 24 hr format
		if (!valid24HoursFormat(schedule.startTime)) {
			throw new ZebiException("Invalid start time. Start time should be in 24HR HH:MM format.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
		}
		
		// Normalises the case to the canonical spelling, so "MINUTE" or "minute" still reaches the
		// Minute case; the earlier check guarantees a non-empty string.
		switch (intervalType.substring(0, 1).toUpperCase(Locale.ROOT) + intervalType.substring(1).toLowerCase(Locale.ROOT)) {
			case "Minute":
			case "Hour":
				// Verify endtime
				if (!valid24HoursFormat(schedule.endTime)) {
					throw new ZebiException("Invalid end time. End time should be in 24HR HH:MM format.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
				}
				// isBefore is strict, so an end time equal to the start time is accepted.
				if (LocalTime.parse(schedule.endTime).isBefore(LocalTime.parse(schedule.startTime))) {
					throw new ZebiException("Invalid end time or start time. End time must be after start time.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
				}
				
				break;
			case "Day":
				break;
			case "Week":
				if (StringUtils.isEmpty(schedule.daysOfWeek)) {
					throw new ZebiException("Days of week must be specified for the WEEK type jobs.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
				}
				if (!validDaysOfWeekFormat(schedule.daysOfWeek)) {
					throw new ZebiException("Days of week must be specified in 1,2,3,4,5,6 format. Sunday=1, Monday=2, and so on.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
				}
				break;
			case "Month":
				// either of them should be set, not both
				if (!StringUtils.isEmpty(schedule.weekdayOfMonth) && schedule.dayOfMonth != 0) {
					throw new ZebiException("For MONTH type jobs, either dayOFWeek or weekdayOfMonth, should be set, not both.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
				}
				
				if (!StringUtils.isEmpty(schedule.weekdayOfMonth)) {
					// if it is not Last day of month, "Integer:Integer" format should be valid
					if (!schedule.weekdayOfMonth.equalsIgnoreCase("Last") &&
						!SchedulerUtils.validWeekdayOfMonthFormat(schedule.weekdayOfMonth)) {
							throw new ZebiException("Invalid week day of month specified. It can be either LAST or should be specified in week_number:day_of_week format.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
					}
				} else {

					// With no weekdayOfMonth, dayOfMonth must be 1 to 31, so leaving both unset
					// fails here.
					if (schedule.dayOfMonth < 1 || schedule.dayOfMonth > 31)
						throw new ZebiException("Invalid day of month specified. It must be between 1-31.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
				}
				
				break;
		}
    }
    @RemotingInclude
    public static int calculateMaxNumOfSnapshots(SnapshotSchedule schedule) {
		int maxNumOfSnapshots = 1;
		
		// An interval of 0 returns 1 before any of the divisions below.
		if ( 0 == schedule.getRepeatInterval()) {
			return maxNumOfSnapshots;
		}
		
		try {
			switch (schedule.getIntervalType()) {
				case "Minute":
					// Example: interval 15 with retention 24 gives (60 / 15) * 24 = 96.
					maxNumOfSnapshots = (int) Math.ceil((60.0 / schedule.getRepeatInterval()) * schedule.getRetentionPeriod());
					break;
				case "Hour":
					// Whole hours of the window, truncated. Example: endTime 600, interval 2 and
					// retention 7 give (10 / 2 + 1) * 7 = 42, counting the run at the window start.
					int diffInHrs = schedule.getEndTime() / 60;
					maxNumOfSnapshots = (diffInHrs / schedule.getRepeatInterval() + 1) * schedule.getRetentionPeriod();
					break;
				case "Day":
					// Example: retention 4 with interval 1 gives 28.
					maxNumOfSnapshots = (int) Math.ceil((double)(schedule.getRetentionPeriod() * 7) / schedule.getRepeatInterval());
					break;
				case "Week":
					// The number of listed days is the comma count plus one, so "2,4" counts as 2.
					int daysOfWeek = StringUtils.countMatches(schedule.getDaysOfWeek(), ",") + 1;
					// Uses 4.33 weeks per retention unit. Example: 2 days, retention 3, interval 1
					// gives ceil(2 * 12.99) = 26.
					maxNumOfSnapshots = (int) Math.ceil (( daysOfWeek * (schedule.getRetentionPeriod() * 4.33) ) / schedule.getRepeatInterval());
					break;
				case "Month":
						// Example: retention 2 with interval 3 gives ceil(24 / 3) = 8.
						maxNumOfSnapshots = (int) Math.ceil((schedule.getRetentionPeriod() * 12.0) / schedule.getRepeatInterval());
					break;						
			}
		} catch (Exception ex) {
			// Any failure, such as a null type reaching the switch, leaves the default of 1.
			logger.debug("Something went wrong during max snapshot count calculation", ex);
		}
				
		return maxNumOfSnapshots;
	}
    
    /**
     * Type matching is case sensitive. An unknown type returns an empty string without the time
     * part.
     */
    public static String generateSnapshotSuffix(String scheduleType, String startTime) {
		
		String snapshotSuffix = "";
		
		switch (scheduleType) {
			case "Minute":
				snapshotSuffix = "Minutes";
				break;
			case "Hour":
				snapshotSuffix = "Hourly";
				break;
			case "Day":
				snapshotSuffix = "Daily";
				break;
			case "Week":
				snapshotSuffix = "Weekly";
				break;
			case "Month":
				snapshotSuffix = "Monthly";
				break;
			default:
				logger.error("Unidentified schedule type specified: {}", scheduleType);
				return snapshotSuffix;
		}
		
		// Example: "Hour" with "09:30" gives "Hourly-09:30", which becomes "HOURLY-0930" after the
		// colon is removed and the text is upper-cased.
		snapshotSuffix = snapshotSuffix + "-" + startTime;
		snapshotSuffix = snapshotSuffix.replace(":", "");
		snapshotSuffix = snapshotSuffix.toUpperCase();
		
		return snapshotSuffix;
	}
    
    public static void populateSnapshotSuffix(SnapshotSchedule schedule) {
		// Hour and minute are joined without zero padding, so a Day schedule at 14:30 gets
		// "DAILY-1430" and values below 10 appear as one digit.
		String startTime =  schedule.getHh() + ":" + schedule.getMm();
		
		schedule.setSnapshotSuffix(generateSnapshotSuffix(schedule.getIntervalType(), startTime));
	}
    
   
}
