/*
 * Date and time helpers for the app: adding and subtracting TimeSpan values, comparing calendar
 * days, parsing dates and "hour:minute" strings, and formatting times and weekday names in the
 * device's default locale. Formatting can also follow the user's 12- or 24-hour clock setting.
 * Each method is static and stateless, and the parsing helpers return null instead of throwing on
 * bad input.
 */
package com.telteno.common;

import android.text.format.DateFormat;
import android.text.format.Time;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.ui.AntiVirusSettingsActivity;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Utility methods for handling dates and time.
 */
public class DateUtils
{

    public static Date addSpan(Date date, TimeSpan amount)
    {
        return new Date(date.getTime() + amount.milliseconds);
    }

    /**
     * The result is positive when date is later than other.
     */
    public static TimeSpan diffSpan(Date date, Date other)
    {
        return new TimeSpan(date.getTime() - other.getTime());
    }

    public static boolean isSameDay(Date now, Date date)
    {
        // Compares year, month and day of month in the default time zone, so the time of day is
        // ignored.
        return now.getYear() == date.getYear()
                && now.getMonth() == date.getMonth()
                && now.getDate() == date.getDate();
    }

    public static Date parseDate(String text, String format)
    {
        if (text == null || text.length() == 0)
            return null;
        try
        {
            // A fresh formatter is made on each call, so no parser state is shared between calls.
            return new SimpleDateFormat(format, Locale.getDefault()).parse(text);
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    public static Time parseTime(String time)
    {
        if (time == null)
            return null;
        String[] splitted = time.split(":");
        if (splitted.length < 2)
            return null;
        Time result = new Time();
        try
        {
            result.hour = Integer.parseInt(splitted[0]);
            result.minute = Integer.parseInt(splitted[1]);
            // Both fields are wrapped when either is out of range, so "25:70" becomes 1:10 and
            // "24:30" becomes 0:30. Parts after the second, as in "7:05:00", are ignored.
            if (result.hour > 23 || result.minute > 59)
            {
                result.hour = result.hour % 24;
                result.minute = result.minute % 60;
            }
            // A negative input such as "-1:30" still gives null after the modulo step, because
            // Java's remainder keeps the sign.
            if (result.hour < 0 || result.minute < 0)
                return null;
            return result;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    public static String[] getWeekdayNames()
    {
        String[] days = new String[7];
        for (int day = 0; day < 7; ++day)
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            // 1 February 1970 was a Sunday, so index 0 is Sunday and the following indexes run
            // through to Saturday.
            calendar.set(Calendar.YEAR, 1970);
            calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.DATE, day);
            days[day] = dateFormat.format(calendar.getTime());
        }
        return days;
    }
    
    public static String formatTimeForLocale(String timeToFormat, AntiVirusSettingsActivity ctx)
    {
        // On a 24-hour device the input is returned unchanged. Otherwise an "HH:mm" value such as
        // "14:30" is re-rendered with the application's time format, for example as a 12-hour
        // time.
        if(!DateFormat.is24HourFormat(ctx))
        {
            ParsePosition inPosition = new ParsePosition(0);
            SimpleDateFormat outDate = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Date outTime = outDate.parse(timeToFormat, inPosition);
            java.text.DateFormat formatter = DateFormat.getTimeFormat(MobileSecurityApplication.getInstance());
            return formatter.format(outTime);
        }
        else
        {
            return timeToFormat;
        }
    }
    
    public static String formatHourMinute(int hour, int minute)
    {
        Calendar cal = Calendar.getInstance();
        // Only the time fields matter because only "HH:mm" is printed, so hour 9 and minute 5 give
        // "09:05".
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);

        Date date = cal.getTime();
        SimpleDateFormat simpledate = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return simpledate.format(date);
    }

    public static boolean isUnset(Date date)
    {
        // A null date or one equal to the settings' UNSET_DATE marker both count as unset.
        return date == null || ApplicationSettings.UNSET_DATE.equals(date);
    }
}
