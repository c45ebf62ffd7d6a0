// Stand-in for com.google.android.vending.expansion.downloader.IDownloaderService (APK expansion downloader).
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void onClientUpdated(Messenger clientMessenger);
}
