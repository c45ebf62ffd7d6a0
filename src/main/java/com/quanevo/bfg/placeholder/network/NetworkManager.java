/*
 * Keeps one connected flag for isConnected to read. The flag is read from the active network's
 * info at init and again when monitoring starts. In between, a default-network callback that
 * startMonitoring registers and stopMonitoring removes keeps it current.
 */
package com.quanevo.bfg.placeholder.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Follows connectivity while monitoring is started (onStart to onStop). init() runs once the
 * engine library is loaded and takes the current state.
 */
public class NetworkManager {

    private static final String TAG = "NetworkManager";

    private final ConnectivityManager m_Connectivity;
    /**
     * Volatile because the network callback writes it on a system thread while other threads read
     * it through isConnected.
     */
    private volatile boolean m_bConnected;
    private boolean m_bMonitoring;

    private final ConnectivityManager.NetworkCallback m_Callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            setConnected(true);
        }

        @Override
        public void onLost(Network network) {
            // Another network may still be up when one is lost, so the state is read again instead
            // of set to false.
            setConnected(readState());
        }
    };

    public NetworkManager(Activity activity) {
        m_Connectivity = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void init() {
        setConnected(readState());
    }

    public synchronized void startMonitoring() {
        // The flag keeps the callback from being registered twice. With no connectivity service,
        // monitoring never starts, so stopMonitoring also returns early.
        if (m_bMonitoring || m_Connectivity == null) return;
        m_Connectivity.registerDefaultNetworkCallback(m_Callback);
        m_bMonitoring = true;
        setConnected(readState());
    }

    public synchronized void stopMonitoring() {
        if (!m_bMonitoring) return;
        m_Connectivity.unregisterNetworkCallback(m_Callback);
        m_bMonitoring = false;
    }

    public boolean isConnected() {
        return m_bConnected;
    }

    private void setConnected(boolean connected) {
        if (m_bConnected != connected) Log.d(TAG, connected ? "online" : "offline");
        m_bConnected = connected;
    }

    private boolean readState() {
        if (m_Connectivity == null) return false;
        NetworkInfo info = m_Connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
