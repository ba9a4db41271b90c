/*
 * Plays a loud alarm sound a requested number of times, or loops it, while holding a partial wake
 * lock. Each start command reads the repetition count: zero stops the alarm, -1 loops it, and a
 * positive value plays the sound that many times through the completion listener. Playback uses
 * the bundled alarm.mp3 asset or else the default alarm or ringtone sound. It forces the stream to
 * full volume and removes that stream from the ringer-mode mask so silent mode cannot mute it.
 * Stopping releases the player, restores the saved mask and stops with the latest start id.
 */
package com.telteno.antitheft;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;

import com.telteno.common.DeviceInformation;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.io.IOException;

public class SoundAlarmService extends Service
{
    /**
     * A completion listener with a counter that startPlayback resets before each non-looping run.
     */
    interface OnPlaybackCompleted extends MediaPlayer.OnCompletionListener
    {
        public void resetCounter();
    }

    /**
     * From KITKAT_WATCH on the sound goes to the music stream, and to the alarm stream before
     * that; the flag is that stream's bit in the ringer-mode mask.
     */
    private static final int           alarmStreamType              = (DeviceInformation.getSdkVersion() >= Build.VERSION_CODES.KITKAT_WATCH) ? AudioManager.STREAM_MUSIC
                                                                            : AudioManager.STREAM_ALARM;
    private static final int           alarmStreamFlag              = 1 << alarmStreamType;

    private MediaPlayer                mediaPlayer                  = null;
    /**
     * True only when preparePlayer read the original mask; releasePlayer writes savedRingerStreams
     * back only in that case.
     */
    private boolean                    changedRingerStreams         = false;
    private int                        savedRingerStreams           = 0;
    private int                        repeatCount                  = 0;
    /**
     * Latest start id, passed to stopSelf so that only the newest request ends the service.
     */
    private int                        startId                      = 0;
    private PowerManager.WakeLock      wakeLock;

    private final OnPlaybackCompleted  playbackListener             = new OnPlaybackCompleted()
                                                                    {
                                                                        private int counter;

                                                                        @Override
                                                                        public void resetCounter()
                                                                        {
                                                                            counter = 0;
                                                                        }

                                                                        @Override
                                                                        public void onCompletion(MediaPlayer mp)
                                                                        {
                                                                            counter++;

                                                                            // Counts finished plays: with repeatCount 3,
                                                                            // completions 1 and 2 restart the player and
                                                                            // completion 3 stops the alarm.
                                                                            if (counter == repeatCount)
                                                                            {
                                                                                stopAlarm();
                                                                            }
                                                                            else
                                                                            {
                                                                                mediaPlayer.start();
                                                                            }
                                                                        }
                                                                    };

    @Override
    public void onCreate()
    {
        super.onCreate();

        MobileSecurityApplication mobileSecurityApplication = MobileSecurityApplication.getInstance();
        PowerManager powerManager = (PowerManager) mobileSecurityApplication.getSystemService(Context.POWER_SERVICE);

        if (powerManager != null)
        {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SoundAlarmService");
            // The lock is not reference counted, so one release frees it however often acquire
            // ran; the isHeld checks avoid acquiring or releasing it twice.
            wakeLock.setReferenceCounted(false);
            if (wakeLock != null && !wakeLock.isHeld())
            {
                wakeLock.acquire();
            }
        }
    }

