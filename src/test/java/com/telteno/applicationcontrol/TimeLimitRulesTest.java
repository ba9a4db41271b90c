package com.telteno.applicationcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TimeLimitRulesTest {

	private static void assertRejected(String ranges) {
		try {
			DayLimits.parseRanges(ranges);
			fail("accepted " + ranges);
		} catch (InvalidParameterException expected) {
		}
	}

	@Test
	public void timeRangesAreHhmmPairsInSecondsOfTheDay() {
		TimeRange range = TimeRange.parse("0830-1715");
		assertEquals(8 * 3600 + 30 * 60, range.start);
		assertEquals(17 * 3600 + 15 * 60, range.end);
		assertEquals(86400, TimeRange.parse("0000-2400").end);

		assertRejected("830-1715");
		assertRejected("0860-1000");
		assertRejected("2500-2500");
		assertRejected("1200-1100");
		assertRejected("");

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 13);
		calendar.set(Calendar.MINUTE, 5);
		calendar.set(Calendar.SECOND, 7);
		assertEquals(13 * 3600 + 5 * 60 + 7, TimeRange.secondsOfDay(calendar));
	}

	@Test
	public void dayRangesAreSortedAndMayNotTouchOrOverlap() {
		ArrayList<TimeRange> ranges = DayLimits.parseRanges("1400-1600,0800-1000");
		assertEquals(8 * 3600, ranges.get(0).start);
		assertEquals(14 * 3600, ranges.get(1).start);

		assertRejected("0800-1000,1000-1200");
		assertRejected("0800-1000,0800-0900");
	}

	@Test
	public void dayLimitsCheckDayLimitAndAdHocTime() {
		for (int[] bad : new int[][] { { 8, 0, 0 }, { 1, -1, 0 }, { 1, 86400001, 0 }, { 1, 0, -1 } }) {
			try {
				new DayLimits(bad[0], new ArrayList<TimeRange>(), bad[1], bad[2]);
				fail("accepted day " + bad[0] + " limit " + bad[1] + " ad hoc " + bad[2]);
			} catch (InvalidParameterException expected) {
			}
		}
	}
}
