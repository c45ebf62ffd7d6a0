// Stand-in for the Zoho Desk ASAP SDK's attachment holders (SDK not served): ZDPortalAttachmentData (Gson-serialised),
// ZDPAttachmentListData (a list row) and AttachmentDownloadStatus.
package com.zoho.desk.asap.common.utils

import com.zoho.desk.asap.api.response.ASAPAttachment

class ZDPortalAttachmentData {
    lateinit var attachment: ASAPAttachment
    var attachId: String? = null
    var attachId2: String? = null
    var attachPos: Int = 0
    var type: Int = 0
    var attachmentsData: String? = null
}

class ZDPAttachmentListData(val attachmentData: ZDPortalAttachmentData?) {
    var attachmentStatus: AttachmentDownloadStatus = AttachmentDownloadStatus.DOWNLOAD_NOT_STARTED
}

enum class AttachmentDownloadStatus { DOWNLOADED, DOWNLOADING, DOWNLOAD_NOT_STARTED }
