/*
 * Covers where the game's assets come from: Play Asset Delivery packs, the OBB expansion file, and
 * the path GameAssetsManager returns for each GameAssetsProvider type. The PAD tests first stop
 * timers left from earlier boots, then start a fresh process with the PAD type and boot. They
 * watch progress through the manager's onDownloadStateUpdateListener, reading the manager by
 * reflection from the activity. Completion is judged by the engine callback counts, download
 * notification 102 and the semicolon-joined pack paths from JProxy. The OBB tests write or omit
 * the expansion file under external storage and check whether the downloader service starts and
 * what it reports.
 */
package com.quanevo.media

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.google.android.play.core.assetpacks.AssetPackManagerFactory
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.bfg.placeholder.JProxy
import com.quanevo.bfg.placeholder.resources.GameAssetsManager
import com.quanevo.bfg.placeholder.resources.GameAssetsProvider
import com.quanevo.bfg.placeholder.resources.GameAssetsProvider.Types
import com.quanevo.bfg.placeholder.resources.googlePlayObb.GooglePlayObbDownloaderService
import com.quanevo.bfg.placeholder.resources.playAssetDelivery.PlayAssetDeliveryService
import com.quanevo.cc5.R
import com.quanevo.media.MediaHarness.boot
import com.quanevo.media.MediaHarness.count
import com.quanevo.media.MediaHarness.field
import com.quanevo.media.MediaHarness.fromGlThread
import com.quanevo.media.MediaHarness.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J15 Play Asset Delivery packs, J16 the OBB expansion file, and the asset paths per backend. */
@RunWith(RobolectricTestRunner::class)
class AssetsJobTest {

    @After
    fun tearDown() = MediaHarness.restoreDefaults()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Four pack names, suffixed 0 to 3. They also drive the expected paths and the progress steps.
     */
    private val packs = (0..3).map { "fast_follow_asset_pack$it" }

    /**
     * Reads the activity's private gameAssetsManager field by reflection.
     */
    private fun manager(a: GameActivity) = field(a, "gameAssetsManager") as GameAssetsManager

    /**
     * The PAD state is process-wide: a service left by an earlier boot still ticks on it. Marking
     * it complete makes every such timer stop at its next tick (at most 3 s away).
     */
    private fun stopEarlierAssetTimers() {
        val state = PlayAssetDeliveryService::class.java.getDeclaredField("currentServiceState")
        state.isAccessible = true
        state.set(null, PlayAssetDeliveryService.ServiceStates.COMPLETE)
        // 3.2 s is longer than the 3 s gap between ticks, so every older timer has seen COMPLETE
        // before the fresh boot.
        Thread.sleep(3200)
    }

