/*
 * Writes game and device details to an info.json beside the player's save file, then opens the
 * Zoho Desk portal home or a login fragment. A single instance is created on first use; its init
 * starts the portal SDK on an IO coroutine and registers a ticket-creation callback. After
 * sign-in, and again when a ticket is created, the save file, an optional extra save and info.json
 * are uploaded. Upload callbacks store the returned attachment IDs in fields that
 * processTicketCreation later reads to attach the files to a comment on the new ticket. Uploads
 * use the file paths that show stores, so show sets up the state the rest relies on.
 */
package com.quanevo.bfg.placeholder.support.ZohoDesk

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager

import androidx.fragment.app.FragmentActivity

import com.quanevo.bfg.placeholder.App
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.bfg.placeholder.support.ZohoDesk.ui.LoginFragment
import com.quanevo.cc5.R
import com.zoho.desk.asap.ZDPortalHome
import com.zoho.desk.asap.api.ZDPortalCallback
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.api.ZDPortalTicketsAPI
import com.zoho.desk.asap.api.ZohoDeskPortalSDK
import com.zoho.desk.asap.api.response.ASAPAttachmentUploadResponse
import com.zoho.desk.asap.api.response.Ticket
import com.zoho.desk.asap.api.response.TicketComment
import com.zoho.desk.asap.asap_tickets.ZDPortalSubmitTicket

import java.io.File
import java.io.PrintWriter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * The private constructor means every caller shares the one instance from getInstance, so the SDK
 * is initialized once and the attachment IDs live in one place.
 */
class ZohoDeskManager private constructor() {

    companion object {
        @Volatile
        private var instance: ZohoDeskManager? = null

        @Synchronized
        fun getInstance(): ZohoDeskManager {
            // @Synchronized stops two threads from each building an instance, which would run the
            // SDK init coroutine twice.
            return instance ?: ZohoDeskManager().also { instance = it }
        }

        @JvmStatic
        fun show(jsonParams: String, saveProfilePath: String) {
            val instance = getInstance()
            instance.saveProfilePath = saveProfilePath
            instance.zohoScope.launch {
                try {
                    // put overwrites any caller-supplied key with the same name, so these device
                    // and game fields always win.
                    val json = JSONObject(jsonParams).apply {
                        put("Device", Build.BRAND + " " + Build.MODEL)
                        put("OS_Version", Build.VERSION.RELEASE)
                        put("Game_Name", GameActivity.getGameActivity().gameName)
                        put("AppID", "com.example.app")
                        put("Game_Version", "2381" + "(" + "2.1.381" + ")")
                        put("TargetPlatformSDK", Build.VERSION.SDK_INT)
                        put("Resolution", instance.getScreenResolution(GameActivity.getGameActivity()))
                    }

                    // Save JSON in same directory as profile + "info.json"
                    instance.jsonParamsPath = saveProfilePath.split("/").dropLast(1).joinToString("/") + "/info.json"

                    // With saveProfilePath "/files/save/profile.dat" the path above becomes
                    // "/files/save/info.json"; a path with no slash yields "/info.json".
                    // PrintWriter creates or truncates the file.
                    PrintWriter(instance.jsonParamsPath, "UTF-8").use { writer ->
                        writer.println(json.toString())
                    }
                } catch (e: Exception) {
                    // Malformed JSON or an unwritable file is only logged; control still reaches
                    // the UI step, so the portal opens even when info.json was not refreshed.
                    e.printStackTrace()
                }

                // Fragment transactions and portal screens must start on the main thread, while
                // the file write above stays on IO.
                withContext(Dispatchers.Main) {
                    instance.showOnMainThread()
                }
            }
        }
    }

    // ---- Private members ----
    private val zohoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Stays null until the init coroutine has run; until then registerOrLogin treats the user as
     * signed out.
     */
    private var apiProvider: ZohoDeskPortalSDK? = null
    private var loginFragment: LoginFragment? = null

