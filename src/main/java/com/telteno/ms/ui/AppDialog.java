/*
 * Shows the app's modal dialogs through one DialogFragment subclass and reports what the user did
 * with them. Each public show method asks categoryOf for the category of a numeric code, returns
 * null when the code belongs to another category, and otherwise hands off to showDialog.
 * showDialog writes the category and code into the argument Bundle and shows a LocalDialog under
 * the caller's tag. LocalDialog reads those two ints back to build a progress, alert, choice, text
 * input, time picker or full-screen view, and reports button presses, list picks, cancels and
 * dismissals to an IDialogListener as small result numbers. A static dialogActive flag allows one
 * dialog at a time, and static progress and input views let callers update or read the dialog on
 * screen.
 */
package com.telteno.ms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.AntiTheftSettings;
import com.telteno.antivirus.InfectedFile;
import com.telteno.common.BuildConfiguration;
import com.telteno.common.DateUtils;
import com.telteno.common.DeviceInformation;
import com.telteno.core.feature.Feature;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.updater.UpdateProgressInfo;

import java.io.File;

import org.xwalk.core.R;

public class AppDialog {

    /**
     * Set only when a category 6 dialog builds its content; updateProgress writes to it and does
     * nothing while it is still null. It keeps pointing at the last built view after that dialog
     * closes.
     */
    private static ProgressBar progressBar;
    /**
     * Counter label paired with progressBar; updateProgress needs both to be non-null before it
     * touches either.
     */
    private static TextView progressText;
    /**
     * EditText of the most recent category 5 dialog (code 400 or 401), replaced each time one is
     * built. getInputText and clearInputText work on it, and a new input dialog with no
     * "dialogcontent" argument is prefilled from its text.
     */
    private static EditText inputField = null;

    /**
     * Receives the outcome of a LocalDialog. The text argument is always the fragment's tag, so
     * one listener can tell apart several dialogs it has opened.
     */
    public interface IDialogListener {
        /**
         * Called only for a list item click in a category 4 dialog; code is the clicked item's
         * index, counted from 0. The listener is not cleared afterwards, so a later close of the
         * same dialog is still reported.
         */
        void onDialogInput(int code, String text);

        /**
         * buttonID is a result code, not a view id: 1 cancel, 2 positive button, 3 negative
         * button, 4 neutral (the lock code dialog's forgot link), 5 dismissed with no earlier
         * result. Each dialog reports at most one of these.
         */
        void onDialogClosed(int buttonID, String text);
    }

    /**
     * Progress dialog for codes 1 to 8. Returns the tag when the dialog was shown and null when
     * the code maps to another category or showDialog refused. Example: code 4 maps to category 1
     * and is shown; code 100 maps to category 2, so null comes back and nothing is shown.
     */
    public static String showCategory1Dialog(int code, String tag, FragmentActivity activity,
            IDialogListener listener) {
        int category = categoryOf(code);
        if (category != 1) {
            return null;
        }
        if (showDialog(category, code, null, tag, activity, listener, null)) {
            return tag;
        } else {
            return null;
        }
    }

    /**
     * Single-button message dialog for codes 100 to 113. The Bundle may be null; code 104 reads
     * "param1" and code 106 reads "title" and "message" from it.
     */
    public static String showCategory2Dialog(int code, Bundle bundle, String tag,
            FragmentActivity activity, IDialogListener listener) {
        int category = categoryOf(code);
        if (category != 2) {
            return null;
        }
        if (showDialog(category, code, bundle, tag, activity, listener, null)) {
            return tag;
        } else {
            return null;
        }
    }

    /**
     * Yes/no dialog for codes 200 to 212. Besides the per-code "param1"/"param2" values, the
     * Bundle may carry "positive_button_res_id" and "negative_button_res_id" string resource ids
     * to relabel the two buttons.
     */
    public static String showCategory3Dialog(int code, Bundle bundle, String tag,
            FragmentActivity activity, IDialogListener listener) {
        int category = categoryOf(code);
        if (category != 3) {
            return null;
        }
        if (showDialog(category, code, bundle, tag, activity, listener, null)) {
            return tag;
        } else {
            return null;
        }
    }

    /**
     * List dialog for codes 301, 302, 304, 305 and 307; code 302 needs a string list under
     * "param1". Item clicks come back through onDialogInput rather than onDialogClosed.
     */
    public static String showCategory4Dialog(int code, Bundle bundle, String tag,
            FragmentActivity activity, IDialogListener listener) {
        int category = categoryOf(code);
        if (category != 4) {
            return null;
        }
        if (showDialog(category, code, bundle, tag, activity, listener, null)) {
            return tag;
        } else {
            return null;
        }
    }

    /**
     * Text input dialog for codes 400 and 401. A "dialogcontent" string in the Bundle prefills the
     * field; without it the field starts with whatever the previous input field held.
     */
    public static String showCategory5Dialog(int code, Bundle bundle, String tag,
            FragmentActivity activity, IDialogListener listener) {
        int category = categoryOf(code);
        if (category != 5) {
            return null;
        }
        if (showDialog(category, code, bundle, tag, activity, listener, null)) {
            return tag;
        } else {
            return null;
        }
    }

    /**
     * Download progress dialog with the fixed code 500; "param1" in the Bundle is the starting
     * maximum and counter total. categoryOf(500) is 6, so the check below never fails and only
     * showDialog can refuse.
     */
    public static String showCategory6Dialog(Bundle bundle, String tag,
            UpdateHelperActivity activity, UpdateHelperActivity listener) {
        int category = categoryOf(500);
        if (category != 6) {
            return null;
        }
        if (showDialog(category, 500, bundle, tag, activity, listener, null)) {
            return tag;
        } else {
            return null;
        }
    }

