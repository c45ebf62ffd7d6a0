/*
 * Downloads four fast-follow Play Asset Delivery packs through a small state machine that a timer
 * polls. checkAssets looks up each pack's location. If any pack is missing, it starts a Timer that
 * runs after 100 ms and then every 3000 ms, acting on the shared currentServiceState to check,
 * start, restart or finish. Pack status updates arrive through the listener registered in init.
 * They move the state forward, refresh progress and the notification, or end the process with an
 * alert. The actual requests go through a DownloadWorker, which starts as a background worker and
 * is replaced by a foreground one when onUIEnable triggers a restart.
 */
package com.quanevo.bfg.placeholder.resources.playAssetDelivery

import android.app.Activity
import android.app.AlertDialog
import android.util.Log

import com.quanevo.bfg.placeholder.helpers.helperFuncs
import com.quanevo.bfg.placeholder.resources.AssetService
import com.quanevo.cc5.R
import com.google.android.play.core.assetpacks.AssetPackManager
import com.google.android.play.core.assetpacks.AssetPackManagerFactory
import com.google.android.play.core.assetpacks.AssetPackState
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode
import com.google.android.play.core.assetpacks.model.AssetPackStatus

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import kotlin.system.exitProcess

/**
 * Each listener is called from the state handlers below, on the thread that runs that handler,
 * whether the timer thread or the pack listener's thread.
 */
