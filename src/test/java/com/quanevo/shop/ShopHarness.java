package com.quanevo.shop;

import static com.quanevo.bfg.placeholder.CoreHarness.settle;
import static com.quanevo.bfg.placeholder.CoreHarness.sleep;
import static com.quanevo.bfg.placeholder.CoreHarness.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.quanevo.analytics.AnalyticsWrapper;
import com.quanevo.bfg.placeholder.GameActivity;
import com.quanevo.bfg.placeholder.GameCoreLib;
import com.quanevo.bfg.placeholder.GameView;
import com.quanevo.bfg.placeholder.StorePlatform;
import com.quanevo.stubs.EngineRecorder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/** Starts GameActivity as the launcher does and plays the GL thread's part, as the engine's host. */
final class ShopHarness {
    private static int s_events;

    /** Process-wide state a new process starts without; [startCount] is the stored start count. */
    static void fresh(int startCount) throws Exception {
        Field count = Class.forName("com.quanevo.bfg.placeholder.GameActivity$StartCount").getDeclaredField("m_nStartCount");
        count.setAccessible(true);
        ((AtomicInteger) count.get(null)).set(-1);
        GameActivity.m_bIsMoregamesShown = false;
        GameActivity.m_nUnlockState = 0;
        EngineRecorder.clear();
        s_events = AnalyticsWrapper.getSentEvents().size();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(GameActivity.class.getName(), Context.MODE_PRIVATE).edit().putInt("startcount", startCount).commit();
    }

    /** Wi-Fi as the active network, so the More Games page is fetched. */
    static void online() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    static ActivityController<GameActivity> boot() {
        return boot(null);
    }

    /** Launches GameActivity; [platform], if given, is the store from the main game's creation on. */
    static ActivityController<GameActivity> boot(StorePlatform.StorePlatformType platform) {
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).create();
        if (platform != null) StorePlatform.setStorePlatformType(platform);
        c.start().postCreate(null).resume().visible();
        GameActivity a = c.get();
        waitUntil("boot", () -> a.getBillingService() != null && GameCoreLib.areLibrariesLoaded()
                && a.mView.getVisibility() == View.VISIBLE);
        settle();
        return c;
    }

    /** The GL thread: the surface, then [frames] frames, each handing queued messages to the engine. */
    static void frames(GameActivity a, int frames) {
        GLSurfaceView.Renderer r;
        try {
            Field f = GameView.class.getDeclaredField("m_Renderer");
            f.setAccessible(true);
            r = (GLSurfaceView.Renderer) f.get(a.mView);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 1280, 720);
        for (int i = 0; i < frames; i++) r.onDrawFrame(null);
    }

    /** The next activity started from [a], past the permission requests of boot. */
    static Intent nextStarted(Activity a) {
        Intent i;
        do {
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        return i;
    }

    static List<AnalyticsWrapper.Event> events(String name) {
        List<AnalyticsWrapper.Event> all = AnalyticsWrapper.getSentEvents();
        return all.subList(s_events, all.size()).stream().filter(e -> e.name.equals(name)).collect(Collectors.toList());
    }
}
