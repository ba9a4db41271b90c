/*
 * A titleless dialog asking the user to rate the app. Either button records a dismissal with
 * RateAndReviewRequestManager; Yes also opens the review page, and then the dialog closes.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.ms.engine.RateAndReviewRequestManager;

public class RateAndReviewRequestDialogFragment extends DialogFragment implements View.OnClickListener
{
    /**
     * Takes no arguments, so no state has to survive recreation.
     */
    public static RateAndReviewRequestDialogFragment newInstance()
    {
        return new RateAndReviewRequestDialogFragment();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        int style = STYLE_NO_TITLE;

        setStyle(style, 0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null parent, so the root gets no layout params from a container.
        View rootView = inflater.inflate(R.layout.dialog_rate_and_review, null);
        View yesButton = rootView.findViewById(R.id.btnYes);
        yesButton.setOnClickListener(this);

        View noButton = rootView.findViewById(R.id.btnNo);
        noButton.setOnClickListener(this);

        TextView descriptionTextView = (TextView) rootView.findViewById(R.id.messageText);
        // The description string is formatted with the app name.
        String description = getString(R.string.rateAndReviewRequestDescription, getString(R.string.fmsFSMS));
        descriptionTextView.setText(description);

        return rootView;
    }

    @Override
    public void onClick(View view)
    {
        // The dismissal is recorded for both buttons, before the review page opens.
        RateAndReviewRequestManager.recordDismissal();

        if (view.getId() == R.id.btnYes)
        {
            RateAndReviewRequestManager.openReviewPage(getActivity());
        }

        dismiss();
    }
}
