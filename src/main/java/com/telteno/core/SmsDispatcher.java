package com.telteno.core;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsMessage;

import com.telteno.common.BooleanRef;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * Routes incoming SMS to registered handlers in priority order, and deletes queued messages from
 * the SMS store whenever that store changes.
 */
public class SmsDispatcher implements Handler.Callback
{
	private static final Uri SMS_URI = Uri.parse("content://sms");

	public MobileSecurityApplication application = null;
	private LinkedList<SimpleSmsMessage> pendingMessages = null;
	private LinkedList<ISmsReceivedHandler> handlers = null;
	private SmsContentObserver observer = null;
	private Handler handler = null;
	
	public SmsDispatcher(MobileSecurityApplication app)
	{
		this.handlers = new LinkedList<ISmsReceivedHandler>();
		this.pendingMessages = new LinkedList<SimpleSmsMessage>();
		this.application = app;
		// The observer runs on the main thread and watches the whole SMS tree, descendants
		// included, so a change to any message triggers deleteQueuedSms.
		this.observer = new SmsContentObserver(new Handler(Looper.getMainLooper()));
		this.application.getContentResolver().registerContentObserver(SMS_URI, true, this.observer);
		this.handler = new Handler(Looper.getMainLooper(), this);
	}

	// Deletes the newest SMS matching the selection; if that fails, deletes by the selection itself.
	public static int deleteMatchingSms(MobileSecurityApplication app, String where, String[] whereArgs)
	{
		String[] projection = new String[] {"thread_id", "date"};
		int result = 0;

		int innerResult = 0;
		Cursor cursor = null;

		ContentResolver resolver = app.getContentResolver();
		try
		{
			// A failed query leaves the cursor null, which skips straight to the fallback delete.
			cursor = resolver.query(SMS_URI, projection, where, whereArgs, "date DESC");
		}
		catch (SQLiteException exception1)
		{
			exception1.printStackTrace();
		}
		if ((cursor != null) && (cursor.moveToFirst()))
        {
			// Narrows the delete to the newest matching row by its thread and date; every row
			// sharing both values is removed.
			String latestWhere =
				new StringBuilder("thread_id").append(" = ").append(cursor.getLong(0)).append( " AND ")
					.append("date").append(" = ").append(cursor.getLong(1)).toString();
			cursor.close();
			try
			{
				innerResult = resolver.delete(SMS_URI, latestWhere, null);
				result += innerResult;
			}
			catch (SQLiteException exception2)
			{
				exception2.printStackTrace();
			}
        }
		else if (cursor != null)
		{
			cursor.close();
		}
		
		// Runs when nothing matched, when the targeted delete threw, or when it removed no rows.
		if (innerResult <= 0)
		{
			try
			{
				result += resolver.delete(SMS_URI, where, null);
			}
			catch (SQLiteException exception3)
			{
				exception3.printStackTrace();
			}
		}
        // Total rows deleted across both attempts; 0 when neither removed anything.
        return result;
	}
	
    @Override
    public boolean handleMessage(Message msg)
    {
        boolean result = false;

        switch(msg.what)
        {
	        // A queued message's waiting time is over.
	        case 40:
	        	// Drops the message queued with this timeout; the lock guards against the
	        	// synchronized methods touching the same list.
	        	synchronized(this)
	        	{
		            this.pendingMessages.remove(msg.obj);
	        	}
	        	result = true;
	            break;

	        default:
	        	break;
        }
        return result;
    }
	
	public final synchronized boolean dispatchSmsMessage(SmsMessage msg, BooleanRef abortBroadcast)
	{
		boolean result = false;

		// Messages flagged as email are never offered to handlers.
		if ((msg != null) && (!msg.isEmail()))
        {
			if (this.handlers != null && !this.handlers.isEmpty())
			{
				// Handlers stay sorted highest priority first; the first one returning true ends
				// the loop, so lower-priority handlers never see that message.
				for (ISmsReceivedHandler handler : this.handlers)
				{
					if (handler != null && handler.onSmsReceived(this.application, msg, this, abortBroadcast))
					{
						// This SMS message has been handled successfully. Do not pass it forward.
						result = true;
						break;
					}
				}
			}
        }
        return result;
	}

