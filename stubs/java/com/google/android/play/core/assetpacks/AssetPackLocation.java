// Stand-in for com.google.android.play.core.assetpacks.AssetPackLocation (Play Asset Delivery).
package com.google.android.play.core.assetpacks;

/**
 * There is no packStorageMethod() here, unlike the library's class.
 */
public class AssetPackLocation {
    private final String path;

    AssetPackLocation(String path) {
        this.path = path;
    }

    public String path() { return path; }
    public String assetsPath() { return path + "/assets"; }
}
