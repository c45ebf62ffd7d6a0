/*
 * Checks rewarded and interstitial ads as the engine sees them. Calls enter through JProxy on the
 * GL thread, and results come back as message 8000 with a short code, read through messages(8000).
 * Each test boots a fresh process with internal-APK assets and waits for the boot-time load ("6").
 * EngineRecorder is cleared before each step so the expected list holds only that step's codes.
 * The second test switches the shadowed connectivity off and on to force a load failure ("5"), a
 * failed show ("4") and a retry.
 */
package com.quanevo.media

import android.content.Context
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import com.applovin.mediation.ads.MaxRewardedAd
import com.quanevo.bfg.placeholder.JProxy
import com.quanevo.bfg.placeholder.resources.GameAssetsProvider
import com.quanevo.bfg.placeholder.videoAds.AppLovinMax.AppLovinMaxVideoListener
import com.quanevo.media.MediaHarness.boot
import com.quanevo.media.MediaHarness.events
import com.quanevo.media.MediaHarness.fromGlThread
import com.quanevo.media.MediaHarness.messages
import com.quanevo.media.MediaHarness.waitUntil
import com.quanevo.stubs.EngineRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J14: rewarded and interstitial ads through the engine's JProxy calls. */
@RunWith(RobolectricTestRunner::class)
class AdsJobTest {

    @Before
    fun setUp() = MediaHarness.freshProcess(GameAssetsProvider.Types.INTERNAL_APK)

    @After
    fun tearDown() = MediaHarness.restoreDefaults()

    /**
     * Null network info reads as offline. The on case installs a connected Wi-Fi network.
     */
    private fun network(on: Boolean) {
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
        val shadow = shadowOf(cm)
        if (!on) shadow.setActiveNetworkInfo(null)
        else shadow.setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
            android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED))
    }

    @Test
    fun j14_loadShowRewardCloseReachTheEngineAsMessage8000() {
        val a = boot().get()
        // The boot load must finish first, or its "6" could be mistaken for a later one.
        waitUntil("rewarded ad loaded", a) { messages(8000) == listOf("6") }
        fromGlThread { JProxy.loadInterstitialAds() }
        // The recorder is not cleared here, so the interstitial load adds a second "6" to the
        // list.
        waitUntil("interstitial loaded", a) { messages(8000) == listOf("6", "6") }

        EngineRecorder.clear()
        fromGlThread { JProxy.showVideoAds("bonus") }
        // opened, rewarded, closed, then the next ad is loaded
        waitUntil("rewarded ad shown", a) { messages(8000) == listOf("1", "3", "2", "6") }
        // The cast assumes the revenue param is a Double. Any positive value passes.
        assertTrue(events("ad_revenue").any { it.params["format"] == "REWARDED" && (it.params["revenue"] as Double) > 0 })
        assertTrue(events("ad_view").any { it.params["type"] == "USER_REWARDED" })

        EngineRecorder.clear()
        fromGlThread { JProxy.showInterstitialAds() }
        waitUntil("interstitial shown", a) { messages(8000) == listOf("1", "2", "6") }
        assertTrue(events("ad_revenue").any { it.params["format"] == "INTER" })

        fromGlThread { JProxy.debugAds() }
        waitUntil("debugger") { ShadowToast.getTextOfLatestToast()?.contains("Mediation Debugger") == true }
    }

    @Test
    fun loadFailureMovesToTheNextUnitAfterBackOffAndShowingUnreadyAdFails() {
        val a = boot().get()
        waitUntil("boot ad", a) { messages(8000) == listOf("6") }
        EngineRecorder.clear()

        network(false)
        // A separate listener with its own two units. The test calls no load method, so
        // constructing it starts loading unit-a, which fails offline with "5".
        val listener = AppLovinMaxVideoListener(listOf("unit-a", "unit-b"))
        waitUntil("load failure", a) { messages(8000) == listOf("5") }
        // The time of the failure, used for the back-off check below.
        val failedAt = System.currentTimeMillis()
        // Not ready: the engine is told at once, the player gets a toast.
        listener.showAd()
        waitUntil("show failure", a) { messages(8000) == listOf("5", "4") }
        assertEquals("ADS is not available, try again in a few minutes.", ShadowToast.getTextOfLatestToast())

        network(true)
        // Once the network is back, the pending retry loads and reports "6".
        waitUntil("retry on the next unit", a) { messages(8000) == listOf("5", "4", "6") }
        // The first failure waits 2 s before the retry.
        assertTrue(System.currentTimeMillis() - failedAt >= 1900)
        // unit-b ready and unit-a not shows that the retry moved to the next unit in the list
        // instead of reloading the failed one.
        assertTrue(MaxRewardedAd.getInstance("unit-b").isReady)
        assertFalse(MaxRewardedAd.getInstance("unit-a").isReady)
        listener.close()
    }
}
