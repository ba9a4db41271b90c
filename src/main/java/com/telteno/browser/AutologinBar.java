/*
 * Bar offering a device-account auto-login for a tab. showTab takes the tab's DeviceAccountLogin,
 * fills the spinner with account names and sets the widgets from login.state (0 idle, 1 status
 * shown, 2 token request running). The login button starts an AccountManager token request and
 * marks the state as running, and onLoginComplete re-enables the controls. Cancel detaches the
 * login from the tab and hides the bar. setTitleBar must be called before showTab or any click.
 */
package com.telteno.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

public class AutologinBar extends LinearLayout implements View.OnClickListener, DeviceAccountLogin.AutoLoginCallback {

	 private Spinner accountSpinner;
	 private ArrayAdapter<String> accountAdapter;
	 private TextView statusText;
	 private ProgressBar progressBar;
	 private Button loginButton;
	 private View cancelButton;
	 private DeviceAccountLogin login;
	 
	public AutologinBar(Context context) {
		super(context);
	}

	public AutologinBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutologinBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The child views are looked up once here, and showTab, onClick and onLoginComplete depend on
	 * them.
	 */
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		accountSpinner = (Spinner)findViewById(R.id.account);
		
		loginButton = (Button)findViewById(R.id.login);		
		loginButton.setOnClickListener(this);
		
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		
		statusText = (TextView)findViewById(R.id.status);
		
		cancelButton = findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
	}
	
	private TitleBar titleBar;
	
	public void setTitleBar(TitleBar titleBar) {
		this.titleBar = titleBar;
	}

	public void onClick(View view) {
		if (cancelButton == view) {
			if (login != null) {
				// Clearing the tab's reference makes a later showTab for this tab hide the bar
				// instead of showing it again.
				login.tab.deviceAccountLogin = null;
				login = null;
			}
			
			titleBar.hideAutoLogin(true);
		} else if (loginButton == view) {
			if (login != null) {
				accountSpinner.setEnabled(false);
				loginButton.setEnabled(false);
				progressBar.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.GONE);
				// The spinner position indexes login.accounts directly, so getAccountNames must
				// list the names in the same order.
				int position = accountSpinner.getSelectedItemPosition();
				// state 2: token request running, result comes back to this bar
				login.state = 2;
				login.callback = this;
				// login itself is the AccountManager callback. With a null handler, AccountManager
				// delivers the result on the main thread.
				login.accountManager.getAuthToken(login.accounts[position], login.authTokenType, null, login.activity, login, null);
			}
		}
	}
	
	public final void showTab(Tab tab, boolean animate) {
		DeviceAccountLogin login = tab.deviceAccountLogin;
		if (login != null) {
			this.login = login;
			
			// The Holo Light wrapper styles the spinner's item and drop-down layouts.
			Context context = new ContextThemeWrapper(mContext, android.R.style.Theme_Holo_Light);
			accountAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, login.getAccountNames());
			accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			accountSpinner.setAdapter(accountAdapter);
			accountSpinner.setSelection(0);
			accountSpinner.setEnabled(true);
			
			loginButton.setEnabled(true);
			// The controls are reset to the idle look first, and the switch then changes only what
			// differs for states 1 and 2.
			progressBar.setVisibility(View.INVISIBLE);
			statusText.setVisibility(View.GONE);
			
			switch(login.state) {
				case 0:
					break;
				case 1:
					progressBar.setVisibility(View.INVISIBLE);
					statusText.setVisibility(View.VISIBLE);
					break;
				case 2:
					accountSpinner.setEnabled(false);
					loginButton.setEnabled(false);
					progressBar.setVisibility(View.VISIBLE);
					break;
				// Any state other than 0, 1 or 2 is a programming error.
				default:
					throw new IllegalStateException();
			}
			
			titleBar.showAutoLogin(animate);						
		} else {
			titleBar.hideAutoLogin(animate);
		}
	}

	@Override
	public final void onLoginComplete() {
		// The status text is shown and the controls are unlocked so the user can pick another
		// account.
		accountSpinner.setEnabled(true);
		loginButton.setEnabled(true);
		progressBar.setVisibility(View.INVISIBLE);
		statusText.setVisibility(View.VISIBLE);
	}
}