    private var jsonParamsPath: String = ""
    private var saveProfilePath: String = ""
    /**
     * Null means there is no extra save file to upload.
     */
    private var saveExtraProfilePath: String? = null

    /**
     * Each ID holds the attachment ID from its file's last successful upload, or "" after a
     * failure.
     */
    private var infoJsonID: String = ""
    private var saveDataID: String = ""
    private var saveExtraDataID: String = ""

    // Serializes attachment upload batches
    private val uploadMutex = Mutex()

    init {
        // SDK setup runs on the IO scope, not on the caller's thread.
        zohoScope.launch {
            apiProvider = ZohoDeskPortalSDK.getInstance(App.getApp().applicationContext).apply {
                initDesk(
                    0L,
                    "YOUR_ZOHO_DESK_APP_ID",
                    ZohoDeskPortalSDK.DataCenter.EU
                )
            }
            // Registered right after init, so the ticket callback is set once per instance.
            setCreateTicketCallback()
        }
    }

    private fun showOnMainThread() {
        registerOrLogin(GameActivity.getGameActivity())
    }

    private fun setCreateTicketCallback() {
        ZDPortalSubmitTicket.setCreateTicketCallback(object : ZDPortalCallback.CreateTicketCallback {
            override fun onTicketCreated(ticket: Ticket) {
                // uploadAttachments only launches a new batch, so processTicketCreation reads
                // whatever IDs the fields hold at this moment.
                uploadAttachments()
                processTicketCreation(ticket)
            }

            override fun onException(e: ZDPortalException) {
                Log.e("ZohoDeskManager", "Error creating ticket: errorMessage: ${e.errorMsg}, errorCode: ${e.errorCode}")
            }
        })
    }

    private fun processTicketCreation(ticket: Ticket) {
        // Empty IDs are dropped. With saveDataID "a1", infoJsonID "" and saveExtraDataID "", the
        // list is ["a1"].
        val commentParams = hashMapOf<String, Any>(
            "content" to "SaveData",
            "attachmentIds" to listOfNotNull(saveDataID, infoJsonID, saveExtraDataID).filter { it.isNotEmpty() }
        )
        ZDPortalTicketsAPI.addComment(
            object : ZDPortalCallback.TicketCommentCallback {
                override fun onTicketCommentAdded(comment: TicketComment) {
                    Log.d("ZohoDeskManager", "onTicketCommentAdded")
                }

                override fun onException(exception: ZDPortalException) {
                    Log.e("ZohoDeskManager", "Error adding comment: errorMessage: ${exception.errorMsg}, errorCode: ${exception.errorCode}")
                }
            },
            ticket.id,
            commentParams,
            null,
            true
        )
    }

    internal fun getScreenResolution(context: Context): String {
        val displayMetrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        // A 1080 by 2340 display gives "{1080,2340}". The result feeds the Resolution field of
        // info.json.
        return "{$width,$height}"
    }

    fun uploadAttachments() {
        zohoScope.launch {
            // Holding the lock over all three calls keeps two batches from interleaving their
            // start order.
            uploadMutex.withLock {
                uploadSaveData()
                uploadSaveExtraData()
                uploadInfoJson()
            }
        }
    }

    private fun uploadSaveData() {
        ZDPortalTicketsAPI.uploadAttachment(object : ZDPortalCallback.UploadAttachmentCallback {
            override fun onAttachmentUploaded(response: ASAPAttachmentUploadResponse) {
                // Kept for the comment that processTicketCreation adds to the next ticket.
                saveDataID = response.id
                Log.d("ZOHOAUTH", "onAttachmentUploaded: SaveData")
            }

            override fun attachProgress(v: Float) {
                Log.d("ZOHOAUTH", "attachProgress: SaveData")
            }

            override fun onException(exception: ZDPortalException) {
                // Cleared so a failed upload never leaves an older file's ID to be attached.
                saveDataID = ""
                Log.e("ZOHOAUTH", "Error uploading SaveData: errorMessage: ${exception.errorMsg}, errorCode: ${exception.errorCode}")
            }
        }, File(saveProfilePath), null)
    }

