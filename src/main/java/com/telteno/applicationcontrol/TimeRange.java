/*
 * Represents a span within a day as start and end seconds, bounded to 0..86400 with start not
 * after end. parse reads "HHMM-HHMM" text through parseTime. secondsOfDay converts a Calendar's
 * clock time into the same unit.
 */
package com.telteno.applicationcontrol;

import java.security.InvalidParameterException;

import java.util.Calendar;

public class TimeRange
{
  public TimeRange() {}
  
  public TimeRange(int start, int end)
    throws InvalidParameterException
  {
    if ((start < 0) || (end > 86400) || (start > end)) {
      throw new InvalidParameterException("Invalid time range");
    }
    this.start = start;
    this.end = end;
  }
  
  public static TimeRange parse(String input)
    throws InvalidParameterException
  {
    String[] ranges = input.split("-");
    if (ranges.length != 2) {
      throw new InvalidParameterException("Invalid parameter:" + input);
    }
    String start = ranges[0].trim();
    String end = ranges[1].trim();
    // Only four-character times pass, so "0830-1700" is accepted but "8:30-17:00" and "830-1700"
    // are not.
    if ((start.length() != 4) || (end.length() != 4)) {
      throw new InvalidParameterException("Invalid parameter:" + input);
    }
    int startSeconds = parseTime(start);
    int endSeconds = parseTime(end);
    
    return new TimeRange(startSeconds, endSeconds);
  }
  
  private static int parseTime(String time)
    throws InvalidParameterException
  {
    int timeInt;
    
    try
    {
      timeInt = Integer.parseInt(time);
    }
    catch (Exception ex)
    {
      throw new InvalidParameterException("Parsing time failed");
    }
    // Hours up to 24 pass this check, so "2430" becomes 88200 seconds. The constructor then
    // rejects that value, either as an end over 86400 or as a start after the end.
    if ((timeInt < 0) || (timeInt / 100 > 24) || (timeInt % 100 >= 60)) {
      throw new InvalidParameterException("Parsing time failed");
    }
    return timeInt / 100 * 60 * 60 + timeInt % 100 * 60;
  }
  
  public static int secondsOfDay(Calendar date)
  {
    // Fields 11, 12 and 13 are Calendar.HOUR_OF_DAY, MINUTE and SECOND, so a time of 14:05:09
    // gives 50709.
    return date.get(11) * 60 * 60 + date.get(12) * 60 + date.get(13);
  }
  
  public int start;
  public int end;
}
