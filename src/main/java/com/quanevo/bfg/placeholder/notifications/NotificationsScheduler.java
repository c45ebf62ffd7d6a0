/*
 * Hooked to the activity lifecycle through ActivityObserver: onCreate makes the channel, onStop
 * sets an alarm a day ahead, and onStart cancels that alarm and clears a reminder already shown.
 * The alarm and its cancel both use reminderIntent, which rebuilds the same broadcast
 * PendingIntent each time. So the cancel matches the pending alarm, and a second onStop replaces
 * the alarm rather than adding one. When the alarm fires, ReminderReceiver posts the reminder.
 */
package com.quanevo.bfg.placeholder.notifications;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.quanevo.bfg.placeholder.App;
import com.quanevo.bfg.placeholder.billing.ActivityObserver;
import com.quanevo.bfg.placeholder.downloads.BackgroundServiceController;
import com.quanevo.cc5.R;

/**
 * Local notifications: makes the app's notification channel (the one the download pushes use) and,
 * while the game is in the background, keeps one reminder scheduled a day ahead.
 */
public class NotificationsScheduler extends ActivityObserver {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    static final long REMINDER_DELAY_MS = 24L * 60 * 60 * 1000;
    /**
     * Used both as the PendingIntent request code and as the id of the posted notification, which
     * is what lets onStart remove it.
     */
    private static final int REMINDER_ID = 102;

    @Override
    public void onCreate() {
        createChannel(App.getApp());
    }

    @Override
    public void onStart() {
        Context context = App.getApp();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(reminderIntent(context));
        NotificationManagerCompat.from(context).cancel(REMINDER_ID);
    }

    @Override
    public void onStop() {
        // RTC does not wake the device; a due alarm is delivered once the device is awake.
        Context context = App.getApp();
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.RTC, System.currentTimeMillis() + REMINDER_DELAY_MS, reminderIntent(context));
    }

    static void createChannel(Context context) {
        // Channels exist from Android 8.0 (API 26); older versions ignore the builder's channel
        // id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(BackgroundServiceController.ANDROID_CHANNEL_ID,
                context.getString(R.string.notifications_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private static PendingIntent reminderIntent(Context context) {
        Intent intent = new Intent(context, ReminderReceiver.class);
        return PendingIntent.getBroadcast(context, REMINDER_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Posts the reminder when its alarm fires. */
    public static class ReminderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Made again here so the channel exists even if onCreate has not run in this process;
            // recreating an existing channel only refreshes its name.
            createChannel(context);
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Without a launch intent, the reminder is shown with no tap action.
            PendingIntent open = launch == null ? null
                    : PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.notify(REMINDER_ID, new androidx.core.app.NotificationCompat.Builder(context, BackgroundServiceController.ANDROID_CHANNEL_ID)
                    .setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.notifications_reminder_text))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
        }
    }
}
