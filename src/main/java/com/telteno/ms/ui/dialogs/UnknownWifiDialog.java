/*
 * Shows a Wi-Fi related prompt and reports the user's choice as a result code: positive or
 * negative from the two buttons, or neutral when the highlighted phrase in the message is tapped.
 * A tappable row toggles a check icon whose selected state is the inverse of the setting for Wi-Fi
 * warning notifications, and each toggle is written straight to ApplicationSettings.
 */
package com.telteno.ms.ui.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.ms.telteno_pc.R;
import com.telteno.ms.settings.ApplicationSettings;

public class UnknownWifiDialog extends BaseDialog implements View.OnClickListener {

    private TextView messageText;
    private View notificationRow;
    private ImageView checkIcon;
    private Button positiveButton;
    private Button negativeButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the title bar; a theme of 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.unknown_wifi_dialog, container);

        messageText = (TextView) root.findViewById(R.id.infoMessage);
        notificationRow = root.findViewById(R.id.maskAction);
        checkIcon = (ImageView) root.findViewById(R.id.maskActionImage);
        positiveButton = (Button) root.findViewById(R.id.positiveButton);
        negativeButton = (Button) root.findViewById(R.id.negativeButton);

        notificationRow.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        ApplicationSettings settings = ApplicationSettings.getInstance();
        boolean showNotification = settings.getBoolean(ApplicationSettings.Key.SHOW_WIFI_WARN_NOTIFICATION);
        // The icon is selected when notifications are turned off, so it always shows the opposite
        // of the stored setting.
        checkIcon.setSelected(!showNotification);

        SpannableString ss = SpannableString.valueOf(messageText.getText());
        ClickableSpan [] spans = ss.getSpans(0, ss.length(), ClickableSpan.class);

        // If the layout text already carries clickable spans, only link handling is needed;
        // otherwise the clickable phrase is built by hand below.
        if (spans.length > 0) {
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            String clickableText = getString(R.string.wifi_security);
            String textToDisplay = getString(R.string.wifi_security_text, clickableText);
            // This requires wifi_security_text to contain its argument unchanged, so that indexOf
            // can find where the clickable phrase starts.
            int start = textToDisplay.indexOf(clickableText);
            SpannableString spannableString = new SpannableString(textToDisplay);
            UnderlineSpan underlineSpan = new UnderlineSpan();

            // The underline and the click span cover the same range, so the underlined text is
            // exactly the tappable text.
            spannableString.setSpan(underlineSpan, start, start + clickableText.length(), 0);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The neutral code lets the caller tell a tap on the phrase apart from either
                    // button.
                    UnknownWifiDialog.this.setResultCode(DialogInterface.BUTTON_NEUTRAL);
                    UnknownWifiDialog.this.dismiss();
                }
            };

            spannableString.setSpan(clickableSpan, start, start + clickableText.length(), 0);
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
            messageText.setText(spannableString);
        }

        return root;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by id against the stored views rather than by fixed resource ids.
        if (v.getId() == notificationRow.getId()) {
            boolean selected = checkIcon.isSelected();
            checkIcon.setSelected(!selected);
            // The old selected value is stored as the new setting; for example, a selected icon
            // (notifications off) becomes unselected and the setting becomes true, so the icon
            // stays the inverse of the setting.
            ApplicationSettings.getInstance().setBoolean(ApplicationSettings.Key.SHOW_WIFI_WARN_NOTIFICATION, selected);
        } else if (v.getId() == positiveButton.getId()) {
            setResultCode(DialogInterface.BUTTON_POSITIVE);
            dismiss();
        } else if (v.getId() == negativeButton.getId()) {
            setResultCode(DialogInterface.BUTTON_NEGATIVE);
            dismiss();
        }
    }
}
