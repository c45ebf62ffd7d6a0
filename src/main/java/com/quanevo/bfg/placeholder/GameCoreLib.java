package com.quanevo.bfg.placeholder;

import com.quanevo.common.NativeLibLoader;

/**
 * JNI bridge to the engine library ("game"). The callOn* wrappers may be reached before the
 * library is loaded and then do nothing; the plain natives are called only after loading.
 */
public class GameCoreLib {

    public static boolean areLibrariesLoaded() {
        return NativeLibLoader.INSTANCE.isLoaded();
    }

    public static native void initAndroid();

    /** 0 when the engine is up; anything else means try again next frame. */
    public static native int initHge();

    public static native void render();

    public static native void onInputEvent(int id, int action, int startX, int startY, int x, int y, int uniKey, int keyCode);

    public static native void onInputMultitouchEvent(int p0sx, int p0sy, int p0x, int p0y, int p1sx, int p1sy, int p1x, int p1y);

    public static native void onInputEventForce(int id, int type);

    public static void callOnSurfaceCreated(int w, int h) {
        if (areLibrariesLoaded()) nativeOnSurfaceCreated(w, h);
    }

    public static void callOnSurfaceChanged(int w, int h) {
        if (areLibrariesLoaded()) nativeOnSurfaceChanged(w, h);
    }

    public static void callOnAssetsDownloadStart() {
        if (areLibrariesLoaded()) nativeOnAssetsDownloadStart();
    }

    public static void callOnAssetsDownloadComplete() {
        if (areLibrariesLoaded()) nativeOnAssetsDownloadComplete();
    }

    public static void callOnOneAssetsDownloadComplete() {
        if (areLibrariesLoaded()) nativeOnOneAssetsDownloadComplete();
    }

    public static void backgroundUpdateDownloading() {
        if (areLibrariesLoaded()) nativeBackgroundUpdateDownloading();
    }

    /** One GameNativeMsgProcessor message (ids 1000, 1001, 5000, 6000, 8000, 12000). */
    public static void callOnMessage(int id, String p1, String p2) {
        if (areLibrariesLoaded()) nativeOnMessage(id, p1, p2);
    }

    private static native void nativeOnSurfaceCreated(int w, int h);
    private static native void nativeOnSurfaceChanged(int w, int h);
    private static native void nativeOnAssetsDownloadStart();
    private static native void nativeOnAssetsDownloadComplete();
    private static native void nativeOnOneAssetsDownloadComplete();
    private static native void nativeBackgroundUpdateDownloading();
    private static native void nativeOnMessage(int id, String p1, String p2);
}
