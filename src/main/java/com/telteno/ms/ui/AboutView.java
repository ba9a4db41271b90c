/*
 * Builds the About entry of the More list and fills it with version, device, subscription and push
 * details. inflateView inflates the layout into the container and wires the legal button for click
 * and long click. It also shows the extra link row only when a legal URL resource is configured.
 * onShow runs from the base class's showCurrentDialog and fills every row through setRowText.
 * resolveDialog returns null, so the base class never keeps a dialog key, and the result, save and
 * destroy hooks do nothing.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telteno.antivirus.AvFeature;
import com.telteno.common.DeviceInformation;
import com.telteno.common.SubscriptionNumber;
import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.gcm.GcmHelper;
import com.telteno.ms.engine.DefaultExceptionHandler;
import com.telteno.ms.settings.FsmsUpdateInformation;

/**
 * About dashboard item
 * 
 */
public class AboutView extends AMoreSubView implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Read once in inflateView; onClick opens it only from the link row, which gets a listener
	 * only when this is non-empty.
	 */
	private String linkUrl;
	/**
	 * Package-private, so only classes in this package create the view.
	 */
	AboutView(FragmentActivity a) {
		super(a);
	}

	/**
	 * Because inflateView passes attachToRoot true, the inflater returns the container itself, so
	 * every row lookup in onShow searches the whole container.
	 */
	private View mRoot;
	private Button legalButton;

	@Override
	protected final int inflateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		mRoot = inflater.inflate(R.layout.more_about, container, true);
		UiHelper.noOp();
        legalButton = (Button) mRoot.findViewById(R.id.legal_button);
        legalButton.setOnClickListener(this);
        legalButton.setOnLongClickListener(this);
		
    	linkUrl = activity.getResources().getString(R.string.ms_legal_url);
        if (linkUrl != null && linkUrl.length() > 0) {
        	View viewLinkRow = mRoot.findViewById(R.id.facebook_row);
        	viewLinkRow.setVisibility(View.VISIBLE);
        	viewLinkRow.setOnClickListener(this);
        }
		// Returned as the view state; being non-zero, it makes the base class treat the view as
		// created and let later show, save and destroy calls through.
		return R.layout.view_about;

	}

	/**
	 * Nothing to undo on hide, since onShow rewrites every row each time it runs.
	 */
	@Override
	protected final void onHide() {

	}

	@Override
	protected final void onShow() {

		final View inflatedView = mRoot;

		final Resources resources = activity.getResources();

		// fsmsVersion row
		try {
			// If the package lookup throws NameNotFoundException, the catch below skips only the
			// app version row and the remaining rows are still filled.
			final PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			final String versionSuffix = activity.getString(R.string.version_label_suffix);
			setRowText(inflatedView, resources, View.VISIBLE, R.id.fsmsVersion, R.string.about_fsms_version_value, packageInfo.versionName, versionSuffix);
		} catch (final PackageManager.NameNotFoundException e) {
			// continue
		}

		// The scanner row is shown and formatted only when the runtime engine holds an antivirus
		// feature; otherwise it is hidden.
		final AvFeature avFeature = RuntimeEngine.getInstance().avFeature;

		// str.avScannerVersion row
		if (avFeature != null) {
			setRowText(inflatedView, resources, View.VISIBLE, R.id.avScannerVersion, R.string.about_av_scanner_version_value, avFeature.getVersion());
		} else {
			// Passing 0 as the text id is harmless, because setRowText looks up the string only
			// for VISIBLE rows.
			setRowText(inflatedView, resources, View.GONE, R.id.avScannerVersion, 0);
		}

		// avAppVersion row
		setRowText(inflatedView, resources, View.GONE, R.id.avAppVersion, 0);

		// schedulerVersion row
		setRowText(inflatedView, resources, View.GONE, R.id.schedulerVersion, 0);

		// abstractionsVersion row
		setRowText(inflatedView, resources, View.GONE, R.id.abstractionsVersion, 0);

		// notificationVersion row
		setRowText(inflatedView, resources, View.GONE, R.id.notificationVersion, 0);

		setRowText(inflatedView, resources, View.VISIBLE, R.id.runtimeEngineVersion, R.string.about_runtime_engine_build_value, "v1.0-85-gb90c1fc");

		final Feature feature = Feature.BROWSING_PROTECTION;
		// The three component rows below are shown only when the subscription's offering allows
		// browsing protection for this activity.
		if (Feature.Offering.fromSubscription().allows(getActivity(), feature)) {

			// brp installed
			setRowText(inflatedView, resources, View.VISIBLE, R.id.brpVersion, R.string.about_brp_version_value, "2.0-296-gdd44a3b");

			// safefill
			setRowText(inflatedView, resources, View.VISIBLE, R.id.sfVersion, R.string.about_sf_version_value, "14.43.343.22.3f7d3d0(89a0d19)");

			// satc
			setRowText(inflatedView, resources, View.VISIBLE, R.id.satcVersion, R.string.about_satc_version_value, "0.1-16-g7d2715a");
		} else {

			// The trailing 0 is only a format argument, and it is never used because a GONE row
			// skips string formatting.
			setRowText(inflatedView, resources, View.GONE, R.id.brpVersion, R.string.about_brp_version_value, 0);

			setRowText(inflatedView, resources, View.GONE, R.id.sfVersion, R.string.about_sf_version_value, 0);

			setRowText(inflatedView, resources, View.GONE, R.id.satcVersion, R.string.about_satc_version_value, 0);
		}
		// A missing identifier is shown as "-", so the row still appears with a placeholder
		// instead of an empty argument.
		String deviceId = DeviceInformation.getDeviceIdentifier((Context) activity);
		if (deviceId == null) {
			deviceId = "-";
		}
		setRowText(inflatedView, resources, View.VISIBLE, R.id.deviceId, R.string.about_device_id_value, deviceId);

		String subscriptionNumber = FsmsUpdateInformation.getInstance(activity).getLicenseKey();
		// The raw license key is passed through SubscriptionNumber.format before being shown.
		subscriptionNumber = SubscriptionNumber.format(subscriptionNumber);
		setRowText(inflatedView, resources, View.VISIBLE, R.id.subscriptionId, R.string.about_subscription_number_value, subscriptionNumber);

		// String.valueOf turns the push state into text, so the row receives a string argument
		// whatever type the state has.
		final String pushRegistrationId = String.valueOf(GcmHelper.getGcmState());
		setRowText(inflatedView, resources, View.VISIBLE, R.id.pushStatusFlags, R.string.about_push_status_flags_value, pushRegistrationId);

		// The terms row always shows, formatted with the legal_url resource.
		setRowText(inflatedView, resources, View.VISIBLE, R.id.terms_and_conditions_row, R.string.about_terms_and_conditions_value, resources.getString(R.string.legal_url));
	}

	/**
	 * No activity results, saved state or teardown are needed, because all shown data is read
	 * fresh in onShow.
	 */
	@Override
	protected final void onResult(int requestCode, int resultCode) {

	}

	@Override
	protected final void onSaveState(Bundle outState) {

	}

	@Override
	protected final void onDestroyView() {

	}

	/**
	 * Finds the TextView for rowId and formats textId with stringParams only when the row is to be
	 * VISIBLE, then applies the visibility. For example, (GONE, 0) just hides the row without
	 * touching resources.
	 */
	private static void setRowText(final View inflatedView, final Resources resources,
			final int visibility, final int rowId, final int textId, final Object... stringParams) {
		final TextView tv = (TextView) inflatedView.findViewById(rowId);
		if (visibility == View.VISIBLE) {
			tv.setText(resources.getString(textId, stringParams));
		}
		tv.setVisibility(visibility);
	}

	/**
	 * Returning null makes the base showDialog store a null key, so hideDialog and saveState never
	 * try to close or persist a dialog here.
	 */
	@Override
	protected final String resolveDialog(String dialogKey) {

		return null;
	}

	@Override
	public void onClick(final View view) {

        final int i = view.getId();
        // Ids are compared against the fetched button's id; any view that matches neither branch
        // is ignored.
        if (i == legalButton.getId()) {
            final Intent intent = new Intent(activity, LegalActivity.class);
            activity.startActivity(intent);
            return;
        } else if (i == R.id.facebook_row) {
            // CATEGORY_BROWSABLE limits the ACTION_VIEW target to activities that accept links
            // from a browser.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            activity.startActivity(intent);
            return;
		}
        
	}

	/**
	 * A long press on the legal button sends the special log and then the crash log.
	 */
	@Override
	public boolean onLongClick(final View view) {

        final int i = view.getId();
        if (i == legalButton.getId()) {
            DefaultExceptionHandler.sendSpecialLog(activity);
            DefaultExceptionHandler.sendCrashLog(activity);
            // Returning true consumes the long press, so it does not also trigger the legal screen
            // in onClick.
            return true;
        }
		return false;
	}
}
