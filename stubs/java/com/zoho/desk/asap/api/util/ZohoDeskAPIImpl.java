// Stand-in for the Zoho Desk ASAP SDK's API helper (SDK not served): the portal address attachment URLs start with.
package com.zoho.desk.asap.api.util;

import android.content.Context;

import com.zoho.desk.asap.api.DeskStore;

public class ZohoDeskAPIImpl {
    public static String getDomainFromResponse(Context context) {
        return DeskStore.domain;
    }
}
