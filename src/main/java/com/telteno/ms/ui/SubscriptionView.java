/*
 * Subscription panel that shows the status, a subscribe button and, when in-app purchase is
 * offered, an update button for entering a subscription key. Clicks, dialog callbacks, activity
 * results and status changes are all turned into Handler messages. From those messages,
 * handleMessage opens the key editor, launches UpdateHelperActivity for a result, reports the
 * outcome or refreshes the panel. Update progress lives in static fields that are saved to and
 * restored from the Bundle. Inflating binds the in-app billing service and registers for status
 * changes; destroying the view removes the listener and unbinds only if the activity is finishing.
 */
package com.telteno.ms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.common.BuildConfiguration;
import com.telteno.core.ExpirationInfo;
import com.telteno.core.SubscriptionManager;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ServiceState;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.ArrayList;

public class SubscriptionView extends AMoreSubView implements View.OnClickListener, AppDialog.IDialogListener,
  Handler.Callback, SubscriptionManager.OnSubscriptionStatusListener {
  
  private final String errorDialogKey = "subsFrag.error_dialog";
  private final String editorDialogKey = "subsFrag.editor_dialog";
  private final String purchaseTypeKey = "subsFrag.purchase_type";
  private final String unsubscribeKey = "subsFrag.unsubscribe_before_login";
  
  /**
   * These static flags and the result are shared by every instance and persist in the process as
   * well as in the saved state.
   */
  private static boolean updaterStarted = false;
  private final String updaterStartedKey = "subsFrag.updater_started";
  
  private static boolean relaunchEditor = false;
  private final String relaunchEditorKey = "subsFrag.relaunch_editor";
  
  /**
   * Starts at 1, which handleMessage treats as success.
   */
  private static int updateResult = 1;
  private final String updateResultKey = "subsFrag.update_result";
  
  private View updateButton;
  private View purchaseHint;
 
  private TextView statusText;

  private boolean showUpdateControls;
  
  private final int msgStartUpdate = 1;
  private final int msgShowEditor = 2;
  private final int msgShowResult = 3;
  private final int msgRefresh = 4;
  private Handler handler;
  
  private View subscribeButton;
  
  private TextView summaryText;
  private TextView hintText;
  
  private final String subsKeyExtra = "subsFrag.subsKey";
  
  SubscriptionView(FragmentActivity activity) {
    super(activity);
  }
  
  @Override
  protected final int inflateView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
    
    View v = inflater.inflate(R.layout.subscription_frame, parent, true);
    
    // Decides, once per inflate, whether refreshStatus may ever show the update button and hint.
    showUpdateControls = UiHelper.hasInAppPurchaseOption(activity.getResources());
    
    updateButton = v.findViewById(R.id.subs_frame_update_button);
    purchaseHint = v.findViewById(R.id.subs_frame_update_sub_text);
    statusText = (TextView)v.findViewById(R.id.subs_frame_status_ts);
    updateButton.setOnClickListener(this);
    
    subscribeButton = (View)v.findViewById(R.id.subs_frame_subscribe_button);
    subscribeButton.setOnClickListener(this);
    
    summaryText = (TextView)v.findViewById(R.id.subscription_button_text);
    hintText = (TextView)v.findViewById(R.id.subscription_hint_text);
    
    
    // Restoring overwrites the static values; without a saved state they keep whatever the last
    // instance left.
    if (savedState != null) {
      updaterStarted = savedState.getBoolean(updaterStartedKey);
      relaunchEditor = savedState.getBoolean(relaunchEditorKey);
      updateResult = savedState.getInt(updateResultKey);
    }
    
    ((IabActivityHelper.IIabWrapper)activity).bindIabService();
    
    SubscriptionManager.getInstance().addListener(this);
    
    handler = new Handler(this);
    
    return R.layout.view_subscription;
  }
  
  @Override
  protected final void onShow() {
    this.refreshStatus();
  }
  
  @Override
  protected final void onSaveState(Bundle outState) {
    /*
     * Keeps internal state between activity/fragment restarts.
     */
    outState.putBoolean(updaterStartedKey, updaterStarted);
    outState.putBoolean(relaunchEditorKey, relaunchEditor);
    outState.putInt(updateResultKey, updateResult);
  }
  
  @Override
  protected final void onHide(){ }
  
  @Override
  protected final void onDestroyView()
  {
    SubscriptionManager sm = SubscriptionManager.getInstance();
    sm.removeListener(this);
    // The billing service is unbound only when the activity finishes, so a view destroyed for any
    // other reason leaves it bound.
    if(activity.isFinishing()){
      ((IabActivityHelper.IIabWrapper)activity).unbindIabService();
    }
  }
  
  @Override
  protected final void onResult(int requestCode, int resultCode) {
    // 127 is the request code used when msgStartUpdate launches the updater; the buttons disabled
    // on click are re-enabled before the result is posted.
    if (requestCode == 127) {
      
      subscribeButton.setEnabled(true);
      updateButton.setEnabled(true);

      updaterStarted = false;
      Message msg = handler.obtainMessage(msgShowResult, requestCode, resultCode);
      handler.sendMessage(msg);
    }
  }
  
  @Override
  protected final String resolveDialog(String tag) {
    String shown = null;
    if (editorDialogKey.equals(tag)) {
      Bundle b = new Bundle();
      
      b.putString("dialogcontent", editorContent);
      shown = AppDialog.showCategory5Dialog(400, b, editorDialogKey, activity, this);
      // If the editor dialog could not be shown, the buttons disabled by onClick are re-enabled so
      // the panel doesn't stay locked.
      if (shown == null) {
        subscribeButton.setEnabled(true);
        updateButton.setEnabled(true);
      }
    }
    else
    if(unsubscribeKey.equals(tag)){
      return UiHelper.showDialogWithMessage(unsubscribeKey, getActivity(), this);
    }
    else
      if (errorDialogKey.equals(tag)) {
        return UiHelper.showUpdaterResultDialogDefault(updateResult, this, activity, errorDialogKey);
      }
      else
        if(purchaseTypeKey.equals(tag)){
          shown = AppDialog.showCategory4Dialog(307, null, purchaseTypeKey, getActivity(), this);
        }
    return shown;
  }
  
  /*
   * View.OnClickListener
   */
  @Override
  public void onClick(View v) {
    // The update path disables both buttons and opens the editor with arg1 set to 1, which clears
    // any earlier input.
    if(v.getId() == updateButton.getId()){
      subscribeButton.setEnabled(false);
      updateButton.setEnabled(false);
      Message msg = handler.obtainMessage(msgShowEditor);
      msg.arg1 = 1;
      handler.sendMessage(msg);
    }
    else
    if(v.getId() == subscribeButton.getId()){
      
      TrackingHelper.getInstance().trackEvent(19);
      
      boolean hasManualSafeloginSupport = !BuildConfiguration.getInstance().resources.getString(R.string.ms_activity_subscribe).isEmpty();
      // The manual-login path applies when the subscribe activity string is non-empty and
      // activation is not required; a subscribed user with in-app purchase is first asked through
      // the unsubscribe dialog.
      if(hasManualSafeloginSupport && !BuildConfiguration.getInstance().requiresActivation()){
        
        // Need to check if should unsubscribe first.
        if(UiHelper.hasInAppPurchaseOption(activity.getResources())
            && SubscriptionManager.getInstance().getServiceState() == ServiceState.Subscribed){
          
          super.showDialog(unsubscribeKey, false);
          return;
        }
        
        getActivity().startActivity(new Intent(MobileSecurityApplication.getInstance(), SafeloginActivity.class));
        
      }
      else{
        
        ArrayList<String> list = UiHelper.getSubscriptionActions(activity.getResources(), false);
        
        // With more than one action the user picks one in the purchase-type dialog, and the choice
        // arrives by index in onDialogInput; a single action runs at once, so this branch expects
        // at least one.
        if(list.size() > 1){
          
          super.showDialog(purchaseTypeKey, false);
          
        }else{
          
          UiHelper.handleSubscriptionAction(list.get(0), getActivity(), getActivity(), null);
          
        }
        
      }
    }
  }
  
  /*
   * AppDialog.IDialogListener
   */
  @Override
  final public void onDialogClosed(int buttonPressed, String tag) {
    currentDialog = null;
    editorContent = null;
    // Button 2 on the editor reads the entered key and passes it to msgStartUpdate in the message
    // data.
    if (editorDialogKey.equals(tag) && buttonPressed == 2) {
      String subsKey = AppDialog.getInputText();
      
      Bundle b = new Bundle();
      b.putString(subsKeyExtra, subsKey);
      Message msg = handler.obtainMessage(msgStartUpdate);
      msg.setData(b);
      handler.sendMessage(msg);
    }
    else
      if(unsubscribeKey.equals(tag)){
        
        UiHelper.handleActionResult(getActivity(), buttonPressed);
        
      }
      else
      if (relaunchEditor) {
        relaunchEditor = false;
        handler.sendEmptyMessage(msgShowEditor);
      }
      else {
        subscribeButton.setEnabled(true);
        updateButton.setEnabled(true);
      }
  }
  
  @Override
  final public void onDialogInput(int index, String tag) {
    
    if(purchaseTypeKey.equals(tag)){
      
      dismissDialog();
      
      ArrayList<String> list
      = UiHelper.getSubscriptionActions(activity.getResources(), false);
      
      // The index is applied to a freshly fetched action list, so it relies on that list having
      // the same order as the choices offered.
      UiHelper.handleSubscriptionAction( list.get(index), getActivity(), getActivity(), null );
      
    }
    
  }
  
  /*
   * Handler.Callback
   */
  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case msgShowEditor:
        if (msg.arg1 == 1) {
          AppDialog.clearInputText();
        }
        super.showDialog(editorDialogKey, false);
        return true;
      case msgStartUpdate: {
        // The key is formatted before launch; updaterStarted is set afterwards so the saved state
        // records the running updater.
        String subsKey = UiHelper.formatSubscriptionNumber( msg.getData().getString(subsKeyExtra) );
        Intent intent = new Intent(this.activity, UpdateHelperActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.putExtra("updatehelper.starting_dialog_code", 1);
        intent.putExtra("updatehelper.subscription_key", subsKey);
        intent.putExtra("updatehelper.activation_type", 12);
        startForResult(intent, 127);
        updaterStarted = true;
        return true;
      }
      case msgShowResult: {
        int reqCode = msg.arg1;
        int result = msg.arg2;
        updateResult = result;
        // Example: result 1 or -1 shows the success toast; 0 and 10 to 13 show nothing; -19 shows
        // the error dialog and reopens the editor when it closes; any other value shows only the
        // error dialog.
        switch (result) {
          case -1:
          case 1:
            UiHelper.showSubscriptionToast( getActivity(), R.string.subscription_succeded );
            break;
          case 0:
          case 10:
          case 11:
          case 12:
          case 13:
            break;
          default:
            relaunchEditor = result == -19;
            super.showDialog(errorDialogKey, false);
            break;
        }
        return true;
      }
      case msgRefresh:
        this.refreshStatus();
        return true;
      default:
        return false;
    }
  }
  
  private void refreshStatus() {

    SubscriptionManager mgr = SubscriptionManager.getInstance();
    
    ServiceState state = mgr.getServiceState();
    
    ArrayList<String> actions
    = UiHelper.getSubscriptionActions(activity.getResources(), false);
    
    // The update button and its hint appear only when not subscribed and when in-app purchase is
    // offered.
    if(state != ServiceState.Subscribed && showUpdateControls){
      
      updateButton.setVisibility(View.VISIBLE);
      purchaseHint.setVisibility(View.VISIBLE);
      
    }else{
      
      updateButton.setVisibility(View.GONE);
      purchaseHint.setVisibility(View.GONE);
      
    }
    
    ExpirationInfo ei = mgr.getExpirationInfo();
    
    boolean free = BuildConfiguration.getInstance().isFeatureAllowed(ei, state);
    
    boolean iapChoiceAfterProductsAvailable
    = UiHelper.isInAppPurchaseAvailable(ei, actions, state, 3650);
    
    // The subscribe button and its area show only if the feature check passes, at least one action
    // exists, and the in-app purchase check returns false.
    boolean actionAvailable = free && actions.size() > 0 && !iapChoiceAfterProductsAvailable;
    
    subscribeButton.setVisibility( actionAvailable ? View.VISIBLE : View.GONE );
    getActivity().findViewById( R.id.subs_frame_subscribe_button_area ).setVisibility( actionAvailable ? View.VISIBLE : View.GONE );
    
    SubscriptionStatusInfoProvider statusInfo 
    = new SubscriptionStatusInfoProvider( activity.getResources(),
                                    R.string.status_subscribe, R.string.final_days );
    
    statusText.setText(statusInfo.statusText);
    
    summaryText.setText(UiHelper.getSubscriptionButtonText());
    // Made visible again on each refresh because an earlier refresh may have hidden it.
    if(hintText.getVisibility() == View.INVISIBLE) hintText.setVisibility(View.VISIBLE);
    
    // Free builds in the expired state show a fixed hint and skip the checks below.
    if(BuildConfiguration.getInstance().resources.getBoolean(R.bool.isFree) && state == ServiceState.Expired){
      hintText.setText(R.string.subscribe_to_datetime_format_ms_free_with_vpn_native);
      return;
    }
    
    // && binds tighter than ||, so the hint is hidden either for manual-login builds that don't
    // require activation or for any subscribed state; otherwise more than one action sets the
    // generic hint, and a single action leaves the earlier text.
    if(!BuildConfiguration.getInstance().resources.getString(R.string.ms_activity_subscribe).isEmpty()
        && !BuildConfiguration.getInstance().requiresActivation()
        || state == ServiceState.Subscribed)
      hintText.setVisibility(View.INVISIBLE);
    
    else if((actions.size() > 1) || (state == ServiceState.Subscribed)){
      hintText.setText(R.string.subscription_hint_text);
    }
  }

  @Override
  public final void onStatusChanged(ServiceState state) {
    // Status callbacks are posted so that refreshStatus runs on the handler's thread.
    handler.sendEmptyMessage(msgRefresh);
  }
  
}
