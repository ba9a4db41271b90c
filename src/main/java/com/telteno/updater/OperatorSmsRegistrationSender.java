package com.telteno.updater;

import com.telteno.common.SMSSenderHelper;
import com.telteno.ms.engine.OnSimStateChangedReceiver;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.ui.UpdateHelperActivity;

public class OperatorSmsRegistrationSender {
  private static RegistrationSender registrationSender = null;

  public static synchronized void register(UpdateHelperActivity activity) {
    if(OnSimStateChangedReceiver.isSimLoaded(activity) && registrationSender == null) {      
      FsmsUpdateInformation mInstance = FsmsUpdateInformation.getInstance(activity);
      String destination = mInstance.getCheckUrl();
      String message = activity.getResources().getString(2131231814);
      registrationSender = new RegistrationSender(destination, message);
      registrationSender.helper.send();
    }
  }
  
  private synchronized static void clearSender() {
    registrationSender = null;
  }
  
  static class RegistrationSender implements SMSSenderHelper.MessageSenderListener {
    final SMSSenderHelper helper;
    
    RegistrationSender(String address, String text) {
      helper = new SMSSenderHelper(address, text, this);
    }

    @Override
    public final void onSendFinished() {
      SMSSenderHelper senderHelper = helper;
      // The helper has unregistered its sent-receiver before it calls back.
      senderHelper.handler.removeCallbacksAndMessages(null);
      clearSender();
    }
  }
}