    /**
     * Information dialog with one button for codes 601 to 606; "positive_button_res_id" in the
     * Bundle relabels the button.
     */
    public static String showCategory7Dialog(int code, Bundle bundle, String tag,
            FragmentActivity activity, IDialogListener listener) {
        int category = categoryOf(code);
        if (category != 7) {
            return null;
        }
        if (showDialog(category, code, bundle, tag, activity, listener, null)) {
            return tag;
        } else {
            return null;
        }
    }

    /**
     * Infection details dialog with the fixed code 700. The Bundle must hold the InfectedFile
     * parcelable under "param1" and, for packages, the app name under "param2".
     */
    public static String showCategory8Dialog(Bundle bundle, String tag,
            AntiVirusInfectionListActivity activity, AntiVirusInfectionListActivity listener) {
        int category = categoryOf(700);
        if (category != 8) {
            return null;
        }
        if (showDialog(category, 700, bundle, tag, activity, listener, null)) {
            return tag;
        } else {
            return null;
        }
    }

    /**
     * Time picker with the fixed code 800. The Bundle's "param1" and "param2" are the starting
     * hour and minute. settingsActivity becomes the TimePickerDialog's time-set listener, separate
     * from the IDialogListener that gets the close results.
     */
    public static String showCategory9Dialog(Bundle bundle, String tag,
            AntiVirusSettingsActivity activity, AntiVirusSettingsActivity listener,
            AntiVirusSettingsActivity settingsActivity) {
        int category = categoryOf(800);
        if (category != 9) {
            return null;
        }
        if (showDialog(category, 800, bundle, tag, activity, listener, settingsActivity)) {
            return tag;
        } else {
            return null;
        }
    }

    /**
     * Full-screen dialog for codes 900 and 901, shown without a window title; its whole content is
     * built in onCreateView from "title", "message" and the boolean "param1".
     */
    public static String showCategory10Dialog(int code, Bundle bundle, String tag,
            SafeExpiredActivity activity, SafeExpiredActivity listener) {
        int category = categoryOf(code);
        if (category != 10) {
            return null;
        }
        if (showDialog(category, code, bundle, tag, activity, listener, null)) {
            return tag;
        } else {
            return null;
        }
    }

    /**
     * Clears the single-dialog flag first, so the flag is false even when false is returned.
     * Returns false when the activity is null, when no fragment has this tag (the cast and dismiss
     * then hit null), or when the fragment manager throws IllegalStateException.
     */
    public static boolean dismissDialog(String tag, FragmentActivity activity) {
        try {
            LocalDialog.dialogActive = false;
            /* Call support library specific code */
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // show() only schedules its transaction; running pending ones first lets
            // findFragmentByTag see a dialog that was shown moments before.
            fragmentManager.executePendingTransactions();
            DialogFragment fragment = (DialogFragment) fragmentManager.findFragmentByTag(tag);
            // Dismissing calls LocalDialog.onDismiss, which reports result 5 if the listener has
            // not already received a result.
            fragment.dismiss();
        } catch (NullPointerException e) {
            return false;
        } catch (IllegalStateException e) {
            return false;
        }
        return true;
    }

    /**
     * Replaces the IDialogListener of a LocalDialog already shown under this tag. The assignment
     * compiles only because AntiTheftSettingsActivity implements IDialogListener. If the activity
     * is null or no fragment has the tag, the method returns quietly and nothing changes.
     */
    public static void setDialogSettingsActivity(String tag, FragmentActivity activity,
            AntiTheftSettingsActivity listener) {
        try {
            /* Call support library specific code */
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            LocalDialog fragment = (LocalDialog) fragmentManager.findFragmentByTag(tag);
            fragment.listener = listener;
        } catch (NullPointerException e) {
            return;
        } catch (IllegalStateException e) {
            return;
        }
    }

