package com.telteno.ms.ui;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telteno.antispam.Blacklist;
import com.telteno.antispam.Settings;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackableActivity;

/**
 * Hosts BlockListFragment and adds numbers to the block list: picked from the contacts, picked
 * from the call log (CallLogActivity) or typed. Additions are refused while settings c3 (block
 * list editable) is 0. A remote settings change closes the screen with result 12.
 */
public class BlockListActivity extends TrackableActivity implements View.OnClickListener {
    private final int contactRequest = 1;
    private final int callLogRequest = 2;

    private EditText numberView;

    private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.getBoolean("rss.bc_extra_changes_happened", false)) {
                BlockListActivity.this.setResult(12);
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_block_list);

        UiHelper.lockOrientationOnSmallScreen(this);
        this.numberView = (EditText) findViewById(R.id.et_block_list_number);
        findViewById(R.id.btn_block_list_add_number).setOnClickListener(this);
        findViewById(R.id.btn_block_list_add_contact).setOnClickListener(this);
        findViewById(R.id.btn_block_list_add_call_log).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(MobileSecurityApplication.getInstance()).registerReceiver(this.changeReceiver,
                new IntentFilter("rss.bc_remote_settings_handled"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(MobileSecurityApplication.getInstance()).unregisterReceiver(this.changeReceiver);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (Settings.getInt(this, "c3") == 0) {
            Toast.makeText(this, R.string.block_list_not_editable, Toast.LENGTH_SHORT).show();
            return;
        }

        int id = v.getId();
        if (id == R.id.btn_block_list_add_number) {
            if (addNumber(null, this.numberView.getText().toString().trim())) {
                this.numberView.setText("");
            }
        } else if (id == R.id.btn_block_list_add_contact) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), contactRequest);
        } else if (id == R.id.btn_block_list_add_call_log) {
            startActivityForResult(new Intent(this, CallLogActivity.class), callLogRequest);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        if (requestCode == callLogRequest) {
            addNumber(data.getStringExtra("name"), data.getStringExtra("phone"));
        } else if (requestCode == contactRequest && data.getData() != null) {
            Cursor cursor = getContentResolver().query(data.getData(), new String[] {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    addNumber(cursor.getString(0), cursor.getString(1));
                } else {
                    Toast.makeText(this, R.string.toast_contact_pick_failed, Toast.LENGTH_SHORT).show();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Blocks calls, outgoing calls and messages of the number, its separators (spaces, brackets)
     * left out. An empty or malformed number is refused here, an emergency or already blocked one
     * by the provider.
     */
    private boolean addNumber(String name, String number) {
        number = PhoneNumberUtils.stripSeparators(number);
        if (number == null || number.length() == 0 || !PhoneNumberUtils.isGlobalPhoneNumber(number)) {
            Toast.makeText(this, R.string.block_list_invalid_number, Toast.LENGTH_SHORT).show();
            return false;
        }

        ContentValues values = new ContentValues();
        values.put("c0", number);
        values.put("c1", (name == null || name.length() == 0) ? number : name);
        values.put("c2", 1);
        values.put("c3", 1);
        values.put("c4", 1);

        try {
            return getContentResolver().insert(Blacklist.Contacts.contentUri, values) != null;
        } catch (SQLiteException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
