/*
 * Drives the in-app update jobs of GameActivity under Robolectric. Both tests turn on
 * InAppUpdateManager.useFakeStore so that the manager's getUpdateManager() returns a Play Core
 * FakeAppUpdateManager, and they act out the player's choices through it. The first test checks
 * that an update found at boot starts the immediate flow and that a cancel leads to
 * InAppUpdateActivity, whose retry button starts the flow again. The second walks a flexible
 * update from confirmation through download, install and failure.
 */
package com.quanevo.media

import android.app.Activity
import android.view.View
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.quanevo.bfg.placeholder.AppUpdate.InAppUpdateActivity
import com.quanevo.bfg.placeholder.AppUpdate.InAppUpdateManager
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.bfg.placeholder.resources.GameAssetsProvider
import com.quanevo.cc5.R
import com.quanevo.media.MediaHarness.boot
import com.quanevo.media.MediaHarness.field
import com.quanevo.media.MediaHarness.messages
import com.quanevo.media.MediaHarness.texts
import com.quanevo.media.MediaHarness.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** J18: in-app update through Play, with the library's FakeAppUpdateManager playing the store. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobTest {

    /**
     * Every test starts with the INTERNAL_APK asset backend and the real store; each test turns on
     * the fake itself.
     */
    @Before
    fun setUp() = MediaHarness.freshProcess(GameAssetsProvider.Types.INTERNAL_APK)

    /**
     * The asset backend and the store flag are process-wide, so they are put back for the test
     * classes that run after this one.
     */
    @After
    fun tearDown() = MediaHarness.restoreDefaults()

    /**
     * The cast throws ClassCastException for a manager that holds the real Play manager, as
     * happens when useFakeStore was false.
     */
    private fun fake(m: InAppUpdateManager) = m.getUpdateManager() as FakeAppUpdateManager

    /**
     * Searches from the decor view, so the texts of snackbars attached to the window are found as
     * well.
     */
    private fun screen(a: GameActivity) = texts(a.window.decorView)

    @Test
    fun j18_availableUpdateStartsAtBootAndACancelLeadsToTheRetryScreen() {
        // Set before boot, so the manager the activity builds during startup uses the fake.
        InAppUpdateManager.useFakeStore = true
        val a = boot().get()
        val m = field(a.updateManager, "appUpdateManager") as InAppUpdateManager
        // The wait draws a GL frame on each step, because queued messages reach the engine only
        // during a frame; it passes only once exactly one 12000 message carrying 9999 has arrived.
        waitUntil("version code to the engine", a) { messages(12000) == listOf("9999") }
        assertTrue(fake(m).isImmediateFlowVisible)

        // The player backs out of Play's update screen.
        fake(m).userRejectsUpdate()
        // The cancel is delivered to the activity as a result for request code 1867, and the
        // activity hands it on to the manager.
        shadowOf(a).callOnActivityResult(1867, Activity.RESULT_CANCELED, null)
        // The cancel must start InAppUpdateActivity, and its intent is then used to build the
        // retry screen.
        val retry = shadowOf(a).nextStartedActivity
        assertEquals(InAppUpdateActivity::class.java.name, retry.component!!.className)
        val screen = Robolectric.buildActivity(InAppUpdateActivity::class.java, retry).setup().get()
        screen.findViewById<View>(R.id.button_again).performClick()
        // The retry button must start the immediate flow again on the same fake and also finish
        // the retry screen.
        waitUntil("update again") { fake(m).isImmediateFlowVisible }
        assertTrue(screen.isFinishing)
    }

    @Test
    fun flexibleUpdateDownloadsThenCompletesAndFailuresOfferTheWayOut() {
        val a = boot().get()
        // The real Play manager cannot reach a store here: no answer, nothing started.
        waitUntil("boot settled", a) { true }
        assertEquals(emptyList<String>(), messages(12000))

        InAppUpdateManager.useFakeStore = true
        // This second manager, built after the flag is set, talks to the fake; the activity keeps
        // its own real one.
        val m = InAppUpdateManager(a.application, a)
        waitUntil("immediate preferred") { fake(m).isImmediateFlowVisible }
        fake(m).userRejectsUpdate()
        // Once the immediate flow is rejected, only a flexible update is offered, so the next
        // startUpdate must choose the confirmation dialog.
        fake(m).setUpdateAvailable(9999, AppUpdateType.FLEXIBLE)
        m.onActivityResult(4244, Activity.RESULT_CANCELED, null)
        m.startUpdate()
        waitUntil("flexible flow") { fake(m).isConfirmationDialogVisible }
        assertFalse(fake(m).isImmediateFlowVisible)

        fake(m).userAcceptsUpdate()
        fake(m).downloadStarts()
        fake(m).downloadCompletes()
        val complete = a.getString(R.string.update_complete_message)
        waitUntil("complete snackbar") { complete in screen(a) }
        // Pressing the completion snackbar's action must start the install, which the fake reports
        // as its install splash screen.
        a.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertTrue(fake(m).isInstallSplashScreenVisible)

        fake(m).installFails()
        waitUntil("failed snackbar") { a.getString(R.string.update_failed_message) in screen(a) }

        // This result code under request code 1867 must open an alert dialog titled
        // update_failed_title.
        m.onActivityResult(1867, ActivityResult.RESULT_IN_APP_UPDATE_FAILED, null)
        assertEquals(a.getString(R.string.update_failed_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }
}
