// Stand-in for com.google.android.vending.expansion.downloader.DownloaderClientMarshaller (APK
// expansion downloader), called members only. A main expansion file already in the OBB folder
// needs no download; otherwise the downloader service is started for its licence check.
// Client and service live in this process: the stub hands the client the service's messenger
// directly instead of binding.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0, LVL_CHECK_REQUIRED = 1, DOWNLOAD_REQUIRED = 2;
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10, MSG_ONDOWNLOADPROGRESS = 11;
    public static final String PARAM_PROGRESS_TOTAL = "total", PARAM_PROGRESS_DONE = "done";

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // Any file named main.*.obb counts as present, whatever its version or size, while the
        // real library also checks each expected file's name and size before it decides that no
        // download is needed.
        String[] files = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName()).list();
        if (files != null)
            for (String name : files)
                if (name.startsWith("main.") && name.endsWith(".obb")) return NO_DOWNLOAD_REQUIRED;
        context.startService(new Intent(context, serviceClass)
                .putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient));
        return LVL_CHECK_REQUIRED;
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        PendingIntent pending = notificationClient.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
        return startDownloadServiceIfRequired(context, pending, serviceClass);
    }

    /**
     * The downloaderService argument is unused here, while the real stub uses it to bind to that
     * service in connect.
     */
    public static IStub CreateStub(IDownloaderClient client, Class<?> downloaderService) {
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                    client.onDownloadStateChanged(msg.arg1);
                } else if (msg.what == MSG_ONDOWNLOADPROGRESS) {
                    client.onDownloadProgress(new DownloadProgressInfo(
                            msg.getData().getLong(PARAM_PROGRESS_TOTAL), msg.getData().getLong(PARAM_PROGRESS_DONE)));
                }
            }
        });
        return new IStub() {
            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context c) {
                new Handler(Looper.getMainLooper()).post(() -> client.onServiceConnected(DownloaderService.serviceMessenger()));
            }

            @Override
            public void disconnect(Context c) {
                DownloaderService.removeClient(messenger);
            }
        };
    }
}
