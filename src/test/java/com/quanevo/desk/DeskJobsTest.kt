/*
 * Drives the support-desk flow end to end under Robolectric, from ZohoDeskManager.show or
 * GameActivity.showZohodesk to the tickets, comments and uploads recorded in DeskStore. Each test
 * starts from a reset DeskStore, a cleared manager singleton, a resumed GameActivity and a local
 * SignInServer. The helpers poll by idling the main looper and sleeping between checks, so work
 * the manager posts runs in order. Tests wait for DeskStore.createTicketCallback to become
 * non-null before signing in, and wait for uploads to land before creating a ticket, because the
 * new ticket's first comment is expected to carry those uploads.
 */
package com.quanevo.desk

import android.os.Build
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.bfg.placeholder.JProxy
import com.quanevo.bfg.placeholder.support.ZohoDesk.ZohoDeskManager
import com.quanevo.bfg.placeholder.support.ZohoDesk.ui.LoginFragment
import com.quanevo.cc5.R
import com.quanevo.signin.SignInServer
import com.zoho.desk.asap.ZDPortalHome
import com.zoho.desk.asap.api.DeskStore
import com.zoho.desk.asap.api.ZDPortalCallback
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.api.ZohoDeskPortalSDK
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** J23: support desk from its start (ZohoDeskManager.show / GameActivity.showZohodesk), then its rules. */
@RunWith(AndroidJUnit4::class)
class DeskJobsTest {
    private lateinit var activity: GameActivity
    private lateinit var server: SignInServer

    @Before
    fun setUp() {
        DeskStore.reset() // a fresh desk and a fresh manager, as in a new process
        // Clearing the callback means the later waits for it to be non-null only pass once the new
        // manager has set it again.
        DeskStore.createTicketCallback = null
        // Nulls the private static instance field by reflection, so the next getInstance or show
        // cannot reuse a manager built in an earlier test.
        ZohoDeskManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // The third test posts to this same URL for a JWT. tearDown stops the server so the next
        // test can start it again.
        server = SignInServer.start(activity.getString(R.string.desk_signin_url))
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Runs up to 500 rounds of idle, check and 20 ms sleep, which is about 10 s plus idle time. It
     * returns the first non-null value, so null means keep waiting.
     */
    private fun <T : Any> waitFor(what: () -> T?): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * Maps false to null so that waitFor keeps polling.
     */
    private fun waitUntil(cond: () -> Boolean) = waitFor { if (cond()) true else null }

    /**
     * Drains the started-intent queue until an intent targets the portal activity. Intents for
     * other activities are consumed and dropped, and an empty queue is read again on the next
     * round.
     */
    private fun portalStarted() = waitFor {
        generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component?.className == ZDPortalHome.PORTAL_ACTIVITY }
    }

