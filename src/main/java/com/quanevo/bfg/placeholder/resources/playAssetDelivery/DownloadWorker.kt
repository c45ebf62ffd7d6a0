package com.quanevo.bfg.placeholder.resources.playAssetDelivery

import android.app.Activity
import com.google.android.play.core.assetpacks.AssetPackException
import com.google.android.play.core.assetpacks.AssetPackManager

/**
 * Asks the asset pack manager which packs still need downloading and starts their fetch. Results
 * arrive on the main thread; pack progress itself reaches PlayAssetDeliveryService's listener.
 */
internal abstract class DownloadWorker(
    protected val assetPackManager: AssetPackManager,
    protected val downloadAssetsList: DownloadAssetsList,
    private var assetNames: ArrayList<String>,
    private val onError: (Int) -> Unit
) {
    /** The packs that downloadAssetsStart fetches. */
    protected abstract fun packsToFetch(): List<String>

    fun addAssetList(list: ArrayList<String>) {
        assetNames = list
    }

    /** Puts every pack that is not yet installed into the list, with its sizes. */
    fun checkAssetsProcess(onDone: () -> Unit, onFail: () -> Unit) {
        assetPackManager.getPackStates(assetNames)
            .addOnSuccessListener { states ->
                states.packStates().values.forEach { downloadAssetsList.add(AssetObject(it)) }
                onDone()
            }
            .addOnFailureListener { fail(it, onFail) }
    }

    fun downloadAssetsStart(onDone: () -> Unit, onFail: () -> Unit) {
        assetPackManager.fetch(packsToFetch())
            .addOnSuccessListener { onDone() }
            .addOnFailureListener { fail(it, onFail) }
    }

    open fun showWifiConfirmationDialog(activity: Activity) {
        assetPackManager.showConfirmationDialog(activity)
    }

    private fun fail(e: Exception, onFail: () -> Unit) {
        onError((e as? AssetPackException)?.errorCode ?: 0)
        onFail()
    }
}
