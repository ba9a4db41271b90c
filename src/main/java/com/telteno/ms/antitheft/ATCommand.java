/*
 * Base class for remote anti-theft commands, which runs each command as a series of messages on
 * its own Handler. A subclass's start() either posts message 320 to run execute() at once or calls
 * checkLocked(). checkLocked() posts 320 if the device is already locked; otherwise it posts 322,
 * and that either runs execute() or waits for the device to finish locking. Once the reply has
 * gone out, postResult() posts 321, which passes the delivery outcome through canFinish() and then
 * to request.complete().
 */
package com.telteno.ms.antitheft;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.telteno.antitheft.AntiTheft;
import com.telteno.antitheft.DeviceLocker;
import com.telteno.antitheft.LockFeature;
import com.telteno.common.DeviceInformation;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

abstract class ATCommand implements Handler.Callback
{
	private final String tag = "ATCommand";

	/**
	 * The request being served; the command reads its type, argument, password and body, and hands
	 * it its final result.
	 */
	protected final ATCommandRequest request;
	/**
	 * Every step message goes through this handler, so execute(), canFinish() and the
	 * lock-complete follow-up all run on the looper of the thread that built the command.
	 */
	protected Handler handler;
    /**
     * Registered only on the 322 path, and it unregisters itself on the first matching broadcast,
     * so it fires at most once per registration.
     */
    private final BroadcastReceiver lockCompleteReceiver;

    /**
     * handleMessage() matches the literal values 320, 321 and 322, and subclasses post 320
     * directly, so these codes have to keep those values.
     */
    private int finishMessage = 320;
    private int resultMessage = 321;
    private int lockCheckMessage = 322;

	
	ATCommand(ATCommandRequest request)
	{
        final ATCommand command = this;
        this.lockCompleteReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action.equals("telteno.CustomBroadcastIntent.device_locking_complete"))
                {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(command.lockCompleteReceiver);
                    // Posting rather than calling execute() directly keeps execute() on the
                    // handler's thread.
                    command.handler.sendEmptyMessage(finishMessage);
                }
            }
        };

		this.request = request;
		// Handler(this) sends every message back to this object's handleMessage().
		this.handler = new Handler(this);
	}

	abstract void start();
	
	void onStop()
	{}
	
	final int getCommandType()
	{
		return this.request.commandType;
	}

	/**
	 * The boolean travels as arg1, 1 or 0, and is read back when handleMessage() takes message
	 * 321.
	 */
	final void postResult(boolean canFinish)
	{
		handler.sendMessage(handler.obtainMessage(resultMessage, canFinish ? 1 : 0, 0));
	}

	/**
	 * The string resource must be a format with two arguments, in this order: the device
	 * identifier, then the current local time formatted as yyyy-MM-dd HH:mm.
	 */
	protected static String buildMessage(int id)
	{
		final Context context = MobileSecurityApplication.getInstance();
		final Date now = new Date();
		final SimpleDateFormat format = new SimpleDateFormat(
		        "yyyy-MM-dd HH:mm",
				Locale.US);

		return String.format(context.getString(id), DeviceInformation.getDeviceIdentifier(context), format.format(now));
	}
	
	protected final void checkLocked()
	{
		DeviceLocker locker = DeviceLocker.getInstance();
		
		if (locker.isLocked())
		{
			handler.sendEmptyMessage(finishMessage);		          
		}
		else
		{
			String password = request.password;
			LockFeature lockFeature = AntiTheft.getInstance().getLockFeature();
			
			
			boolean passwordActive = false;

			// An existing sufficient password counts as active. Otherwise the request's password
			// is set only when it is non-empty, and a null or empty password leaves it inactive.
			if (lockFeature.isPasswordSufficient())
			{
			    passwordActive = true;
			}
			else if (password != null && password.length() != 0)
			{	
				passwordActive = lockFeature.setLockPassword(password);										
			}
			
			// arg1 1 means wait for the lock to engage before executing; arg1 0 means execute
			// straight away without locking.
			handler.sendMessage(handler.obtainMessage(lockCheckMessage, passwordActive ? 1 : 0, 0));
		}
	}

    /**
     * Receives whether the reply was delivered, and returns the value passed on to
     * request.complete().
     */
    protected abstract boolean canFinish(boolean success);

    protected void execute()
	{}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case 320:
			execute();

			return true;
		case 321:
			boolean success = msg.arg1 == 1;
			success = canFinish(success);
			// Ends the request: it notifies the manager or deletes the request, and releases the
			// wake lock.
			this.request.complete(success);
			
			return true;
		case 322:
			
			// No usable password, so the device is not locked and the command runs at once.
			if (msg.arg1 == 0)
			{
				execute();
			}
			else
			{
				// Wait until Device locking is completed and then execute
				MobileSecurityApplication app = MobileSecurityApplication.getInstance();
				                
				IntentFilter intentFilter = new IntentFilter("telteno.CustomBroadcastIntent.device_locking_complete");
			    // The receiver is registered before the lock is armed so that a completion
			    // broadcast sent during armLock() is not missed.
			    LocalBroadcastManager.getInstance(app).registerReceiver(lockCompleteReceiver, intentFilter);
				
				DeviceLocker locker = DeviceLocker.getInstance();
				locker.armLock();				
			}

			return true;
		default:
			// Any other code is left to the Handler's default handling.
			return false;
		}
	}	
}
