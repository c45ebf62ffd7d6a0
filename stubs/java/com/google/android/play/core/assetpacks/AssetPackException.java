// Stand-in for com.google.android.play.core.assetpacks.AssetPackException (Play Asset Delivery).
package com.google.android.play.core.assetpacks;

public class AssetPackException extends RuntimeException {
    private final int errorCode;

    public AssetPackException(int errorCode) {
        super("Asset Pack Download Error(" + errorCode + ")");
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
