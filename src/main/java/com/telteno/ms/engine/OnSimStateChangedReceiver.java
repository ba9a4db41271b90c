/*
 * Reacts to SIM state broadcasts by telling SimHandler when the state extra reads LOADED, and by
 * asking WebReputationService to refresh its IMSI state whenever browsing protection is enabled.
 * isSimLoaded reads the same state from the last sticky broadcast.
 */
package com.telteno.ms.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.telteno.core.feature.Feature;
import com.telteno.ms.reputation.WebReputationService;

public class OnSimStateChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Any other action is ignored before the intent's extras are read.
		if(!"android.intent.action.SIM_STATE_CHANGED".equals(intent.getAction()))
			return;
		
		/* check if sim state is loaded */
		boolean simLoaded = intent == null ? false : "LOADED".equals(intent.getStringExtra("ss"));
		
		if(simLoaded && context!=null)
			SimHandler.getInstance(context).onSimLoaded();
		
		// Runs on every SIM state change, whether the SIM is loaded or not.
		if (Feature.BROWSING_PROTECTION.isEnabled(context)) {
			Intent i = new Intent(context, WebReputationService.class);
			i.setAction("action_update_imsi_state");
			context.startService(i);
		}
			
	}
	
	public static boolean isSimLoaded(Context context){
		
		IntentFilter if_ = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
		// A null receiver registers nothing and only returns the sticky intent; with no sticky
		// broadcast yet the method returns false.
		Intent intent = context.getApplicationContext().registerReceiver(null, if_);
		return intent==null?false:"LOADED".equals(intent.getStringExtra("ss"));
		
	}
}
