/*
 * Runs Google Play in-app updates for the game activity. Construction fetches the update info task
 * once and registers an install-state listener. It then adds a success callback that caches
 * availability and the available version code, reports that code to native code and, when an
 * update exists, calls startUpdate. startUpdate reuses the same task and prefers an immediate flow
 * over a flexible one. The listener, onResume and onActivityResult handle downloads, failures and
 * cancels, and onDestroy must run so the listener is unregistered.
 */
package com.quanevo.bfg.placeholder.AppUpdate

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.util.Log
import android.view.View
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.cc5.R
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

class InAppUpdateManager(application: Application, gameActivity: GameActivity) : IAppUpdateManager,
    IAppUpdateActivityEvents {
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Task for the info fetched at construction; checkUpdateAvaliable and startUpdate both add
     * listeners to it, and a cancelled flow replaces it with a fresh fetch.
     */
    private var appUpdateInfoTask: Task<AppUpdateInfo>? = null
    private var gameActivity: GameActivity? = null

    /**
     * Stay false and empty until the first info task succeeds, so callers reading them earlier get
     * these defaults.
     */
    private var updateAvaliable: Boolean = false
    private var avaliableVersionCodeName: String = ""

    private val appContext = application

    /**
     * These codes tag the two flow types so that onActivityResult acts only on results from flows
     * started here.
     */
    private val IMMEDIATE_UPDATE_REQUEST_CODE = 1867
    private val FLEXIBLE_UPDATE_REQUEST_CODE = 4244

    /**
     * Install statuses other than DOWNLOADED and FAILED, such as pending or downloading, are
     * ignored.
     */
    private val listener = InstallStateUpdatedListener { state: InstallState ->
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            // After the update is downloaded, show a notification
            // and request user confirmation to restart the app.
            popupSnackbarForCompleteUpdate();
        } else if (state.installStatus() == InstallStatus.FAILED) {
            // Uses the interface's default prompt, whose OK action ends the process.
            popupSnackbarForRetryUpdate()
        }
    }

    init {
        this.gameActivity = gameActivity

        // useFakeStore is read only here, so it must be set before construction; changing it later
        // does not swap the manager.
        appUpdateManager = if (useFakeStore) createFakeUpdateManager(gameActivity) else AppUpdateManagerFactory.create(gameActivity)

        // Listeners added to a Task after it completes still run with its stored result, so the
        // later calls in checkUpdateAvaliable and startUpdate all see this one fetch.
        appUpdateInfoTask = appUpdateManager!!.appUpdateInfo
        appUpdateManager!!.registerListener(listener)

        // Runs after the listener is registered, so install events from any flow this check starts
        // reach it.
        checkUpdateAvaliable();
    }

    override fun onStart() {
        super<IAppUpdateActivityEvents>.onStart()
    }

    override fun popupSnackbarForRetryUpdate() {
        super<IAppUpdateManager>.popupSnackbarForRetryUpdate()
    }

    public fun getUpdateManager(): AppUpdateManager? {
        return appUpdateManager
    }

    override fun isUpdateAvaliable() : Boolean {
        return updateAvaliable
    }

    override fun getAvaliableVersionCode() : String {
        return avaliableVersionCodeName;
    }

    companion object {
        /** Tests set this: the library's FakeAppUpdateManager then plays the Play Store. */
        @JvmField
        var useFakeStore = false
    }

    /**
     * The fake reports an available update with version code 9999 and priority 5, so the check in
     * init finds UPDATE_AVAILABLE and starts a flow.
     */
    protected fun createFakeUpdateManager(context: Activity): FakeAppUpdateManager? {
        val fakeAppUpdateManager = FakeAppUpdateManager(context)
        fakeAppUpdateManager.setUpdateAvailable(9999)
        fakeAppUpdateManager.setUpdatePriority(5)
        return fakeAppUpdateManager
    }

    override fun popupSnackbarForCompleteUpdate() {

        // With either reference missing, no prompt is shown and the downloaded update stays
        // pending.
        if (appUpdateManager == null || gameActivity == null)
            return;

        val view =
            gameActivity!!.findViewById<View>(android.R.id.content).rootView

        val snackbar = Snackbar.make(
            view,
            R.string.update_complete_message,
            Snackbar.LENGTH_INDEFINITE
        )

        snackbar.setAction(R.string.ok) {
            // Installs the downloaded update, which restarts the app.
            appUpdateManager!!.completeUpdate()
        }
        snackbar.setActionTextColor(
            gameActivity!!.resources.getColor(R.color.colorPrimary)
        )
        snackbar.show()
    }

    fun checkUpdateAvaliable() {
        // For example, if Play reports version code 42 as available, updateAvaliable becomes true,
        // "42" is cached and pushed under message 12000, and startUpdate runs.
        appUpdateInfoTask?.addOnSuccessListener { appUpdateInfo ->
            updateAvaliable = appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
            avaliableVersionCodeName = appUpdateInfo.availableVersionCode().toString();
            // The code is pushed even when no update is available, so native code hears from every
            // successful check.
            GameActivity.getGameActivity().m_GameNativeMsgProcessor.pushMessage(
                12000,
                avaliableVersionCodeName
            );
            if (updateAvaliable) startUpdate()
        }
    }
    override fun startUpdate() {
        // Adds a second listener to the same task, so it acts on the info fetched at construction,
        // or on the refreshed task after a cancel, and not on newly requested data.
        appUpdateInfoTask?.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
            Log.d("AppUpdate", "Update availability: ${appUpdateInfo.updateAvailability()}")
            Log.d("AppUpdate", "Is immediate update allowed: ${appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)}")
            Log.d("AppUpdate", "Is flexible update allowed: ${appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)}")
            when(appUpdateInfo.updateAvailability()){
                // UNKNOWN and UPDATE_NOT_AVAILABLE start nothing.
                UpdateAvailability.UNKNOWN -> {}
                UpdateAvailability.UPDATE_AVAILABLE -> {
                    // Immediate wins when both types are allowed; if neither is allowed, nothing
                    // starts.
                    if(appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                        startImmediateUpdate(appUpdateInfo)
                    else if(appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))
                        startFlexibleUpdate(appUpdateInfo);
                }
                UpdateAvailability.UPDATE_NOT_AVAILABLE -> {}
                // An immediate update already in progress is resumed through the same immediate
                // flow.
                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                    startImmediateUpdate(appUpdateInfo)
                }
            }
        }
    }

    private fun startImmediateUpdate(appUpdateInfo: AppUpdateInfo)
    {
        // The two start methods differ only in update type and request code.
        val immediateUpdateOptions = AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE)
            .setAllowAssetPackDeletion(true)
            .build();

        // A null manager just skips the call, but gameActivity must be set because it is
        // force-unwrapped.
        appUpdateManager?.startUpdateFlowForResult(
            appUpdateInfo,
            gameActivity!!,
            immediateUpdateOptions,
            IMMEDIATE_UPDATE_REQUEST_CODE
        )
    }

    private fun startFlexibleUpdate(appUpdateInfo: AppUpdateInfo)
    {
        val flexibleUpdateOptions = AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE)
            .setAllowAssetPackDeletion(true)
            .build();

        appUpdateManager?.startUpdateFlowForResult(
            appUpdateInfo,
            gameActivity!!,
            flexibleUpdateOptions,
            FLEXIBLE_UPDATE_REQUEST_CODE
        )
    }

    /**
     * Catches an update that finished downloading while the activity was paused, so it asks for
     * fresh info.
     */
    override fun onResume() {
        // The new task is not stored in appUpdateInfoTask, so a later startUpdate still uses the
        // earlier info.
        appUpdateManager?.appUpdateInfo?.addOnSuccessListener(
            OnSuccessListener<AppUpdateInfo> { appUpdateInfo->
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    // The update is already downloaded, ask the user to complete it.
                    popupSnackbarForCompleteUpdate()
                }
            })
    }

    override fun onDestroy() {
        // Pairs with the registration in init; afterwards, download and failure events no longer
        // show prompts.
        appUpdateManager?.unregisterListener(listener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes are left alone, and RESULT_OK needs no action here.
        if (requestCode == IMMEDIATE_UPDATE_REQUEST_CODE || requestCode == FLEXIBLE_UPDATE_REQUEST_CODE) {
            // After a cancel, fresh info is fetched so the next startUpdate sees the current
            // state, and the retry screen is shown.
            if (resultCode == Activity.RESULT_CANCELED) {
                appUpdateInfoTask = appUpdateManager?.appUpdateInfo
                gameActivity!!.startActivity(Intent(gameActivity, InAppUpdateActivity::class.java))
            }
            else if(resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                // fallback action if update is failed
                AlertDialog.Builder(gameActivity!!)
                    .setTitle(R.string.update_failed_title)
                    .setMessage(R.string.update_failed_message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                        DialogInterface.OnClickListener { dialog, which ->
                            gameActivity!!.finishAffinity()
                            System.exit(0)
                        })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
            }
        }
    }
}
