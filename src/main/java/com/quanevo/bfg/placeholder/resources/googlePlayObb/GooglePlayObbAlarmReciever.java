/*
 * Asks the expansion downloader library to start GooglePlayObbDownloaderService when a download is
 * still required, passing along the broadcast's intent.
 */
package com.quanevo.bfg.placeholder.resources.googlePlayObb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class GooglePlayObbAlarmReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(
                    context,
                    intent,
                    GooglePlayObbDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package cannot be recovered here, so the trace is printed and the
            // broadcast ends without a restart.
            e.printStackTrace();
        }
    }
}
