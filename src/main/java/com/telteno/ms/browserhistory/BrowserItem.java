package com.telteno.ms.browserhistory;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.telteno.common.DeviceInformation;
import com.telteno.common.PackageUtility;
import com.telteno.ms.tracking.BrowserTrackingHelper;

import java.util.LinkedList;

public final class BrowserItem {
	abstract static class SupportedBrowser {
		interface IProcessorVisitor {
			public void onItem(HistoryItem item);

			public void onDone();
		}

		final String packageName;
		final Uri uri;
		protected String[] projection;
		protected String selection;
		protected String deviceSuffix;
		protected String sortOrder;

		protected SupportedBrowser(String packageName, Uri uri) {
			this.packageName = packageName;
			this.uri = uri;
		}

		final String[] getProjection() {
			return this.projection;
		}

		final String getSelection() {
			return this.selection;
		}

		final String getDeviceSuffix() {
			return this.deviceSuffix;
		}

		/**
		 * Only BrowserAosp sets a suffix, so remote callbacks work only while that browser holds
		 * slot 0.
		 */
		final boolean hasDeviceSuffix() {
			return deviceSuffix != null;
		}

		boolean supportsDateOrder() {
			return false;
		}

		final boolean titleHasSuffix(HistoryItem item) {
			return deviceSuffix != null && item.title.contains(deviceSuffix);
		}

		abstract HistoryItem parseItem(Cursor cursor);

		void clearItems() {
		}

		boolean supportsClear() {
			return false;
		}

		Cursor query(ContentResolver resolver) {
			return resolver.query(uri, projection, selection, null, sortOrder);
		}

		/**
		 * Skips items whose title carries the device suffix. This needs a non-null deviceSuffix.
		 */
		void processItem(HistoryItem item, BrowsingHistoryHandler.HistoryChangeProcessor processor) {
			if (!item.title.contains(deviceSuffix))
				processor.onItem(item);
		}

		void finish(BrowsingHistoryHandler.HistoryChangeProcessor processor) {
			processor.onDone();
		}

		void trackMalicious(Context context) {
			BrowserTrackingHelper.trackBlockPageShown(context, "malicious", "plugin_aosp");
		}

		void trackSafeBankingToast(Context context) {
			BrowserTrackingHelper.trackBlockPageShown(context, "safebankingtoast", "plugin_aosp");
		}

	}

	static final class BrowserAosp extends SupportedBrowser {
		BrowserAosp(Context context, String packageName) {
			super(packageName, android.provider.Browser.BOOKMARKS_URI);
			this.projection = new String[] { android.provider.Browser.HISTORY_PROJECTION[5],
					android.provider.Browser.HISTORY_PROJECTION[1], };
			// The suffix is built from ANDROID_ID, so it is specific to this device.
			this.deviceSuffix = " (" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + ")";
			// Keeps only non-bookmark rows and drops rows whose title ends with this device's
			// suffix.
			this.selection = android.provider.Browser.BookmarkColumns.BOOKMARK + " = 0 AND "
					+ android.provider.Browser.HISTORY_PROJECTION[5] + " NOT LIKE \"%%%" + deviceSuffix + "\"";
			this.sortOrder = null;
		}

		@Override
		HistoryItem parseItem(Cursor cursor) {
			// Column 0 is the title and column 1 the URL, following the projection order.
			return new HistoryItem(cursor.getString(1), cursor.getString(0), 0);
		}
	}

	static final class BrowserSamsung extends SupportedBrowser {
		BrowserSamsung() {
			super("com.sec.android.app.sbrowser", Uri.parse("content://com.sec.android.app.sbrowser.browser/history"));
			this.projection = new String[] { android.provider.Browser.HISTORY_PROJECTION[1], };
			this.deviceSuffix = null;
			this.selection = null;
			this.sortOrder = "date DESC limit 1";
		}

		@Override
		HistoryItem parseItem(Cursor cursor) {
			return new HistoryItem(cursor.getString(0), null, 0);
		}

		/**
		 * Overridden because the base filter calls title.contains(deviceSuffix), and
		 * String.contains throws on the null suffix this browser has.
		 */
		void processItem(HistoryItem item, BrowsingHistoryHandler.HistoryChangeProcessor processor) {
			processor.onItem(item);
		}

		/**
		 * Does not call onDone, unlike the base class.
		 */
		void finish(BrowsingHistoryHandler.HistoryChangeProcessor processor) {
		}
	}

	static final class BrowserChrome extends SupportedBrowser {
		private final LinkedList<HistoryItem> items;
		private final String[] probeProjection;
		private final Uri[] probeUris;
		private final String probeSortOrder;

		BrowserChrome(String chromeHistoryPath) {
			super("com.android.chrome", Uri.parse(chromeHistoryPath));
			this.items = new LinkedList<HistoryItem>();
			this.projection = new String[] { android.provider.Browser.HISTORY_PROJECTION[1],
					android.provider.Browser.HISTORY_PROJECTION[3], };
			this.deviceSuffix = null;
			this.selection = null;
			// The limit is appended to the sort clause, so only the two newest rows come back.
			this.sortOrder = "date DESC limit 2";

			this.probeProjection = new String[] { android.provider.Browser.HISTORY_PROJECTION[3] };
			this.probeUris = new Uri[] { uri, Uri.parse("content://com.android.chrome.browser/bookmarks") };
			this.probeSortOrder = "date DESC limit 1";
		}

