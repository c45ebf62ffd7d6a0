// Stand-in for the Zoho Desk ASAP SDK's download helpers (SDK not served): a dispatch group and the callbacks that
// ZDPAttachmentUtil hands to the download APIs (save the file; count a batch down; write the batch to a Uri as a zip).
package com.zoho.desk.asap.common.utils

import android.net.Uri
import com.zoho.desk.asap.api.ZDPortalCallback
import com.zoho.desk.asap.api.ZDPortalException
import java.io.File
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.jvm.internal.Ref

/** Counts entered tasks; the notify callback runs once when every entered task has left. */
class ASAPDispatcherGroup {
    private var count = 0
    private var onDone: (() -> Unit)? = null

    @Synchronized
    fun enter() { count++ }

    fun leave() = fire(synchronized(this) { if (count > 0) count--; count == 0 })

    fun notify(callback: () -> Unit) = fire(synchronized(this) { onDone = callback; count == 0 })

    private fun fire(done: Boolean) {
        val cb = synchronized(this) { if (done) onDone.also { onDone = null } else null }
        cb?.invoke()
    }
}

/** Saves a downloaded attachment where DeskFileHandler looks for it, then reports its position. */
class DownloadedCallback(
    private val onFailed: (ZDPortalException) -> Unit,
    private val util: ZDPAttachmentUtil,
    private val data: ZDPortalAttachmentData,
    private val onDownloaded: (Int) -> Unit,
) : ZDPortalCallback.DownloadAttachmentCallback {
    override fun onAttachmentDownloaded(stream: InputStream) {
        val file = File(util.deskFileHandler.getFilePath(data.attachment.id, data.attachment.name))
        try {
            file.parentFile?.mkdirs()
            stream.use { input -> file.outputStream().use { input.copyTo(it) } }
        } catch (e: Exception) {
            file.delete()
            return onFailed(ZDPortalException(500, "Cannot save ${file.name}"))
        }
        onDownloaded(data.attachPos)
    }

    override fun onException(exception: ZDPortalException) = onFailed(exception)
}

/** A failed file in a download-all batch: marks the batch failed (onFail once) and leaves the group if given. */
class AllDownloadFailureCallback(
    private val isSuccess: Ref.BooleanRef,
    private val util: ZDPAttachmentUtil,
    private val onFail: () -> Unit,
    private val group: ASAPDispatcherGroup? = null,
) : (ZDPortalException) -> Unit {
    override fun invoke(e: ZDPortalException) {
        val first = synchronized(isSuccess) { isSuccess.element.also { isSuccess.element = false } }
        if (first) onFail()
        group?.leave()
    }
}

/** A downloaded file in a download-all batch. */
class AllDownloadProgressCallback(private val group: ASAPDispatcherGroup) : (Int) -> Unit {
    override fun invoke(position: Int) = group.leave()
}

/** End of a download-all batch: writes the given files to fileUri as a zip, then onSuccess (unless the batch failed). */
class AllDownloadCompleteCallback(
    private val util: ZDPAttachmentUtil,
    private val fileUri: Uri,
    private val onSuccess: () -> Unit,
    private val files: List<String>? = null,
    private val isSuccess: Ref.BooleanRef? = null,
) : () -> Unit {
    override fun invoke() {
        if (isSuccess?.element == false) return
        if (files != null) {
            val out = util.deskFileHandler.context.contentResolver.openOutputStream(fileUri) ?: return
            ZipOutputStream(out).use { zip ->
                files.map(::File).filter { it.isFile }.forEach { f ->
                    zip.putNextEntry(ZipEntry(f.name))
                    f.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        }
        onSuccess()
    }
}
