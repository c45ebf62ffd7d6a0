package com.quanevo.media

import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quanevo.analytics.AnalyticsWrapper
import com.quanevo.bfg.placeholder.AppUpdate.InAppUpdateManager
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.bfg.placeholder.GameCoreLib
import com.quanevo.bfg.placeholder.resources.GameAssetsProvider
import com.quanevo.stubs.EngineRecorder
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** Boots GameActivity under Robolectric for the media jobs and plays the GL thread's part. */
object MediaHarness {

    /** Process-wide state a fresh process starts without; the asset backend for this run. */
    fun freshProcess(assets: GameAssetsProvider.Types) {
        val count = Class.forName("com.quanevo.bfg.placeholder.GameActivity\$StartCount").getDeclaredField("m_nStartCount")
        count.isAccessible = true
        (count.get(null) as AtomicInteger).set(-1)
        GameActivity.m_bIsMoregamesShown = false
        GameAssetsProvider.type = assets
        InAppUpdateManager.useFakeStore = false
        EngineRecorder.clear()
    }

    /** Other test classes boot with this build's defaults. */
    fun restoreDefaults() {
        GameAssetsProvider.type = GameAssetsProvider.Types.GOOGLE_PLAY_ASSET_DELIVERY
        InAppUpdateManager.useFakeStore = false
    }

    /** Every service started so far, as Robolectric recorded the intents. */
    fun startedServices(): List<String> =
        generateSequence { shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedService }
            .mapNotNull { it.component?.className }.toList()

    fun boot(): ActivityController<GameActivity> {
        val c = Robolectric.buildActivity(GameActivity::class.java).setup()
        val a = c.get()
        waitUntil("boot") { a.billingService != null && GameCoreLib.areLibrariesLoaded() && a.mView.visibility == View.VISIBLE }
        val renderer = field(a.mView, "m_Renderer") as GLSurfaceView.Renderer
        renderer.onSurfaceCreated(null, null)
        renderer.onSurfaceChanged(null, 1280, 720)
        return c
    }

    /** One GL frame: queued messages reach the engine. */
    fun frame(a: GameActivity) = (field(a.mView, "m_Renderer") as GLSurfaceView.Renderer).onDrawFrame(null)

    /** Runs the main looper (its clock 50 ms a step) and, with an activity, GL frames until the condition holds. */
    fun waitUntil(what: String, a: GameActivity? = null, timeoutMs: Long = 30000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (a != null) frame(a)
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; engine got ${EngineRecorder.calls().takeLast(20)}")
            Thread.sleep(10)
        }
    }

    /** What the engine got as message [id], e.g. ["6", "1"]. */
    fun messages(id: Int) = EngineRecorder.calls().filter { it.startsWith("msg $id ") }.map { it.removePrefix("msg $id ").trim() }

    fun count(call: String) = EngineRecorder.calls().count { it == call }

    fun events(name: String) = AnalyticsWrapper.getSentEvents().filter { it.name == name }

    /** Runs [block] on another thread, as the engine calls JProxy from the GL thread. */
    fun fromGlThread(block: () -> Unit) = Thread(block).apply { start() }.join()

    fun field(target: Any, name: String): Any? {
        var c: Class<*>? = target.javaClass
        while (c != null) {
            try {
                return c.getDeclaredField(name).apply { isAccessible = true }.get(target)
            } catch (e: NoSuchFieldException) {
                c = c.superclass
            }
        }
        throw NoSuchFieldException(name)
    }

    /** The visible texts under [v]. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }
}