    @Override
    public void onDestroy()
    {
        if (wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        super.onStartCommand(intent, flags, startId);

        handleStart(intent, startId);

        return START_REDELIVER_INTENT;
    }

    private synchronized void handleStart(Intent intent, int startId)
    {
        this.startId = startId;

        // A redelivered or restarted command with no intent just stops with this start id.
        if (intent == null)
        {
            stopSelfWithStartId();
        }
        else
        {
                // A zero or missing count stops any running alarm instead of starting one.
                repeatCount = (int) intent.getIntExtra("com.telteno.antitheft.SoundAlarmService.NUMBER_OF_ALARM_REPETITION", 0);

                if (repeatCount != 0)
                {
                    startPlayback();
                }
                else
                {
                    stopAlarm();
                }
            }
        }

    private synchronized void startPlayback()
    {
        // Creates the player on first use, or stops and resets a playing one so a new data source
        // can be set.
        preparePlayer();

        try
        {

            try
            {
                // Tries the packaged asset first; on any exception it falls back to the default
                // alarm sound and, if there is none, the default ringtone.
                AssetFileDescriptor assetFileDescriptor = this.getAssets().openFd("alarm.mp3");

                try
                {
                    mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                            assetFileDescriptor.getStartOffset(),
                            assetFileDescriptor.getLength());
                }
                finally
                {
                    // The player no longer needs the descriptor once setDataSource returns, so it
                    // is closed either way, and errors from close are ignored.
                    try
                    {
                        assetFileDescriptor.close();
                    }
                    catch (IOException closeException)
                    {
                    }
                }
            }
            catch (Exception e)
            {
                Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

                if (ringtoneUri == null)
                {
                    ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                }

                mediaPlayer.setDataSource(this, ringtoneUri);
            }

            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Raises the chosen stream to its maximum volume with no UI flags.
            audioManager.setStreamVolume(alarmStreamType, audioManager.getStreamMaxVolume(alarmStreamType), 0);

            mediaPlayer.setAudioStreamType(alarmStreamType);

            // Remove the alarm stream from the streams affected by ringer mode so it is not muted.
            final ContentResolver contentResolver = getContentResolver();
            // A missing setting reads as 0, so the mask is rewritten only when the stream's bit is
            // set.
            final int mask = Settings.System.getInt(contentResolver, Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);

            if ((mask & alarmStreamFlag) != 0)
            {
                Settings.System.putInt(contentResolver, Settings.System.MODE_RINGER_STREAMS_AFFECTED, mask
                        & ~alarmStreamFlag);
            }

            // A count of -1 loops inside the player; any other count uses the listener with its
            // counter reset.
            if (repeatCount == -1)
            {
                mediaPlayer.setLooping(true);
            }
            else
            {
                mediaPlayer.setLooping(false);

                playbackListener.resetCounter();
                mediaPlayer.setOnCompletionListener(playbackListener);
            }

            // prepare runs synchronously; failures here or from the fallback data source fall into
            // the catches below, and each of them stops the alarm.
            mediaPlayer.prepare();
            mediaPlayer.start();

        }
        catch (IllegalArgumentException ex)
        {
            stopAlarm();
        }
        catch (SecurityException ex)
        {
            stopAlarm();
        }
        catch (IllegalStateException ex)
        {
            stopAlarm();
        }
        catch (IOException ex)
        {
            stopAlarm();
        }
    }

    private synchronized void releasePlayer()
    {
        if (mediaPlayer != null)
        {
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
            }

            // The mask is restored only while a player exists, so a second release does nothing.
            mediaPlayer.release();
            mediaPlayer = null;

            if (changedRingerStreams)
            {
                changedRingerStreams = false;
                Settings.System.putInt(getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, savedRingerStreams);
            }
        }
    }

    private synchronized void preparePlayer()
    {
        if (mediaPlayer == null)
        {
            mediaPlayer = new MediaPlayer();
            try
            {
                // The mask is saved only when a new player is made, so restarting a playing alarm
                // keeps the original value rather than the one already changed.
                savedRingerStreams = Settings.System.getInt(getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED);

                changedRingerStreams = true;
            }
            catch (Settings.SettingNotFoundException ex)
            {
            }
        }

        if (mediaPlayer.isPlaying())
        {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
    }

    private synchronized void stopSelfWithStartId()
    {
        stopSelf(startId);
    }

    private synchronized void stopAlarm()
    {
        // The player is released first; stopSelf with an older start id leaves the service
        // running.
        releasePlayer();
        stopSelfWithStartId();
    }
}