    private fun uploadSaveExtraData() {
        // A null path means there is no extra save file. Nothing is uploaded, and saveExtraDataID
        // is cleared so a ticket carries no earlier batch's extra save.
        val extraPath = saveExtraProfilePath ?: run { saveExtraDataID = ""; return }
        ZDPortalTicketsAPI.uploadAttachment(object : ZDPortalCallback.UploadAttachmentCallback {
            override fun onAttachmentUploaded(response: ASAPAttachmentUploadResponse) {
                saveExtraDataID = response.id
                Log.d("ZOHOAUTH", "onAttachmentUploaded: SaveExtraData")
            }

            override fun attachProgress(v: Float) {
                Log.d("ZOHOAUTH", "attachProgress: SaveExtraData")
            }

            override fun onException(exception: ZDPortalException) {
                saveExtraDataID = ""
                Log.e("ZOHOAUTH", "Error uploading SaveExtraData: errorMessage: ${exception.errorMsg}, errorCode: ${exception.errorCode}")
            }
        }, File(extraPath), null)
    }

    private fun uploadInfoJson() {
        ZDPortalTicketsAPI.uploadAttachment(object : ZDPortalCallback.UploadAttachmentCallback {
            override fun onAttachmentUploaded(response: ASAPAttachmentUploadResponse) {
                infoJsonID = response.id
                Log.d("ZOHOAUTH", "onAttachmentUploaded: info.json")
            }

            override fun attachProgress(v: Float) {
                Log.d("ZOHOAUTH", "attachProgress: info.json")
            }

            override fun onException(exception: ZDPortalException) {
                infoJsonID = ""
                Log.e("ZOHOAUTH", "Error uploading info.json: errorMessage: ${exception.errorMsg}, errorCode: ${exception.errorCode}")
            }
        }, File(jsonParamsPath), null)
    }

    fun registerOrLogin(currentActivity: FragmentActivity) {
        // Comparing with true treats a null provider, before init finishes, the same as a
        // signed-out user.
        if (apiProvider?.isUserSignedIn == true) {
            // Uploads start before the portal opens, so the IDs can be filled before the user
            // submits a ticket.
            uploadAttachments()
            currentActivity.runOnUiThread {
                ZDPortalHome.show(currentActivity)
            }
        } else {
            showLoginFragment(currentActivity)
        }
    }

    fun registerUserWithJWT(jwtToken: String) {
        val gameActivity = GameActivity.getGameActivity()
        gameActivity.runOnUiThread {
            gameActivity.showProgressBar()
        }
        // Only when apiProvider is null does the elvis branch run, which hides the progress bar
        // that would otherwise stay visible.
        apiProvider?.loginWithJWTToken(jwtToken, object : ZDPortalCallback.SetUserCallback {
            override fun onUserSetSuccess() {
                Log.d("ZOHOAUTH", "onUserSetSuccess")
                uploadAttachments()
                gameActivity.runOnUiThread {
                    ZDPortalHome.show(gameActivity)
                    gameActivity.hideProgressBar()
                }
            }

            override fun onException(e: ZDPortalException) {
                Log.e("ZOHOAUTH", "Error registering user: errorCode: ${e.errorCode}, errorMessage: ${e.errorMsg}")
                gameActivity.runOnUiThread {
                    gameActivity.hideProgressBar()
                }
            }
        }) ?: gameActivity.runOnUiThread { gameActivity.hideProgressBar() }
    }

    private fun showLoginFragment(activity: FragmentActivity) {
        // One fragment instance is kept and reused on every later login prompt.
        if (loginFragment == null) {
            loginFragment = LoginFragment()
        }
        // Replaces whatever fills fragment_container; addToBackStack lets Back return to the
        // previous screen.
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, loginFragment!!)
            .addToBackStack(null)
            .commit()
    }
}
