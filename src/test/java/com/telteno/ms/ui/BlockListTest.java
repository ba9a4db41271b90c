package com.telteno.ms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.telteno.antispam.Blacklist;
import com.telteno.antispam.CallBlockerOn;
import com.telteno.ms.R;
import com.telteno.ms.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The block list screen: a typed number (its spaces left out) and one picked from the call log are
 * blocked, a malformed one is refused, a long-pressed entry is removed, and the list is the same
 * after a restart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlockListTest {
    @Test
    public void numbersAreAddedTypedAndFromTheCallLogAndRemovedAndTheListKeepsThem() throws Exception {
        Application app = CallBlockerOn.start();
        ActivityController<BlockListActivity> controller = Robolectric.buildActivity(BlockListActivity.class).setup();
        BlockListActivity screen = controller.get();
        Screens.settle();
        EditText number = (EditText) screen.findViewById(R.id.et_block_list_number);

        for (String refused : new String[] {"", "*#06#"}) {
            number.setText(refused);
            screen.findViewById(R.id.btn_block_list_add_number).performClick();
            assertEquals(app.getString(R.string.block_list_invalid_number), ShadowToast.getTextOfLatestToast());
        }
        // typed as a user spaces it
        number.setText("+358 40 765 4321");
        screen.findViewById(R.id.btn_block_list_add_number).performClick();
        assertEquals("", number.getText().toString());

        screen.findViewById(R.id.btn_block_list_add_call_log).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(CallLogActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("name", "Mallory").putExtra("phone", "0501112222"));
        Screens.settle();
        assertTrue(Blacklist.isBlocked("+358501112222"));
        List<String> texts = Screens.texts(screen);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Pest", "+358407654321", "Mallory", "0501112222")));
        Screens.save(screen, "block-list");

        // a long press on Mallory and Delete, as the list's context menu offers it
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        int mallory = 0;
        // rows are _id, c0 number, c1 name, ...
        while (!"Mallory".equals(((Cursor) list.getItemAtPosition(mallory)).getString(2))) {
            mallory++;
        }
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, mallory, 0);
        BlockListFragment fragment = (BlockListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.block_list_fragment);
        fragment.onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        Screens.settle();
        assertEquals(2, list.getCount());

        controller.pause().stop().destroy();
        BlockListActivity again = Robolectric.buildActivity(BlockListActivity.class).setup().get();
        Screens.settle();
        texts = Screens.texts(again);
        assertTrue(texts.containsAll(Arrays.asList("Pest", "+358407654321")));
        assertFalse(texts.contains("Mallory"));
    }
}