	public final synchronized boolean dispatchSmsText(String text)
	{
        boolean result = false;

        if ((text != null) && (text.length() != 0))
        {
			if (this.handlers != null && !this.handlers.isEmpty())
			{
				for (ISmsReceivedHandler handler : this.handlers)
				{
					if (handler != null && handler.handleSmsText(this.application, text))
					{
						result = true;
						break;
					}
				}
			}
        }
        return result;
	}
	
    // Keeps the message pending for 30 seconds.
    public final synchronized void queuePendingMessage(SimpleSmsMessage message)
    {
        Message msg;

        // While queued, every SMS store change tries to delete the message; after 30000 ms message
        // 40 takes it off the queue.
        this.pendingMessages.offer(message);
        msg = this.handler.obtainMessage(40);
        msg.obj = message;
        this.handler.sendMessageDelayed(msg, 30000L);
    }
	
	public final synchronized boolean addHandler(ISmsReceivedHandler handler)
	{
		boolean result = false;

		// Null and already registered handlers are rejected with false.
		if (handler != null && this.handlers != null && !this.handlers.contains(handler))
		{
			result = this.handlers.add(handler);
		}
		if (result)
		{
			// Re-sorting after every change keeps dispatch order tied to priority.
			Collections.sort(this.handlers, new PriorityComparator());
		}
		return result;
	}

	public final synchronized boolean removeHandler(ISmsReceivedHandler handler)
	{
		boolean result = false;

		if (handler != null && this.handlers != null)
		{
			result = this.handlers.remove(handler);
		}
		if (result)
		{
			Collections.sort(this.handlers, new PriorityComparator());
		}
		return result;
	}
	
	/**
	 * Each pending message deletes the newest stored SMS with the same body and address; it stays
	 * queued until its timeout, so later changes repeat the delete.
	 */
	private synchronized void deleteQueuedSms()
	{
		for (SimpleSmsMessage msg : this.pendingMessages)
		{
			if (msg != null)
			{
				String[] args = new String[2];

				args[0] = msg.body;
				args[1] = msg.address;
				deleteMatchingSms(this.application, "body=? and address=?", args);
			}
		}
	}
	
	public class SmsContentObserver extends ContentObserver
	{
		private SmsDispatcher dispatcher = null;
		 /**
		  * Creates a content observer.
		  *
		  * @param handler
		  *         The handler to run {@link ContentObserver#onChange onChange} on, or null
		  *         if none.
		  */
		public SmsContentObserver(Handler handler)
		{
			super(handler);
			this.dispatcher = SmsDispatcher.this;
		}
		
		 /**
		  * Returns true if this observer is interested in notifications for changes made through
		  * the cursor the observer is registered with.
		  *
		  * @return true if changes made through this cursor are of interest to the observer.
		  */
		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		 /**
		  * This method is called when a content change occurs.
		  *
		  * @param selfChange
		  *         true if this is a self-change notification.
		  */
		@Override
		public void onChange(boolean selfChange) {
			this.dispatcher.deleteQueuedSms();
		}
	}
	
	static class PriorityComparator implements Comparator
	{
        @Override
        public int compare(Object object1, Object object2)
        {
        	ISmsReceivedHandler left = (ISmsReceivedHandler)object1;
        	ISmsReceivedHandler right = (ISmsReceivedHandler)object2;
        	int leftValue = left.getPriority();
        	int rightValue = right.getPriority();
        	int result = 0;

        	if (leftValue != rightValue)
        	{
        		// Higher priority sorts first; equal priorities keep their order because
        		// Collections.sort is stable.
        		result = (leftValue < rightValue) ? 1 : -1;
        	}
        	return result;
        }
	}
}
