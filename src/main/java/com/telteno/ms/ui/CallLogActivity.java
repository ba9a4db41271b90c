/*
 * Hosts the call log screen by inflating its layout and locks the orientation on small screens.
 */
package com.telteno.ms.ui;

import android.os.Bundle;

import com.telteno.ms.tracking.TrackableActivity;

public class CallLogActivity extends TrackableActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.call_log);

        UiHelper.lockOrientationOnSmallScreen(this);
    }
}
