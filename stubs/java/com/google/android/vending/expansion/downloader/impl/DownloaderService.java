// Stand-in for com.google.android.vending.expansion.downloader.impl.DownloaderService (APK
// expansion downloader). On start it runs the licence check with the app's public key; the
// licence answer carries the expansion files' URLs. Refused → STATE_FAILED_UNLICENSED; allowed but
// without files → STATE_FAILED_FETCHING_URL (the licence stand-in always refuses). States go to
// the client registered through DownloaderServiceMarshaller, on the main thread.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

public abstract class DownloaderService extends Service {
    public static final String EXTRA_PENDING_INTENT = "EPI";

    private static int state = IDownloaderClient.STATE_IDLE;
    private static Messenger client;
    private static Messenger serviceMessenger;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    /** The service side of the messenger pair: a client registers and gets the current state. */
    public static synchronized Messenger serviceMessenger() {
        if (serviceMessenger == null)
            serviceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what != DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) return;
                    client = msg.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER);
                    sendState();
                }
            });
        return serviceMessenger;
    }

    public static void removeClient(Messenger messenger) {
        if (messenger == client) client = null;
    }

    private static void setState(int newState) {
        state = newState;
        sendState();
    }

    private static void sendState() {
        if (client == null) return;
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            client = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceMessenger().getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        APKExpansionPolicy policy = new APKExpansionPolicy();
        new LicenseChecker(this, policy, getPublicKey()).checkAccess(new LicenseCheckerCallback() {
            @Override
            public void allow(int reason) {
                // STATE_CONNECTING is the last state sent: unlike the real service, no expansion
                // file is then downloaded and no progress is reported.
                setState(policy.getExpansionURLCount() == 0
                        ? IDownloaderClient.STATE_FAILED_FETCHING_URL : IDownloaderClient.STATE_CONNECTING);
                stopSelf(startId);
            }

            @Override
            public void dontAllow(int reason) {
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
                stopSelf(startId);
            }

            @Override
            public void applicationError(int errorCode) {
                setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }
}
