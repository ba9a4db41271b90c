package com.telteno.activitymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.telteno.applicationcontrol.IApplicationControl.AccessMode;
import com.telteno.core.RuntimeEngine;
import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.ms.accessibility.FsAccessibilityService;
import com.telteno.ms.ui.IconCheckBoxListAdapter.AppControlListItem;
import com.telteno.ms.ui.ParentalControlApplicationListActivity;
import com.telteno.ms.ui.PasswordVerificationActivity;
import com.telteno.parentalcontrol.PcSeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * An application blocked in the list is replaced by the block screen (PasswordVerificationActivity)
 * when the accessibility service reports it in front; an allowed one is left alone. On the block
 * screen's question, "Allow always" with the code allows it and Cancel does not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppBlockingJobTest {

    @Test
    public void appBlockedInTheListIsReplacedByTheBlockScreenAndAnAllowedAppIsLeftAlone() throws Exception {
        Application app = PcSeed.enable();
        ParentalControlApplicationListActivity listScreen =
                Robolectric.buildActivity(ParentalControlApplicationListActivity.class).setup().get();
        Screens.settle();
        ListView list = (ListView) listScreen.findViewById(R.id.pcrbps_list);
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof AppControlListItem && PcSeed.GAME.equals(((AppControlListItem) item).packageName)) {
                row = i;
            }
        }
        list.performItemClick(list.getChildAt(row), row, row);
        Screens.save(listScreen, "pc-application-list");
        assertEquals(AccessMode.BlockAlways, RuntimeEngine.getInstance().getApplicationControl().getAccessMode(PcSeed.GAME));

        FsAccessibilityService accessibility = Interception.startWithAccessibility(app);
        Intent blockScreen = Interception.comesToFront(app, accessibility, PcSeed.GAME);
        assertEquals(PasswordVerificationActivity.class.getName(), blockScreen.getComponent().getClassName());
        assertEquals(PcSeed.GAME, blockScreen.getStringExtra("com.telteno.activitymonitor.extra.BLOCKED_APP_NAME"));
        assertNull(Interception.comesToFront(app, accessibility, PcSeed.READER));

        // the block screen asks whether to allow the game always: Cancel leaves it blocked
        Robolectric.buildActivity(PasswordVerificationActivity.class, blockScreen).setup();
        Screens.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.settle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("telteno.CustomBroadcastIntent.password_verification_fail", sent.get(sent.size() - 1).getAction());
        assertEquals(AccessMode.BlockAlways, RuntimeEngine.getInstance().getApplicationControl().getAccessMode(PcSeed.GAME));
        // "Allow always" asks for the code, allows the game always and starts it again
        blockScreen = Interception.comesToFront(app, accessibility, PcSeed.GAME);
        PasswordVerificationActivity gate = Robolectric.buildActivity(PasswordVerificationActivity.class, blockScreen).setup().get();
        Screens.settle();
        Screens.save(gate, "pc-block-question");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle();
        PcSeed.enterInDialog(PcSeed.CODE);
        assertEquals(AccessMode.AllowAlways, RuntimeEngine.getInstance().getApplicationControl().getAccessMode(PcSeed.GAME));
        assertEquals(PcSeed.GAME, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertNull(Interception.comesToFront(app, accessibility, PcSeed.GAME));
    }
}
