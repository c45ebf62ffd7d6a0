package com.quanevo.bfg.placeholder.server;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fire-and-forget GET of the given URL; the result is the HTTP status, or -1 on failure.
 * The system property "requestToServer.redirect" (scheme://host[:port]) points every request at
 * another server, e.g. one on this machine in tests.
 */
public class RequestToServer extends AsyncTask<String, Void, Integer> {

    private static final String TAG = "RequestToServer";

    @Override
    protected Integer doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(urls[0]);
            String redirect = System.getProperty("requestToServer.redirect");
            if (redirect != null && !redirect.isEmpty()) {
                url = new URL(redirect + url.getFile());
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            Log.d(TAG, "GET " + url.getPath() + " -> " + code);
            return code;
        } catch (Exception e) {
            Log.w(TAG, "GET failed: " + e);
            return -1;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
