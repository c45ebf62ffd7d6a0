/*
 * Debug logging helper gated on the debuggable application flag.
 */
package com.quanevo.bfg.placeholder;

import android.content.pm.ApplicationInfo;
import android.util.Log;

public class Util {
    /** Logs only in debuggable builds. */
    public static void debugLog(String tag, String msg) {
        App app = App.getApp();
        // Also logs while App has no instance yet.
        if (app == null || (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d(tag, msg);
        }
    }
}
