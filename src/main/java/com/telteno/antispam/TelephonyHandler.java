package com.telteno.antispam;

import android.content.Context;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.telteno.ms.engine.MobileSecurityApplication;

/**
  * TelephonyHandler is responsible for interacting with the telephony capabilities of the device.
  * <p>
  * TelephonyHandler provides the ability to forcefully end a call.
  */
public class TelephonyHandler {
    private TelephonyManager telephonyManager = null;
    private MobileSecurityApplication application = null;
    private TelecomManager telephony = null;

    public TelephonyHandler(MobileSecurityApplication application) {
        this.application = application;
        this.telephonyManager = (TelephonyManager) this.application.getSystemService(Context.TELEPHONY_SERVICE);
        
        // The hidden ITelephony.endCall is gone from this SDK; TelecomManager.endCall ends the
        // ringing call in its place.
        this.telephony = (TelecomManager) this.application.getSystemService(Context.TELECOM_SERVICE);
    }
    
    /**
      * Performs an aggressive endCall request to the active telephony manager.
    */  
    public final boolean endCall() {
        // if we failed earlier, return false
        if(this.telephony == null) {
                // telephony is null only when the device has no telecom service.
                return false;
        }

        // Returns what endCall reports.
        return this.telephony.endCall();
    }
}
