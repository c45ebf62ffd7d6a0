/*
 * Started service that, on each start command, spawns a thread pumping
 * GameCoreLib.backgroundUpdateDownloading onto the game activity's UI thread. The pump runs only
 * while backgroundThreadForDownloadingGamesRunning is true, and it checks the flag before each
 * post. onCreate registers the notification channel once per service instance. Binding is not
 * supported; the service is only started.
 */
package com.quanevo.bfg.placeholder.downloads;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.GameCoreLib;
import com.quanevo.cc5.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadBackgroundService extends Service {
    public static final String TAG = DownloadBackgroundService.class.getSimpleName();
    private static final String ANDROID_CHANNEL_ID = "GameShellChannel";
    private static final int NOTIFICATION_ID = 101;
    /**
     * Holds the most recently started pump thread; each onStartCommand overwrites it.
     */
    public static Thread backgroundThreadForDownloadingGames;
    /**
     * Loop condition of the pump; while it is false a new thread exits at once.
     */
    public static AtomicBoolean backgroundThreadForDownloadingGamesRunning = new AtomicBoolean(false);

    private Object sync = new Object();

    public DownloadBackgroundService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "DownloadBackgroundService is create!");

        CharSequence name = getString(R.string.app_name);
        // The framework NotificationChannel class needs API 26 or later.
        NotificationChannel channel = new NotificationChannel(ANDROID_CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "DownloadBackgroundService is destroy!");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so clients can only start the service.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "DownloadBackgroundService is start!");

        Runnable runnable = () -> {
            // The flag is read before every post, so clearing it ends the thread after at most one
            // more post.
            while (backgroundThreadForDownloadingGamesRunning.get())
            {
                // Each pass queues a new call without waiting for the previous one to run;
                // GameActivity.getGameActivity() must not be null while the flag is true.
                GameActivity.getGameActivity().runOnUiThread(() -> GameCoreLib.backgroundUpdateDownloading());
            }
        };
        backgroundThreadForDownloadingGames = new Thread(runnable);
        backgroundThreadForDownloadingGames.start();

            // START_STICKY has the system recreate the service after it is killed and call
            // onStartCommand again, which starts a fresh pump thread.
            return START_STICKY;
    }
}
