package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.telteno.ms.tracking.TrackingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtectionStatisticsJobTest {

    private static String shownText(ProtectionStatisticsActivity screen, int id) throws InterruptedException {
        TextView view = null;
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            android.support.v4.app.Fragment dialog =
                    screen.getSupportFragmentManager().findFragmentByTag("protection_statistic_dialog");
            if (dialog != null && dialog.getView() != null) {
                view = (TextView) dialog.getView().findViewById(id);
                if (view.getText().length() > 0) {
                    break;
                }
            }
        }
        return view.getText().toString();
    }

    private static int countIn(String text) {
        return Integer.parseInt(text.replaceAll("[^0-9]", ""));
    }

    @Test
    public void blockedPagesCountedLocallyShowInTheChartTexts() throws Exception {
        ProtectionStatisticsActivity before = Robolectric.buildActivity(ProtectionStatisticsActivity.class).setup().get();
        int blockedBefore = countIn(shownText(before, R.id.browsingWarnings));

        // a block page shown anywhere is event 11, counted by the local tracker
        TrackingHelper.getInstance().trackEvent(11, "malicious", "fs_browser");
        TrackingHelper.getInstance().trackEvent(11, "malicious", "plugin_chrome");
        Thread.sleep(300);

        ProtectionStatisticsActivity after = Robolectric.buildActivity(ProtectionStatisticsActivity.class).setup().get();
        assertEquals(blockedBefore + 2, countIn(shownText(after, R.id.browsingWarnings)));
    }
}
