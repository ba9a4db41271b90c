package com.mimeren.browser.addons;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the host browser's add-on SDK screen that an add-on's launcher activity extends.
 * Outside the host browser no add-on screen is shown: ˋ() answers that the launch did not come
 * from the browser's add-on screen, so the subclass goes on by itself and ˊ() is never called.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** Whether the launch came from the host browser's add-on screen. */
    protected boolean ˋ() {
        return false;
    }

    /** Called back by the add-on screen when the user goes on into the add-on. */
    protected void ˊ() {
    }
}
