/*
 * Each test resets process-wide state with freshProcess, boots GameActivity through CoreHarness,
 * then plays the GL thread by calling the renderer directly through surface and frame. Assertions
 * read the engine calls captured by EngineRecorder, the analytics events sent since the reset, and
 * the activity's views, preferences and services. Whether consent is required depends on an in_eea
 * preference that only j5's first test sets before boot.
 */
package com.quanevo.bfg.placeholder;

import static com.quanevo.bfg.placeholder.CoreHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.quanevo.abtests.abtestsClass;
import com.quanevo.analytics.AnalyticsWrapper;
import com.quanevo.bfg.placeholder.UI.MoreGamesFragment;
import com.quanevo.cc5.R;
import com.quanevo.stubs.analytics.AnalyticsBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J1 boot, J4 back and quit, J5 consent, J6 A/B tests, from GameActivity's launch. */
@RunWith(RobolectricTestRunner.class)
public class BootJobTest {

    @Before
    public void setUp() throws Exception {
        freshProcess();
    }

    @Test
    public void j1_bootCreatesEveryServiceLoadsTheEngineAndShowsTheGame() {
        GameActivity a = boot().get();

        assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
        assertNotNull(a.getBillingService());
        assertNotNull(a.gameAssetsManager);
        assertNotNull(a.getVideoAdsManager());
        assertNotNull(a.getUpdateManager());
        assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel("GameShellChannel"));
        assertEquals(ConsentInformation.ConsentStatus.NOT_REQUIRED,
                UserMessagingPlatform.getConsentInformation(a).getConsentStatus());
        assertTrue(GameCoreLib.areLibrariesLoaded());
        assertEquals(1, count("initAndroid"));
        // The start count is saved in the background, so the test polls for it instead of reading
        // it once.
        waitUntil("start count", () -> a.getPreferences(Context.MODE_PRIVATE).getInt("startcount", 0) == 1);
        List<AnalyticsWrapper.Event> first = events("first_start");
        assertEquals(1, first.size());
        assertEquals("2381", first.get(0).params.get("version_code"));
        assertEquals(View.VISIBLE, a.mView.getVisibility());
        // A first start does not show the more-games screen; the next test checks the second
        // start.
        assertEquals(View.GONE, a.findViewById(R.id.moreGamesFrag).getVisibility());

