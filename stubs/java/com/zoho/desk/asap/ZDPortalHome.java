// Stand-in for the Zoho Desk ASAP SDK's portal home (SDK not served): opens the portal screens' activity.
package com.zoho.desk.asap;

import android.app.Activity;
import android.content.Intent;

public class ZDPortalHome {
    public static final String PORTAL_ACTIVITY = "com.zoho.desk.platform.sdk.ZPlatformMainActivity";

    public static void show(Activity activity) {
        activity.startActivity(new Intent().setClassName(activity, PORTAL_ACTIVITY));
    }
}
