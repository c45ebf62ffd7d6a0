/*
 * Checks the background download driven by BackgroundServiceController, whose calls are made from
 * the GL thread. Starting it runs unique WorkManager work named DownloadBackgroundWorker.TAG,
 * which keeps calling the engine's backgroundUpdate, counted through count("backgroundUpdate"),
 * while the download is flagged as started. The test checks that pumping stops and resumes, goes
 * on after the activity is destroyed, and that the end posts notification 101 only while started.
 * The static isShouldStop flag ends the worker and outlives the test, so tearDown resets it.
 */
package com.quanevo.media

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.bfg.placeholder.downloads.BackgroundServiceController
import com.quanevo.bfg.placeholder.downloads.DownloadBackgroundWorker
import com.quanevo.bfg.placeholder.resources.GameAssetsProvider
import com.quanevo.cc5.R
import com.quanevo.media.MediaHarness.boot
import com.quanevo.media.MediaHarness.count
import com.quanevo.media.MediaHarness.fromGlThread
import com.quanevo.media.MediaHarness.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J17: the engine's background download is kept pumped while flagged, and its end is notified. */
@RunWith(RobolectricTestRunner::class)
class BackgroundDownloadJobTest {

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        DownloadBackgroundWorker.isShouldStop = false
        MediaHarness.restoreDefaults()
    }

    private fun workState() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(DownloadBackgroundWorker.TAG).get().single().state

    private fun push() = app.getSystemService(NotificationManager::class.java).activeNotifications.firstOrNull { it.id == 101 }

    @Test
    fun j17_workerPumpsTheEngineWhileFlaggedAndTheEndIsNotifiedEvenWithoutTheActivity() {
        MediaHarness.freshProcess(GameAssetsProvider.Types.INTERNAL_APK)
        val c = boot()

        fromGlThread { BackgroundServiceController.startBackgroundServiceDownload() }
        // Twenty calls show repeated pumping rather than a single call.
        waitUntil("engine pumped", c.get()) { count("backgroundUpdate") >= 20 }
        assertEquals(WorkInfo.State.RUNNING, workState())

        // Stopped: the pumping ends; started again: it goes on.
        fromGlThread { BackgroundServiceController.stopBackgroundServiceDownload() }
        // Gives the worker 1.5 s to see the stop. After that, two counts taken 300 ms apart must
        // match.
        Thread.sleep(1500)
        waitUntil("idle") { true }
        val pumped = count("backgroundUpdate")
        Thread.sleep(300)
        waitUntil("idle") { true }
        assertEquals(pumped, count("backgroundUpdate"))
        fromGlThread { BackgroundServiceController.startBackgroundServiceDownload() }
        waitUntil("pumped again", c.get()) { count("backgroundUpdate") >= pumped + 20 }

        // The game went to the background and its activity is gone when the download ends.
        c.pause().stop().destroy()
        // A destroyed activity leaves no registered game activity, so the pumping and the end
        // below run without one.
        assertNull(GameActivity.getGameActivity())
        val before = count("backgroundUpdate")
        waitUntil("pumped without the activity") { count("backgroundUpdate") >= before + 20 }
        fromGlThread {
            BackgroundServiceController.progressBackgroundServiceDownload(100, "Game X")
            BackgroundServiceController.endBackgroundServiceDownload("Game X")
        }
        val n = push()!!.notification
        assertEquals(app.getString(R.string.downloading_completed), n.extras.getString("android.title"))
        assertEquals("Game X", n.extras.getString("android.text"))
        assertNotNull(n.smallIcon)
        // The notification's channel must exist for it to be shown on API 26 and above.
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(n.channelId))

        // Stopped: an end is no longer announced.
        fromGlThread { BackgroundServiceController.stopBackgroundServiceDownload() }
        // Removes the earlier notification 101 so that push() can only find one posted by the call
        // below.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // Called from the test thread while stopped; no notification should follow.
        BackgroundServiceController.endBackgroundServiceDownload("Game Y")
        assertNull(push())

        Thread.sleep(1500) // the worker sees the flag down and stops its timer
        // Sets the flag so the worker ends and the unique work reaches a finished state.
        DownloadBackgroundWorker.isShouldStop = true
        waitUntil("worker ends") { workState().isFinished }
    }
}
