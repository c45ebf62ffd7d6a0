// Stand-in for com.google.android.play.core.assetpacks.AssetPackManagerFactory (Play Asset Delivery).
package com.google.android.play.core.assetpacks;

import android.content.Context;

public final class AssetPackManagerFactory {
    private static AssetPackManager instance;

    private AssetPackManagerFactory() {
    }

    public static synchronized AssetPackManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new AssetPackManager(context.getApplicationContext());
        return instance;
    }
}
