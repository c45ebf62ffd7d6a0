// Stand-in for com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller (APK
// expansion downloader), called members only.
package com.google.android.vending.expansion.downloader;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    public static final int MSG_REQUEST_CLIENT_UPDATE = 6;
    public static final String PARAM_MESSENGER = "EMH";

    public static IDownloaderService CreateProxy(Messenger service) {
        return clientMessenger -> {
            Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
            Bundle data = new Bundle();
            data.putParcelable(PARAM_MESSENGER, clientMessenger);
            msg.setData(data);
            try {
                service.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        };
    }
}