		@Override
		HistoryItem parseItem(Cursor cursor) {
			return new HistoryItem(cursor.getString(0), null, cursor.getLong(1));
		}

		@Override
		Cursor query(ContentResolver resolver) {
			return resolver.query(findUri(resolver), projection, selection, null, sortOrder);
		}

		@Override
		boolean supportsDateOrder() {
			return true;
		}

		@Override
		boolean supportsClear() {
			return true;
		}

		@Override
		void clearItems() {
			items.clear();
		}

		@Override
		void processItem(HistoryItem item, BrowsingHistoryHandler.HistoryChangeProcessor processor) {
			HistoryItem latestItem = items.isEmpty() ? null : items.getFirst();
			if (latestItem == null) {
				processor.onItem(item);
				items.add(item);
				return;
			}
			if (latestItem.date < item.date) {
				items.clear();
				processor.onItem(item);
				items.add(item);
				return;
			}
			if (latestItem.date > item.date) {
				return;
			}
			if (items.contains(item) == false) {
				processor.onItem(item);
				items.add(item);
			}
		}

		@Override
		void finish(BrowsingHistoryHandler.HistoryChangeProcessor processor) {
		}

		/**
		 * Probes the history URI, then the bookmarks URI, for a newest row dated within the last
		 * 5000 ms. The first match wins. Example: at now = 10000 a row dated 5000 qualifies but
		 * 4999 does not. With no match, it falls back to the field uri chosen in create.
		 */
		private Uri findUri(ContentResolver resolver) {
			Cursor cursor = null;
			try {
				final long now = System.currentTimeMillis();
				final Uri[] probeUris = this.probeUris;
				for (int i = 0; i < 2; ++i) {
					Uri uri = probeUris[i];
					cursor = resolver.query(uri, this.probeProjection, null, null, this.probeSortOrder);
					if (cursor == null) {
						continue;
					}
					if (cursor.moveToFirst() && cursor.getLong(0) >= now - 5000) {
						return uri;
					}
					cursor.close();
				}
				// The loop variable is out of scope here, so this is the inherited uri field.
				return uri;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		@Override
		void trackMalicious(Context context) {
			BrowserTrackingHelper.trackBlockPageShown(context, "malicious", "plugin_chrome");
		}

		@Override
		void trackSafeBankingToast(Context context) {
			BrowserTrackingHelper.trackBlockPageShown(context, "safebankingtoast", "plugin_chrome");
		}
	}

	/**
	 * The constructor turns a null title into "", so title is never null after construction.
	 * Chrome's processItem relies on equals and hashCode when it checks the item list for
	 * duplicates.
	 */
	static final class HistoryItem {
		final String url;
		final String title;
		final long date;

		HistoryItem(String url, String title, long date) {
			if (title == null)
				title = "";
			this.url = url;
			this.title = title;
			this.date = date;
		}

		@Override
		public final String toString() {
			return String.format("url(%s) title(%s) date(%d)", url, title, date).toString();
		}

		@Override
		public final int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (date ^ (date >>> 32));
			result = prime * result + ((title == null) ? 0 : title.hashCode());
			result = prime * result + ((url == null) ? 0 : url.hashCode());
			return result;
		}

		@Override
		public final boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			HistoryItem other = (HistoryItem) obj;
			if (date != other.date)
				return false;
			if (title == null) {
				if (other.title != null)
					return false;
			} else if (!title.equals(other.title))
				return false;
			if (url == null) {
				if (other.url != null)
					return false;
			} else if (!url.equals(other.url))
				return false;
			return true;
		}
	}

	/**
	 * Unknown numbers fall through to slot 0, the default browser. Returns null when there is no
	 * default browser or Chrome is disabled, and callers leave the slot empty.
	 */
	static BrowserItem create(Context context, int number) {
		SupportedBrowser browser = null;
		switch (number) {
		default:
		case 0:
			String defaultBrowser = PackageUtility.getDefaultBrowserPackage(context);
			if (defaultBrowser != null) {
				if ("com.sec.android.app.sbrowser".equals(defaultBrowser)) {
					browser = new BrowserSamsung();
				} else {
					browser = new BrowserAosp(context, "com.google.android.browser".equals(defaultBrowser) ? "com.google.android.browser"
							: "com.android.browser");
				}
			}
			break;
		case 1:
			if (DeviceInformation.isPackageEnabled(context, "com.android.chrome")) {
				int chromeVersion = DeviceInformation.getPackageVersionCode(context, "com.android.chrome");
				// A known version code below 2164000 reads history from the bookmarks URI. Zero or
				// a negative value, or anything newer, uses the history URI.
				String newChromeHistoryPath = (chromeVersion < 2164000 && chromeVersion > 0) ? "content://com.android.chrome.browser/bookmarks"
						: "content://com.android.chrome.browser/history";
				browser = new BrowserChrome(newChromeHistoryPath);
			}
			break;
		}
		return browser != null ? new BrowserItem(browser) : null;
	}

	final BrowserItem.SupportedBrowser browser;

	private BrowserItem(BrowserItem.SupportedBrowser browser) {
		this.browser = browser;
	}
}