    /** Uploads land in the store, then their callbacks run on the main looper. */
    private fun uploadsDone(count: Int) {
        // Uses >= because uploads from earlier shows stay in the store. The extra idle runs
        // callbacks posted after the last upload lands.
        waitUntil { DeskStore.attachments().size >= count }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Creates the ticket directly in the store and waits for the first comment, which the test
     * expects the manager to add.
     */
    private fun commentOfNewTicket() = DeskStore.createTicket("Progress lost", "My save is gone").let { t ->
        waitFor { DeskStore.comments(t.id).firstOrNull() }
    }

    @Test
    fun signedOutPlayerLogsInThenTicketGetsSaveAndInfoJsonInOneComment() {
        val save = File(activity.filesDir, "saves/p1/profile.dat").apply { parentFile!!.mkdirs(); writeText("level=7") }
        ZohoDeskManager.show("""{"Player":"p1"}""", save.path)

        // The as? cast yields null while another fragment or none is in the container, so the wait
        // continues until the login fragment appears.
        val login = waitFor { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? LoginFragment }
        waitUntil { DeskStore.createTicketCallback != null } // the manager's SDK set-up has finished
        login.requireView().apply {
            findViewById<EditText>(R.id.desk_login_email).setText("player@example.com")
            findViewById<EditText>(R.id.desk_login_name).setText("Player One")
            findViewById<Button>(R.id.desk_login_submit).performClick()
        }
        portalStarted()
        assertEquals("player@example.com", DeskStore.signedInEmail())
        // Two uploads are expected: profile.dat and info.json.
        uploadsDone(2)

        val comment = commentOfNewTicket()
        assertEquals("SaveData", comment.content)
        // The order is checked: the save comes first and info.json second.
        assertEquals(listOf("profile.dat", "info.json"), comment.attachments.map { it.name })
        assertEquals("level=7", String(DeskStore.content(comment.attachments[0].id)))
        assertEquals("p1", JSONObject(String(DeskStore.content(comment.attachments[1].id))).getString("Player"))
    }

    @Test
    fun infoJsonBesideTheSaveHoldsTheGameParamsAndDeviceFacts() {
        // Only the directory is created and profile.dat is never written. This test needs only the
        // info.json written beside the save path.
        val save = File(activity.filesDir, "slot2/profile.dat").apply { parentFile!!.mkdirs() }
        ZohoDeskManager.show("""{"Player":"p2","Level":3}""", save.path)
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? LoginFragment }

        val json = JSONObject(File(save.parentFile, "info.json").readText())
        assertEquals("p2", json.getString("Player"))
        assertEquals(3, json.getInt("Level"))
        assertEquals(activity.gameName, json.getString("Game_Name"))
        assertEquals(Build.VERSION.SDK_INT, json.getInt("TargetPlatformSDK"))
        assertEquals(Build.BRAND + " " + Build.MODEL, json.getString("Device"))
        // Expects digits only, such as {1080,1920}.
        assertTrue(json.getString("Resolution").matches(Regex("\\{\\d+,\\d+\\}")))
        // These values depend on the device, so only their presence is checked.
        for (key in listOf("OS_Version", "AppID", "Game_Version")) assertTrue(key, json.has(key))
    }

    @Test
    fun signedInShowZohodeskOpensPortalAndAttachesNoEarlierSaveWhenItsOwnIsMissing() {
        // Starts the manager's SDK set-up without showing any screen.
        ZohoDeskManager.getInstance()
        waitUntil { DeskStore.createTicketCallback != null } // the manager's SDK set-up has finished
        val body = """{"email":"p3@example.com"}""".toRequestBody("application/json".toMediaType())
        // Blocking call on the test thread: posts the player's email as JSON and reads the jwt
        // field of the reply.
        val jwt = OkHttpClient().newCall(Request.Builder().url(activity.getString(R.string.desk_signin_url)).post(body).build())
            .execute().use { JSONObject(it.body!!.string()).getString("jwt") }
        // Signs in through the SDK directly, so the show below should go straight to the portal
        // with no login fragment.
        ZohoDeskPortalSDK.getInstance(activity).loginWithJWTToken(jwt, object : ZDPortalCallback.SetUserCallback {
            override fun onUserSetSuccess() {}
            override fun onException(exception: ZDPortalException) = throw AssertionError(exception.errorMsg)
        })
        waitUntil { DeskStore.signedInEmail() == "p3@example.com" }

        val save = File(activity.filesDir, "saves/slot1/profile.dat").apply { parentFile!!.mkdirs(); writeText("level=12") }
        ZohoDeskManager.show("""{"Player":"p3"}""", save.path)
        portalStarted()
        uploadsDone(2)
        assertEquals(listOf("profile.dat", "info.json"), commentOfNewTicket().attachments.map { it.name })
        uploadsDone(4) // the ticket's own batch

        activity.showZohodesk() // the engine gives no save file here: its upload fails, only info.json exists
        portalStarted()
        // Five uploads: the four earlier ones plus only info.json.
        uploadsDone(5)

        val comment = commentOfNewTicket()
        assertEquals(listOf("info.json"), comment.attachments.map { it.name })
        // Compares against the info.json in the documents path, not the one beside the slot1 save
        // used earlier.
        assertEquals(File(JProxy.getDocumentsPath(), "info.json").readText(), String(DeskStore.content(comment.attachments[0].id)))
    }
}
