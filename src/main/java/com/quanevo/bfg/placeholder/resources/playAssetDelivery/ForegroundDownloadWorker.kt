package com.quanevo.bfg.placeholder.resources.playAssetDelivery

import com.google.android.play.core.assetpacks.AssetPackManager

/** With the download UI shown: every missing pack at once, and the Wi-Fi confirmation. */
internal class ForegroundDownloadWorker(
    assetPackManager: AssetPackManager,
    list: DownloadAssetsList,
    assetNames: ArrayList<String>,
    onError: (Int) -> Unit
) : DownloadWorker(assetPackManager, list, assetNames, onError) {

    override fun packsToFetch() = downloadAssetsList.data.values.filter { it.isNotObtained() }.map { it.name }
}