class PlayAssetDeliveryService(

    private val activity: Activity,
    private val onDownloadStartListener: () -> Unit,
    private val onDownloadStateUpdateListener: (progress: Double) -> Unit,
    private val onAllAssetsDownloadCompleteListener: () -> Unit,
    private val onOneAssetDownloadCompleteListener: () -> Unit,
    private val onDownloadFailedListener: () -> Unit,
    private val onDownloadCanceledListener: () -> Unit,
    private val onDownloadSkippedListener: () -> Unit

) : AssetService() {

    /**
     * The timer acts only on CHECK_PROCESS, DOWNLOAD_START, COMPLETE and RESTART, so ticks in
     * CHECK_START or DOWNLOAD_PROCESS do nothing and wait for a pack update or callback to move
     * the state.
     */
    enum class ServiceStates {CHECK_START, CHECK_PROCESS, DOWNLOAD_START, DOWNLOAD_PROCESS, COMPLETE, RESTART}

    private val LOG_TAG = this.javaClass.simpleName
    /**
     * Gates the network toast in onError so it shows once, until onResume or onUIEnable sets it
     * again.
     */
    private var showNetworkError: Boolean = true
    private var assetPackManager: AssetPackManager
    private val downloadAssetList = DownloadAssetsList()
    private val notification = DownloadNotification(activity)
    private val serviceInnerTimer = Timer()
    private var assetNameList: ArrayList<String> = ArrayList()
    private var inBackground = true
    private var fastFollowAssetList: List<String> = listOf(
        FAST_FOLLOW_ASSET_PACK_0,
        FAST_FOLLOW_ASSET_PACK_1,
        FAST_FOLLOW_ASSET_PACK_2,
        FAST_FOLLOW_ASSET_PACK_3)

    private var worker: DownloadWorker
    /** Packs that restartDownload cancelled itself: their CANCELED reports are no failure. */
    private val restartCanceledPacks = ConcurrentHashMap.newKeySet<String>()

    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun onResume() {
        showNetworkError = true
    }

    init {
        assetPackManager = AssetPackManagerFactory.getInstance(activity.applicationContext)
        worker = BackgroundDownloadWorker(assetPackManager , downloadAssetList, assetNameList, this::onError)

        // Every status goes to its own handler, and any exception from a handler is caught and
        // logged here rather than thrown out of the listener callback.
        assetPackManager.registerListener {
            try {
                when(it.status()) {
                    AssetPackStatus.PENDING -> { onPendingState(it) }
                    AssetPackStatus.DOWNLOADING -> { onDownloadingState(it) }
                    AssetPackStatus.TRANSFERRING -> { onTransferringState(it) }
                    AssetPackStatus.COMPLETED -> { onCompleteState(it) }
                    AssetPackStatus.FAILED -> { onFailedState(it) }
                    AssetPackStatus.CANCELED -> { onCanceledState(it) }
                    AssetPackStatus.WAITING_FOR_WIFI -> { onWaitingForWifiState(it) }
                    AssetPackStatus.NOT_INSTALLED -> { onNotInstalledState(it) }
                    AssetPackStatus.UNKNOWN -> { onUnknownState(it) }
                }
            } catch (e: Exception) {
                Log.d(LOG_TAG,"Dropped here")
            }
        }

        notification.setIcon(R.mipmap.dg_launcher)
    }

    /**
     * Returns true only when all four packs already have a location; then it reports COMPLETE and
     * the skipped listener without starting a timer. For example, if packs 0 to 2 are located and
     * pack 3 is not, it returns false, sets CHECK_PROCESS and starts polling.
     */
    fun checkAssets(): Boolean {

        var assetsExists = true
        assetNameList = ArrayList()

        for (assetName in fastFollowAssetList) {

            val location = assetPackManager.getPackLocation(assetName)

            if (location == null) { assetsExists = false }

            // Every pack name is added, located or not, so the worker checks all four.
            assetNameList.add(assetName)
        }

        if (assetsExists) {
            setCurrentServiceState(ServiceStates.COMPLETE)
            onDownloadSkippedListener?.invoke()
            return assetsExists
        }
        else {
            setCurrentServiceState(ServiceStates.CHECK_PROCESS)
        }

            // run executes on the Timer's own thread and reads the state fresh on each tick.
            serviceInnerTimer.schedule(object : TimerTask() {

                override fun run() {

                    when (currentServiceState) {
                        ServiceStates.CHECK_PROCESS -> { checkAssetsProcess() }
                        ServiceStates.DOWNLOAD_START -> { downloadAssetsStart() }
                        ServiceStates.COMPLETE -> { downloadAssetsComplete() }
                        ServiceStates.RESTART -> { restartDownload() }
                        else -> {}
                    }

                }

            }, TIMER_START_DELAY, TIMER_CHANGE_PERIOD)

        return assetsExists
    }


    /**
     * Joins the assets path of each located pack with ';' and skips packs without one. For
     * example, two packs at /a and /b give "/a;/b", and no located packs give an empty string.
     */
    fun getAssetsPathList(): String {

        var path = StringBuilder()

        for ((_, value) in assetPackManager.packLocations) {

            val assetsPath = value.assetsPath()

            if (assetsPath != null) {

                // The first path starts the builder, so the result has no leading separator.
                if (path.isEmpty()) {
                    path = StringBuilder(assetsPath)
                } else {
                    path.append(";$assetsPath")
                }

            }

        }

        return path.toString()
    }

    /**
     * Unless the packs are complete, the next tick cancels pending downloads and switches to the
     * foreground worker before checking again.
     */
    fun onUIEnable() {
        // Packs already complete need no restart, and completion stays reported.
        if (isCompleted()) return
        setCurrentServiceState(ServiceStates.RESTART)
        inBackground = false
        showNetworkError = true
    }

    fun isCompleted(): Boolean {
        return (currentServiceState == ServiceStates.COMPLETE)
    }

    /**
     * An empty downloadAssetList after the check means nothing needs fetching, so the code reports
     * COMPLETE and skipped. Otherwise it moves to DOWNLOAD_START. If the second callback runs, the
     * state stays CHECK_PROCESS and the next tick checks again.
     */
    private fun checkAssetsProcess() {
        worker.addAssetList(assetNameList)
        worker.checkAssetsProcess(
            {
                if (downloadAssetList.isEmpty()) {
                    setCurrentServiceState(ServiceStates.COMPLETE)
                    onDownloadSkippedListener?.invoke()
                } else {
                    setCurrentServiceState(ServiceStates.DOWNLOAD_START)
                    onDownloadStartListener?.invoke()
                }
            },
            {

            })
    }

    private fun downloadAssetsStart() {
        // The state moves to DOWNLOAD_PROCESS before the request, so later ticks don't start a
        // second request while this one is outstanding.
        setCurrentServiceState(ServiceStates.DOWNLOAD_PROCESS)
        worker.downloadAssetsStart(
            {
                notification.create(
                    activity.getString(R.string.downloading_assets),
                    activity.getString(R.string.downloading_assets_desc))
                updateDownloadingStatus()
            },
            {
                // Right after the line above, lastServiceState is DOWNLOAD_START, so restoring it
                // makes the next tick retry the start, unless a pack update changed the state in
                // between.
                setCurrentServiceState(lastServiceState)
            })
    }

    private fun downloadAssetsComplete() {
        // Stops all further ticks. A cancelled java.util.Timer can't be scheduled again, so this
        // instance can't restart polling.
        serviceInnerTimer.cancel()
    }

    /**
     * The dialog uses the game activity's window. Closing it kills the process, so nothing
     * continues after these failure states.
     */
    private fun showAlertAndExit(message : String) {

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)

        builder.setTitle("Error")
        builder.setMessage(message)
        builder.setNeutralButton("close") {
            _,_ ->
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(0)
        }

        builder.show()

    }

    private fun showWifiConfirmationDialog() {
         worker.showWifiConfirmationDialog(activity)
    }

    private fun updateDownloadingStatus() {

        val percentDone = downloadAssetList.downloadedSizePercentage

        Log.i(LOG_TAG, "PercentDone: "+String.format("%.2f",percentDone))
        // The notification gets the truncated whole percentage, while the listener gets the full
        // double. For example, 42.87 becomes 42 in the notification.
        notification.update(percentDone.toInt())
        onDownloadStateUpdateListener?.invoke(percentDone)
    }

    private fun updateServiceState(newState: ServiceStates) {
        lastServiceState = currentServiceState
        setCurrentServiceState(newState)
    }

    /**
     * Cancels the packs in the current download list and swaps in the foreground worker. It then
     * returns to CHECK_PROCESS, so the next tick checks the packs again and restarts their
     * download.
     */
    private fun restartDownload() {

        Log.i(LOG_TAG, "Restart download")

        // Names come from the states that cancel returns, so only packs it reports as CANCELED are
        // excused in onCanceledState.
        assetPackManager.cancel(downloadAssetList.list).packStates().values
            .filter { it.status() == AssetPackStatus.CANCELED }
            .forEach { restartCanceledPacks.add(it.name()) }
        worker = ForegroundDownloadWorker(assetPackManager , downloadAssetList, assetNameList, this::onError)
        setCurrentServiceState(ServiceStates.CHECK_PROCESS)

    }

    private fun onCanceledState(it : AssetPackState) {
        Log.i(LOG_TAG, "CANCELED: "+it.name())
        // remove succeeds once per recorded name, so a later CANCELED report for the same pack
        // still alerts and exits.
        if (restartCanceledPacks.remove(it.name())) return
        onDownloadCanceledListener?.invoke()
        showAlertAndExit("Download canceled")
    }

    private fun onCompleteState(it : AssetPackState) {
        Log.i(LOG_TAG, "COMPLETED: "+it.name())
        // The pack is recorded before the progress update, so the reported percentage already
        // includes it.
        downloadAssetList.onDownloadComplete(it)
        updateDownloadingStatus()
        if (downloadAssetList.downloadComplete) {
            // The next tick sees COMPLETE and cancels the timer.
            setCurrentServiceState(ServiceStates.COMPLETE)
            notification.done(activity.getString(R.string.downloading_assets_complete))
            Log.i(LOG_TAG, "  ==> All Assets Download Completed!")
            onAllAssetsDownloadCompleteListener?.invoke()
        }
        else {
            // DOWNLOAD_START makes the next tick ask the worker to start the remaining packs.
            setCurrentServiceState(ServiceStates.DOWNLOAD_START)
            onOneAssetDownloadCompleteListener?.invoke()
        }
    }

    private fun onDownloadingState(it : AssetPackState) {
        Log.i(LOG_TAG, "Download"+it.name()+" "+it.bytesDownloaded())
        downloadAssetList.updateState(it)
        updateDownloadingStatus()
    }

    private fun onFailedState(it : AssetPackState) {
        Log.i(LOG_TAG, "FAILED: "+it.name())
        // The numeric error code is logged before the alert ends the process.
        Log.e(LOG_TAG, it.errorCode().toString())
        onDownloadFailedListener?.invoke()
        showAlertAndExit("Download failed")
    }

    private fun onNotInstalledState(it : AssetPackState) {
        Log.i(LOG_TAG, "NOT_INSTALLED: "+it.name())
        showAlertAndExit("The asset pack is not installed")
    }

    private fun onPendingState(it : AssetPackState) {
        Log.i(LOG_TAG, "Pending: "+it.name())
    }

    private fun onTransferringState(it : AssetPackState) {
        Log.i(LOG_TAG, "TRANSFERRING: "+it.name())
    }

    private fun onUnknownState(it : AssetPackState) {
        Log.i(LOG_TAG, "UNKNOWN: "+it.name())
        showAlertAndExit("Unknown error")
    }

    private fun onWaitingForWifiState(it : AssetPackState) {
        Log.i(LOG_TAG, "WAITING_FOR_WIFI: "+it.name())
        // This path neither changes the state nor alerts. Progress resumes through the pack
        // listener once the pack's status changes.
        showWifiConfirmationDialog()
    }

    private fun onError(errorCode: Int) {
        Log.d(LOG_TAG, "Error code: $errorCode")
        // Only NETWORK_ERROR (-6) produces a user message, and every other code is only logged.
        if (errorCode == AssetPackErrorCode.NETWORK_ERROR && showNetworkError) {
            // This flag is cleared here, so repeated network errors don't stack toasts.
            showNetworkError = false
            helperFuncs.staticFields.showLongToast("Please connect the network to begin asset packs download")
        }
    }

    companion object {

        private const val FAST_FOLLOW_ASSET_PACK_0 = "fast_follow_asset_pack0"
        private const val FAST_FOLLOW_ASSET_PACK_1 = "fast_follow_asset_pack1"
        private const val FAST_FOLLOW_ASSET_PACK_2 = "fast_follow_asset_pack2"
        private const val FAST_FOLLOW_ASSET_PACK_3 = "fast_follow_asset_pack3"
        /**
         * These are the delay before the first tick and the period between ticks, both in
         * milliseconds.
         */
        private const val TIMER_START_DELAY = 100L
        private const val TIMER_CHANGE_PERIOD = 3000L

        /**
         * These live in the companion object, so every instance in the process shares this state.
         * setCurrentServiceState always records the outgoing state as lastServiceState. Volatile:
         * the timer thread reads what the main thread's pack listener writes.
         */
        @Volatile private var lastServiceState = ServiceStates.CHECK_START
        @Volatile private var currentServiceState = ServiceStates.CHECK_START

        private fun setCurrentServiceState(value: ServiceStates) {
            this.lastServiceState = this.currentServiceState
            this.currentServiceState = value
        }

    }

}
