// Stand-in for com.google.android.play.core.assetpacks.model.AssetPackErrorCode (Play Asset Delivery).
package com.google.android.play.core.assetpacks.model;

public final class AssetPackErrorCode {
    public static final int NO_ERROR = 0, PACK_UNAVAILABLE = -2, NETWORK_ERROR = -6;

    private AssetPackErrorCode() {
    }
}
