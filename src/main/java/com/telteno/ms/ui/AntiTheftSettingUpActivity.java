package com.telteno.ms.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telteno.antitheft.DeviceAdministrator;
import com.telteno.antitheft.MasterPasswordChanger;
import com.telteno.ms.R;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.tracking.TrackableActivity;

/**
 * Setup wizard. Extra "wizard.extra_type" 0 sets up anti-theft: security code, device
 * administrator, then trusted number and e-mail. 1 sets up parental control: security code and
 * device administrator. A code already set skips the first step. Returns RESULT_OK once every
 * step is done.
 */
public class AntiTheftSettingUpActivity extends TrackableActivity implements View.OnClickListener
{
	private final int stepSecurityCode = 0;
	private final int stepDeviceAdmin = 1;
	private final int stepTrustedNumber = 2;
	private final int adminRequestCode = 1;
	private final String stepKey = "wizard.step";

	private int wizardType;
	private int step;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.at_setting_up);
		wizardType = getIntent().getIntExtra("wizard.extra_type", 0);
		TextView passwordHint = (TextView) findViewById(R.id.lockscreen_password_hint);
		passwordHint.setText(getString(R.string.lockscreen_secure_change_password_hint,
				MasterPasswordChanger.getMinPasswordLength(getResources().getBoolean(R.bool.is_four_digit_password))));
		findViewById(R.id.setting_up_next).setOnClickListener(this);

		if (savedInstanceState != null)
			step = savedInstanceState.getInt(stepKey);
		else
			step = FSMSPasswordUtility.hasPassword() ? stepDeviceAdmin : stepSecurityCode;
		showStep();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(stepKey, step);
	}

	private void showStep()
	{
		findViewById(R.id.setting_up_security_code_section).setVisibility(step == stepSecurityCode ? View.VISIBLE : View.GONE);
		findViewById(R.id.setting_up_device_admin_section).setVisibility(step == stepDeviceAdmin ? View.VISIBLE : View.GONE);
		findViewById(R.id.setting_up_trusted_number_section).setVisibility(step == stepTrustedNumber ? View.VISIBLE : View.GONE);
		// The trusted number and e-mail are saved when the wizard closes from their step.
		TrustedNumberFragment trustedNumberFragment = (TrustedNumberFragment) getSupportFragmentManager()
				.findFragmentById(R.id.setting_up_trusted_number);
		trustedNumberFragment.saveToDb = step == stepTrustedNumber;
	}

	private void nextStep()
	{
		if (step == stepDeviceAdmin && wizardType == 1 || step == stepTrustedNumber)
		{
			setResult(Activity.RESULT_OK);
			finish();
			return;
		}
		step++;
		showStep();
	}

	@Override
	public void onClick(View view)
	{
		switch (step)
		{
		case stepSecurityCode:
			SecurityCodeFragment codeFragment = (SecurityCodeFragment) getSupportFragmentManager()
					.findFragmentById(R.id.setting_up_security_code);
			if (codeFragment.submit())
				nextStep();
			break;
		case stepDeviceAdmin:
			if (DeviceAdministrator.getInstance().isAdminActiveAndValid())
				nextStep();
			else
				DeviceAdministrator.getInstance().requestAdminActivation(this, adminRequestCode, true, 1);
			break;
		default:
			nextStep();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == adminRequestCode && step == stepDeviceAdmin
				&& DeviceAdministrator.getInstance().isAdminActiveAndValid())
			nextStep();
	}
}
