/*
 * Runs a repeating java.util.Timer task that posts GameCoreLib.backgroundUpdateDownloading to the
 * main looper. startTimer and stopTimer are idempotent, guarded by timerIsWorking.
 */
package com.quanevo.bfg.placeholder.downloads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.GameCoreLib;

import java.util.Timer;
import java.util.TimerTask;

class UpdateBackgroundDownloadingTimer extends TimerTask
{
    private static boolean timerIsWorking;
    private static Timer workTimer = new Timer();


    @Override
    public void run() {
        // The main looper, not the activity: the pump must go on when the activity is gone.
        new Handler(Looper.getMainLooper()).post(() -> GameCoreLib.backgroundUpdateDownloading());
    }

    static public void startTimer()
    {
        if(timerIsWorking)
        {
            return;
        }

        Log.d("UpdateBackgroundDownloadingTimer", "start");

        // Delay 0 and period 5 milliseconds: the first post is immediate, then one follows about
        // every 5 ms.
        workTimer.schedule(new UpdateBackgroundDownloadingTimer(), 0, 5);
        timerIsWorking = true;
    }

    static public void stopTimer()
    {
        if(!timerIsWorking)
        {
            return;
        }

        Log.d("UpdateBackgroundDownloadingTimer", "cancel");
        // A cancelled Timer cannot accept new tasks, so a fresh one replaces it; without this, the
        // next startTimer would throw IllegalStateException.
        workTimer.cancel();
        workTimer = new Timer();
        timerIsWorking = false;
    }

}
