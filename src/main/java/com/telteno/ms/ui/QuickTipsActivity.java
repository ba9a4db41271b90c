/*
 * Shows one tip screen. onCreate maps the QuickTipsType extra to a header and a content string,
 * then writes both into the two TextViews.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.telteno.antitheft.MasterPasswordChanger;
import com.telteno.common.DeviceInformation;
import com.telteno.ms.tracking.TrackableActivity;

import java.util.List;

/**
 * Shows one tip, selected by the int extra com.telteno.fsms.QuickTipsType. An unknown type, or a
 * missing extra (-1), leaves both header and content empty.
 */
public class QuickTipsActivity extends TrackableActivity
{
    /**
     * Holds the type read in onCreate; -1 before then.
     */
    private int tipType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_tips);

        UiHelper.lockOrientationOnSmallScreen(this);

        Intent intent = getIntent();
        String headerText = "";
        String contentText = "";
        int tipType = intent.getIntExtra("com.telteno.fsms.QuickTipsType", -1);
        this.tipType = tipType;

        switch (tipType)
        {
            case 0:
            {
                headerText = this.getString( R.string.title_browsing_protection_alias );
                // The content is formatted with the header and a second argument string.
                contentText = this.getString( R.string.quick_tip_0_text, headerText, this.getString( R.string.quick_tip_0_arg ) );
            } break;

            case 1:
            {
                headerText = this.getString( R.string.quick_tip_1_header );
                contentText = this.getString( R.string.quick_tip_1_text );
            } break;

            case 2:
            {
                headerText = this.getString( R.string.quickTipsDeviceMasterPasswordHeader );
                String blindedValue = "";

                // The minimum depends on the tablet_mode resource; it is the seventh format
                // argument, after six strings.
                int minLength = MasterPasswordChanger.getMinPasswordLength(getResources().getBoolean(R.bool.tablet_mode));

                contentText = this.getString(R.string.quickTipsDeviceMasterPassword,
                        this.getString(R.string.fsmspwd_minimum),
                        this.getString(R.string.fsmspwd_maximum),
                        this.getString(R.string.fsmspwd_password),
                        this.getString(R.string.fsmspwd_digits),
                        blindedValue,
                        headerText,
                        minLength);
            } break;

            case 3:
                headerText = this.getString( R.string.quickTipsSubscriptionSetHeader );
                contentText = this.getString( R.string.quickTipsSubscriptionSet );

                // This list extra must be present, because the loop uses it without a null check.
                // Each id adds two blank lines and then its text; for ids a and b the result is
                // the text, then a, then b.
                List<Integer> subscriptionGuideIds = intent.getIntegerArrayListExtra("com.telteno.fsms.QuickTipsSubscriptionTypes");
                for (Integer id:subscriptionGuideIds)
                    contentText += "\n\n\n" + this.getString(id);
                break;

            case 4:
            {
                String blockedWebsites = this.getString( R.string.blocked_websites_label );
                headerText = this.getString( R.string.quick_tip_4_header );
                contentText = this.getString( R.string.quick_tip_4_text, headerText, blockedWebsites );
            } break;

            case 5:
            {
                headerText = this.getString( R.string.quickTipsResolveThreatHeader );

                // Devices below API 19 get the alternative instructions.
                if ( DeviceInformation.getSdkVersion() < 19 )
                {
                    contentText = this.getString( R.string.quickTipsResolveThreatLowerAndroid );
                }
                else
                {
                    contentText = this.getString( R.string.quickTipsResolveThreat );
                }
            } break;

            case 6:
            {
                headerText = this.getString( R.string.quick_tip_6_header );
                contentText = this.getString( R.string.quick_tip_6_text );
            } break;

            case 7:
            {
                headerText = this.getString( R.string.quick_tip_7_header );
                contentText = this.getString( R.string.quick_tip_7_text, headerText, this.getString( R.string.product_name ) );
            } break;

            default:
                break;
        }

        // Both views are set even for an unknown type, which shows empty text.
        TextView view = (TextView)findViewById( R.id.txtHeader );
        view.setText( headerText );

        view = (TextView)findViewById( R.id.txtContent );
        view.setText( contentText );
    }
}
