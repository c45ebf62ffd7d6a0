// Stand-in for com.google.android.play.core.assetpacks.model.AssetPackStatus (Play Asset Delivery).
package com.google.android.play.core.assetpacks.model;

public final class AssetPackStatus {
    public static final int UNKNOWN = 0, PENDING = 1, DOWNLOADING = 2, TRANSFERRING = 3, COMPLETED = 4,
            FAILED = 5, CANCELED = 6, WAITING_FOR_WIFI = 7, NOT_INSTALLED = 8, REQUIRES_USER_CONFIRMATION = 9;

    private AssetPackStatus() {
    }
}
