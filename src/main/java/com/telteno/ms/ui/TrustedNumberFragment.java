/*
 * Edits a trusted email address and an SMS alert number, and can add that number to a contacts
 * group titled ICE. onActivityCreated picks the visible sections from the intent's editor type. On
 * Samsung devices it also starts a chain of three cursor loaders that fill iceNumbers, and
 * updateIceVisibility then shows a status view when the typed number matches a group member, or
 * else a checkbox offering to add it. Picking a contact runs through onActivityResult, which
 * either fills the field or posts a choice dialog through TrustedNumberSelectionRunnable and
 * TrustedNumberSelectionListener. onResume refills the fields from settings, and onPause writes
 * them back when saveToDb is set.
 */
package com.telteno.ms.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.AntiTheftSettings;
import com.telteno.common.EditableSettingsDB;
import com.telteno.common.Utility;
import com.telteno.ms.engine.SmsStateKeeper;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class TrustedNumberFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks {
   private View iceStatusView;
   private TextView emailErrorLabel;
   /**
    * Numbers of the last picked contact still waiting for a choice; non-null with more than one
    * entry means the selection dialog is pending, which onResume, onPause and the listener all
    * check.
    */
   ArrayList<String> selectableNumbers;
   private final String selectableNumbersKey = "tnf.selectable_numbers";
   /**
    * Null until the loader chain finishes or state is restored; while null, updateIceVisibility
    * hides both ICE views.
    */
   private ArrayList<String> iceNumbers;
   /**
    * Row id of the ICE group from loader 0; onPause writes it as the group membership value when
    * adding the contact.
    */
   private String iceGroupId;
   private final String iceGroupKey = "tnf.ice_group";
   private final String iceNumbersKey = "tnf.ice_numbers";
   private final String saveToDbKey = "tnf.save_to_db";
   private final String iceCheckboxKey = "preferences_ice_checkbox_selected";
   EditText emailField;
   EditText alertNumberField;
   private FsmsSettingItem iceCheckBox;
   boolean smsSectionEnabled;
   boolean emailSectionVisible;
   /**
    * One of 500, 501 or 502 from the launching intent; 501 also makes updateEmailError reject
    * addresses already used by a device account.
    */
   private int editorType;
   private ImageView contactPickButton;
   boolean saveToDb;
   /**
    * Set when a contact pick gave exactly one number, so the following onResume keeps it instead
    * of overwriting it with the stored alert number.
    */
   private boolean numberPicked;
   /**
    * Posts the selection dialog to run after the current callback returns; onPause clears anything
    * still queued.
    */
   private final Handler handler = new Handler();


   // Loader 0 finds the ICE group, loader 1 its members, loader 2 their phone numbers.
   @Override
   public final void onLoadFinished(Loader loader, Object data) {
      // Every branch closes the cursor after reading it, so a closed cursor means its rows were
      // already consumed.
      Cursor cursor = (Cursor)data;
      if(!cursor.isClosed()) {
         String stringArray;
         if(loader.getId() == 0) {
            stringArray = null;

            try {
               while(cursor.moveToNext()) {
                  cursor.getString(cursor.getColumnIndexOrThrow("group_visible"));
                  String id = cursor.getString(cursor.getColumnIndexOrThrow("notes"));
                  String rowId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                  // The first row is taken, then replaced by any later row whose notes column is
                  // non-null, so the result is the last row with notes, or the first row if none
                  // has any.
                  if(stringArray == null || id != null) {
                     stringArray = rowId;
                  }
               }
            } finally {
               cursor.close();
            }

            if(stringArray != null) {
               this.iceGroupId = stringArray;
               Bundle args = new Bundle();
               args.putString("_id", stringArray);
               this.getLoaderManager().initLoader(1, args, this);
            }
         } else if(loader.getId() == 1) {
            // An empty group skips loader 2; iceNumbers becomes an empty list, so a number of at
            // least four characters shows the add checkbox.
            if(cursor.getCount() != 0) {
               List<String> filteredStringArray = new ArrayList<>();

               try {
                  while(cursor.moveToNext()) {
                     stringArray = cursor.getString(cursor.getColumnIndexOrThrow("name_raw_contact_id"));
                     filteredStringArray.add(stringArray);
                  }
               } finally {
                  cursor.close();
               }

               Bundle args = new Bundle();
               // At least one id is passed here, which the SQL built for loader 2 relies on.
               args.putStringArray("bundle_ice_contacts", (String[])filteredStringArray.toArray(new String[filteredStringArray.size()]));
               this.getLoaderManager().initLoader(2, args, this);
            } else {
               this.iceNumbers = new ArrayList<>();
               this.updateIceVisibility();
            }
         } else if(loader.getId() == 2) {
            try {
               // A set drops duplicate numbers shared by several member contacts.
               Set<String> numbers = new HashSet<>(cursor.getCount());

               while(cursor.moveToNext()) {
                  numbers.add(cursor.getString(cursor.getColumnIndexOrThrow("data1")));
               }

               this.iceNumbers = new ArrayList<>(numbers);
            } finally {
               cursor.close();
            }

            this.updateIceVisibility();
         }
      }
   }

   @Override
   public final void onLoaderReset(Loader loader) {
      ;
   }

   @Override
   public final android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_trusted_number, container, false);
      this.emailErrorLabel = (TextView)view.findViewById(R.id.trusted_email_error);
      this.emailField = (EditText)view.findViewById(R.id.trusted_email_field);
      final TrustedNumberFragment fragment = this;
      this.emailField.addTextChangedListener(new TextWatcher() {
         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
            ;
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            ;
         }

         @Override
         public void afterTextChanged(Editable editable) {
            fragment.updateEmailError(editable.toString());
         }
      });
      this.emailField.setOnClickListener(this);
      // A false flag for the email key makes the field unfocusable, so it cannot be typed into,
      // but clicks still reach onClick, which shows the not-editable toast.
      if(!ApplicationSettings.getInstance().readSetting((EditableSettingsDB.EditableDBKey)ApplicationSettings.Key.EMAIL_ADDRESS)) {
         this.emailField.setFocusable(false);
      }

      this.iceCheckBox = (FsmsSettingItem)view.findViewById(R.id.trusted_ice_checkbox);
      // The checkbox state is kept in preferences named after this class and defaults to checked;
      // onPause stores it back.
      this.iceCheckBox.setChecked(this.getActivity().getSharedPreferences(TrustedNumberFragment.class.getName(), 0).getBoolean("preferences_ice_checkbox_selected", true));
      this.iceStatusView = view.findViewById(R.id.trusted_ice_status);
      return view;
   }

   @Override
   public final void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      if(savedInstanceState != null) {
         // Restored before the sections are set up, so the saved flag survives recreation.
         this.saveToDb = savedInstanceState.getBoolean("tnf.save_to_db");
      }

      Activity activity = this.getActivity();
      // 500 shows both sections, 501 only email, 502 only SMS; SMS also needs SmsStateKeeper to
      // report it enabled. Any other value matches no case and leaves both flags false, so both
      // sections are hidden.
      this.editorType = activity.getIntent().getIntExtra("extra_editor_type", 500);
      switch(this.editorType) {
      case 500:
         this.emailSectionVisible = true;
         this.smsSectionEnabled = SmsStateKeeper.getInstance().isSmsEnabled(activity);
         break;
      case 501:
         this.emailSectionVisible = true;
         this.smsSectionEnabled = false;
         break;
      case 502:
         this.emailSectionVisible = false;
         this.smsSectionEnabled = SmsStateKeeper.getInstance().isSmsEnabled(activity);
      }

      if(this.smsSectionEnabled) {
         boolean currentSmsAlertNumberFromSettings = AntiTheft.getInstance().getSettings().readSetting(AntiTheftSettings.Key.SMS_ALERT_NUMBER);
         // The SMS views are found in this fragment's own view.
         this.alertNumberField = (EditText)getView().findViewById(R.id.trusted_alert_number);
         this.alertNumberField.setOnClickListener(this);
         if(!currentSmsAlertNumberFromSettings) {
            this.alertNumberField.setFocusable(false);
         }

         final TrustedNumberFragment fragment = this;
         this.alertNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
               ;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
               ;
            }

            @Override
            public void afterTextChanged(Editable editable) {
               fragment.updateIceVisibility();
            }
         });
         this.contactPickButton = (ImageView)getView().findViewById(R.id.trusted_contact_pick);
         this.contactPickButton.setOnClickListener(this);
         // Restoring these before the loader check below avoids repeating the group lookup after
         // recreation and keeps a pending choice for onResume.
         if(savedInstanceState != null) {
            this.selectableNumbers = savedInstanceState.getStringArrayList("tnf.selectable_numbers");
            this.iceGroupId = savedInstanceState.getString("tnf.ice_group");
            this.iceNumbers = savedInstanceState.getStringArrayList("tnf.ice_numbers");
         }

         // The ICE contact group is only looked up on Samsung devices
         if(this.iceGroupId == null && Build.MANUFACTURER.toLowerCase().equals("samsung")) {
            this.getLoaderManager().initLoader(0, null, this);
         }

         // Needs alertNumberField, so it is only called in this branch; the loader callbacks also
         // reach it only here, because onCreateLoader returns null when SMS is disabled.
         this.updateIceVisibility();
      } else {
         getView().findViewById(R.id.trusted_number_section).setVisibility(View.GONE);
      }

      if(!this.emailSectionVisible) {
         getView().findViewById(R.id.trusted_email_section).setVisibility(View.GONE);
      }

   }

   @Override
   public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
      super.onActivityResult(requestCode, resultCode, intent);
      boolean currentSmsAlertNumberFromSettings = AntiTheft.getInstance().getSettings().readSetting(AntiTheftSettings.Key.SMS_ALERT_NUMBER);
      // Request code 1 is the contact pick started in onClick; the result is ignored if the alert
      // number flag is false.
      if(requestCode == 1 && currentSmsAlertNumberFromSettings && resultCode == Activity.RESULT_OK) {
         Cursor cursor = null;
         Cursor phonesCursor = this.getActivity().managedQuery(intent.getData(), null, null, null, null);
         // Phone rows are queried only when the picked contact reports a positive
         // has_phone_number; otherwise cursor stays null and the failure toast is shown.
         if(phonesCursor != null && phonesCursor.moveToFirst() && Integer.parseInt(phonesCursor.getString(phonesCursor.getColumnIndexOrThrow("has_phone_number"))) > 0) {
            cursor = this.getActivity().managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = ?", new String[]{phonesCursor.getString(phonesCursor.getColumnIndexOrThrow("_id"))}, null);
         }

         this.selectableNumbers = null;
         if(cursor != null) {
            this.selectableNumbers = new ArrayList<>();

            while(cursor.moveToNext()) {
               String number = cursor.getString(cursor.getColumnIndexOrThrow("data1"));
               // Skips empty numbers and exact string duplicates; differently formatted copies of
               // one number are both kept.
               boolean addNumberOk = number != null && number.length() > 0 && !this.selectableNumbers.contains(number);
               if(addNumberOk) {
                  this.selectableNumbers.add(number);
               }
            }
         }

         // For example, a contact with numbers "555 1234" and "555-9876" gives two entries and
         // goes to the dialog branch, while a single number goes straight into the field.
         if(this.selectableNumbers == null || this.selectableNumbers.size() == 0) {
            Toast.makeText(this.getActivity(), this.getString(R.string.toast_contact_pick_failed), 1).show();
            this.selectableNumbers = null;
         } else if(this.selectableNumbers.size() == 1) {
            this.alertNumberField.setText((CharSequence)this.selectableNumbers.get(0));
            this.numberPicked = true;
            // Cleared so onResume and onPause do not treat the pick as a pending choice.
            this.selectableNumbers = null;
         } else {
            TrustedNumberSelectionListener dialogListener = new TrustedNumberSelectionListener(this);
            this.handler.post(new TrustedNumberSelectionRunnable(this, dialogListener));
         }
      }

   }

   @Override
   public final void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Saving the list lets a pending choice dialog be reopened by onResume after recreation.
      outState.putStringArrayList("tnf.selectable_numbers", this.selectableNumbers);
      outState.putString("tnf.ice_group", this.iceGroupId);
      outState.putStringArrayList("tnf.ice_numbers", this.iceNumbers);
      outState.putBoolean("tnf.save_to_db", this.saveToDb);
   }

   protected final void updateIceVisibility() {
      String smsNumber = this.alertNumberField.getText().toString();
      // Numbers shorter than four characters hide both ICE views, which avoids loose matches on
      // partial input.
      if(this.iceNumbers != null && smsNumber.length() >= 4) {
         // PhoneNumberUtils.compare matches differently formatted forms of the same number, so the
         // check does not need exact strings.
         boolean containEquivalent = this.iceNumbers != null && containsEquivalentNumber(this.iceNumbers, smsNumber);
         if(containEquivalent) {
            this.iceStatusView.setVisibility(View.VISIBLE);
            this.iceCheckBox.setVisibility(View.GONE);
         } else {
            this.iceStatusView.setVisibility(View.GONE);
            this.iceCheckBox.setVisibility(View.VISIBLE);
            final TrustedNumberFragment fragment = this;
            // Replaced on every call while the checkbox is shown; a click flips its checked state,
            // which onPause later reads.
            this.iceCheckBox.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  fragment.iceCheckBox.setChecked(!fragment.iceCheckBox.isChecked());
               }
            });
         }
      } else {
         this.iceStatusView.setVisibility(View.GONE);
         this.iceCheckBox.setVisibility(View.GONE);
      }

   }

   /**
    * Returns true at the first list entry that PhoneNumberUtils.compare treats as the same number,
    * and false after checking all entries or on an empty list.
    */
   private static boolean containsEquivalentNumber(ArrayList<String> contactNumbers, String searchNumber) {
      Iterator<String> iterator = contactNumbers.iterator();

      String number;
      do {
         if(!iterator.hasNext()) {
            return false;
         }

         number = (String)iterator.next();
      } while(!PhoneNumberUtils.compare(number, searchNumber));

      return true;
   }

   @Override
   public void onClick(View v) {
      // The email field is gated by the email address flag; the alert number field and the pick
      // button are gated by the SMS alert number flag.
      boolean hasAntiTheft = v.getId() == R.id.trusted_email_field?ApplicationSettings.getInstance().readSetting((EditableSettingsDB.EditableDBKey)ApplicationSettings.Key.EMAIL_ADDRESS):AntiTheft.getInstance().getSettings().readSetting(AntiTheftSettings.Key.SMS_ALERT_NUMBER);
      if(!hasAntiTheft) {
         Toast.makeText(this.getActivity(), R.string.toast_setting_not_editable, 0).show();
      } else {
         switch(v.getId()) {
         case R.id.trusted_alert_number:
            // Puts the cursor after the last character of the alert number.
            this.alertNumberField.setSelection(this.alertNumberField.getText().length());
            break;
         case R.id.trusted_contact_pick:
            Intent intent = new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI);
            // Request code 1 is what onActivityResult checks for.
            this.startActivityForResult(intent, 1);
         }
      }

   }

   /**
    * Refills the fields from stored settings on each resume, keeping a just picked alert number,
    * and reopens the number choice if one was pending.
    */
   @Override
   public final void onResume() {
      super.onResume();
      Activity activity = this.getActivity();
      if(activity != null) {
         boolean emailPrefillAllowed = activity.getIntent().getBooleanExtra("extra_editor_prefill_email_address", false);
         String emailAddress = ApplicationSettings.getInstance().readString(ApplicationSettings.Key.EMAIL_ADDRESS);
         String emailFromAccounts;
         // An address is looked up only when none is stored, or when prefill is allowed and the
         // stored one is empty; the first account whose name matches the email pattern is used.
         if(emailAddress == null || emailPrefillAllowed && emailAddress.isEmpty()) {
            emailFromAccounts = null;
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(this.getActivity()).getAccounts();
            int smsNumberFromSettings = accounts.length;

            for(int smsNumber = 0; smsNumber < smsNumberFromSettings; ++smsNumber) {
               Account account = accounts[smsNumber];
               if(emailPattern.matcher(account.name).matches()) {
                  emailFromAccounts = account.name;
                  break;
               }
            }

            emailAddress = emailFromAccounts;
         }

         if(emailAddress != null) {
            this.updateEmailError(emailAddress);
            this.emailField.setText(emailAddress);
         }

         if(this.smsSectionEnabled) {
            String alertNumber = AntiTheft.getInstance().getSettings().getSmsAlertNumber();
            if(alertNumber != null && !alertNumber.isEmpty() && !this.numberPicked) {
               this.alertNumberField.setText(alertNumber);
            }
            // Reset so later resumes show the stored number again.
            this.numberPicked = false;
         }
      }

      // Reopens the choice dialog after onPause dismissed it or the fragment was recreated.
      if(this.selectableNumbers != null && this.selectableNumbers.size() > 1) {
         TrustedNumberSelectionListener dialogListener = new TrustedNumberSelectionListener(this);
         this.handler.post(new TrustedNumberSelectionRunnable(this, dialogListener));
      }

   }

   @Override
   public final void onPause() {
      // Drops any queued dialog post so it cannot run while paused.
      this.handler.removeCallbacksAndMessages(null);
      // While a choice is pending the dialog is dismissed and nothing is saved; onResume shows it
      // again.
      if(this.selectableNumbers != null && this.selectableNumbers.size() > 1) {
         AppDialog.dismissDialog("trusted_number_selection", this.getActivity());
      } else if(this.saveToDb) {
         if(this.alertNumberField != null) {
            AntiTheftSettings iceAddressText = AntiTheft.getInstance().getSettings();
            boolean finishing = iceAddressText.readSetting(AntiTheftSettings.Key.SMS_ALERT_NUMBER);
            if(finishing) {
               // The alert number is written only when its flag is true, and is written even if
               // empty.
               iceAddressText.setSmsAlertNumber(this.alertNumberField.getText().toString());
            }
         }

         String emailText = this.emailField.getText().toString();
         ApplicationSettings settings = ApplicationSettings.getInstance();
         // The email is saved only if Utility.isValidEmail accepts it and its flag allows it.
         if(Utility.isValidEmail(emailText) && settings.readSetting((EditableSettingsDB.EditableDBKey)ApplicationSettings.Key.EMAIL_ADDRESS)) {
            settings.writeString(ApplicationSettings.Key.EMAIL_ADDRESS, emailText);
         }

         boolean isFinishing = this.getActivity().isFinishing();
         // Contact creation and grouping happen only when the activity is finishing and the
         // checkbox is visible, meaning the number is not yet in the ICE group.
         if(isFinishing && this.iceCheckBox.getVisibility() == View.VISIBLE) {
            if(this.iceCheckBox.isChecked()) {
               String iceNumber = this.alertNumberField.getText().toString();
               // An existing contact with this number is reused; a new contact is created only
               // when the lookup finds none.
               String iceContactId = this.findRawContactIdByPhone(iceNumber);
               if(iceContactId == null) {
                  iceContactId = this.createIceContact("ICE " + this.getString(R.string.ice_contact_name), iceNumber);
               }

               if(iceContactId != null) {
                  String groupId = this.iceGroupId;
                  ContentValues values = new ContentValues();
                  values.put("raw_contact_id", iceContactId);
                  values.put("data1", groupId);
                  values.put("mimetype", "vnd.android.cursor.item/group_membership");
                  this.getActivity().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
               }
            }

            // commit writes the preference synchronously before the activity finishes.
            this.getActivity().getSharedPreferences(TrustedNumberFragment.class.getName(), 0).edit().putBoolean("preferences_ice_checkbox_selected", this.iceCheckBox.isChecked()).commit();
         }
      }

      super.onPause();
   }

   /**
    * Inserts one raw contact with a name row and a phone row in a single batch and returns the new
    * raw contact id, or null when the batch fails or gives no URI.
    */
   private String createIceContact(String contactName, String mobileNumber) {
      ArrayList<ContentProviderOperation> results = new ArrayList<>();
      // Null account type and name create a contact that belongs to no account.
      results.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue("account_type", null).withValue("account_name", null).build());
      // The back reference to operation 0 fills raw_contact_id with the id of the raw contact
      // inserted first in the batch.
      results.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0).withValue("mimetype", "vnd.android.cursor.item/name").withValue("data1", contactName).build());
      // data2 value 2 is ContactsContract's mobile phone type.
      results.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference("raw_contact_id", 0).withValue("mimetype", "vnd.android.cursor.item/phone_v2").withValue("data1", mobileNumber).withValue("data2", Integer.valueOf(2)).build());

      try {
         ContentProviderResult[] batchResults = this.getActivity().getContentResolver().applyBatch("com.android.contacts", results);
         if(batchResults.length > 0 && batchResults[0].uri != null) {
            // The last path segment of the raw contact URI is its numeric id.
            return batchResults[0].uri.getLastPathSegment();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return null;
   }

   /**
    * Looks the number up through PhoneLookup, takes the first contact in ascending
    * last_time_contacted order and returns that contact's first raw contact id, or null when
    * nothing matches.
    */
   private String findRawContactIdByPhone(String mobileNumber) {
      Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mobileNumber));
      Cursor cursor = this.getActivity().getContentResolver().query(uri, new String[]{"_id", "last_time_contacted"}, (String)null, (String[])null, "last_time_contacted");
      if(cursor != null) {
         try {
            if(cursor.moveToFirst()) {
               String contactId = cursor.getString(cursor.getColumnIndex("_id"));
               return this.findRawContactIdForContact(contactId);
            }
         } finally {
            // The finally block closes the cursor even when a value is returned from inside the
            // try.
            cursor.close();
         }
      }

      return null;
   }

   /**
    * Returns the first raw contact id of the contact, ordered the same way, or null when the
    * contact has no raw contacts.
    */
   private String findRawContactIdForContact(String contactId) {
      Cursor cursor = this.getActivity().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"_id", "last_time_contacted"}, "contact_id=" + contactId, (String[])null, "last_time_contacted");
      if(cursor != null) {
         try {
            if(cursor.moveToFirst()) {
               return cursor.getString(cursor.getColumnIndex("_id"));
            }
         } finally {
            cursor.close();
         }
      }

      return null;
   }

   private void updateEmailError(String email) {
      int message = 0;
      if(!Utility.isValidEmail(email)) {
         message = R.string.email_invalid;
      } else if(email.equals("")) {
         message = R.string.email_empty;
      } else if(this.editorType == 501 && hasAccountWithEmail(this.getActivity(), email)) {
         message = R.string.email_account_exists;
      }

      if(message != 0) {
         this.emailErrorLabel.setText(this.getString(message));
      }

      // 8 is View.GONE and 0 is View.VISIBLE, so the label shows only when one of the checks above
      // set a message.
      this.emailErrorLabel.setVisibility(message == 0?8:0);
   }

   /**
    * Returns true only when a device account name is an email address equal to the given one.
    */
   static boolean hasAccountWithEmail(FragmentActivity activity, String email) {
      Pattern emailPattern = Patterns.EMAIL_ADDRESS;
      Account[] accounts = AccountManager.get(activity).getAccounts();
      int count = accounts.length;

      for(int i = 0; i < count; ++i) {
         Account account = accounts[i];
         if(emailPattern.matcher(account.name).matches() && account.name.equals(email)) {
            return true;
         }
      }

      return false;
   }

   @Override
   public final AsyncTaskLoader onCreateLoader(int id, Bundle args) {
      if(this.smsSectionEnabled) {
         if(id == 0) {
            // Matches visible groups whose title is ICE in any letter case.
            return new CursorLoader(this.getActivity(), ContactsContract.Groups.CONTENT_SUMMARY_URI, new String[]{"_id", "group_visible", "notes"}, String.format("UPPER(%s)='ICE' AND %s=1", new Object[]{"title", "group_visible"}), (String[])null, (String)null);
         }

         if(id == 1) {
            String groupId = args.getString("_id");
            // Selects data rows whose data1 equals the group id, which are the group's membership
            // rows.
            return new CursorLoader(this.getActivity(), ContactsContract.Data.CONTENT_URI, new String[]{"name_raw_contact_id", "_id"}, "data1=?", new String[]{groupId}, (String)null);
         }

         if(id == 2) {
            String[] contactIds = args.getStringArray("bundle_ice_contacts");
            // Builds a selection for phone rows of the member raw contacts; for ids {"5","9"} the
            // loop appends "5,9," and the replace below turns the trailing comma into ")", giving
            // "... raw_contact_id IN (5,9)".
            StringBuffer inData = new StringBuffer(String.format("%s=\'%s\' AND %s IN (", new Object[]{"mimetype", "vnd.android.cursor.item/phone_v2", "raw_contact_id"}));
            int count = contactIds.length;

            for(int i = 0; i < count; ++i) {
               String contactId = contactIds[i];
               inData.append(contactId + ",");
            }

            inData.replace(inData.length() - 1, inData.length(), ")");
            return new CursorLoader(this.getActivity(), ContactsContract.Data.CONTENT_URI, new String[]{"data1"}, inData.toString(), (String[])null, (String)null);
         }
      }

      // Also returned for any id other than 0, 1 or 2.
      return null;
   }

}
