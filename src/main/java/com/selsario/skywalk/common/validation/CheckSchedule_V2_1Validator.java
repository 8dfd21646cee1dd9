/*
 * Validates a Schedule_V2_1 request as a Bean Validation constraint: isValid rejects null,
 * delegates to validateSchedule and turns the first ZebiException into the violation message.
 * validateSchedule checks, in order, the retention period, the repeat interval, the interval type,
 * the start date and the start time. The start date must match the pattern, be a real calendar
 * date and not fall before today. Rules that depend on the interval type come last, such as the
 * end time for Minute and Hour, or day selection for Week and Month. The public static helpers
 * match whole strings against patterns held in SchedulerUtils.
 */
package com.selsario.skywalk.common.validation;

import com.selsario.skywalk.api.v2.IPublicAPI_V2_1;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.service.scheduler.SchedulerUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.springframework.util.StringUtils;

public class CheckSchedule_V2_1Validator implements ConstraintValidator<CheckSchedule, IPublicAPI_V2_1.Schedule_V2_1> {


    /**
     * No annotation attributes are read; the outcome depends only on the schedule passed to
     * isValid.
     */
    public void initialize(CheckSchedule constraintAnnotation) {

    }

    @Override
    public boolean isValid(IPublicAPI_V2_1.Schedule_V2_1 schedule, ConstraintValidatorContext context) {
        boolean isValid = true;
        // Only ZebiException becomes a violation; any other exception escaping validateSchedule
        // propagates.
        try {
            if (null == schedule) {
                throw new ZebiException("Invalid Schedule input.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }

            validateSchedule(schedule);
        } catch (ZebiException e) {
            isValid = false;
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate(e.getMessage()).addConstraintViolation();
        }
        return isValid;
    }

    public static boolean validStartDateFormat(final String startDate) {
        // matches() requires the whole string to fit the pattern, not just a prefix.
        final Matcher matcher = SchedulerUtils.startDatePattern.matcher(startDate);
        return matcher.matches();

    }

    public static boolean validStartDate(final String startDate) {
        // A fresh formatter is built on each call, which keeps the non-thread-safe
        // SimpleDateFormat out of shared state. Strict parsing rejects out-of-range fields such as
        // month 13 or February 30th, which a lenient parse would roll over into a later date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setLenient(false);
        try {
            dateFormat.parse(startDate);
            return true;
        } catch (ParseException ex) {
            return false;
        }
    }

    /**
     * Checks that the time is in 24-hour HH:MM format.
     */
    public static boolean valid24HoursFormat(final String time) {
        final Matcher matcher = SchedulerUtils.timeIn24HRFormatPattern.matcher(time);
        return matcher.matches();
    }
    
    public static boolean validWeekdayOfMonthFormat(String weekdayOfMonth) {
        final Matcher matcher = SchedulerUtils.weekDayOfMonthPattern.matcher(weekdayOfMonth);
        return matcher.matches();
    }
    
    public static boolean validDaysOfWeekFormat(String daysOfWeek) {
        final Matcher matcher = SchedulerUtils.daysOfWeekPattern.matcher(daysOfWeek);
        return matcher.matches();
    }

    public static void validateSchedule(IPublicAPI_V2_1.Schedule_V2_1 schedule) {
        // The rules run in this order and the first failure is thrown, so a schedule with several
        // bad fields reports only the earliest one.
        if (schedule.retentionPeriod <= 0) {
            throw new ZebiException("Invalid retention period. Negative, null or 0 values are not supported", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        if(schedule.repeatInterval <= 0){
            throw new ZebiException("Invalid repeat interval. Negative, null or 0 values are not supported", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        final String intervalType = schedule.scheduleIntervalType;
        if(!(intervalType.equalsIgnoreCase("Minute") || 
                intervalType.equalsIgnoreCase("Hour") || 
                intervalType.equalsIgnoreCase("Day") || 
                intervalType.equalsIgnoreCase("Week") || 
                intervalType.equalsIgnoreCase("Month"))) {
            throw new ZebiException("Invalid schedule interval type. Possible values are: Minute, Hour, Day, Week, Month.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        try {
            //start date format validation
            if (!validStartDateFormat(schedule.startDate)) {
                throw new ZebiException("Invalid start date format. Should be specified in YYYY-MM-DD format.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }

            //start date validation
            if (!validStartDate(schedule.startDate)) {
                throw new ZebiException("Invalid start date provided.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }

            // Today at midnight in the default time zone. The start date parsed below is also at
            // midnight, so a start date of today compares equal and is accepted, while yesterday
            // is rejected.
            Calendar currentDate = Calendar.getInstance();
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.getTime();

            // This formatter is lenient, but the strict check above has already rejected
            // impossible calendar dates.
            Date startDate = new SimpleDateFormat("yyyy-MM-dd").parse(schedule.startDate);

            if (currentDate.getTime().compareTo(startDate) > 0) {
                throw new ZebiException("Invalid start date. Start date can be either todays date or a date in future.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
        } catch (ZebiException zex){
            throw zex;
        } catch (Exception ex) {
            throw new ZebiException("Invalid start date format. Should be specified in YYYY-MM-DD format.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }

        //start time validation
        if (!valid24HoursFormat(schedule.startTime)) {
            throw new ZebiException("Invalid start time. Start time should be in 24HR HH:MM format.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
        // Capitalizes the first letter and lowercases the rest, so case variants accepted above,
        // such as "hOUR" or "MONTH", become "Hour" and "Month" for the switch.
        switch (intervalType.substring(0, 1).toUpperCase(Locale.ROOT) + intervalType.substring(1).toLowerCase(Locale.ROOT)){
            case "Minute":
            case "Hour":
                final String endTime = schedule.endTime;
                if (!valid24HoursFormat(endTime)) {
                    throw new ZebiException("Invalid end time. End time should be in 24HR HH:MM format.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                }
                LocalTime endTimeInLocalFmt = LocalTime.parse(endTime);
                LocalTime startTimeInLocalFmt = LocalTime.parse(schedule.startTime);
                // Equal start and end times pass, because only an end before the start is
                // rejected; for example 09:00 to 09:00 is allowed, 10:00 to 09:30 is not.
                if(endTimeInLocalFmt.isBefore(startTimeInLocalFmt)){
                    throw new ZebiException("Invalid end time or start time. End time must be after start time.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                }
                break;
            // Day schedules need nothing beyond the common checks above.
            case "Day":
                break;

            case "Week":
                // StringUtils.isEmpty treats null and the empty string alike.
                if(StringUtils.isEmpty(schedule.daysOfWeek)){
                    throw new ZebiException("Days of week must be specified for the WEEK type jobs.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                }
                if(!SchedulerUtils.validDaysOfWeekFormat(schedule.daysOfWeek))
                    throw new ZebiException("Days of week must be specified in 1,2,3,4,5,6 format. Sunday=1, Monday=2, and so on.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                break;
                
            case "Month":
                // A dayOfMonth of 0 stands for unset, so this rejects a schedule giving both a
                // weekday rule and a day number.
                if(!StringUtils.isEmpty(schedule.weekdayOfMonth) && schedule.dayOfMonth != 0) {
                    throw new ZebiException("For MONTH type jobs, either dayOFWeek or weekdayOfMonth, should be set, not both.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                }
                if(!StringUtils.isEmpty(schedule.weekdayOfMonth)) {
                    // "Last" is accepted in any letter case without the pattern check.
                    if (!schedule.weekdayOfMonth.equalsIgnoreCase("Last")) {
                        if (!SchedulerUtils.validWeekdayOfMonthFormat(schedule.weekdayOfMonth)) {
                            throw new ZebiException("Invalid week day of month specified. It can be either LAST"
                                    + " or should be specified in week_number:day_of_week format.",
                                    ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                        }
                    }
                } else {
                    // Reached when no weekdayOfMonth is given, so an unset dayOfMonth of 0 fails
                    // here. The range does not depend on the month, so 31 passes for every month.
                    if(!(schedule.dayOfMonth >= 1 && schedule.dayOfMonth <= 31)) {
                        throw new ZebiException("Invalid day of month specified. It must be between 1-31.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                    }
                }
                break;
        }
    }

}
