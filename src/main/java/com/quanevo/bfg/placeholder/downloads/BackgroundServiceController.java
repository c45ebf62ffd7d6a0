/*
 * Logs download progress and raises the completion notification. endBackgroundServiceDownload
 * posts a notification only while the worker flag set by startBackgroundServiceDownload is still
 * true, so a download that ends after stopBackgroundServiceDownload passes silently. createPush
 * registers the channel, builds a notification that opens the app's launch activity, and posts it
 * under one fixed id.
 */
package com.quanevo.bfg.placeholder.downloads;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.quanevo.bfg.placeholder.App;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.cc5.R;

/**
 * Static entry points for the download flow; starting enqueues DownloadBackgroundWorker (once) and
 * sets the flag it polls, stopping clears the flag.
 */
public class BackgroundServiceController
{
    public static final String TAG = BackgroundServiceController.class.getSimpleName();
    private static final int NOTIFICATION_ID = 101;
    public static final String ANDROID_CHANNEL_ID = "GameShellChannel";
    static public void startBackgroundServiceDownload()
    {
        // The flag is set before enqueueing, so the worker's first loop pass already starts the
        // timer.
        DownloadBackgroundWorker.isBackgroundWorkerOnFlight = true;
        // With KEEP under the worker's TAG as unique name, a second call while the work is queued
        // or running only re-sets the flag and adds no second worker.
        WorkManager.getInstance(App.getApp()).enqueueUniqueWork(DownloadBackgroundWorker.TAG, ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(DownloadBackgroundWorker.class));

        Log.d(TAG, "Start download background service");
    }
    static public void stopBackgroundServiceDownload()
    {
        // The worker keeps looping; on its next pass it stops the timer and then sleeps a second
        // per pass until the flag is set again.
        DownloadBackgroundWorker.isBackgroundWorkerOnFlight = false;

        Log.d(TAG, "Stop download background service");
    }
    static public void progressBackgroundServiceDownload(int nPercent, String nameOfSource)
    {

        Log.d(TAG, "[" + nPercent + "]" + nameOfSource);
    }
    static public void endBackgroundServiceDownload(String gameSource)
    {
        Log.d(TAG, "endBackgroundServiceDownload");
        // After a stop the flag is false, so no completion notification is shown.
        if(DownloadBackgroundWorker.isBackgroundWorkerOnFlight) {
            BackgroundServiceController.createPush(App.getApp().getString(R.string.downloading_completed), gameSource);
        }
    }
    static public Notification createPush(String title, String text)
    {
        Intent intent = App.getApp().getPackageManager().getLaunchIntentForPackage(App.getApp().getPackageName());
        intent.setPackage(null);
        // SINGLE_TOP reuses the launch activity when it is already on top instead of stacking a
        // new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int intentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        // From SDK 30 the flag is FLAG_IMMUTABLE alone, replacing FLAG_UPDATE_CURRENT rather than
        // combining with it.
        if (Build.VERSION.SDK_INT >= 30) {
            intentFlag = PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent contentIntent = PendingIntent.getActivity(App.getApp(), 0, intent, intentFlag);

        //Build the notification
        NotificationManagerCompat.from(App.getApp()).createNotificationChannel(new NotificationChannelCompat.Builder(ANDROID_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH).setName(App.getApp().getString(R.string.app_name)).build());
        // The builder uses the channel registered just above; registering an existing channel id
        // again does not create a second channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getApp(), ANDROID_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_download)
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        //Show the notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(App.getApp());
        Notification notification = builder.build();
        // Every push uses id 101, so a new one replaces the previous notification rather than
        // adding another.
        notificationManager.notify(NOTIFICATION_ID, notification);

        // The built notification is also returned to the caller after it has been posted.
        return notification;
    }
}
