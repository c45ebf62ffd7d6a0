package com.quanevo.bfg.placeholder.resources.playAssetDelivery

import android.app.Activity
import com.google.android.play.core.assetpacks.AssetPackManager

/** Before the game shows its download UI: one pack at a time, and no dialogs. */
internal class BackgroundDownloadWorker(
    assetPackManager: AssetPackManager,
    list: DownloadAssetsList,
    assetNames: ArrayList<String>,
    onError: (Int) -> Unit
) : DownloadWorker(assetPackManager, list, assetNames, onError) {

    override fun packsToFetch() = downloadAssetsList.firstUndownloadedAsList

    override fun showWifiConfirmationDialog(activity: Activity) {}
}
