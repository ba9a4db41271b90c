package com.telteno.browser;

/**
 * Short display form of page addresses.
 */
final class UrlUtils {
	private UrlUtils() {
	}

	/**
	 * Drops a leading "http://" and a trailing "/".
	 */
	static String stripUrl(String url) {
		if (url == null) {
			return null;
		}
		if (url.startsWith("http://")) {
			url = url.substring(7);
		}
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}
}
