/*
 * Defines a fixed table of settings that maps each integer key to a stored name and a default
 * string value, and offers lookups over it. InfoXmlKey holds the integer keys, and its count is
 * read from the table size. Callers walk the table by index with getKeyAt, then read a key's name
 * or default value, or build a name-to-key map in one pass. The database upgrade uses this table
 * to translate stored names back into integer keys.
 */
package com.telteno.ms.settings;

import android.util.SparseArray;

import java.util.HashMap;

public class InfoXmlData {

	/**
	 * Immutable pair of the stored setting name and the default value used for one key.
	 */
	static class InfoXmlDataItem {
		private final String name;
		private final String value;

		public InfoXmlDataItem(final String name, final String value) {
			this.name = name;
			this.value = value;
		}
	}

	/**
	 * Filled once by the instance initializer of an anonymous SparseArray subclass and never
	 * changed afterwards. SparseArray keeps its keys sorted, so index order matches ascending key
	 * order no matter what order the put calls use.
	 */
	private static final SparseArray<InfoXmlDataItem> items = new SparseArray<InfoXmlDataItem>() {
		{
			put(InfoXmlKey.AVU_LICENSE_STATE, new InfoXmlDataItem("avupdate_product_license_information_servicestate", "5"));
			put(InfoXmlKey.AVU_LICENSE_SERVICE_WARNING, new InfoXmlDataItem("avupdate_product_license_information_servicewarningnotification", "6"));
			put(InfoXmlKey.AVU_LICENSE_SERVICE_CRITICAL, new InfoXmlDataItem("avupdate_product_license_information_servicecriticalwarningnotification", "3"));
			put(InfoXmlKey.AVU_LICENSE_TICKET_NUMBER, new InfoXmlDataItem("avupdate_product_license_information_ticketnumber", ""));
			put(InfoXmlKey.AVU_LICENSE_PURCHASE_URL, new InfoXmlDataItem("avupdate_product_license_information_purchaseurl", ""));
			put(InfoXmlKey.AVU_SOFTWARE_VERSION, new InfoXmlDataItem("avupdate_product_software_version", ""));
			put(InfoXmlKey.AVU_SOFTWARE_SIZE, new InfoXmlDataItem("avupdate_product_software_size", "0"));
			put(InfoXmlKey.AVU_LICENSE_SMSACT, new InfoXmlDataItem("avupdate_product_license_information_smsact", ""));
			put(InfoXmlKey.AVU_LICENSE_ACTNBR, new InfoXmlDataItem("avupdate_product_license_information_actnbr", ""));
			put(InfoXmlKey.AVU_LICENSE_KEY, new InfoXmlDataItem("avupdate_product_license_information_key", ""));
			put(InfoXmlKey.AVU_LICENSE_ACCEPTANCE, new InfoXmlDataItem("avupdate_product_license_information_acceptance", ""));
			put(InfoXmlKey.AVU_SUBSCRIPTION_EXPIRES, new InfoXmlDataItem("avupdate_product_subscriptionexpires", ""));
			put(InfoXmlKey.AVU_SOFTWARE_FORCED, new InfoXmlDataItem("avupdate_product_software_forced", "0"));
			put(InfoXmlKey.SERVICE_PROMO_VERSION, new InfoXmlDataItem("avupdate_services_promotionmessaging_version", ""));
			put(InfoXmlKey.SERVICE_AT_RESPONSE_KEYWORD, new InfoXmlDataItem("avupdate_services_anti-theft_response_keyword", ""));
			put(InfoXmlKey.SERVICE_LICENSE_SERVICENBR, new InfoXmlDataItem("avupdate_product_license_information_servicenbr", ""));
			put(InfoXmlKey.SERVICE_AT_RESPONSE_RESPONSE, new InfoXmlDataItem("avupdate_services_anti-theft_response_responseurl", ""));
			put(InfoXmlKey.SERVICE_REMOTE_SETTINGS_DOWNLOAD_URL, new InfoXmlDataItem("avupdate_services_remote_settings_download_url", ""));
			put(InfoXmlKey.SERVICE_REMOTE_SETTINGS_RESPONSE_URL, new InfoXmlDataItem("avupdate_services_remote_settings_response_url", ""));
			put(InfoXmlKey.SERVICE_REMOTE_SETTINGS_FILE_VERSION, new InfoXmlDataItem("avupdate_services_remote_settings_file_version", ""));
			put(InfoXmlKey.SERVICE_GCM_REGISTER_URL, new InfoXmlDataItem("avupdate_services_gc_messaging_gcm_register_url", ""));
			put(InfoXmlKey.SERVICE_GCM_SENDER_ID, new InfoXmlDataItem("avupdate_services_gc_messaging_gcm_sender_id", ""));
            put(InfoXmlKey.SERVICE_GCM_IS_KEY_REGISTERED, new InfoXmlDataItem("avupdate_services_gc_messaging_gcm_key_registered", "1"));
			put(InfoXmlKey.SERVICE_AT_RESET_URL, new InfoXmlDataItem("avupdate_services_anti-theft_response_reseturl", ""));
		}
	};

