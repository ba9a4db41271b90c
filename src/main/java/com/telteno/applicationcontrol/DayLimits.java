/*
 * Holds one day's usage rules: a day number from 1 to 7, a list of time ranges, a daily limit and
 * an ad hoc time allowance. The daily limit and the ad hoc time are both bounded to 0..86400000.
 * Ranges arrive either as TimeRange lists or as a comma-separated string parsed by
 * TimeRange.parse. In both cases TimeRangeComparator sorts them by start and validateRanges checks
 * them, so accepted ranges neither overlap nor share an endpoint. Invalid input surfaces as
 * InvalidParameterException, which sneakyThrow rethrows unchanged.
 */
package com.telteno.applicationcontrol;

import java.security.InvalidParameterException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import junit.framework.Assert;

public class DayLimits
{
  public DayLimits(int day)
  {
    // Defaults are no time ranges, a daily limit at the largest value setDailyLimit accepts, and
    // no ad hoc time.
    this(day, new ArrayList<TimeRange>(), 86400000, 0);
  }
  
  public DayLimits(int day, String timeRanges, int dailyLimit)
    throws InvalidParameterException
  {
    this(day, parseRanges(timeRanges), dailyLimit, 0);
  }
  
  public DayLimits(int day, ArrayList<TimeRange> timeRanges, int dailyLimit, int adHocTime)
  {
    try
    {
      // A null list fails here with junit's AssertionFailedError before any field is set.
      Assert.assertTrue(timeRanges != null);
      switch (day)
      {
      case 2: 
      case 3: 
      case 4: 
      case 5: 
      case 6: 
      case 7: 
      case 1: 
        break;
      default: 
        throw new InvalidParameterException("Invalid parameter: Day");
      }
      this.day = day;
      // The passed list is sorted in place and then kept as is, so later changes by the caller
      // show up in this object.
      setTimeRanges(timeRanges);
      setDailyLimit(dailyLimit);
      if ((adHocTime < 0) || (adHocTime > 86400000)) {
        throw new InvalidParameterException("Invalid parameter: AdHocTime");
      }
      this.adHocTime = adHocTime;
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  public static ArrayList<TimeRange> parseRanges(String ranges)
    throws InvalidParameterException
  {
    ArrayList<TimeRange> timeRanges = new ArrayList<TimeRange>();
    // Each comma-separated piece must be HHMM-HHMM; for example, "0800-1200,1300-1700" gives
    // ranges of 28800-43200 and 46800-61200 seconds. An empty string yields one empty piece, which
    // TimeRange.parse rejects.
    String[] rangesArray = ranges.split(",");
    for (String timeRange : rangesArray)
    {
      timeRanges.add(TimeRange.parse(timeRange));
    }
    // The comparator is an inner class, so a throwaway instance supplies its enclosing object.
    Collections.sort(timeRanges, new DayLimits(2).new TimeRangeComparator());
    validateRanges(timeRanges);
    return timeRanges;
  }
  
  public final void setTimeRanges(ArrayList<TimeRange> timeRanges)
  {
    Collections.sort(timeRanges, new TimeRangeComparator());
    validateRanges(timeRanges);
    this.timeRanges = timeRanges;
  }
  
  public final void setDailyLimit(int dailyLimit)
  {
    try
    {
      if ((dailyLimit < 0) || (dailyLimit > 86400000)) {
        throw new InvalidParameterException("Invalid parameter: DailyLimit");
      }
      // The value is assigned only after the bounds check, so a rejected value leaves the old
      // limit in place.
      this.dailyLimit = dailyLimit;
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  private static void validateRanges(ArrayList<TimeRange> timeRanges)
  {
    try
    {
      // The -1 starting values let the first range pass, because the TimeRange constructor rejects
      // negative starts.
      int lastStart = -1;
      int lastEnd = -1;
      for (TimeRange t : timeRanges)
      {
        int start = t.start;
        if (lastStart > start) {
          throw new InvalidParameterException("TimeLimits are not sorted");
        }
        if (lastStart == start) {
          throw new InvalidParameterException("Overlapping timelimits");
        }
        // Touching ranges are rejected too: after 0800-1200 (end 43200), a range starting at 1200
        // (43200) fails this check.
        if (lastEnd >= start) {
          throw new InvalidParameterException("Overlapping timelimits");
        }
        lastStart = start;
        lastEnd = t.end;
      }
    }
    catch (Throwable thrown)
    {
      throw sneakyThrow(thrown);
    }
  }
  
  // Rethrows any throwable, including checked ones, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    throw (T)thrown;
  }
  
  final class TimeRangeComparator
    implements Comparator
  {
	private DayLimits dayLimits;
	  
    TimeRangeComparator() {
    	this.dayLimits = DayLimits.this;
	}

	@Override
	public final int compare(Object o1, Object o2)
    {
      TimeRange t1 = (TimeRange)o1;
      TimeRange t2 = (TimeRange)o2;
      return Integer.valueOf(t1.start).compareTo(Integer.valueOf(t2.start));
    }
  }
  
  public ArrayList<TimeRange> timeRanges;
  public int dailyLimit;
  public int adHocTime;
  int day;
}
