/*
 * Lets the user change the security code: it shows a minimum-length hint and, when the activate
 * button is pressed, hands validation to the SecurityCodeFragment in its layout, closing with
 * RESULT_OK only if the fragment accepts the input.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.antitheft.MasterPasswordChanger;
import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;

public class SecurityCodeChangeActivity
	extends TrackableActivity
	implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiHelper.lockOrientationOnSmallScreen(this);
		setContentView(R.layout.lockscreen_secure_start);
		TextView passwordHint = (TextView) findViewById(R.id.lockscreen_password_hint);
		if (passwordHint != null) {
			// The minimum length depends on whether the build uses four-digit codes.
			passwordHint
				.setText(getString(
					R.string.lockscreen_secure_change_password_hint,
					MasterPasswordChanger.getMinPasswordLength(getResources()
						.getBoolean(R.bool.is_four_digit_password))));
		}
		findViewById(R.id.activate_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		final SecurityCodeFragment fragment = (SecurityCodeFragment) getSupportFragmentManager()
			.findFragmentById(R.id.security_code_change_fragment);
		// On failure the activity stays open, and the fragment has already moved focus or shown
		// the error.
		if (fragment.submit()) {
			Toast
				.makeText(this, R.string.lockscreen_secure_change_password_success,
					Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		}
	}
}
