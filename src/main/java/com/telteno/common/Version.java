/*
 * Holds a major.minor.patch version parsed from dotted text, orders versions by major, then minor,
 * then patch, and prints them back in dotted form.
 */
package com.telteno.common;

public class Version {
	private int major;
	private int minor;
	private int patch;

	/**
	 * Returns the difference of the first component that differs, so the sign gives the order.
	 * Example: 1.4.0 against 1.2.9 gives 4 - 2 = 2, and equal versions give 0.
	 */
	public final int compareTo(Version that) {
		int result = 0;

		if (this.major != that.major) {
			result = this.major - that.major;
		} else if (this.minor != that.minor) {
			result = this.minor - that.minor;
		} else if (this.patch != that.patch) {
			result = this.patch - that.patch;
		}

		return result;
	}

	@Override
	public String toString() {
		String theString = Integer.toString(major) + "." +
				Integer.toString(minor) + "." +
				Integer.toString(patch);

		return theString;
	}

	/**
	 * Returns null for null input or when fewer than two dots are found. Non-numeric parts throw
	 * NumberFormatException. Negative parts are clamped to 0, so "-1.2.3" gives 0.2.3.
	 */
	public static Version parse(String str) {
		if (str == null) {
			return null;
		}
		Version version = new Version();

		int pos;
		pos = str.indexOf('.');

		if (pos == -1) {
			return null;
		}

		version.major = Integer.parseInt(str.substring(0, pos));
		version.major = version.major > 0 ? version.major : 0;
		str = str.substring(pos+1);

		pos = str.indexOf('.');

		if (pos == -1) {
			return null;
		}

		version.minor = Integer.parseInt(str.substring(0, pos));
		version.minor = version.minor > 0 ? version.minor : 0;
		str = str.substring(pos+1);

		version.patch = Integer.parseInt(str);
		version.patch = version.patch > 0 ? version.patch : 0;

		return version;
	}
}
