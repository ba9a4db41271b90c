/*
 * Base activity that reports its resume and pause to TrackingHelper. When the theme's action bar
 * style is the compatibility style, it puts a custom logo view into the action bar and makes the
 * home button close the activity.
 */
package com.telteno.ms.tracking;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.telteno.ms.R;

/**
 * An abstract activity that catch lifecycle events to pass to tracking helper.
 */
public abstract class TrackableActivity extends FragmentActivity {
    @Override
    public void onResume() {
        super.onResume();
        // Reported after super.onResume. DataPipelineTracker casts this argument to Activity, so
        // it must stay the activity itself.
        TrackingHelper.getInstance().handleEvent(0, this);
    }

    @Override
    public void onPause() {
        // Reported before super.onPause, the mirror of the resume order.
        TrackingHelper.getInstance().handleEvent(1, this);
        super.onPause();
    }

    @Override
    public void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        TypedValue value = new TypedValue();

        final boolean result = this.getTheme()
                .resolveAttribute(android.R.attr.actionBarStyle, value, true);

        // The custom bar is set up only when the attribute resolves to a reference equal to
        // styleForActionBarCompatibility; any other theme keeps its default bar.
        if (result && value.type == TypedValue.TYPE_REFERENCE) {
            if (value.data == R.style.styleForActionBarCompatibility) {
                final ActionBar bar = this.getActionBar();
                // getActionBar returns null for windows without an action bar, and then nothing is
                // changed.
                if (bar != null) {
                    final LayoutInflater inflator =
                            (LayoutInflater) this
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final View v =
                            inflator.inflate(R.layout.action_bar_logo_layout, null);
                    final ActionBar.LayoutParams params =
                            new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                                    ActionBar.LayoutParams.WRAP_CONTENT, Gravity.LEFT);
                    bar.setCustomView(v, params);
                    bar.setDisplayHomeAsUpEnabled(true);
                    bar.setDisplayShowHomeEnabled(true);
                    bar.setHomeButtonEnabled(true);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home/up button just finishes this activity; it does not navigate to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
