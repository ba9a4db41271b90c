/*
 * Shows a merged history of blocked calls and messages. Both logs are read through the content
 * resolver, combined into one list, sorted newest first and cut to the newest maxItems entries,
 * then handed to BlockHistoryListAdapter. Every refresh goes through message 1 on the activity's
 * Handler. That message is sent on each resume and whenever the content observer fires for either
 * log while the activity is started, so the list is rebuilt on the handler's thread. A local
 * broadcast reporting that handled remote settings changed something ends the activity with result
 * code 12. Observers are registered in onStart and the receiver in onResume, and both are removed
 * in onStop.
 */
package com.telteno.ms.ui;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telteno.antispam.CallSmsLog;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackableActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BlockHistoryActivity extends TrackableActivity implements Handler.Callback {
    /**
     * Column order sets the cursor indexes the loaders read: 0 is the label, 1 the phone number
     * and 2 the date. The call projection adds index 3 for the call type.
     */
    private static final String[] smsProjection = {"c1", "c0", "c2"};
    private static final String[] callProjection = {"c1", "c0", "c2", "c3"};
    /**
     * Upper bound on the rows shown after both logs are merged.
     */
    private final int maxItems = 100;
    private ListView listView = null;
    private TextView emptyView = null;
    private ContentResolver contentResolver = null;
    private Handler handler = null;
    private CallMessageLogContentObserver contentObserver = null;

    /**
     * Turns any change under the observed log URIs into a refresh message, so call and message
     * notifications share one path.
     */
    private final class CallMessageLogContentObserver extends ContentObserver {
        private BlockHistoryActivity activity = null;

        public CallMessageLogContentObserver(Handler handler) {
            super(handler);

            this.activity = BlockHistoryActivity.this;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Posting instead of refreshing directly keeps refreshList on the handler's thread.
            activity.handler.sendEmptyMessage(1);
        }
    }

    // Sorts the newest entries first.
    private static final class LogTimeComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            BlockHistoryListItem lhsLogItem = (BlockHistoryListItem) lhs;
            BlockHistoryListItem rhsLogItem = (BlockHistoryListItem) rhs;

            if (lhsLogItem.date == rhsLogItem.date) {
                return 0;
            }

            // Example: comparing dates 2000 and 1000 returns -1, which places the larger timestamp
            // first.
            return (lhsLogItem.date < rhsLogItem.date) ? 1 : -1;
        }
    }

    private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction().equals("rss.bc_remote_settings_handled")) {
                    Bundle extras = intent.getExtras();
                    // A missing extras bundle counts as no change, so the activity stays open.
                    boolean changesHappened = (extras != null) ? extras.getBoolean("rss.bc_extra_changes_happened", false) : false;

                    if (changesHappened) {
                        // Result code 12 is set before finish so the calling activity receives it.
                        BlockHistoryActivity.this.setResult(12);
                        finish();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.block_history);

        UiHelper.lockOrientationOnSmallScreen(this);
        // Handler(this) binds to the looper of the thread running onCreate and routes messages to
        // handleMessage. The observer is built on this handler, so change callbacks are delivered
        // there too.
        this.handler = new Handler(this);
        this.contentObserver = new CallMessageLogContentObserver(this.handler);
        this.contentResolver = getContentResolver();
        this.listView = (ListView) findViewById(R.id.lv_block_history);
        this.emptyView = (TextView) findViewById(R.id.tv_empty_block_history);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // notifyForDescendants is true, so a change to any URI beneath either log's content URI
        // also triggers a refresh.
        this.contentResolver.registerContentObserver(CallSmsLog.Call.contentUri, true, this.contentObserver);
        this.contentResolver.registerContentObserver(CallSmsLog.Sms.contentUri, true, this.contentObserver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing on every resume picks up changes made while the observers were unregistered
        // after onStop.
        this.handler.sendEmptyMessage(1);
        LocalBroadcastManager.getInstance(MobileSecurityApplication.getInstance()).registerReceiver(this.changeReceiver,
                    new IntentFilter("rss.bc_remote_settings_handled"));
    }

    @Override
    protected void onStop() {
        // One unregister call removes the observer from both URIs it was registered on.
        this.contentResolver.unregisterContentObserver(this.contentObserver);
        LocalBroadcastManager.getInstance(MobileSecurityApplication.getInstance()).unregisterReceiver(this.changeReceiver);

        super.onStop();
    }

    /**
     * Rebuilds the whole list from scratch each time instead of patching the adapter. It is
     * synchronized so two refreshes cannot interleave their view updates.
     */
    private synchronized void refreshList() {
        ArrayList<BlockHistoryListItem> items = new ArrayList<BlockHistoryListItem>();

        loadCallLog(items);
        loadSmsLog(items);

        if (!items.isEmpty()) {
            Collections.sort(items, new LogTimeComparator());

            int itemCount = items.size();
            // Example: 70 calls and 50 messages give 120 items. After sorting, clearing
            // subList(100, 120) drops the 20 oldest and keeps 100.
            if (itemCount > this.maxItems) {
                items.subList(this.maxItems, itemCount).clear();
            }

            this.listView.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.GONE);

            // Each refresh creates a new adapter that replaces the previous one and its list.
            this.listView.setAdapter(new BlockHistoryListAdapter(this, items));
        } else {
            this.listView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
        }
    }

    private void loadCallLog(ArrayList<BlockHistoryListItem> list) {
        Cursor cur = null;

        try {
            // Reads every row of the call log with no selection, ordered by c2, the column read as
            // the date.
            cur = this.contentResolver.query(CallSmsLog.Call.contentUri, callProjection, null, null, "c2 DESC");

            // A null cursor or an empty result adds nothing. The finally block closes the cursor
            // even if reading a row throws.
            if ((cur != null) && cur.moveToFirst()) {
                do {
                    String label = cur.getString(0);
                    String phoneNumber = cur.getString(1);
                    long date = cur.getLong(2);
                    int type = cur.getInt(3);

                    BlockHistoryListItem item = new BlockHistoryListItem(label, phoneNumber, date, type);
                    list.add(item);
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    private void loadSmsLog(ArrayList<BlockHistoryListItem> list) {
        Cursor cur = null;

        try {
            cur = this.contentResolver.query(CallSmsLog.Sms.contentUri, smsProjection, null, null, "c2 DESC");

            if ((cur != null) && cur.moveToFirst()) {
                do {
                    String label = cur.getString(0);
                    String phoneNumber = cur.getString(1);
                    long date = cur.getLong(2);

                    // Messages have no type column, so each gets type 2, which the adapter shows
                    // with the message icon.
                    BlockHistoryListItem item = new BlockHistoryListItem(label, phoneNumber, date, 2);

                    list.add(item);
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;

        // Only message 1 is handled. Returning false for any other code lets the Handler's own
        // handleMessage run.
        switch (msg.what) {
        case 1:
            refreshList();
            result = true;
            break;
        default:
            break;
        }

        return result;
    }
}
