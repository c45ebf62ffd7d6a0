/*
 * freshProcess resets static state through reflection and marks how many analytics events have
 * been sent. boot launches the activity and waits for the game view, and started adds the first
 * frames. surface and frame call the renderer directly on the test thread in place of the GL
 * thread. settle and waitUntil pump the main looper while background threads finish, and count,
 * engine and events query what the engine and analytics received.
 */
package com.quanevo.bfg.placeholder;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.quanevo.analytics.AnalyticsWrapper;
import com.quanevo.stubs.EngineRecorder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Boots GameActivity under Robolectric and plays the GL thread's part. */
public final class CoreHarness {

    private static int s_eventMark;

    /** Process-wide state that a real process would start without. */
    static void freshProcess() throws Exception {
        // The counter is private in a nested class, so it is reached through reflection and set
        // back to -1.
        Field count = Class.forName("com.quanevo.bfg.placeholder.GameActivity$StartCount").getDeclaredField("m_nStartCount");
        count.setAccessible(true);
        ((AtomicInteger) count.get(null)).set(-1);
        GameActivity.m_bIsMoregamesShown = false;
        GameActivity.m_nUnlockState = 0;
        Field consent = ConsentManager.class.getDeclaredField("instance");
        consent.setAccessible(true);
        // Clearing the singleton means no consent manager from an earlier test remains.
        consent.set(null, null);
        JProxy.m_srDocumentsPath = "";
        JProxy.m_srExternalResourcesPath = "";
        AnalyticsWrapper.shutdown(null);
        EngineRecorder.clear();
        // The sent-event list is not cleared; events() reads from this mark on.
        s_eventMark = AnalyticsWrapper.getSentEvents().size();
    }

    /** Launches GameActivity and waits until boot has shown the game view. */
    static ActivityController<GameActivity> boot() {
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity a = c.get();
        // Polls for up to 30 s until billing, the engine library, a visible game view and its
        // input view all exist, then settles the remaining callbacks.
        waitUntil("boot", () -> a.getBillingService() != null && GameCoreLib.areLibrariesLoaded()
                && a.mView.getVisibility() == View.VISIBLE && a.mView.m_InputView != null);
        settle();
        return c;
    }

    /** Booted, engine up, the first frames' work (the stored purchases) delivered, recorder cleared. */
    static GameActivity started() {
        GameActivity a = boot().get();
        surface(a);
        // The settle between the two frames lets background work finish so the second frame can
        // deliver it.
        frame(a);
        settle();
        frame(a);
        EngineRecorder.clear();
        return a;
    }

    static void surface(GameActivity a) {
        // The GL arguments are null; the size 1280x720 is what the engine records in
        // surfaceChanged.
        a.mView.m_Renderer.onSurfaceCreated(null, null);
        a.mView.m_Renderer.onSurfaceChanged(null, 1280, 720);
    }

    static void frame(GameActivity a) {
        a.mView.m_Renderer.onDrawFrame(null);
    }

    /** Lets background work (preferences, coroutines) finish and its main-thread callbacks run. */
    public static void settle() {
        // A fixed twenty rounds of idling with 10 ms sleeps, at least 200 ms in all, not tied to
        // any condition.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    public static void waitUntil(String what, BooleanSupplier condition) {
        // Idles first, then tests, so a condition that is already true returns without sleeping;
        // after 30000 ms, fail throws an AssertionError naming what was awaited.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static long count(String call) {
        // Exact match, unlike engine(), which matches a prefix.
        return EngineRecorder.calls().stream().filter(call::equals).count();
    }

    public static List<String> engine(String prefix) {
        return EngineRecorder.calls().stream().filter(s -> s.startsWith(prefix)).collect(Collectors.toList());
    }

    /** Analytics events sent since freshProcess(). */
    static List<AnalyticsWrapper.Event> events(String name) {
        List<AnalyticsWrapper.Event> all = AnalyticsWrapper.getSentEvents();
        return all.subList(s_eventMark, all.size()).stream().filter(e -> e.name.equals(name)).collect(Collectors.toList());
    }
}
