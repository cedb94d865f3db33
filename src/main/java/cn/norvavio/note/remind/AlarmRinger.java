/*
 * Plays the system default alarm sound and a vibration pattern once for a fired reminder, through
 * one shared instance. startAlarm posts ringTask on the EventCenter with a 300 ms delay. The task
 * then restarts the player and the vibrator, and the sound is stopped 5 seconds after playback
 * begins. stop removes a ringTask that is still pending and halts the current player and
 * vibration, so calling it inside the delay means nothing rings at all. The player and vibrator
 * fields hold the current outputs, which each run replaces or cancels.
 */
package cn.norvavio.note.remind;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.provider.Settings;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.eventcenter.EventCenter;

/**
 * 顾名思义, 用于负责提醒的震动 和 声音的提醒.
 */
public class AlarmRinger
{
    /**
     * Created on the first getInstance call and then reused for every later alarm.
     */
    private static AlarmRinger instance;

    /**
     * Kept in a field so that stop can remove this same Runnable from the EventCenter queue. A new
     * Runnable made on each call could not be cancelled. It uses the application context from
     * AppBase, not the caller's context.
     */
    private Runnable ringTask = new Runnable()
    {
        @Override
        public void run()
        {
            startRinging(AppBase.getInstance());
            startVibrating(AppBase.getInstance());
        }
    };

    MediaPlayer player;

    Vibrator vibrator;

    /**
     * Stops and releases a player only while it is playing. A player that is still preparing, or
     * has already completed and released itself, is left alone. Any exception thrown by touching a
     * released player is swallowed here.
     */
    private void stopPlayer(MediaPlayer player)
    {
        try
        {
            if (player != null && player.isPlaying())
            {
                player.stop();
                player.release();
            }
        }
        catch (Exception e)
        {
            // do nothing when release player 
        }
    }

    private void cancelVibrator(Vibrator vibrator)
    {
        try
        {
            if (vibrator != null)
            {
                vibrator.cancel();
            }
        }
        catch (Throwable t)
        {

        }
    }

    public static AlarmRinger getInstance()
    {
        if (instance == null)
        {
            instance = new AlarmRinger();
        }

        return instance;
    }

    private void startRinging(Context context)
    {
        try
        {
            // The previous player is stopped first, so two alarms firing close together do not
            // play over each other.
            stopPlayer(player);
            player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    // On natural completion the player releases itself before the 5 second stop
                    // runs. Any error stopPlayer later hits on this released player is absorbed by
                    // its catch.
                    mp.release();
                }
            });
            player.setDataSource(context, Settings.System.DEFAULT_ALARM_ALERT_URI);

            // Captured so that the delayed stop targets exactly this player, even if a later ring
            // has replaced the player field.
            final MediaPlayer preparedPlayer = player;
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    // A later startRinging may have replaced player while this one was preparing,
                    // so the stale player is never started.
                    if (mp != player)
                    {
                        LogUtil2.warn("AlarmRing",  "------- ------- ---- ");
                        return;
                    }
                    mp.start();
                    // Stops this player 5000 ms after playback starts, so one alarm sounds for
                    // about 5 seconds at most.
                    EventCenter.getInstance().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            stopPlayer(preparedPlayer);
                        }
                    }, 5000);
                }
            });
            // Preparing asynchronously keeps the caller's thread from blocking while the URI
            // loads. A failure in setDataSource is caught below and leaves the alarm silent.
            player.prepareAsync();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void startVibrating(Context context)
    {
        // stop it
        cancelVibrator(vibrator);

        // The Vibrator service is fetched on the first ring and reused after that.
        if (vibrator == null)
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Android reads the pattern as off/on pairs: wait 1000 ms, vibrate 2000 ms, pause 1000 ms,
        // vibrate 2000 ms, about 6 seconds in total. A repeat index of -1 plays it once.
        long[] pattern =
            {
                1000, 2000, 1000, 2000
            };
        vibrator.vibrate(pattern, -1);
    }

    public void stop()
    {
        // Removing ringTask matters when stop comes within the 300 ms window; otherwise sound and
        // vibration would still start after the dialog closed.
        if (ringTask != null)
        {
            EventCenter.getInstance().removeCallbacks(ringTask);
        }
        stopPlayer(player);
        cancelVibrator(vibrator);
    }

    public void startAlarm(Context context)
    {
        LogUtil2.error("AlarmRing", "ringAndVibrator");
        // The 300 ms delay gives stop a window to cancel the ring before any sound or vibration
        // starts.
        EventCenter.getInstance().postDelayed(ringTask, 300);

    }

}
