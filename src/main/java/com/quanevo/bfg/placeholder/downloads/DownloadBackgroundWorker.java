/*
 * WorkManager worker that, on a background thread, keeps UpdateBackgroundDownloadingTimer in step
 * with isBackgroundWorkerOnFlight. Each loop pass starts the timer while the flag is true, or
 * stops it and sleeps a second while it is false. The loop ends when isShouldStop is set or
 * App.getApp() returns null.
 */
package com.quanevo.bfg.placeholder.downloads;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quanevo.bfg.placeholder.App;
import com.quanevo.cc5.R;

public class DownloadBackgroundWorker extends Worker
{
    public static final String TAG = "DownloadBackgroundWorker";
    // volatile: set from other threads and polled by doWork's loop.
    public static volatile boolean isBackgroundWorkerOnFlight = false;
    /**
     * Read before every loop pass; setting it ends doWork after the current pass.
     */
    public static volatile boolean isShouldStop = false;

    public DownloadBackgroundWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        // The notification channel is registered each time WorkManager constructs the worker.
        CharSequence name = context.getString(R.string.app_name);
        NotificationChannel channel = new NotificationChannel(BackgroundServiceController.ANDROID_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }

    @Override
    public Result doWork() {
            while (!isShouldStop)
            {
                try
                {
                    // Once the application object is gone, the loop exits without stopping the
                    // timer.
                    if(App.getApp() == null)
                    {
                        break;
                    }

                    if(isBackgroundWorkerOnFlight) {
                        // startTimer returns early once the timer is running, so calling it on
                        // every pass schedules only one task.
                        UpdateBackgroundDownloadingTimer.startTimer();
                    }
                    else
                    {
                        UpdateBackgroundDownloadingTimer.stopTimer();
                        // The one-second sleep happens only in the idle branch.
                        Thread.sleep(1000);
                    }
                }
                catch (InterruptedException interruptedEx)
                {
                    // Interruption is only logged; the loop goes on with the next pass.
                    interruptedEx.printStackTrace();
                }
            }
        // Indicate whether the task finished successfully with the Result
        return Result.failure();
    }
}
