/*
 * Sends an SMS alert to the configured alert number after a SIM change and retries until the send
 * reports success. onStartCommand queues HANDLE_SIM_CHANGED on a background HandlerThread, and
 * handleMessage sends the SMS with a one-shot broadcast PendingIntent. The send result returns to
 * the registered receiver, which stops the service on success, retries up to four times, or waits
 * for cellular service on RESULT_ERROR_NO_SERVICE. A 10-minute alarm restarts the service as a
 * fallback and is pushed back on every send, while airplane-mode changes pause or restart retries.
 */
package com.telteno.antitheft;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.telteno.common.SmsSender;
import com.telteno.ms.engine.SimHandler;

import java.util.ArrayList;
import java.util.Calendar;

/*
 * This service handles SIM changed alert SMS sending and retries it on failure.
 */
public class SimChangedAlertService extends Service implements Handler.Callback
{
    /**
     * Message code for one send attempt; also used to remove queued retries when airplane mode
     * turns on.
     */
    private static final int HANDLE_SIM_CHANGED = 5103;

    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * When the fallback alarm fires it restarts this service through startService;
     * FLAG_CANCEL_CURRENT in onCreate replaces any earlier PendingIntent for the same intent.
     */
    private PendingIntent alarmIntent = null;
    private PowerManager.WakeLock wakeLock = null;
    private boolean airplaneModeOn = false;

    /**
     * True from the moment a send is issued until its result broadcast is handled; results that
     * arrive while it is false are ignored.
     */
    private boolean alertSent = false;
    /**
     * Counts retries within one cycle; it is reset when a new cycle starts, on success and when
     * airplane mode turns off.
     */
    private int retryCount = 0;
    /**
     * True while a send cycle runs, so repeated start commands such as those from the alarm do not
     * queue a second send.
     */
    private boolean started = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();


