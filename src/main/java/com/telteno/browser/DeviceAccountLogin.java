package com.telteno.browser;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;

/**
 * Automatic sign-in that a page asked for: the device accounts of the realm's type, the state of
 * the token request (0 idle, 1 failed, 2 running) and, once a token arrives, the sign-in URL loaded
 * in the tab.
 */
public class DeviceAccountLogin implements AccountManagerCallback<Bundle> {
	public interface AutoLoginCallback {
		void onLoginComplete();
	}

	final Tab tab;
	final Activity activity;
	final AccountManager accountManager;
	final Account[] accounts;
	final String authTokenType;
	int state;
	AutoLoginCallback callback;

	DeviceAccountLogin(Activity activity, Tab tab, String realm, String args) {
		this.activity = activity;
		this.tab = tab;
		this.accountManager = AccountManager.get(activity);
		this.accounts = accountManager.getAccountsByType(realm);
		this.authTokenType = "weblogin:" + args;
	}

	final String[] getAccountNames() {
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}
		return names;
	}

	@Override
	public void run(AccountManagerFuture<Bundle> future) {
		String url = null;
		try {
			url = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
		} catch (Exception e) {
		}
		if (url == null) {
			state = 1;
			if (callback != null) {
				callback.onLoginComplete();
			}
			return;
		}
		state = 0;
		tab.deviceAccountLogin = null;
		tab.loadUrl(url);
		if (callback != null) {
			callback.onLoginComplete();
		}
	}
}
