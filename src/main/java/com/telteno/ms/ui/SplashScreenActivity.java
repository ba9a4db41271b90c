/*
 * Shows a splash screen until two events have both happened, then moves on to the EULA screen or
 * shows an error dialog. The first event is a minimum delay passing or the user tapping. The
 * second is application initialization reporting a result. Each event arrives as a Handler message
 * and sets its own flag, so they can come in either order. Negative init results map to dialog
 * presets, and one case offers to uninstall a conflicting package through a content provider and
 * then rerun the init checks. When no splash is needed, the activity goes straight to the EULA
 * screen, optionally after a delay passed in the launching intent.
 */
package com.telteno.ms.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.tracking.TrackableActivity;

public class SplashScreenActivity extends TrackableActivity implements 
    MobileSecurityApplication.IApplicationInitObserver, AppDialog.IDialogListener, Handler.Callback,
    View.OnClickListener {
  private final String fatalInitErrorKey = "FatalInitError";
  
  private final String uninstallPreviousKey = "UninstallPreviousVersion"; 
  
  private final int msgDelayElapsed = 1;
  private final int msgInitDone = 2;
  private final int msgFinish = 3;
  private final int msgEula = 4;

  /**
   * Minimum splash time before msgDelayElapsed fires; a tap on the click area sends that message
   * at once instead.
   */
  private final int splashDelayMs = 3000;
  
  private Handler handler;
  private MobileSecurityApplication application;
  
  /**
   * This flag and initFinished must both be true before handleMessage acts on initResult.
   */
  private boolean delayElapsed = false;
  private boolean initFinished = false;
  private int initResult = 0;
  private CharSequence [] initMessages = null;
  /**
   * Set just before the error dialog is dismissed on success, so that onDialogClosed does not send
   * msgFinish and shut the application down.
   */
  private boolean fatalErrorShown = false;
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.splashscreen);
    
    UiHelper.lockOrientationOnSmallScreen(this);
    handler = new Handler(this);
    application = (MobileSecurityApplication)getApplication();
    
    // The splash is shown if initialization hasn't finished, a conflicting app is present, or the
    // splash setting is off; otherwise the activity heads straight to the EULA screen.
    boolean showLauncher = !application.isInitialized() || 
            application.hasConflictingApp() ||
            !ApplicationSettings.getInstance().isSplashEnabled();
    if (showLauncher) {
      handler.sendEmptyMessageDelayed(msgDelayElapsed, splashDelayMs);
      
      View contentView = findViewById(R.id.splash_content);
      View clickArea = findViewById(R.id.splash_clickarea);
      View reducedContent = findViewById(R.id.splash_reduced_content);
      // The return value decides which layout stays visible: the full content is hidden when the
      // reduced variant exists, and the reduced container is hidden otherwise.
      boolean reducedExists = UiHelper.applyReducedLineSpacingStyle(this,
              clickArea, reducedContent, false);
      if(reducedExists)
        contentView.setVisibility(View.GONE);
      else
        findViewById(R.id.splash_reduced_container).setVisibility(View.GONE);
      
      clickArea.setOnClickListener(this);
    } else {
      // A positive delay from the intent postpones the EULA start through msgEula; zero or an
      // absent extra starts it immediately.
      int delay = getIntent().getIntExtra("splashscreen.startup.delay.skip.splash", 0);
      
      if(delay>0)
      handler.sendEmptyMessageDelayed(msgEula, delay);
      
      else
      if (!isFinishing()){
        startActivity(new Intent(getApplicationContext(), EulaActivity.class));
        finish();
      }
    }
  }
  
  @Override
  public void onResume() {
    super.onResume();
    // The observer is added on each resume and removed on pause, so init callbacks reach this
    // activity only while it is resumed.
    application.addInitObserver(this);
  }
  
  @Override
  public void onPause() {
    application.removeInitObserver(this);
    // Pending messages are dropped only when finishing, so a paused activity that is kept still
    // has its timers after resuming; msgFinish is never removed here.
    if (isFinishing()) {
      handler.removeMessages(msgInitDone);
      handler.removeMessages(msgDelayElapsed);
      handler.removeMessages(msgEula);
    }
    super.onPause();
  }
  
  @Override
  public void onClick(View v) {
    if(v.getId() == R.id.splash_clickarea) {
      // Removing the delayed message before sending it now ends the delay early without a second
      // delivery later.
      handler.removeMessages(msgDelayElapsed);
      handler.sendEmptyMessage(msgDelayElapsed);
    }
    
  }
  
  /*
   * IApplicationInitObserver
   */
  @Override
  final public void onInitStateChanged(int state, CharSequence [] messages) {
    // Unregistering after the first callback keeps only one stored result; the message moves the
    // processing onto the handler's thread.
    application.removeInitObserver(this);
    initResult = state;
    initMessages = messages;
    handler.sendEmptyMessage(msgInitDone);
  }
  
  /*
   * IDialogListener
   */
  @Override
  final public void onDialogClosed(int buttonPressed, String tag) {
    
    // For the uninstall dialog, button 2 posts an uninstall request to the settings provider and
    // reruns the init checks; any other button finishes. If the insert throws, msgFinish is sent
    // but runInitChecks still runs.
    if(uninstallPreviousKey.equals(tag)){
      if(buttonPressed == 2){
        ContentValues values = new ContentValues(); 
        values.put("fsms.action.uninstall.request", true);

        String baseUri = "content://" + this.getString(R.string.msAuthority) + ".ms.settings.applicationinfoprovider/info";
        try{
          getContentResolver().insert(Uri.parse(baseUri), values);
        }catch(Exception e){ handler.sendEmptyMessage(msgFinish); } // Content provider unavailable.
        application.runInitChecks(); return;
      }
      else
        handler.sendEmptyMessage(msgFinish);
      return;
    }
    // Closing the fatal error dialog ends the application unless init had succeeded.
    if(!fatalErrorShown)
      handler.sendEmptyMessage(msgFinish);
  }
  
  @Override
  final public void onDialogInput(int index, String tag) { }
  
  @Override
  public boolean handleMessage(android.os.Message msg) {
    // The delay and init messages only set flags and fall through to the combined check below; the
    // finish and EULA messages return at once.
    if (msg.what == msgDelayElapsed) {
      delayElapsed = true;
    } else if (msg.what == msgInitDone) {
      initFinished = true;
    } else if (msg.what == msgFinish) {
      MobileSecurityApplication.shutdown();
      this.finish();
      return true;
    }
    else if (msg.what == msgEula){
      if(!isFinishing()){
        startActivity(new Intent(getApplicationContext(), EulaActivity.class));
        finish();
      }
      return true;
    }
    
    if (delayElapsed && initFinished) {
      // Example: -100 maps to preset 101, -3 to 102 and -2 to 103; any other negative value except
      // -101 keeps 105.
      if (initResult < 0) {
        Bundle b = new Bundle();
        int preset = 105;
        
        if(initResult == -100){
          preset = 101;
        }
        else
        if(initResult == -3){
          preset = 102;
        }
        else
        if(initResult == -2){
          preset = 103;
        }
        else
        if(initResult == -101){
          // For -101, messages[0] is compared with this app's authority and messages[1] fills
          // param1, so the array must hold at least two entries.
          CharSequence msgs [] = (CharSequence [])initMessages;
          
          b.putCharSequence("param1", msgs[1]);
          
          String packageName = getString(R.string.msAuthority);
          // When the conflicting package matches this app's authority, an uninstall confirmation
          // replaces the fatal dialog, and its answer comes back in onDialogClosed under
          // uninstallPreviousKey.
          if (packageName.length() > 0 && packageName.contentEquals(msgs[0])) {
            preset = 211;
            
            b.putInt("positive_button_res_id", R.string.uninstall_uc);
            b.putInt("negative_button_res_id", R.string.Button_Cancel_uc);
            AppDialog.showCategory3Dialog(preset, b, uninstallPreviousKey, this, this);
            return true; // Pending
          } else {
            preset = 104;
          }
        }
        
        AppDialog.showCategory2Dialog(preset, b, fatalInitErrorKey, this, this);
      } else {
        // A zero or positive result counts as success: any error dialog is dismissed and the EULA
        // screen starts.
        fatalErrorShown = true;
        AppDialog.dismissDialog(fatalInitErrorKey, this);
        if(!isFinishing()){
          startActivity(
                  new Intent(getApplicationContext(), EulaActivity.class));
          finish();
        }
      }
    }
    return true;
  }
}
