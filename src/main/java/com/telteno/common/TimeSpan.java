/*
 * Holds a duration in milliseconds and orders TimeSpan values by it.
 */
package com.telteno.common;

public class TimeSpan implements Comparable {
	public long milliseconds;

	@Override
	public int compareTo(Object anotherObject) {
		// The cast throws ClassCastException for an argument that is not a TimeSpan.
		if (milliseconds > ((TimeSpan) anotherObject).milliseconds) {
			return 1;
		} else if (milliseconds < ((TimeSpan) anotherObject).milliseconds) {
			return -1;
		} else {
			return 0;
		}
	}

	public TimeSpan() {
		milliseconds = 0;
	}

	public TimeSpan(long ms) {
		milliseconds = ms;
	}

	public TimeSpan(byte MaxDays) {
		// 1000 × 86399 / 1 gives 86,399,000 milliseconds.
		milliseconds = TimeSpanUnit.scale(1000, 1, 86399);
	}

	@Override
	public String toString() {
		String output = "TimeSpan = " + Long.toString(milliseconds) + "milliseconds";
		return (output);
	}
}
