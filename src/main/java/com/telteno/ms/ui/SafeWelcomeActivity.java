/*
 * Welcome screen offering three choices: create an account, log in, or skip. The first two start
 * SafeloginActivity for a result with request code 1, and this screen finishes once that result is
 * 1. Skip replaces the whole task with WelcomeScreenActivity. The skip link is offered only when
 * the configured terms-of-use URL is one of the listed ones.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telteno.common.BuildConfiguration;
import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.Arrays;
import java.util.List;

public class SafeWelcomeActivity extends TrackableActivity implements View.OnClickListener {
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String currentURL = BuildConfiguration.getInstance().resources.getString(R.string.config_safe_services_center_uuid);
        setContentView(R.layout.activity_safe_welcome);
        
        UiHelper.lockOrientationOnSmallScreen(this);
        
        findViewById(R.id.safe_welcome_button_create_account).setOnClickListener(this);
        findViewById(R.id.safe_welcome_button_login).setOnClickListener(this);
        final TextView skipButton = (TextView) findViewById(R.id.safe_welcome_button_skip);
        List<String> allURLs =  Arrays.asList(getResources().getStringArray(R.array.safe_terms_of_use_urls));
        
        // The skip link is hidden unless the configured terms-of-use URL is in the resource array;
        // an empty array therefore always hides it.
        if (!allURLs.contains(getString(R.string.config_safe_tou_url))) {
            skipButton.setVisibility(View.GONE);
        } else {
            skipButton.setOnClickListener(this);
            // OR-ing the flag keeps the view's existing paint flags and adds an underline.
            skipButton.setPaintFlags(skipButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        UiHelper.applyReducedLineSpacingStyle(this, findViewById(R.id.safe_welcome_paragraph_1_view),
                findViewById(R.id.safe_welcome_paragraph_2_view), false);
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v) {
        int id = v.getId();
        Intent intent = new Intent();
        if (id == R.id.safe_welcome_button_create_account || id == R.id.safe_welcome_button_login) {
            intent.setClass(getApplicationContext(), SafeloginActivity.class);
            // Both buttons open the same login screen; this flag tells it whether to ask for the
            // create-account view.
            intent.putExtra("safe.create.account", id == R.id.safe_welcome_button_create_account);
            // False means pressing back on the login screen does not open the main activity.
            intent.putExtra("safe.start.main.on.back", false);
            startActivityForResult(intent, 1);

            TrackingHelper.getInstance().track(34, (id == R.id.safe_welcome_button_create_account)? "create_account" : "login");
        } else {
            intent.setClass(getApplicationContext(), WelcomeScreenActivity.class);
            // NEW_TASK with CLEAR_TASK removes this screen and everything beneath it, so back
            // cannot return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            TrackingHelper.getInstance().track(34, "skip");
            startActivity(intent);
            finish();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // SafeloginActivity sets result 1 only after an activation code is saved; any other
        // result, such as leaving with back, keeps this screen open.
        if (requestCode == 1 && resultCode == 1) {
            finish();
        }
    }
}
