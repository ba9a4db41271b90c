package com.telteno.core;

import android.telephony.SmsMessage;

import com.telteno.common.BooleanRef;
import com.telteno.ms.engine.MobileSecurityApplication;

/**
 * onSmsReceived gets the whole message and may set prependLogo through the reference; handleSmsText
 * gets only the text. In both, returning true ends processing, so later handlers never see the
 * SMS.
 */
public interface ISmsReceivedHandler {

   /**
    * 
    * Method: onSmsReceived
    * <br>
    * Description: Handle the sms message received from the API. If the handler need to process 
    * the SMS, return true. If the SMS shall be passed to the other handlers, return false. 
    * 
    * @param msgContext
    * @param msg
    * @param smsDispatcher
    * @param prependLogo
    * @return true if the SMS was handled
    */
   public abstract boolean onSmsReceived(MobileSecurityApplication msgContext, SmsMessage msg, SmsDispatcher smsDispatcher,
         BooleanRef prependLogo);
   
   /**
    * 
    * Method: handleSmsText
    * <br>
    * Description: Handle the received SMS. Note that if the handler takes ownership of the SMS, it shall 
    * not be displayed by the other apps. 
    * 
    * @param msgContext The message context
    * @param msg The SMS message received.
    * @return Return true to stop the processing of SMS and prevent showing the SMS for other apps. 
    */
   public abstract boolean handleSmsText(MobileSecurityApplication msgContext, String msg);
   
   /**
    * 
    * Method: getPriority
    * <br>
    * Description: Returns the priority of the handler. 
    * 
    * @return The priority of the handler
    */
   public abstract int getPriority();
}