        // The GL thread: surface, then frames. The engine starts once and renders every frame.
        surface(a);
        frame(a);
        frame(a);
        // surface passes 1280 by 720, which the engine records as "surfaceChanged 1280 720".
        assertEquals(1, count("surfaceChanged 1280 720"));
        assertEquals(1, count("initHge"));
        assertEquals(2, count("render"));
        // Consent was not required, so ads and analytics started and got the queued events.
        assertTrue(AnalyticsWrapper.isInited());
        assertNotNull(App.getApp().roiBuilderAds);
        assertTrue(AnalyticsBackend.received().stream().anyMatch(s -> s.startsWith("first_start")));
    }

    @Test
    public void j1_laterStartCountsUpAndShowsMoreGamesBeforeTheGameRuns() throws Exception {
        ActivityController<GameActivity> c = boot();
        // Waits for the first count to be saved before destroying, so the second boot reads 1 and
        // writes 2.
        waitUntil("first count", () -> c.get().getPreferences(Context.MODE_PRIVATE).getInt("startcount", 0) == 1);
        c.pause().stop().destroy();
        // Resets statics but keeps the preferences, so the second boot counts as a later start.
        freshProcess();

        GameActivity a = boot().get();
        waitUntil("more games", () -> a.findViewById(R.id.moreGamesFrag).getVisibility() == View.VISIBLE);
        assertEquals(2, a.getPreferences(Context.MODE_PRIVATE).getInt("startcount", 0));
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.moreGamesFrag) instanceof MoreGamesFragment);
        // events counts from the mark set by the second freshProcess, so the first boot's
        // first_start is not seen.
        assertTrue(events("first_start").isEmpty());

        surface(a);
        frame(a);
        assertEquals(1, count("initHge"));
        // The engine is started while more games is shown, but no frame renders until
        // runGameAfterMoreGamesIsShown.
        assertEquals(0, count("render"));
        a.runGameAfterMoreGamesIsShown();
        frame(a);
        assertEquals(1, count("render"));
        assertEquals(View.GONE, a.findViewById(R.id.moreGamesFrag).getVisibility());
    }

    @Test
    public void j4_backKeySendsQuitMessageAndExitGameEndsTheProcess() {
        GameActivity a = boot().get();
        surface(a);
        frame(a);

        // Pressing and releasing back gives nothing at once; the quit message reaches the engine
        // on the next frame. The two trailing spaces are two empty parameters, in the same format
        // as "msg 12000 2400 " in CoreJobsTest.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(0, count("msg 1001  "));
        frame(a);
        assertEquals(1, count("msg 1001  "));
        // onBackPressed queues the same message a second time.
        a.onBackPressed();
        frame(a);
        assertEquals(2, count("msg 1001  "));

        // Clears earlier kills so the check sees only ExitGame's.
        ShadowProcess.clearKilledProcesses();
        JProxy.ExitGame();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void j5_euConsentFormIsShownOnRequestAndStartsAdsAndAnalyticsWhenGiven() {
        // Set before boot so the consent check finds consent REQUIRED; commit writes it at once,
        // before the activity reads it.
        ApplicationProvider.getApplicationContext().getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE)
                .edit().putBoolean("in_eea", true).commit();
        GameActivity a = boot().get();
        surface(a);
        frame(a);
        assertEquals(ConsentInformation.ConsentStatus.REQUIRED,
                UserMessagingPlatform.getConsentInformation(a).getConsentStatus());
        // Until consent is given, analytics is not started, even after a frame.
        assertFalse(AnalyticsWrapper.isInited());

        JProxy.showGDPR();
        waitUntil("form", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Accepts the form; settle then lets its callbacks run on the main thread.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(ConsentInformation.ConsentStatus.OBTAINED,
                UserMessagingPlatform.getConsentInformation(a).getConsentStatus());
        assertEquals(1, events("window_GDPR_EU").size());
        // One frame after consent, analytics is started and the consent event reaches the backend
        // with dma=granted.
        frame(a);
        assertTrue(AnalyticsWrapper.isInited());
        assertTrue(AnalyticsBackend.received().stream().anyMatch(s -> s.startsWith("window_GDPR_EU") && s.endsWith("dma=granted")));

        // The used form fails to show again: an error, not a second consent.
        JProxy.showGDPR();
        settle();
        assertEquals(1, events("window_GDPR_error").size());
        assertEquals(1, events("window_GDPR_EU").size());
    }

    @Test
    public void j5_consentErrorIsReportedWhenTheFormIsAskedForWithoutOne() {
        // No in_eea flag here, so no form is loaded: asking for it shows no dialog and sends one
        // error event.
        GameActivity a = boot().get();
        JProxy.showGDPR();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, events("window_GDPR_error").size());
    }

    @Test
    public void j6_abTestDefaultsAreActiveAndEachKeyIsReported() throws Exception {
        GameActivity a = boot().get();
        Map<String, String> defaults = new HashMap<>();
        // Reads key and value tags in document order; each value is stored under the latest key
        // before it, so <key>K</key><value>v</value> maps K to v.
        XmlResourceParser p = a.getResources().getXml(R.xml.abtests_defaults);
        String key = null;
        for (int t = p.next(); t != XmlPullParser.END_DOCUMENT; t = p.next()) {
            if (t == XmlPullParser.START_TAG && p.getName().equals("key")) key = p.nextText();
            else if (t == XmlPullParser.START_TAG && p.getName().equals("value")) defaults.put(key, p.nextText());
        }
        // Only keys containing MMQHO are expected in AB_TEST_VALUE events, one event per key.
        long abKeys = defaults.keySet().stream().filter(k -> k.contains("MMQHO")).count();
        assertTrue(abKeys > 0);

        assertEquals(abKeys, events("AB_TEST_VALUE").size());
        for (Map.Entry<String, String> e : defaults.entrySet()) {
            // Every default, test key or not, must be the active value.
            assertEquals(e.getValue(), abtestsClass.getValue(e.getKey()));
            if (e.getKey().contains("MMQHO")) {
                // Reported keys are also listed in getValues as "key:value", for example "K:v".
                assertTrue(abtestsClass.getValues().containsKey(e.getKey() + ":" + e.getValue()));
                assertTrue(events("AB_TEST_VALUE").stream().anyMatch(ev -> e.getValue().equals(ev.params.get(e.getKey()))));
            }
        }
    }
}
