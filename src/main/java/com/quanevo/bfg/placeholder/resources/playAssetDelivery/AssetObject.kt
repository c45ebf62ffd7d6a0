/*
 * A mutable record of one pack, built from an AssetPackState and refreshed by later ones.
 * isObtained counts only COMPLETED, so any other status, failed or canceled included, counts as
 * still missing.
 */
package com.quanevo.bfg.placeholder.resources.playAssetDelivery

import com.google.android.play.core.assetpacks.AssetPackState
import com.google.android.play.core.assetpacks.model.AssetPackStatus

/**
 * One asset pack's status (an AssetPackStatus value) and byte counts.
 */
internal class AssetObject(
    val name: String,
    var status: Int,
    var downloadedSize: Long,
    var totalSize: Long
) {
    constructor(state: AssetPackState) :
        this(state.name(), state.status(), state.bytesDownloaded(), state.totalBytesToDownload())

    fun isObtained() = status == AssetPackStatus.COMPLETED

    fun isNotObtained() = !isObtained()

    fun updateState(state: AssetPackState) {
        status = state.status()
        downloadedSize = state.bytesDownloaded()
        totalSize = state.totalBytesToDownload()
    }

    /**
     * Marks the pack complete whatever status the state reports, and sets downloaded equal to
     * total so the pack shows as fully downloaded.
     */
    fun onDownloadComplete(state: AssetPackState) {
        status = AssetPackStatus.COMPLETED
        totalSize = state.totalBytesToDownload()
        downloadedSize = totalSize
    }
}
