package com.telteno.ms.ui.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telteno.common.BuildConfiguration;
import com.telteno.ms.ui.ActivationSmsOptOut;
import com.telteno.ms.ui.UiHelper;

/**
 * Asks for an activation code. OK carries the code in the result bundle under
 * "activation_dlg_subs_code". The help link reports -3 and leaves the dialog open.
 */
public class ActivateWithCodeDialog extends BaseDialog implements View.OnClickListener {

    private EditText codeInput;
    private Button activateButton;

    public ActivateWithCodeDialog() {
        ᐨ();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, 2131427360);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ActivateWithCodeDialog dialog = this;
        View view = inflater.inflate(2130968624, null);
        TextView activationHintLink = (TextView) view.findViewById(2131493050);
        if (BuildConfiguration.getInstance().hasActivationCodeOnly() || ActivationSmsOptOut.needsSmsActivation(getResources())) {
            final String prefix = getString(2131231751);
            final String subscriptionLabel = getString(2131231872);
            String prefixString = ActivationSmsOptOut.getActivationLabel(getActivity(), prefix);
            String subscriptionString = ActivationSmsOptOut.getLinkText(getResources(), subscriptionLabel);
            // The link covers the text that replaces the "%1" placeholder. For example, "Get one
            // %1$s" gives linkStart 8, and the span runs for the length of the inserted text.
            int linkStart = prefixString.indexOf("%1");
            int linkLength = subscriptionString.length();
            // If the placeholder is missing or sits at index 0, or the link text is empty, the
            // hint is hidden rather than shown with a broken span.
            if ((linkStart > 0) && (linkLength > 0)) {
                SpannableString hintString = new SpannableString(String.format(prefixString, subscriptionString));
                hintString.setSpan(new ClickableSpan() {

                            @Override
                            public void onClick(View view) {
                                // The view passed in is the hint TextView. Its id selects the help
                                // branch in onClick.
                                dialog.onClick(view);
                            }
                        }, linkStart, linkStart + linkLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                hintString.setSpan(new UnderlineSpan(), linkStart, linkStart + linkLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                activationHintLink.setText(hintString);
                // Without a movement method, the ClickableSpan would not receive taps.
                activationHintLink.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                activationHintLink.setVisibility(View.GONE);
            }
        } else {
            activationHintLink.setVisibility(View.GONE);
        }

        BuildConfiguration configuration = BuildConfiguration.getInstance();
        String welcomeMessage = configuration.mode == 2 ? configuration.mApplication
                .getString(2131231844) : configuration.mApplication.getString(2131231840);

        // No welcome text means there is nothing for that control to do, so it is hidden instead
        // of wired to report -2.
        if (welcomeMessage == null || welcomeMessage.isEmpty()) {
            view.findViewById(2131493054).setVisibility(View.GONE);
        } else {
            view.findViewById(2131493054).setOnClickListener(this);
        }

        activateButton = (Button) view.findViewById(2131493053);
        activateButton.setOnClickListener(this);
        // The button starts disabled and is enabled only while the whole input matches the
        // activation code pattern. This re-check runs on every edit.
        activateButton.setEnabled(false);
        codeInput = (EditText) view.findViewById(2131493051);
        codeInput.setFilters(UiHelper.INPUT_FILTERS);
        codeInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    activateButton.setEnabled(UiHelper.ACTIVATION_CODE_PATTERN.matcher(codeInput.getText().toString()).matches());
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

        TextView help = (TextView) view.findViewById(2131493052);

        // Help is shown only in code-only activation builds with a non-empty help string.
        if (!BuildConfiguration.getInstance().hasActivationCodeOnly() || getString(2131231752)
                .isEmpty()) {
            help.setVisibility(View.GONE);
        } else {
            SpannableString helpText = new SpannableString(getText(2131231752));
            helpText.setSpan(new UnderlineSpan(), 0, helpText.length(), 0);
            help.setText(helpText);
            help.setOnClickListener(this);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        if ((v.getId() == 2131493052) || (v.getId() == 2131493050)) {
            // Setting -3 records the result, and the method returns before closing. The code is
            // reported whenever the dialog is later dismissed, unless another button replaces it.
            setResultCode(-3);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                String number = activity.getString(2131231832);
                String formattedNumber = ActivationSmsOptOut.getActivationHint(activity.getResources(), number);
                UiHelper.openUrl(activity, formattedNumber);
            }
            // The dialog stays open after showing the help
            return;
        } else if (v.getId() == 2131493053) {
            Bundle bundle = new Bundle();
            bundle.putString("activation_dlg_subs_code", codeInput.getText().toString());
            finishWithData(bundle);
        } else if (v.getId() == 2131493054) {
            setResultCode(-2);
        }
        // Reached by OK and the welcome control. Both close the dialog, and both have set a result
        // first.
        ˋ();
    }
}
