/*
 * Helps list screens show portal attachments and download them. getAttachmentsData wraps each
 * attachment in pattern data, and bindAttachmentHolder and bindAttachments later fill the row
 * views from it. A download goes through checkAndDownloadFile, which skips the network when the
 * file already exists at the DeskFileHandler path. Otherwise downloadFile picks a KB, community or
 * ticket API call by a numeric type code. downloadAll runs several such downloads under one
 * ASAPDispatcherGroup, entering once per item and then registering a completion callback that gets
 * the collected paths and a shared success flag.
 */
package com.zoho.desk.asap.common.utils

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import com.google.gson.Gson
import com.zoho.desk.asap.api.ZDPortalCommunityAPI
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.api.ZDPortalKBAPI
import com.zoho.desk.asap.api.ZDPortalTicketsAPI
import com.zoho.desk.asap.api.response.ASAPAttachment
import com.zoho.desk.asap.api.util.ZohoDeskAPIImpl
import com.zoho.desk.asap.common.R
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The constructor is private, so instances come only from getInstance, and the first Context
 * passed is kept for the life of the shared instance.
 */
class ZDPAttachmentUtil private constructor(
    private val context: Context,
) {

    private val deskCommonUtil: DeskCommonUtil = DeskCommonUtil.getInstance()

    /**
     * Works out where each attachment is stored on disk; the cache check, downloadAll's path list
     * and createTempImage all use it.
     */
    internal val deskFileHandler: DeskFileHandler = DeskFileHandler(context)

    companion object{

        const val DEFAULT_FILE_WRITER_TYPE = "document/*"


        val FILE_AUTHORITY = ".asap_provider"

        private var sharedInstance: ZDPAttachmentUtil? = null
        fun getInstance(context: Context): ZDPAttachmentUtil {

            // Creates the instance on first use only; later calls ignore their context argument
            // and return that first instance.
            return sharedInstance ?: ZDPAttachmentUtil(context).also { sharedInstance = it }
        }
    }


    /**
     * A cache hit calls onDownloaded at once, on the caller's thread, with attachPos and makes no
     * request. On a failed download the toast (when toastOnError is true) is shown before the
     * caller's onFailed runs.
     */
    fun checkAndDownloadFile(
        data: ZDPortalAttachmentData,
        toastOnError: Boolean = true,
        onFailed: (ZDPortalException) -> Unit = {},
        onDownloaded : (Int) -> Unit,
    ) {
        data.apply {
            val path = deskFileHandler.getFilePath(attachment.id, attachment.name)
            val file = File(path)
            if(file.exists()){
                onDownloaded(data.attachPos)
                // Leaves only the apply block, but since it is the last statement the method ends
                // here too.
                return@apply
            }
             downloadFile(data,
                 onFailed = { ex ->
                     if(toastOnError)
                         showToastForDownload(ex)
                     onFailed?.also {
                         it(ex)
                     }
                 },
                 onDownloaded = onDownloaded)
        }
    }

    private fun showToastForDownload(exception : ZDPortalException?) {
        // Starts from the general server error text and only swaps it for the no-network text when
        // that error code is seen.
        var errorMessage = R.string.DeskPortal_Errormsg_server_error_general
        exception?.apply {
            // 101: no network connection
            if(errorCode == 101) {
                errorMessage = R.string.DeskPortal_errormsg_no_network_connection_toast
            }
        }
        Toast.makeText(context,deskCommonUtil.getString(context,errorMessage), Toast.LENGTH_SHORT).show()
    }

    /**
     * Fills the attachments header row. The "download all" label appears only for two or more
     * attachments while download is enabled. For example, a size of 3 shows it and a size of 1 or
     * null hides it.
     */
    fun bindAttachmentHolder(
        items: ArrayList<ZPlatformViewData>,
        attachmentSize: Int?,
    ) {
        items.forEach {
            when (it.key) {
                "zpAttachmentIcon" -> {
                    it.setBasicAccessibilityData(
                        deskCommonUtil.getString(context,R.string.DeskPortal_Accessibility_Attachments)
                    )
                    it.setImageData(
                        null,
                        deskCommonUtil.getDrawable(context,R.drawable.zdp_ic_action_attach)
                    )
                }
                "zpAttachmentTitle" -> {
                    it.setData(deskCommonUtil.getString(context,R.string.DeskPortal_Label_attachments))
                }
                "zpAttachmentDownloadLabel" -> {
                    attachmentSize?.takeIf { size -> size > 1 }?.let { _ ->
                        it.setHide(!deskCommonUtil.isAttachmentDownloadEnabled())
                        it.setData(deskCommonUtil.getString(context,R.string.DeskPortal_Label_download_all))
                    } ?: it.setHide(true)
                }
            }
        }
    }

    /**
     * Reads back the ZDPAttachmentListData that getAttachmentsData stored. If the data is another
     * type or has no attachment, items are returned unchanged. Several keys share a branch so
     * different row layouts can bind the same values.
     */
    fun bindAttachments(
        data: ZPlatformContentPatternData,
        items: ArrayList<ZPlatformViewData>,
        size: Int? = null
    ): ArrayList<ZPlatformViewData> {
        val attachData = (data.data as? ZDPAttachmentListData)
        val attachmentData = attachData?.attachmentData
        val attachment = attachmentData?.attachment

        attachment?.apply {
            items.forEach {
                when (it.key) {
                    "zpAttachmentSize",
                    "attachmentSize" , -> {
                        // Inside apply, this.size is the attachment's byte size, while a bare size
                        // below still means the method parameter, because locals win over receiver
                        // members.
                        it.setData(DeskCommonUtil.readableFileSize(this.size.toLong()))
                    }
                    "zpAttachmentTitle" ,
                    "attachmentName" , -> {
                        it.setData(this.name)
                    }

                    "zpCountLabel" ,-> {
                        // Shows how many attachments lie past the first four: a size of 7 gives
                        // "+3", and a size of 4, less than 4 or null gives no text.
                        it.setData(if((size ?: 0) > 4) "+${(size ?: 0)-4}" else null)
                    }

                    "zpTickIcon" ,-> {
                        it.setBasicAccessibilityData(
                            deskCommonUtil.getString(context,R.string.DeskPortal_Accessibility_Selected)
                        )
                        // The tick shows only once the status is DOWNLOADED, and the progress view
                        // below only while it is DOWNLOADING, so at most one of them is visible.
                        it.setHide(attachData?.attachmentStatus != AttachmentDownloadStatus.DOWNLOADED)
                        it.setImageData(null , deskCommonUtil.getDrawable(context,R.drawable.zdp_ic_select))
                    }
                    "zpCountHolder" ,-> {
                        it.setHide(false)
                    }
                    "zpProgressView" ,-> {
                        it.setHide(attachData?.attachmentStatus != AttachmentDownloadStatus.DOWNLOADING)
                    }
                    "zpAttachmentImage" ,
                    "attachmentImage" ,
                    "attachmentFileTypeImage" ,-> {
                        // Accessibility is turned off for the image. Image files get the type
                        // drawable plus a URL, and an empty URL (unknown type) becomes null so
                        // only the drawable is used.
                        it.setBasicAccessibilityData(null, null, ZPlatformViewData.AccessibilityStatus.DISABLE_ACCESSIBILITY)
                        if (deskCommonUtil.isImg(name)) {
                            val resource = getAttachmentResource(name)
                            val imgUrl = getAttachmentImgURL(attachmentData)
                            val attachUrl = if (imgUrl.isNotEmpty()) imgUrl else null
                            it.setImageData(
                                null,
                                deskCommonUtil.getDrawable(context,resource),
                                attachUrl
                            )
                        }else
                            it.setImageData(
                                null, deskCommonUtil.getDrawable(context,getAttachmentResource(name))
                            )
                    }
                    "zpAttachmentDownloadIcon" ,
                    "zpdownloadicon" ,-> {
                        it.setBasicAccessibilityData(
                            deskCommonUtil.getString(context,R.string.DeskPortal_Accessibility_Download)
                        )
                        // Hidden when downloads are disabled or once a download has started or
                        // finished; visible only for DOWNLOAD_NOT_STARTED.
                        it.setHide(
                            (!DeskCommonUtil.getInstance().isAttachmentDownloadEnabled() ||
                                    attachData?.attachmentStatus != AttachmentDownloadStatus.DOWNLOAD_NOT_STARTED)
                        )
                        it.setImageData(
                            null , deskCommonUtil.getDrawable(context,R.drawable.zdp_ic_action_download)
                        )
                    }
                }
            }
        }
        return items
    }

    /**
     * Does nothing when attachmentData is null; otherwise it writes the ids, type code, list JSON
     * and position under fixed keys.
     */
    fun checkAndAddToBundle(bundle: Bundle,attachmentData: ZDPortalAttachmentData?) {
        attachmentData?.apply {
            bundle.putString("attachId", attachId)
            bundle.putString("attachId2", attachId2)
            bundle.putInt("attachType", type)
            bundle.putString("attachmentsList", attachmentsData)
            bundle.putInt("attachmentPos", attachPos)
        }
    }



    /**
     * Names the file from the current time down to the second, so two calls within one second
     * return the same path. Only the File object is returned; no file is created on disk.
     */
    fun createTempImage(): File {
        val timeStamp = SimpleDateFormat("yyyyMMd_HHmmss").format(Date())
        val imageFileName: String = "JPEG_${timeStamp}.jpg"
        val path = deskFileHandler.getDirectoryPath()
        if(!File(deskFileHandler.getDirectoryPath()).exists())
            // mkdir creates just the last directory level, so this depends on its parent already
            // existing.
            File(deskFileHandler.getDirectoryPath()).mkdir()
        return File( path,imageFileName)
    }

    /**
     * Reused by every downloadAll call: it is cleared at the start of each call and handed by
     * reference to that call's completion callback.
     */
    private val filesArray : ArrayList<String> = ArrayList()
    /**
     * Paths are added in dataList order, whatever order the downloads finish in. Toasts are turned
     * off so that a batch failure reaches onFail through the failure callback rather than one
     * toast per file.
     */
    fun downloadAll(dataList : ArrayList<ZDPortalAttachmentData>, fileUri : Uri, onSuccess : () -> Unit,onFail: () -> Unit) {
        ASAPDispatcherGroup().apply {
            // A mutable box, starting true, shared by every item's failure callback and the
            // completion callback.
            val isSuccess = Ref.BooleanRef()
            isSuccess.element = true
            filesArray.clear()
            dataList.forEach {
                filesArray.add(deskFileHandler.getFilePath( it.attachment.id,it.attachment.name))
                // Each enter pairs with one item. A file that is already cached reports back at
                // once, so its progress callback can run before notify is registered.
                enter()
                checkAndDownloadFile( it,
                    false,
                                     AllDownloadFailureCallback(isSuccess, this@ZDPAttachmentUtil, onFail, group = this)
                      ,
                      AllDownloadProgressCallback(this))
            }


            notify(AllDownloadCompleteCallback(this@ZDPAttachmentUtil, fileUri, onSuccess, files = filesArray, isSuccess = isSuccess))

        }



    }


    /**
     * A type outside 1 to 6 matches no branch, so no request is made and neither callback is ever
     * called. attachId2 is sent only for types 1, 3, 4 and 5.
     */
    fun downloadFile(data: ZDPortalAttachmentData, onFailed:(ZDPortalException) -> Unit = {}, onDownloaded : (Int) -> Unit){
        data.apply {
            val callback = DownloadedCallback(
                onFailed,
                this@ZDPAttachmentUtil,
                this,
                onDownloaded
            )

            // 1: KB article, 2: community topic, 3: community comment,
            // 4: ticket thread, 5: ticket comment, 6: ticket
            when(type){
                1 ->
                    ZDPortalKBAPI.downloadArticleAttachment(callback, attachId, attachId2, attachment.id, null)
                2 ->
                    ZDPortalCommunityAPI.downloadTopicAttachment(callback,attachId,attachment.id, null)
                3 ->
                    ZDPortalCommunityAPI.downloadTopicCommentAttachment(callback,attachId, attachId2,attachment.id, null)
                4 ->
                    ZDPortalTicketsAPI.downloadTicketThreadAttachment(callback,attachId,attachId2,attachment.id, null)
                5 ->
                    ZDPortalTicketsAPI.downloadTicketCommentAttachment(callback,attachId,attachId2,attachment.id, null)
                6 ->
                    ZDPortalTicketsAPI.downloadTicketAttachment(callback,attachId,attachment.id, null)
            }
        }
    }


    /**
     * Builds the content URL from the type code. For example, type 4 with attachId A, attachId2 B
     * and attachment id C gives domain + "portal/api/tickets/A/threads/B/attachments/C/content".
     * Null data or an unknown type gives "".
     */
    fun getAttachmentImgURL(attachmentData : ZDPortalAttachmentData?) : String{
        // The domain string is joined straight onto "portal/api/" with no separator added.
        val portalUrl = "${ZohoDeskAPIImpl.getDomainFromResponse(context)}portal/api/"
        attachmentData?.apply {
            var url : StringBuilder? = null

            if(type == 1){
                url = StringBuilder(portalUrl).append("kbArticles/").append(attachId).append("/locale/").append(attachId2)
            }else if(type == 2){
                url = StringBuilder(portalUrl).append("communityTopics/").append(attachId)
            }else if(type == 3){
                url = StringBuilder(portalUrl).append("communityTopics/").append(attachId).append("/comments/").append(attachId2)
            }else if(type == 4){
                url = StringBuilder(portalUrl).append("tickets/").append(attachId).append("/threads/").append(attachId2)
            }else if(type == 5){
                url = StringBuilder(portalUrl).append("tickets/").append(attachId).append("/comments/").append(attachId2)
            }else if(type == 6){
                url = StringBuilder(portalUrl).append("tickets/").append(attachId)
            }
            return url?.let{ path ->  path.append("/attachments/").append(attachment.id).append("/content").toString()}?:""

        }
        return ""
    }


    /**
     * Maps a file extension to a type icon, ignoring case, so "Report.PDF" becomes "pdf" and then
     * the pdf icon. An empty name gets the unknown icon.
     */
    fun getAttachmentResource(fileName: String): Int {

        if (TextUtils.isEmpty(fileName)) {
            return R.drawable.zdp_ic_attachment_type_unknown
        }
        // With no dot, lastIndexOf returns -1 and substring(0) keeps the whole name, which then
        // usually falls through to the unknown icon.
        val extension = fileName.substring(fileName.lastIndexOf(".") + 1)

        return when (extension.lowercase(Locale.getDefault())) {

            "wmv" -> R.drawable.zdp_ic_attachment_type_mp4
            "avi" -> R.drawable.zdp_ic_attachment_type_avi
            "bmp", "webp" -> R.drawable.zdp_ic_attachment_type_bmp
            "jpg", "jpeg", "png", "ico", "img", "exif" -> R.drawable.zdp_ic_attachment_type_jpg
            "3gp", "m4p", "mp4", "mov", "mkv", "webm", "aaf" -> R.drawable.zdp_ic_attachment_type_mp4
            "pdf" -> R.drawable.zdp_ic_attachment_type_pdf
            "wma","wav","mp3","aac","amr","aiff","au","m4v","ogg" -> R.drawable.zdp_ic_attachment_type_mp3
            "ppt", "pptx" -> R.drawable.zdp_ic_attachment_type_ppt
            "fla","odp" -> R.drawable.zdp_ic_attachment_type_fla
            "svg" -> R.drawable.zdp_ic_attachment_type_svg
            "xls", "xlsx", "sxc", "ods", "csv" -> R.drawable.zdp_ic_attachment_type_xls
            "doc","docx" -> R.drawable.zdp_ic_attachment_type_doc
            "psd" -> R.drawable.zdp_ic_attachment_type_psd
            "html" -> R.drawable.zdp_ic_attachment_type_html
            "ai" -> R.drawable.zdp_ic_attachment_type_ai
            "css" -> R.drawable.zdp_ic_attachment_type_css
            "mpg", "mpeg" -> R.drawable.zdp_ic_attachment_type_mp4
            "rar" , "raw", "zip" -> R.drawable.zdp_ic_attachment_type_rar
            "dwg" -> R.drawable.zdp_ic_attachment_type_dwg
            "json", "js" -> R.drawable.zdp_ic_attachment_type_json
            "txt", "swf", "sgml", "rtf" -> R.drawable.zdp_ic_attachment_type_txt
            "tif", "tiff" -> R.drawable.zdp_ic_attachment_type_tif
            "gif" -> R.drawable.zdp_ic_attachment_type_gif
            "c","java","xml","jsp","php" -> R.drawable.zdp_ic_attachment_type_xml
            "exe" -> R.drawable.zdp_ic_attachment_type_exe
            else -> R.drawable.zdp_ic_attachment_type_unknown
        }
    }

    /**
     * Adds one pattern entry per attachment, keyed by the attachment id, with attachPos set to its
     * index in the list. A null list gives an empty result.
     */
    fun getAttachmentsData(
        attachments: List<ASAPAttachment>?,
        id1: String,
        id2: String?,
        attachType: Int,
        showNum: Boolean? = false,
        patternKey : String? = null
    ): ArrayList<ZPlatformContentPatternData> {
        val arrayList = ArrayList<ZPlatformContentPatternData>()
        attachments?.forEachIndexed { index, item ->
            val data = ZDPortalAttachmentData().apply{
                attachment = item
                attachId = id1
                attachId2 = id2
                attachPos = index
                type = attachType
            }

            if(patternKey == null){
                deskCommonUtil.isImg(item.name)
            }

            arrayList.add(
                ZPlatformContentPatternData(
                    item.id,
                    ZDPAttachmentListData(data),
                    patternKey
                )
            )


        }
        return arrayList
    }


    /**
     * Checks the permissions the context's package asks for in its manifest. No requested
     * permissions, or a package that cannot be found (after the stack trace is printed), gives
     * false.
     */
    fun isPermissionDeclared(context: Context, permission: String): Boolean {
        var declared = false
        try {
            val packageInfo = context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.GET_PERMISSIONS
            )
            val requestedPermissions = packageInfo.requestedPermissions
            if (requestedPermissions != null) {
                declared = requestedPermissions.contains(permission)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return declared
    }


    /**
     * Skips entries whose data is not ZDPAttachmentListData or has no attachment data, and writes
     * the rest as a JSON array; empty input gives "[]".
     */
    fun parseAttachmentsFromPatternData(data: ArrayList<ZPlatformContentPatternData>) : String{
        val list = ArrayList<ZDPortalAttachmentData>()
        data.forEach {
            val attachment = (it.data as? ZDPAttachmentListData)
            attachment?.attachmentData?.apply {
                list.add(this)
            }
        }
        return Gson().toJson(list)
    }

}