	/**
	 * The keys are not contiguous (for example 2 is followed by 5, and 13 by 18), so a key is not
	 * the same as its index in the table. A new key needs both a constant here and a matching put
	 * in items, or it will have no name or default.
	 */
	public static class InfoXmlKey {
		public static final int AVU_LICENSE_STATE = 0;
		public static final int AVU_LICENSE_SERVICE_WARNING = 1;
		public static final int AVU_LICENSE_SERVICE_CRITICAL = 2;
		public static final int AVU_LICENSE_TICKET_NUMBER = 5;
		public static final int AVU_LICENSE_PURCHASE_URL = 6;
		public static final int AVU_SOFTWARE_VERSION = 9;
		public static final int AVU_SOFTWARE_SIZE = 10;
		public static final int AVU_LICENSE_SMSACT = 11;
		public static final int AVU_LICENSE_ACTNBR = 12;
		public static final int AVU_LICENSE_KEY = 13;
		public static final int AVU_LICENSE_ACCEPTANCE = 18;
		public static final int AVU_SUBSCRIPTION_EXPIRES = 19;
		public static final int AVU_SOFTWARE_FORCED = 21;
		public static final int SERVICE_PROMO_VERSION = 22;
		public static final int SERVICE_AT_RESPONSE_KEYWORD = 24;
		public static final int SERVICE_LICENSE_SERVICENBR = 25;
		public static final int SERVICE_AT_RESPONSE_RESPONSE = 26;
		public static final int SERVICE_REMOTE_SETTINGS_DOWNLOAD_URL = 27;
		public static final int SERVICE_REMOTE_SETTINGS_RESPONSE_URL = 28;
		public static final int SERVICE_REMOTE_SETTINGS_FILE_VERSION = 29;
		public static final int SERVICE_GCM_REGISTER_URL = 30;
		public static final int SERVICE_GCM_SENDER_ID = 31;
		public static final int SERVICE_AT_RESET_URL = 32;
        public static final int SERVICE_GCM_IS_KEY_REGISTERED = 33;
        /**
         * This is not a compile-time constant, so reading it makes InfoXmlData initialize first,
         * and items is already filled when size() runs. With the 24 entries put above, count is
         * 24.
         */
        public static final int count = items.size();
	}

	/**
	 * Maps a table index from 0 to count - 1 to its key in ascending order. For example, index 0
	 * gives 0 (AVU_LICENSE_STATE) and index 3 gives 5 (AVU_LICENSE_TICKET_NUMBER).
	 */
	public static int getKeyAt(final int i) {
		if (i >= 0 && i < items.size()) {
			return items.keyAt(i);
		}
		return items.keyAt(i);
	}

	/**
	 * SparseArray.get returns null for a key that is not in the table, so an unknown key throws
	 * NullPointerException here instead of returning null.
	 */
	public static String getKeyName(final int key) {
		return items.get(key).name;
	}

	/**
	 * Builds the reverse lookup from stored name to Integer key on each call, so edits to the
	 * returned map do not affect the table.
	 */
	public static HashMap getNameToKeyMap() {
		final HashMap ntk = new HashMap();
		for (int i = 0; i < items.size(); i++) {
			final int key = items.keyAt(i);
			ntk.put(items.get(key).name, key);
		}
		ntk.size();
		items.size();
		return ntk;
	}

	/**
	 * Gives the default as a string. For example, AVU_SOFTWARE_SIZE gives "0" and
	 * AVU_LICENSE_TICKET_NUMBER gives "". An unknown key throws NullPointerException, as in
	 * getKeyName.
	 */
	public static String getDefaultValue(final int key) {
		return items.get(key).value;
	}
}
