package com.telteno.antitheft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.telteno.antitheft.receiver.OnDeviceAdminActionReceiver;
import com.telteno.ms.LicenceSeed;
import com.telteno.ms.R;
import com.telteno.ms.Screens;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.ui.AntiTheftSettingUpActivity;
import com.telteno.ms.ui.AntiTheftSettingsActivity;
import com.telteno.ms.ui.SecurityCodeChangeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Hashtable;

/**
 * Setting anti-theft up: the wizard saves the security code, asks for the device administrator and
 * saves the trusted number and e-mail, which the settings page shows again; there a number picked
 * from the contacts replaces the trusted number, and the code is changed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupPageTest {
    private static final String EMAIL = "owner@example.com";

    private static final String PICKED = "+4917000000002";

    @Rule
    public final AntiTheftHost host = new AntiTheftHost();

    /** The phone's contacts: contact 7 with one number. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor phones = new MatrixCursor(new String[] {"contact_id", "data1"});
                if ("7".equals(args[0]))
                    phones.addRow(new Object[] {7, PICKED});
                return phones;
            }
            MatrixCursor contact = new MatrixCursor(new String[] {"_id", "has_phone_number"});
            contact.addRow(new Object[] {uri.getLastPathSegment(), "1"});
            return contact;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void wizardSavesCodeAdministratorAndTrustedNumber() throws Exception {
        Intent start = new Intent(host.app, AntiTheftSettingUpActivity.class).putExtra("wizard.extra_type", 0);
        ActivityController<AntiTheftSettingUpActivity> wizard = Robolectric.buildActivity(AntiTheftSettingUpActivity.class, start).setup();
        Activity page = wizard.get();

        type(page, R.id.lockscreen_new_password, "73915");
        type(page, R.id.lockscreen_confirm_password, "73916");
        page.findViewById(R.id.setting_up_next).performClick();
        assertFalse(FSMSPasswordUtility.hasPassword());
        type(page, R.id.lockscreen_confirm_password, "73915");
        page.findViewById(R.id.setting_up_next).performClick();
        assertTrue(FSMSPasswordUtility.verifyPassword("73915"));

        // the system's device administrator screen, where the owner agrees
        page.findViewById(R.id.setting_up_next).performClick();
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        shadowOf((DevicePolicyManager) host.app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(host.app, OnDeviceAdminActionReceiver.class));
        shadowOf(page).receiveResult(request, Activity.RESULT_OK, null);
        Screens.settle();

        // the trusted-number step: its heading, and each field says what it takes
        assertTrue(Screens.texts(page).contains(page.getString(R.string.setting_up_trusted_number)));
        assertEquals(page.getString(R.string.trusted_number_hint), ((EditText) page.findViewById(R.id.trusted_alert_number)).getHint().toString());
        assertEquals(page.getString(R.string.trusted_email_hint), ((EditText) page.findViewById(R.id.trusted_email_field)).getHint().toString());
        Screens.save(page, "at-setup-trusted-number");
        type(page, R.id.trusted_alert_number, AntiTheftHost.TRUSTED);
        type(page, R.id.trusted_email_field, EMAIL);
        page.findViewById(R.id.setting_up_next).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        wizard.pause().stop().destroy();

        assertEquals(AntiTheftHost.TRUSTED, AntiTheft.getInstance().getSettings().getSmsAlertNumber());
        assertEquals(EMAIL, ApplicationSettings.getInstance().readString(ApplicationSettings.Key.EMAIL_ADDRESS));
        ActivityController<AntiTheftSettingsActivity> settingsPage = Robolectric.buildActivity(AntiTheftSettingsActivity.class).setup();
        Activity settings = settingsPage.get();
        assertEquals(AntiTheftHost.TRUSTED, ((EditText) settings.findViewById(R.id.trusted_alert_number)).getText().toString());
        assertEquals(EMAIL, ((EditText) settings.findViewById(R.id.trusted_email_field)).getText().toString());
        Screens.save(settings, "at-settings");

        // the trusted number picked from the contacts, whose picker covers the page meanwhile
        Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
        settings.findViewById(R.id.trusted_contact_pick).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        settingsPage.pause();
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        settingsPage.resume();
        assertEquals(PICKED, ((EditText) settings.findViewById(R.id.trusted_alert_number)).getText().toString());
        settingsPage.pause();
        assertEquals(PICKED, AntiTheft.getInstance().getSettings().getSmsAlertNumber());
        settingsPage.resume();

        // changing the code from the settings page (which the feature page opens after the code)
        settings.findViewById(R.id.settings_master_password).performClick();
        Intent change = shadowOf(settings).getNextStartedActivity();
        assertEquals(SecurityCodeChangeActivity.class.getName(), change.getComponent().getClassName());
        Activity changePage = Robolectric.buildActivity(SecurityCodeChangeActivity.class, change).setup().get();
        type(changePage, R.id.lockscreen_new_password, "84026");
        type(changePage, R.id.lockscreen_confirm_password, "84026");
        changePage.findViewById(R.id.activate_btn).performClick();
        assertTrue(FSMSPasswordUtility.verifyPassword("84026"));
        assertFalse(FSMSPasswordUtility.verifyPassword("73915"));
    }
}
