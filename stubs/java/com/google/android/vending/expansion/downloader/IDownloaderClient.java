// Stand-in for com.google.android.vending.expansion.downloader.IDownloaderClient (APK expansion downloader).
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    /**
     * Codes 6 to 14, which the real interface uses for paused states, are not declared here.
     */
    int STATE_IDLE = 1, STATE_FETCHING_URL = 2, STATE_CONNECTING = 3, STATE_DOWNLOADING = 4, STATE_COMPLETED = 5,
            STATE_FAILED_UNLICENSED = 15, STATE_FAILED_FETCHING_URL = 16, STATE_FAILED_SDCARD_FULL = 17,
            STATE_FAILED_CANCELED = 18, STATE_FAILED = 19;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