    private fun network(on: Boolean) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null
    )

    /**
     * Text of notification 102 from the standard text extra, or null when the notification is
     * absent.
     */
    private fun downloadNotificationText() = app.getSystemService(NotificationManager::class.java).activeNotifications
        .firstOrNull { it.id == 102 }?.notification?.extras?.getCharSequence("android.text")?.toString()

    @Test
    fun j15_missingPacksAreFetchedWithProgressAndTheirPathsGoToTheEngine() {
        val a = bootUntilAPackIsPartFetched()
        // The engine shows its download screen: the next tick cancels the running pack and the
        // download restarts in the foreground, with no error.
        fromGlThread { JProxy.checkAssets() }
        // Waits one tick so the cancel and the foreground restart can happen.
        Thread.sleep(3200)
        waitUntil("all packs", a, 40000) { count("assetsComplete") == 1 }
        // No dialog means the cancel and restart raised no error.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        assertEquals(3, count("oneAssetComplete"))
        assertEquals(app.getString(R.string.downloading_assets_complete), downloadNotificationText())
        val paths = JProxy.getExternalResourcesPathMainObb().split(";")
        // Each pack maps to filesDir/assetpacks/<pack>/assets. Both lists are sorted because the
        // joined order is not checked.
        assertEquals(packs.map { "${app.filesDir}/assetpacks/$it/assets" }.sorted(), paths.sorted())
        assertTrue(paths.all { File(it).isDirectory })
        // Complete packs stay reported as complete when the engine asks again.
        assertTrue(manager(a).checkAssets(true))
    }

    /** Boots with PAD and returns while a pack is between its first and last step (its steps wait for the main looper). */
    private fun bootUntilAPackIsPartFetched(): GameActivity {
        stopEarlierAssetTimers()
        MediaHarness.freshProcess(Types.GOOGLE_PLAY_ASSET_DELIVERY)
        val a = boot().get()
        var progress = 0.0
        manager(a).onDownloadStateUpdateListener = { progress = it }
        // Four packs make each pack 25% of the total, so whole multiples of 25 are pack
        // boundaries. For example, 31.25 % 25 = 6.25 means the second pack is part fetched.
        waitUntil("a pack part fetched", a) { progress % 25.0 != 0.0 }
        return a
    }

    @Test
    fun aPackCancelledInThePlayStoreShowsTheErrorOnTheGameWindow() {
        val a = bootUntilAPackIsPartFetched()
        // Cancels all four packs through the AssetPackManager, as the store would.
        AssetPackManagerFactory.getInstance(app).cancel(packs)
        waitUntil("error dialog", a) { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Download canceled", shadowOf(dialog).message)
        // A non-null window token shows the dialog is attached to a window.
        assertNotNull(dialog.window!!.attributes.token)
    }

    @Test
    fun padStateMachineFetchesOnePackAtATimeRetriesOfflineAndSkipsInstalledPacks() {
        stopEarlierAssetTimers()
        MediaHarness.freshProcess(Types.GOOGLE_PLAY_ASSET_DELIVERY)
        // Goes offline before boot so the first fetch fails.
        network(false)
        val a = boot().get()
        val progress = mutableListOf<Double>()
        manager(a).onDownloadStateUpdateListener = { progress.add(it) }

        // Offline the fetch fails with a network error: one toast, then later ticks retry.
        waitUntil("network error", a) { ShadowToast.getTextOfLatestToast() == "Please connect the network to begin asset packs download" }
        // No progress is reported while the fetch keeps failing.
        assertTrue(progress.isEmpty())
        network(true)
        waitUntil("all packs", a, 40000) { count("assetsComplete") == 1 }

        // Packs come one after another: the sizes add up in quarters of a pack, never going back.
        assertEquals((0..16).map { it * 6.25 }, progress.distinct())
        // A list equal to its sorted copy never decreases.
        assertEquals(progress.sorted(), progress)
        assertEquals(3, count("oneAssetComplete"))
        assertTrue(manager(a).checkAssets(true))

        // A later start finds every pack installed: skipped, complete, nothing fetched.
        var skipped = false
        val again = GameAssetsManager(a)
        again.onDownloadSkippedListener = { skipped = true }
        // The skipped listener is checked right after this call with no wait, so it is expected to
        // fire during startProcess itself.
        again.startProcess()
        assertTrue(skipped)
        assertTrue(again.checkAssets(true))
    }

    @Test
    fun assetPathsFollowTheProviderType() {
        MediaHarness.freshProcess(Types.INTERNAL_APK)
        // A plain Activity is enough because only the path computation is exercised.
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val obb = "${Environment.getExternalStorageDirectory()}/android/obb/com.quanevo.cc5/main.292.com.quanevo.cc5.obb"
        // GOOGLE and EXTERNAL share the OBB path, INTERNAL_APK gives a bare file name and PAD
        // gives an empty string.
        val expected = mapOf(Types.GOOGLE to obb, Types.EXTERNAL to obb, Types.INTERNAL_APK to "main_292_com_quanevo_cc5.jet",
            Types.GOOGLE_PLAY_ASSET_DELIVERY to "")
        for ((type, path) in expected) {
            GameAssetsProvider.type = type
            assertEquals(type.name, GameAssetsProvider.typeString)
            // Only GOOGLE counts as Google; EXTERNAL does not.
            assertEquals(type == Types.GOOGLE, GameAssetsProvider.isGoogle())
            assertEquals(path, GameAssetsManager(a).getExternalResourcesPathMainObb())
        }
    }

    private fun obbFile() = File("${Environment.getExternalStorageDirectory()}/android/obb/com.quanevo.cc5/main.292.com.quanevo.cc5.obb")

    @Test
    fun j16_presentObbNeedsNoDownload() {
        MediaHarness.freshProcess(Types.GOOGLE)
        // Any content makes the file present.
        obbFile().apply { parentFile!!.mkdirs() }.writeText("obb")
        val a = boot().get()
        assertEquals(obbFile().path, JProxy.getExternalResourcesPathMainObb())
        assertFalse(MediaHarness.startedServices().contains(GooglePlayObbDownloaderService::class.java.name))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The booted activity is expected to be registered as the game activity.
        assertTrue(GameActivity.getGameActivity() === a)
    }

    @Test
    fun j16_missingObbRunsTheLicenceCheckWhichIsRefused() {
        MediaHarness.freshProcess(Types.GOOGLE)
        assertFalse(obbFile().exists())
        // Grants storage permission so the missing-file path goes on to start the downloader.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val c = boot()
        // Pops started services until the downloader appears. first() fails if it never started.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == GooglePlayObbDownloaderService::class.java.name }
        assertTrue((ShadowAlertDialog.getLatestAlertDialog() as ProgressDialog).isShowing)
        c.pause().resume() // the progress client connects to the downloader

        // Robolectric does not run started services, so the service is built from the captured
        // intent and given one start command.
        val service = Robolectric.buildService(GooglePlayObbDownloaderService::class.java, started).create().startCommand(0, 1)
        val unlicensed = app.getString(R.string.state_failed_unlicensed)
        waitUntil("licence refusal") { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == unlicensed }
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // After the refusal the service stops itself and no OBB file is written.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(obbFile().exists())
    }
}
