package com.telteno.antispam;

import android.content.Context;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.lang.reflect.Method;

/**
  * TelephonyHandler is responsible for interacting with the telephony capabilities of the device.
  * <p>
  * TelephonyHandler provides the ability to forcefully end a call.
  */
public class TelephonyHandler {
    private TelephonyManager telephonyManager = null;
    private MobileSecurityApplication application = null;
    private ITelephony telephony = null;

    public TelephonyHandler(MobileSecurityApplication application) {
        this.application = application;
        this.telephonyManager = (TelephonyManager) this.application.getSystemService(Context.TELEPHONY_SERVICE);
        
        // Looks up getITelephony on the concrete TelephonyManager class by reflection.
        // setAccessible is needed because the method is not public. Any failure leaves telephony
        // null.
        try {
			// Dynamic instantiation and invocation of the ITelephony object, in order to perform aggressive call control
			Class asdf = Class.forName(this.telephonyManager.getClass().getName());
			Method m = asdf.getDeclaredMethod("getITelephony"); 
			m.setAccessible(true);
			this.telephony = (ITelephony) m.invoke(this.telephonyManager);
		} catch (Exception e) {
			// if our hack fails, then so be it
		}  
    }
    
    /**
      * Performs an aggressive endCall request to the active telephony manager.
    */  
    public final boolean endCall() {
        // if we failed earlier, return false
        if(this.telephony == null) {
                // telephony is null only when the reflective lookup failed in the constructor.
                return false;
        }

        // Returns what endCall reports. A RemoteException gives false.
        try {
        	return this.telephony.endCall();
        } catch (RemoteException re) {
        	// we can't do much here - if our hack fails, then...
        }
        
        // after all, it wasn't kind of a success
        return false;
    }
}
