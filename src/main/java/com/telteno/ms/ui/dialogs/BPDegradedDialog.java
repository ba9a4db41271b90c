/*
 * Lists the default browser package from PackageUtility and, if it is enabled,
 * "com.android.chrome" in a formatted message with a close button. When neither is found, the
 * dialog dismisses itself from onCreateView. No result code is ever set, so a listener always
 * receives BaseDialog's default -2.
 */
package com.telteno.ms.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.common.DeviceInformation;
import com.telteno.common.PackageUtility;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;

public class BPDegradedDialog extends BaseDialog implements View.OnClickListener {

    private TextView messageView;
    private Button closeButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_bp_degraded, container);
        messageView = (TextView) view.findViewById(R.id.bp_degraded_message);
        closeButton = (Button) view.findViewById(R.id.bp_degraded_close);
        closeButton.setOnClickListener(this);
        MobileSecurityApplication application = MobileSecurityApplication.getInstance();
        String defaultBrowserPackage = PackageUtility.getDefaultBrowserPackage(application);
        String commonBrowserPackage = null;
        // Chrome is listed only when DeviceInformation reports its package as enabled.
        if (DeviceInformation.isPackageEnabled((Context) application, "com.android.chrome")) {
            commonBrowserPackage = "com.android.chrome";
        }
        if ((defaultBrowserPackage == null) && (commonBrowserPackage == null)) {
            // dismissAllowingStateLoss does not throw if the activity state has already been
            // saved; the inflated view is still returned.
            dismissAllowingStateLoss();
        } else {
            // Each package goes on its own line. If the default browser is Chrome itself, the same
            // package appears twice.
            StringBuffer buffer = new StringBuffer();
            if (!TextUtils.isEmpty(defaultBrowserPackage)) {
                buffer.append(defaultBrowserPackage).append("\n");
            }
            if (!TextUtils.isEmpty(commonBrowserPackage)) {
                buffer.append(commonBrowserPackage).append("\n");
            }
            String message = getString(R.string.bp_degraded_message_fmt, buffer.toString(), getString(R.string.browser_name));
            messageView.setText(message);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == closeButton.getId()) {
            dismissAllowingStateLoss();
        }
    }
}