            if (action.equals("sim_changed_alert_handler"))
            {
                synchronized (SimChangedAlertService.this)
                {
                    if (alertSent)
                    {
                        alertSent = false;

                        // The result code carries the SmsManager send outcome that the platform
                        // sets on the one-shot PendingIntent.
                        int result = getResultCode();

                        if (result == Activity.RESULT_OK)
                        {
                            retryCount = 0;

                            SimHandler simHandler = SimHandler.getInstance(SimChangedAlertService.this);
                            if (simHandler != null)
                            {
                                simHandler.onAlertSent();
                            }

                            synchronized (lastStartId)
                            {
                                started = false;
                                // Stops with the latest start id, so the service ends only if no
                                // newer start command has arrived.
                                stopSelf(lastStartId);
                            }
                        }
                        else if (retryCount < 4 && !airplaneModeOn)
                        {
                            // On no service there is no timed retry; the code listens for service
                            // state and resends once the phone is in service.
                            if (result == SmsManager.RESULT_ERROR_NO_SERVICE)
                            {
                                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SERVICE_STATE);

                                waitingForServiceState = true;
                            }
                            else
                            {
                                retryCount++;
                                Message message = handler.obtainMessage(HANDLE_SIM_CHANGED);
                                // Any other failure is retried after 5000 ms on the handler
                                // thread.
                                handler.sendMessageDelayed(message, 5000);
                            }
                        }
                        else if (!airplaneModeOn)
                        {
                            // Retries are used up; let the fallback alarm start a new cycle.
                            synchronized (lastStartId)
                            {
                                started = false;
                            }
                        }
                    }
                }
            }
            else if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
            {
                // Reads the system "state" extra, defaulting to false; the local variable shadows
                // the field of the same name.
                boolean airplaneModeOn = intent.getBooleanExtra("state", false);

                onAirplaneModeChanged(airplaneModeOn);
            }
        }
    };

    /**
     * Start id of the most recent start command, passed to stopSelf on success.
     */
    private Integer lastStartId = 0;
    /**
     * Set while a service-state listener is registered after a no-service failure; it keeps the
     * airplane-off path from queuing a duplicate send.
     */
    private boolean waitingForServiceState = false;

    PhoneStateListener phoneListener = new PhoneStateListener()
    {
         @Override
         public void onServiceStateChanged(ServiceState serviceState)
        {
             // Acts only on the first in-service state while waiting; the listener is then removed
             // and the flag cleared, so later state changes do nothing.
             if (serviceState.getState() == ServiceState.STATE_IN_SERVICE && waitingForServiceState)
             {
                // The resend counts as a retry toward the limit of four.
                retryCount++;

                Message message = handler.obtainMessage(HANDLE_SIM_CHANGED);
                handler.sendMessage(message);

                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);

                waitingForServiceState = false;
             }
        };
     };


    @Override
    public void onCreate()
    {
        super.onCreate();

        /*
         * Service thread creation and initialization.
         */
        handlerThread = new HandlerThread("SimChangedAlertServiceThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);

        alarmIntent = PendingIntent.getService(this, 0, new Intent(this, SimChangedAlertService.class), PendingIntent.FLAG_CANCEL_CURRENT);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (powerManager != null)
        {
            // A partial wake lock keeps the CPU running through retry delays; it is acquired
            // without a timeout and released in onDestroy.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SimChangedAlertService");

            if (wakeLock != null)
            {
                wakeLock.acquire();
            }
        }

        // Both filters register the same receiver, which tells the actions apart in onReceive; the
        // one unregisterReceiver call in onDestroy removes both.
        registerReceiver(receiver, new IntentFilter("sim_changed_alert_handler"));
        registerReceiver(receiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));

        // Arms the 10-minute fallback before any send, so a restart is already pending if the
        // first message never runs.
        scheduleAlarm();
    }

    @Override
    public void onDestroy()
    {
        /*
         * Shut down service thread.
         */
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
        {
            if (alarmIntent != null)
            {
                // Cancels the fallback alarm so the stopped service is not started again.
                alarmManager.cancel(alarmIntent);
            }
        }

        unregisterReceiver(receiver);

        if (wakeLock != null)
        {
            wakeLock.release();
        }

        // Quitting the looper drops any queued retry messages along with the thread.
        handlerThread.getLooper().quit();
        handlerThread = null;

        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        synchronized (lastStartId)
        {
            // The newest id is always recorded, even while a cycle is running, so stopSelf on
            // success matches the last start.
            lastStartId = startId;

            if (!started)
            {
                retryCount = 0;

                handler.sendEmptyMessage(HANDLE_SIM_CHANGED);

                started = true;
            }
        }

        // START_REDELIVER_INTENT asks the system to restart the service and redeliver the intent
        // if it is killed before stopSelf.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case HANDLE_SIM_CHANGED:
            {
                // Each attempt pushes the fallback alarm another 10 minutes out, so the alarm
                // fires only after sending has stalled.
                scheduleAlarm();

                // Set before sending so that the receiver accepts the result broadcast for this
                // attempt.
                alertSent = true;

                AntiTheft antiTheft = AntiTheft.getInstance();
                String recipient = antiTheft.getSettings().getSmsAlertNumber();
                String message = getString(R.string.administrator_id_message);
                ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>();
                Intent intent = new Intent("sim_changed_alert_handler");

                // One sent PendingIntent is passed; its broadcast uses the action the receiver was
                // registered for.
                pendingIntents.add(PendingIntent.getBroadcast(this, 0, intent,
                        PendingIntent.FLAG_ONE_SHOT));

                SmsSender.sendSms(recipient, message, pendingIntents);

                break;
            }
            default:
                // Other message codes are reported as unhandled.
                return false;
        }

        return true;
    }

    /**
     * Synchronized on the service, the same lock the result receiver takes, so airplane state,
     * retryCount and alertSent are changed under one lock.
     */
    private synchronized void onAirplaneModeChanged(boolean airplaneModeOn)
    {
        this.airplaneModeOn = airplaneModeOn;

        // Turning airplane mode on cancels a queued retry. Turning it off restarts the count and,
        // unless a send result or service state is awaited, retries after 10 s.
        if (this.airplaneModeOn)
        {
            handler.removeMessages(HANDLE_SIM_CHANGED);
        }
        else
        {
            retryCount = 0;

            if (!alertSent && !waitingForServiceState)
            {
                handler.sendEmptyMessageDelayed(HANDLE_SIM_CHANGED, 10000);
            }
        }
    }

    private void scheduleAlarm()
    {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (alarmManager != null)
        {
            if (alarmIntent != null)
            {
                // AlarmManager.RTC uses wall-clock time and does not wake the device; the trigger
                // time is now plus 600000 ms.
                Calendar calendar = Calendar.getInstance();

                // Fire again in 10 minutes
                alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis() + 600000L, alarmIntent);
            }
        }
    }
}
