/*
 * Shows a single sub view (subscription, learn-more, updates or about) in a container, chosen by a
 * layout resource id passed as the active_subview extra. showSubView hides the current
 * AMoreSubView, defers its onDestroyView, clears the container and creates the new view with any
 * saved state. Lifecycle callbacks forward dialog handling, state saving and activity results to
 * the current sub view, after the in-app billing helper has had the first chance at each result.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.telteno.ms.R;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.ms.tracking.TrackingHelper;

public class MoreActivity
	extends TrackableActivity
	implements IabActivityHelper.IIabWrapper
{
	/**
	 * Its viewState equals the layout id used to select it in showSubView.
	 */
	private AMoreSubView currentSubView = null;
	private Bundle savedState;

	private Handler handler;
	private ViewGroup contentContainer;
	private final IabActivityHelper iabHelper = new IabActivityHelper();
	/**
	 * True only while showSubView runs, so the UpdatesView constructor sees whether an update
	 * intent launched it.
	 */
	private boolean startedForUpdate = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		UiHelper.lockOrientationOnSmallScreen(this);

		setContentView(R.layout.activity_more);
		contentContainer = (ViewGroup) findViewById(R.id.more_content_container);
		this.savedState = savedInstanceState;
		handler = new Handler();

		Intent intent = getIntent();
		// -1 matches no case in showSubView, so no sub view is created.
		int newSubView = intent.getIntExtra("active_subview", -1);
		startedForUpdate = intent.getBooleanExtra("intent_UpdaterParameterIsSWUpdate", false);
		if (startedForUpdate)
		{
			intent.removeExtra("intent_UpdaterParameterIsSWUpdate");
			setIntent(intent);
		}

		showSubView(newSubView);
		startedForUpdate = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (currentSubView != null)
		{
			// Shows the dialog again that onPause hid.
			currentSubView.showCurrentDialog();
			TrackingHelper.getInstance().trackView(5, currentSubView);
		}
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		startedForUpdate = intent.getBooleanExtra("intent_UpdaterParameterIsSWUpdate", false);
		if (startedForUpdate)
		{
			intent.removeExtra("intent_UpdaterParameterIsSWUpdate");
			setIntent(intent);
			// An updates view already on screen is torn down first, because showSubView returns
			// early for the same state; this forces a new UpdatesView built with startedForUpdate
			// true.
			if (currentSubView != null &&
				currentSubView.viewState == R.layout.view_updates)
			{
				final AMoreSubView view = currentSubView;
				view.onHide();
				handler.post(new Runnable() {
					@Override
					public void run() {
						view.onDestroyView();
					}
				});
				currentSubView = null;
				contentContainer.removeAllViews();
			}
			// Discarded so the rebuilt view does not restore state from before the new intent.
			savedState = null;
			showSubView(R.layout.view_updates);
			startedForUpdate = false;
			return;
		}
		
		if (intent.getBooleanExtra("intent_purchase_success", false))
		{
			Intent i = new Intent(this, UpdateHelperActivity.class);
			i.putExtra("updatehelper.starting_dialog_code", 3);
			startActivityForResult(i, 0);
		}
	}

	@Override
	public void onPause()
	{
		if (currentSubView != null)
		{
			currentSubView.hideDialog();
		}
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		if (currentSubView != null)
		{
			// Destroyed directly here rather than posted, since the activity is going away.
			currentSubView.destroyView();
			currentSubView = null;
			contentContainer.removeAllViews();
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (currentSubView != null)
		{
			currentSubView.saveState(outState);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (iabHelper.handleActivityResult(this, requestCode, resultCode, data))
		{
			return;
		}
		
		if (currentSubView != null)
		{
			currentSubView.dispatchResult(requestCode, resultCode);
		}
	}

	private void showSubView(int subViewState)
	{
		if (currentSubView != null)
		{
			if (currentSubView.viewState == subViewState)
			{
				return;
			}
			// onDestroyView is posted to run after this call, while the old view is removed from
			// the container immediately.
			final AMoreSubView view = currentSubView;
			view.onHide();
			handler.post(new Runnable() {
				@Override
				public void run() {
					view.onDestroyView();
				}
			});
			currentSubView = null;
			contentContainer.removeAllViews();
		}

		// Sub views are identified by their layout resource ids.
		switch (subViewState)
		{
			case R.layout.view_subscription:
				currentSubView = new SubscriptionView(this);
				break;

			case R.layout.view_learnmore:
				currentSubView = new LearnMoreView(this);
				break;

			case R.layout.view_updates:
				currentSubView = new UpdatesView(this, startedForUpdate);
				break;
				
			case R.layout.view_about:
				currentSubView = new AboutView(this);
				break;
		}

		if (currentSubView != null)
		{
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			currentSubView.createView(inflater, contentContainer, savedState);
		}
	}

	@Override
	public final void onIabSetupReady()
	{
		iabHelper.setup(this);
	}

	@Override
	public final void onUpgradeFragmentRequested(UpgradeFragment upgradeFragment)
	{
		iabHelper.handleUpgradeFragment(this, upgradeFragment);
	}

	@Override
	public final void onIabDisposeRequested()
	{
		iabHelper.dispose(this);
	}
}
