/*
 * Scales a value by the ratio one/two with truncating long arithmetic; scale(1, 1000, 1500)
 * returns 1.
 */
package com.telteno.common;

public class TimeSpanUnit {

	public static long scale(int one, int two, long three) {
		return (one * three) / two;
	}

}