    /**
     * Maps a dialog code to the category that builds it. Codes are grouped by hundreds, but not
     * every number in a group counts: 304 gives 4 while 303, 306 and 600 give -1. No show method
     * accepts -1, so an unlisted code is never shown.
     */
    private static int categoryOf(int code) {
        switch (code) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return 1;
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
                return 2;
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
            case 209:
            case 210:
            case 211:
            case 212:
                return 3;
            case 301:
            case 302:
            case 304:
            case 305:
            case 307:
                return 4;
            case 400:
            case 401:
                return 5;
            case 500:
                return 6;
            case 601:
            case 602:
            case 603:
            case 604:
            case 605:
            case 606:
                return 7;
            case 700:
                return 8;
            case 800:
                return 9;
            case 900:
            case 901:
                return 10;
            default:
                return -1;
        }
    }

    /**
     * Shared path of every show method. It adds "dialogtype" and "dialogcode" to the caller's own
     * Bundle object, or to a new one when none was passed, and returns true only when the fragment
     * transaction was handed to the manager without throwing.
     */
    private static boolean showDialog(int category, int code, Bundle bundle, String tag,
            FragmentActivity activity, IDialogListener listener,
            AntiVirusSettingsActivity settingsActivity) {
        // One dialog at a time: while a LocalDialog is open every request returns false, and the
        // show method then gives its caller null.
        if (LocalDialog.dialogActive) {
            return false;
        }

        if (bundle == null) {
            bundle = new Bundle();
        }

        // onCreateDialog, onCreateView and onClick read these two keys back to pick the content
        // and the result handling.
        bundle.putInt("dialogtype", category);
        bundle.putInt("dialogcode", code);

        LocalDialog newFragment = LocalDialog.newInstance(listener);
        // Only category 9 reads settingsActivity, as the time-set listener of its
        // TimePickerDialog.
        if (settingsActivity != null) {
            newFragment.settingsActivity = settingsActivity;
        }
        try {
            newFragment.setArguments(bundle);
            // Category 10 gets no window title; the title view inside its inflated layout is
            // filled by onCreateView. The theme argument 0 keeps the style's default theme.
            newFragment.setStyle(
                    category == 10 ? DialogFragment.STYLE_NO_TITLE
                            : DialogFragment.STYLE_NORMAL, 0);
            // The support library throws IllegalStateException when this commit comes after the
            // activity has saved its state; that case returns false with the flag left clear.
            newFragment.show(activity.getSupportFragmentManager(), tag);
        } catch (NullPointerException e) {
            return false;
        } catch (IllegalStateException e) {
            return false;
        }
        // The flag is set only after show succeeded, so a failed attempt does not block later
        // dialogs.
        LocalDialog.dialogActive = true;

        return true;
    }

    /**
     * Returns "" until an input dialog has built a field. Because the field is static and kept
     * after its dialog closes, this can still return the text of a dialog already gone.
     */
    public static String getInputText() {
        if (inputField != null) {
            return inputField.getText().toString();
        } else
            return "";
    }

    /**
     * Has no effect before an input dialog has been built; otherwise it empties the last field, so
     * the next input dialog without "dialogcontent" starts blank.
     */
    public static void clearInputText() {
        if (inputField != null) {
            inputField.setText("");
        }
    }

    /**
     * Converts the byte counts to kilobytes by integer division and replaces the maximum each
     * call, overriding the starting maximum taken from "param1". Example: progress 5000 and total
     * 20480 give 4 and 20, so the label reads "4 / 20". It does nothing until a category 6 dialog
     * has built its views.
     */
    public static void updateProgress(UpdateProgressInfo progress) {
        if (progressBar != null && progressText != null) {
            // Kilobytes
            int currentProgress = progress.progress / 1024;
            int maxProgress = progress.total / 1024;

            progressBar.setMax(maxProgress);
            progressBar.setProgress(currentProgress);
            progressText.setText(currentProgress + " / " + maxProgress);
        }
    }

    /**
     * Builds every category of dialog from its argument Bundle and acts as the click, cancel and
     * dismiss listener of the dialogs it builds, which is why the builders below receive this.
     * listener and settingsActivity are plain fields, not arguments, so an instance the framework
     * recreates on its own starts with both null.
     */
    public static class LocalDialog extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
        /**
         * Shared by all instances: set by showDialog, cleared by dismissDialog and by every close
         * callback below.
         */
        static boolean dialogActive;
        // The correct listener for this specific dialog
        IDialogListener listener;
        /**
         * Used only by category 9 as the OnTimeSetListener of the TimePickerDialog.
         */
        AntiVirusSettingsActivity settingsActivity;

        /**
         * Stores the listener on the new fragment; the caller sets the arguments and style
         * afterwards, before show.
         */
        public static LocalDialog newInstance(IDialogListener listener) {
            LocalDialog frag = new LocalDialog();
            frag.listener = listener;
            return frag;
        }

        /**
         * getDialog() is still null during the first build, so the switch runs then and picks
         * content by "dialogtype". Categories not listed, category 10 among them, fall to the
         * default branch and get the plain Dialog from super, whose content comes from
         * onCreateView.
         */
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = getDialog();
            if (dialog == null) {
                switch (getArguments().getInt("dialogtype")) {
                    case 1: {
                        /* Category 1: progress dialog with a message */
                        ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        dialog = progressDialog;
                        switch (getArguments().getInt("dialogcode")) {
                            case 1:
                                progressDialog.setMessage(getString(R.string.progress_msg_1));
                                // A non-cancelable fragment ignores the back key and outside
                                // touches, so these dialogs stay until code dismisses them,
                                // usually through dismissDialog.
                                setCancelable(false);
                                break;
                            case 2:
                                progressDialog.setMessage(getString(R.string.progress_msg_2));
                                setCancelable(false);
                                break;
                            case 3:
                                progressDialog.setMessage(getString(R.string.progress_msg_3));
                                setCancelable(false);
                                break;
                            // Codes 4 and 8 show the same message.
                            case 4:
                            case 8:
                                progressDialog.setMessage(getString(R.string.progress_msg_4_8));
                                setCancelable(false);
                                break;
                            case 5:
                                progressDialog.setMessage(getString(R.string.progress_msg_5));
                                setCancelable(false);
                                break;
                            case 6:
                                progressDialog.setMessage(getString(R.string.progress_msg_6));
                                setCancelable(false);
                                // swallow the search key
                                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                                        // Returning true consumes the key, so only the first
                                        // SEARCH press (repeat count 0) is swallowed; repeats and
                                        // every other key return false and get the default
                                        // handling.
                                        return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                                    }
                                });
                                break;
                            case 7:
                                progressDialog.setMessage(getString(R.string.progress_msg_7));
                                setCancelable(false);
                                // swallow the search key
                                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    @Override
                                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                                        // Same key handling as code 6: the first SEARCH press is
                                        // consumed, everything else passes through.
                                        return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Every code shares the default title, the alert icon and a single OK button.
                    // Its message comes either from a resource id kept in res or from a string
                    // formatted into message, depending on the code.
                    case 2: {
                        /* Category 2: custom title, message and icon (ok button) */
                        String message = null;
                        // -1 marks that no resource id was chosen and the formatted message string
                        // should be used instead.
                        int res = -1;
                        Resources resources = getResources();
                        String title = resources.getString(R.string.updater_result_title);
                        int dialogCode = getArguments().getInt("dialogcode");

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        switch (dialogCode) {
                            case 100:
                                res = R.string.dlg_100_message;
                                break;
                            case 101:
                                message = resources.getString(R.string.update_err_m3,
                                        resources.getString(R.string.app_label_short));
                                break;
                            case 102:
                            case 103:
                                message = resources.getString(R.string.dlg_102_message,
                                        resources.getString(R.string.app_label_short));
                                break;
                            case 104:
                                message = resources.getString(R.string.dlg_104_message_fmt,
                                        getArguments().getCharSequence("param1"));
                                break;
                            case 105:
                                res = R.string.update_err_default;
                                break;
                            case 106:
                                // Code 106 takes both title and message from the caller's Bundle,
                                // replacing the default title.
                                title = getArguments().getString("title");
                                message = getArguments().getString("message");
                                break;
                            case 107:
                                res = R.string.dlg_107_message;
                                break;
                            case 108:
                                res = R.string.dlg_108_message;
                                break;
                            case 109:
                                message = resources.getString(R.string.dlg_109_message_fmt,
                                        resources.getString(R.string.btn_buy));
                                break;
                            case 110:
                                res = R.string.dlg_110_message;
                                break;
                            case 111:
                                res = R.string.dlg_111_message;
                                break;
                            case 112:
                                res = R.string.dlg_112_message;
                                break;
                            case 113:
                                res = R.string.dlg_113_message;
                                break;
                            // An unknown code leaves res at -1 and message null, giving a dialog
                            // with title, icon and OK button but no message.
                            default:
                                break;
                        }

                        // The OK button reports BUTTON_POSITIVE, which onClick turns into result
                        // 2.
                        builder.setPositiveButton(R.string.btn_ok, this)
                                .setTitle(title)
                                .setIcon(R.drawable.ic_dialog_alert);

                        // A resource id, when set, wins over the formatted message string.
                        if (res != -1) {
                            builder.setMessage(res);
                        } else {
                            builder.setMessage(message);
                        }

                        dialog = builder.create();
                        break;
                    }
                    // Two-button question dialog whose message is assembled in messageBuffer.
                    // Positive reports result 2 and negative reports result 3.
                    case 3: {
                        /* Category 3: message with positive & negative button */
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        StringBuffer messageBuffer = new StringBuffer();
                        Resources resources = getResources();
                        // getInt with a default returns that default when the key is absent, so
                        // without the optional ids the buttons read yes and no.
                        int positiveRes = getArguments().getInt("positive_button_res_id", R.string.btn_yes);
                        int negativeRes = getArguments().getInt("negative_button_res_id", R.string.btn_no);

                        switch (getArguments().getInt("dialogcode")) {
                            case 200:
                                // Here param1 is an int string resource id, resolved to text
                                // before it is formatted in; the other codes pass their params as
                                // values.
                                messageBuffer.append(resources.getString(R.string.dlg_200_message_fmt,
                                        resources.getString(getArguments().getInt("param1"))));
                                break;
                            case 201:
                                messageBuffer.append(resources.getString(R.string.dlg_201_message));
                                // Only code 201 is non-cancelable, so the user must pick one of
                                // the two buttons.
                                setCancelable(false);
                                break;
                            case 202:
                                // param1 is a string and param2 an int; a blank line and a note
                                // follow the formatted text.
                                messageBuffer.append(resources.getString(R.string.msg_formatted_2args,
                                        getArguments().getString("param1"),
                                        getArguments().getInt("param2")));
                                messageBuffer.append("\n\n");
                                messageBuffer.append(resources.getString(R.string.dlg_202_note));
                                break;
                            case 203:
                                // The single-argument message is formatted with an empty argument.
                                messageBuffer.append(resources.getString(R.string.msg_single_arg, ""));
                                break;
                            case 204:
                                messageBuffer.append(resources.getString(R.string.dlg_204_message));
                                break;
                            case 205:
                                messageBuffer.append(resources.getString(R.string.dlg_205_message,
                                        getArguments().getString("param1")));
                                break;
                            case 206:
                                messageBuffer.append(resources.getString(R.string.dlg_206_message));
                                break;
                            case 207:
                                messageBuffer.append(resources.getString(R.string.dlg_207_message,
                                        resources.getString(R.string.app_name)));
                                break;
                            case 208:
                                messageBuffer.append(resources.getString(R.string.dlg_208_message));
                                break;
                            case 209:
                                messageBuffer.append(resources.getString(R.string.msg_pair_text));
                                break;
                            case 210:
                                messageBuffer.append(resources.getString(R.string.dlg_210_message,
                                        getArguments().getString("param1"),
                                        resources.getString(R.string.app_label_short),
                                        resources.getString(R.string.dlg_210_arg2)));
                                break;
                            case 211: {
                                // The only code in this category with a title and icon; it reuses
                                // code 104's message format with param1.
                                String title = resources.getString(R.string.dlg_211_title);
                                messageBuffer.append(resources.getString(R.string.dlg_104_message_fmt,
                                        getArguments().getCharSequence("param1")));
                                builder.setTitle(title).setIcon(R.drawable.ic_dialog_info_subscription);
                                break;
                            }
                            case 212:
                                // String.format on the raw resource string with two button labels,
                                // the second itself formatted with the product name.
                                messageBuffer.append(String.format(resources.getString(R.string.dlg_212_message_fmt),
                                        resources.getString(R.string.btn_renew),
                                        resources.getString(R.string.btn_get_product_fmt, getString(R.string.product_name))));
                                break;
                            default:
                                break;
                        }

                        // Both buttons route to onClick, where they become results 2 and 3.
                        dialog = builder.setPositiveButton(positiveRes, this)
                                .setNegativeButton(negativeRes, this)
                                .setMessage(messageBuffer.toString())
                                .create();
                        break;
                    }
                    // List dialogs. An item click reaches onClick with a button value of 0 or
                    // more, which is forwarded to onDialogInput as the item index; the cancel
                    // button gives result 3.
                    case 4: {
                        /* Category 4: choice dialogs */
                        ApplicationSettings settings = ApplicationSettings.getInstance();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        switch (getArguments().getInt("dialogcode")) {
                            case 301: {
                                // The checked item is the ordinal of the stored display choice, so
                                // the order of the items array must match the enum's declaration
                                // order.
                                int id = settings.getDisplayChoice().ordinal();
                                builder.setTitle(R.string.display_choice_title);
                                builder.setSingleChoiceItems(R.array.display_choice_items, id, this);
                                builder.setNegativeButton(R.string.btn_cancel, this);
                                break;
                            }
                            case 302:
                                // The list comes from the caller's param1 string list with the
                                // first item checked; this code adds no buttons, so a pick or a
                                // cancel ends it.
                                builder.setSingleChoiceItems(new ArrayAdapter<String>(getActivity(),
                                        android.R.layout.select_dialog_item,
                                        getArguments().getStringArrayList("param1")), 0, this)
                                        .setTitle(R.string.choose_item_title);
                                break;
                            case 304: {
                                // The stored frequency counts from 1, the list from 0: a stored 2
                                // becomes index 1 and checks the weekly entry of the three-item
                                // array below.
                                int id = settings.getFrequencyChoice() - 1;
                                Resources res2 = getActivity().getResources();
                                CharSequence[] fr = {res2.getString(R.string.scan_frequency_daily),
                                        res2.getString(R.string.scan_frequency_weekly),
                                        res2.getString(R.string.scan_frequency_monthly)};
                                builder.setTitle(R.string.scan_frequency_title);
                                builder.setSingleChoiceItems(fr, id, this);
                                builder.setNegativeButton(R.string.btn_cancel, this);
                                break;
                            }
                            case 305: {
                                // The stored weekday also counts from 1 and is shifted to the
                                // index into the weekday names.
                                int id = settings.getWeekdayChoice() - 1;
                                String[] wd = DateUtils.getWeekdayNames();
                                builder.setTitle(R.string.scan_weekday_title);
                                builder.setSingleChoiceItems(wd, id, this);
                                builder.setNegativeButton(R.string.btn_cancel, this);
                                break;
                            }
                            case 307: {
                                // Plain item list with nothing checked; each click still reports
                                // its index through onDialogInput.
                                CharSequence[] items = UiHelper.getSubscriptionActionTitles(getResources());
                                builder.setTitle(R.string.subscription_actions_title);
                                builder.setItems(items, this);
                                builder.setNegativeButton(R.string.btn_cancel, this);
                                break;
                            }
                            default:
                                break;
                        }
                        dialog = builder.create();
                        break;
                    }
                    // Text input dialogs with OK and cancel; an unknown code leaves dialog null.
                    case 5: {
                        /* Category 5: text input dialogs (ok/cancel buttons) */
                        dialog = null;
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        // Prefill order: an explicit "dialogcontent" argument wins, otherwise the
                        // text left in the previous input field, otherwise "" when no field exists
                        // yet.
                        String inputString = getArguments().getString("dialogcontent");
                        if (inputString == null) {
                            inputString = getInputText();
                        }

                        switch (getArguments().getInt("dialogcode")) {
                            case 400: {
                                // The same dimension is read twice: the top/bottom value spaces
                                // the input view, the left/right value pads the custom title.
                                int paddingTopBottom = (int) getResources().getDimension(R.dimen.dialog_input_padding);
                                Resources resources2 = getResources();
                                int paddingLeftRight = (int) resources2.getDimension(R.dimen.dialog_input_padding);
                                // set the title text view manually to remove the resource
                                // hardcoded title layout margin
                                TextView tv = new TextView(getActivity());
                                tv.setText(R.string.input_dialog_title);
                                if (UiHelper.isSmallScreen(getActivity())) {
                                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                            resources2.getDimension(R.dimen.dialog_title_text_small));
                                } else {
                                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                            resources2.getDimension(R.dimen.dialog_title_text_large));
                                }
                                // Horizontal title padding is twice the vertical one and the
                                // bottom is 0. Example: a 12 px dimension gives left 24, top 12,
                                // right 24, bottom 0.
                                tv.setPadding(paddingLeftRight << 1, paddingLeftRight, paddingLeftRight << 1, 0);
                                builder.setCustomTitle(tv);
                                inputField = new EditText(getActivity());
                                // Input uses the visible-password variation of text, and
                                // UiHelper's shared filters restrict what may be typed.
                                inputField.setInputType(InputType.TYPE_CLASS_TEXT
                                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                                inputField.setFilters(UiHelper.inputFilters);
                                final LocalDialog localDialog = this;
                                // Each edit re-checks the text so OK is enabled only while the
                                // text matches the activation code pattern.
                                inputField.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        // update dialog button enabled on based on valid input
                                        Dialog shownDialog = localDialog.getDialog();
                                        if (shownDialog instanceof AlertDialog) {
                                            ((AlertDialog) shownDialog)
                                                    .getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
                                                            isValidInput(inputField.getText().toString()));
                                        }
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                    }
                                });
                                inputField.setText(inputString);
                                // Places the cursor after the prefilled text.
                                inputField.setSelection(inputField.getText().length());
                                builder.setView(inputField, paddingTopBottom, paddingTopBottom,
                                        paddingTopBottom, paddingTopBottom);
                                builder.setPositiveButton(getText(R.string.btn_ok), this);
                                builder.setNegativeButton(getText(R.string.btn_cancel), this);
                                dialog = builder.create();
                                /* disable dialog OK button on startup based on valid input */
                                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialogInterface) {
                                        ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE)
                                                .setEnabled(isValidInput(inputField.getText().toString()));
                                    }
                                });
                                break;
                            }
                            case 401: {
                                LinearLayout layout = new LinearLayout(getActivity());
                                layout.setOrientation(LinearLayout.VERTICAL);

                                inputField = new EditText(getActivity());
                                // The lock code is masked and limited to 32 characters.
                                InputFilter[] filters = {new InputFilter.LengthFilter(32)};
                                inputField.setFilters(filters);
                                inputField.setInputType(InputType.TYPE_CLASS_TEXT
                                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                                builder.setTitle(R.string.lock_code_title);
                                builder.setMessage(R.string.lock_code_message);
                                inputField.setText(inputString);
                                inputField.setSelection(inputField.getText().length());
                                layout.addView(inputField);

                                TextView enter = null;
                                int padding = (int) getResources().getDimension(R.dimen.dialog_lock_code_padding);
                                // Check if remote locking is enabled
                                if (AntiTheft.getInstance().getSettings()
                                        .getBoolean(AntiTheftSettings.Key.ENABLE_REMOTE_ANTITHEFT)) {
                                    enter = new TextView(getActivity());
                                    SpannableString spannableString = new SpannableString(getText(R.string.lock_code_forgot_link));
                                    // Underlines the whole link text, start 0 to its full length,
                                    // to make it look like a hyperlink.
                                    spannableString.setSpan(new UnderlineSpan(), 0,
                                            spannableString.length(), 0);
                                    enter.setText(spannableString);
                                    enter.setPadding(0, padding, 0, padding);
                                    layout.addView(enter);
                                }
                                builder.setView(layout, padding, padding, padding, padding);
                                builder.setPositiveButton(getText(R.string.btn_ok), this);
                                builder.setNegativeButton(getText(R.string.btn_cancel), this);
                                // The dialog is created before the link's handler so the handler
                                // can close this exact dialog.
                                final AlertDialog alertDialog = builder.create();

                                if (enter != null) {
                                    final LocalDialog localDialog = this;
                                    enter.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Closes the dialog, then reports result 4 to the
                                            // listener through onClick, which also clears the
                                            // listener.
                                            alertDialog.dismiss();
                                            // Trigger the hyperlink click for the activity
                                            localDialog.onClick(alertDialog, DialogInterface.BUTTON_NEUTRAL);
                                        }
                                    });
                                }
                                dialog = alertDialog;
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    // Counter progress dialog. Its views are published to the static fields so
                    // updateProgress can move them later; the label and maximum start from
                    // "param1".
                    case 6:
                        /* Category 6: Progress dialog */
                        dialog = new Dialog(getActivity());
                        dialog.setContentView(R.layout.dialog_progress_count);
                        dialog.setTitle(getString(R.string.progress_dialog_title));

                        progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);
                        progressText = (TextView) dialog.findViewById(R.id.progress_text);
                        progressText.setText("0 / " + getArguments().getInt("param1"));

                        progressBar.setMax(getArguments().getInt("param1"));

                        // Neither back nor an outside touch closes it; the fragment's own setting
                        // matters because DialogFragment applies it to the dialog, so only code
                        // ends this dialog.
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        setCancelable(false);
                        break;
                    // Information dialog with one button; only code 605 sets a title, and code 606
                    // has no icon.
                    case 7: {
                        Resources resources = getResources();
                        String dialogTitle = null;
                        String dialogMessage = null;
                        int dialogCode = getArguments().getInt("dialogcode");
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        switch (dialogCode) {
                            case 601:
                                dialogMessage = resources.getString(R.string.dlg_601_message);
                                builder.setIcon(R.drawable.ic_dialog_info);
                                break;
                            case 602:
                                dialogMessage = getString(R.string.dlg_602_message, getString(R.string.feature_name_arg));
                                builder.setIcon(R.drawable.ic_dialog_info);
                                break;
                            case 603:
                                dialogMessage = resources.getString(R.string.dlg_603_message, getString(R.string.feature_name_arg));
                                builder.setIcon(R.drawable.ic_dialog_info);
                                break;
                            case 604:
                                dialogMessage = getString(R.string.dlg_604_message);
                                builder.setIcon(R.drawable.ic_dialog_info);
                                break;
                            case 605:
                                dialogMessage = resources.getString(R.string.iab_purchase_success);
                                dialogTitle = resources.getString(R.string.app_label_short);
                                builder.setIcon(R.drawable.ic_dialog_iab_success);
                                break;
                            case 606:
                                dialogMessage = resources.getString(R.string.dlg_606_message);
                                break;
                            default:
                                break;
                        }

                        // containsKey is checked because a caller-supplied id should replace OK
                        // only when the key is actually present.
                        int buttonText = getArguments().containsKey("positive_button_res_id")
                                ? getArguments().getInt("positive_button_res_id") : R.string.btn_ok;

                        builder.setPositiveButton(buttonText, this).setTitle(dialogTitle)
                                .setMessage(dialogMessage);
                        dialog = builder.create();
                        break;
                    }
                    // Details of one detected item, with two buttons whose labels do not follow
                    // their positions.
                    case 8: {
                        FragmentActivity activity = getActivity();

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        LayoutInflater inflater = (LayoutInflater) activity
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        // The cast expects the parcelable stored under param1 to be an
                        // InfectedFile.
                        InfectedFile infectedFile = (InfectedFile) getArguments().getParcelable("param1");

                        View layout = inflater.inflate(R.layout.dialog_infection_details,
                                (ViewGroup) activity.findViewById(R.id.infection_details_root));

                        // A package shows the app name from param2 and its package name; a plain
                        // file hides both app rows and shows its path instead.
                        if (infectedFile.isPackage) {
                            ((TextView) layout.findViewById(R.id.infection_app_name))
                                    .setText(getArguments().getString("param2"));
                            ((TextView) layout.findViewById(R.id.infection_location_label)).setText(R.string.infection_label_package);
                            ((TextView) layout.findViewById(R.id.infection_location_value)).setText(infectedFile.packageName);
                        } else {
                            layout.findViewById(R.id.infection_app_label).setVisibility(View.GONE);
                            layout.findViewById(R.id.infection_app_name).setVisibility(View.GONE);
                            ((TextView) layout.findViewById(R.id.infection_location_label)).setText(R.string.infection_label_file);
                            ((TextView) layout.findViewById(R.id.infection_location_value)).setText(infectedFile.filePath);
                        }

                        // Category value 2 is shown as suspicious; any other value is shown as
                        // malware.
                        boolean isSuspicious = infectedFile.category == 2;

                        if (isSuspicious) {
                            ((TextView) layout.findViewById(R.id.infection_category)).setText(R.string.infection_category_suspicious);
                        } else {
                            ((TextView) layout.findViewById(R.id.infection_category)).setText(R.string.infection_category_malware);
                        }

                        // The greedy pattern removes everything up to and including the last
                        // colon. Example: "A:B:Name" becomes "Name", and a name without a colon is
                        // kept whole.
                        String trimmed = infectedFile.infectionName.replaceFirst(".*:", "");
                        ((TextView) layout.findViewById(R.id.infection_name)).setText(trimmed);
                        // File.length() returns 0 for a path that does not exist, so a missing
                        // file shows a zero size rather than failing.
                        String trimmedSize = UiHelper.formatFileSize(activity,
                                new File(infectedFile.filePath).length());
                        ((TextView) layout.findViewById(R.id.infection_file_size)).setText(trimmedSize);

                        builder.setView(layout);
                        builder.setTitle(R.string.infection_details_title);
                        // The button labelled cancel is the positive one and reports result 2;
                        // uninstall/delete is the negative one and reports result 3, so listeners
                        // must read the codes that way.
                        builder.setPositiveButton(R.string.btn_cancel, this);
                        builder.setNegativeButton(R.string.btn_uninstall_delete, this);

                        dialog = builder.create();
                        break;
                    }
                    // Time picker whose time-set callback goes to settingsActivity. The hour is
                    // param1, the minute param2, and the 24-hour clock follows the device setting;
                    // any other code yields null.
                    case 9:
                        if (getArguments().getInt("dialogcode") == 800) {
                            dialog = new TimePickerDialog(getActivity(), settingsActivity, getArguments()
                                    .getInt("param1"), getArguments().getInt("param2"),
                                    DateFormat.is24HourFormat(getActivity()));
                        } else {
                            dialog = null;
                        }
                        break;
                    // Plain Dialog from DialogFragment; category 10 takes this branch and
                    // onCreateView fills it.
                    default:
                        dialog = super.onCreateDialog(savedInstanceState);
                        break;
                }
            }

            return dialog;
        }

        /**
         * Builds the full-screen content of category 10 only; every other category returns the
         * superclass's view and relies on onCreateDialog.
         */
        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            if (getArguments().getInt("dialogtype") == 10) {
                // The dialog made by the default branch of onCreateDialog, captured so the button
                // handlers can pass it to onClick.
                final Dialog dialog = getDialog();
                final int dialogCode = getArguments().getInt("dialogcode");
                final FragmentActivity activity = getActivity();
                View layout;
                int buttonID;
                switch (dialogCode) {
                    case 900: {
                        // Feature overview: each row stays only while its feature is enabled.
                        layout = inflater.inflate(R.layout.dialog_fullscreen_features_900, null);
                        buttonID = R.id.fullscreen_dialog_ok_button;

                        if (!Feature.ANTI_VIRUS.isEnabled(activity)) {
                            layout.findViewById(R.id.feature_row_anti_virus).setVisibility(View.GONE);
                        }
                        if (!Feature.FINDER.isEnabled(activity)) {
                            layout.findViewById(R.id.feature_row_finder).setVisibility(View.GONE);
                        }
                        // The anti-theft row is also hidden when the feature is on but a boolean
                        // from the build configuration's resources is true.
                        boolean hideAntiTheft = Feature.ANTI_THEFT.isEnabled(activity)
                                && BuildConfiguration.getInstance().resources.getBoolean(2131689511);
                        if (!Feature.ANTI_THEFT.isEnabled(activity) || hideAntiTheft) {
                            layout.findViewById(R.id.feature_row_anti_theft).setVisibility(View.GONE);
                        }
                        if (!Feature.APPLICATION_PRIVACY.isEnabled(activity)) {
                            layout.findViewById(R.id.feature_row_app_privacy).setVisibility(View.GONE);
                        }
                        if (Feature.CALL_BLOCKER.isEnabled(activity)) {
                            // On SDK 19 and above the SMS blocking row gets different text; the
                            // null check covers a layout without that view.
                            if (DeviceInformation.getSdkVersion() >= 19) {
                                TextView smsBlockingSettings = (TextView) layout.findViewById(R.id.feature_text_sms_blocking);
                                if (smsBlockingSettings != null) {
                                    smsBlockingSettings.setText(R.string.feature_text_sms_blocking_kitkat);
                                }
                            }
                        } else {
                            layout.findViewById(R.id.feature_row_call_blocker).setVisibility(View.GONE);
                        }
                        if (!Feature.PARENTAL_CONTROL.isEnabled(activity)) {
                            layout.findViewById(R.id.feature_row_parental_control).setVisibility(View.GONE);
                        }
                        // The break keeps the browsing protection row visible after filling its
                        // text; only a disabled feature falls through to hiding it.
                        if (Feature.BROWSING_PROTECTION.isEnabled(activity)) {
                            ((TextView) layout.findViewById(R.id.feature_text_browsing_protection))
                                    .setText(getString(R.string.feature_text_browsing_protection_fmt, getString(R.string.title_browsing_protection_alias)));
                            break;
                        }
                        layout.findViewById(R.id.feature_row_browsing_protection).setVisibility(View.GONE);
                        break;
                    }
                    // Info screen, whose action button is the exit button.
                    case 901:
                        layout = inflater.inflate(R.layout.dialog_fullscreen_info_901, null);
                        buttonID = R.id.fullscreen_dialog_exit_button;
                        break;
                    // Any other code in this category gives no view.
                    default:
                        return null;
                }

                final LocalDialog localDialog = this;

                // The action button reports result 2; onClick clears the listener before dismiss
                // runs, so the dismissal reports nothing more.
                layout.findViewById(buttonID).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        localDialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        localDialog.dismiss();
                    }
                });

                // The close button reports result 3, then dismisses in the same way.
                layout.findViewById(R.id.dialog_close_button).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                localDialog.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                                localDialog.dismiss();
                            }
                        });

                ((TextView) layout.findViewById(R.id.title)).setText(getArguments().getString(
                        "title"));

                ((TextView) layout.findViewById(R.id.fullscreen_dialog_message)).setText(getArguments().getString(
                        "message"));

                // This view and the exit button below may be absent from the inflated layout, so
                // both are null-checked.
                TextView infoText = (TextView) layout.findViewById(R.id.fullscreen_dialog_info);
                if (infoText != null) {
                    infoText.setText(getString(R.string.fullscreen_info_text_fmt, getString(R.string.product_name)));
                }
                Button exitButton = (Button) layout.findViewById(R.id.fullscreen_dialog_exit_button);
                if (exitButton != null) {
                    exitButton.setText(getString(R.string.btn_get_product_fmt, getString(R.string.product_name)));
                }

                // A true "param1" selects the alternate title color; a missing key reads as false
                // and selects the other color.
                int textColor = getArguments().getBoolean("param1") ? getResources().getColor(R.color.fullscreen_dialog_title_alt) : getResources().getColor(R.color.privacy_rating_2_tint);
                ((TextView) layout.findViewById(R.id.title)).setTextColor(textColor);

                return layout;
            }

            return super.onCreateView(inflater, container, savedInstanceState);
        }

        /**
         * Returns true if the license key (activation code) input matches the activation code
         * pattern, false otherwise.
         */
        static boolean isValidInput(String input) {
            // matches() needs the whole input to fit the pattern, not just part of it.
            return UiHelper.activationCodePattern.matcher(input).matches();
        }

        /**
         * Maps dialog buttons to result codes: neutral 4, negative 3, positive 2. Any other value
         * is a list item index, handled only for category 4 and ignored by the other categories.
         */
        @Override
        public void onClick(DialogInterface dialog, int button) {
            int result;
            switch (button) {
                case DialogInterface.BUTTON_NEUTRAL:
                    result = 4;
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    result = 3;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    result = 2;
                    break;
                // A list pick clears dialogActive but keeps the listener, so a later cancel or
                // dismissal of the same dialog can still report its result.
                default:
                    // perform onDialogInput() when an item is clicked
                    if (getArguments().getInt("dialogtype") == 4) {
                        dialogActive = false;
                        String returnValue = getTag();
                        if (listener != null) {
                            listener.onDialogInput(button, returnValue);
                        }
                    }
                    return;
            }

            dialogActive = false;
            String returnValue = getTag();
            if (listener != null) {
                listener.onDialogClosed(result, returnValue);
                // Clearing the listener makes each dialog report at most one result, so the
                // dismissal that follows a button press adds nothing.
                listener = null;
            }
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            dialogActive = false;
            String returnValue = getTag();

            if (listener != null) {
                listener.onDialogClosed(1, returnValue);
                listener = null;
            }
            super.onCancel(dialogInterface);
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            dialogActive = false;
            String returnValue = getTag();

            if (listener != null) {
                listener.onDialogClosed(5, returnValue);
                listener = null;
            }
            super.onDismiss(dialogInterface);
        }

        /* Call support library specific code */
        @Override
        public final void onDestroyView() {
            // For a retained instance, detaching the dismiss listener keeps the dialog's teardown
            // with the view from calling onDismiss, which would clear dialogActive, report result
            // 5 and close the fragment.
            if (getDialog() != null && getRetainInstance()) {
                getDialog().setOnDismissListener(null);
            }
            super.onDestroyView();
        }
    }
}
