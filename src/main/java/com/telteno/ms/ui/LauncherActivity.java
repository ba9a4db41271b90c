package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;

import com.mimeren.browser.addons.AboutActivity;

/**
 * Mobile Security launcher activity, launches the MainActivity
 */
public class LauncherActivity extends AboutActivity
{
	// Have we launched the main activity
	private boolean launchedMain = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When ˋ() returns true, onCreate stops here and MainActivity is started only through the
		// ˊ() callback.
		if(ˋ())
		{
			return;
		}
			
		// If the activity is not the start of our task
		if(!isTaskRoot())
		{
			Intent intent = getIntent();
			final String intentAction = intent.getAction();
			
			// If this activity was started from the launcher into an existing task
			if(intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN))
			{
				// A launcher tap into an already running task just finishes, leaving that task's
				// current screen as it is.
				finish();
				return;
			}
		}
		
		// Launch the main activity
		launchMain();
	}
	
	@Override
	protected final void ˊ()
	{
		// Launch the main activity when the base class calls back
		launchMain();
	}
	
	/**
	 * Launch main activity
	 */
	private void launchMain()
	{
		// If we haven't launched the main yet
		if(!launchedMain)
		{
			// Set before starting so that onCreate and ˊ() together start MainActivity at most
			// once.
			launchedMain = true;
			
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.putExtra("intent_app_started_by_user", true);
			
			// ˋ() is checked again at launch time, and it alone decides the extra and CLEAR_TOP.
			if(ˋ())
			{
				intent.putExtra("intent_show_sb", true);
				// Clear the activities above the main activity
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			
			startActivity(intent);
			finish();
		}
	}
}
