package com.telteno.updater;

import android.content.Context;
import android.content.ContextWrapper;

import com.telteno.common.DeviceInformation;
import com.telteno.common.SMSSenderHelper;
import com.telteno.ms.engine.OnSimStateChangedReceiver;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FsmsUpdateInformation;

public class SmsRegistrationSender {
  private static RegistrationSender registrationSender = null;

  public static synchronized void register(ContextWrapper helper) {
    if(OnSimStateChangedReceiver.isSimLoaded(helper) && registrationSender == null) {      
      FsmsUpdateInformation mInstance = FsmsUpdateInformation.getInstance(helper);
      String destination = mInstance.getEngineVersion();
      String message = String.format("AVSREG;%s;%s;", mInstance.getLicenseKey(), DeviceInformation.getDeviceIdentifier((Context) helper));
      registrationSender = new RegistrationSender(destination, message);
      registrationSender.helper.send();
    }
  }
  
  private synchronized static void clearSender() {
    registrationSender = null;
    ApplicationSettings.getInstance().reset();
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
