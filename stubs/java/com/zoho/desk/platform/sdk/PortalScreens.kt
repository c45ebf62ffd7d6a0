// Stand-in for the support portal's server-sent screen definitions: plain screens over the desk stand-in's store
// (com.zoho.desk.asap.api.DeskStore), each with the binder that fills it and handles its actions.
package com.zoho.desk.platform.sdk

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.zoho.desk.asap.api.DeskStore
import com.zoho.desk.asap.api.ZDPortalCallback
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.api.ZDPortalTicketsAPI
import com.zoho.desk.asap.api.response.ASAPAttachmentUploadResponse
import com.zoho.desk.asap.api.response.Ticket
import com.zoho.desk.asap.api.response.TicketComment
import com.zoho.desk.asap.common.utils.AttachmentDownloadStatus
import com.zoho.desk.asap.common.utils.ZDPAttachmentListData
import com.zoho.desk.asap.common.utils.ZDPAttachmentUtil
import com.zoho.desk.platform.binder.core.ZPHandler
import com.zoho.desk.platform.binder.core.ZPListView
import com.zoho.desk.platform.binder.core.ZPScreen
import com.zoho.desk.platform.binder.core.ZPView
import com.zoho.desk.platform.binder.core.ZPlatformBottomSheetDataBridge
import com.zoho.desk.platform.binder.core.ZPlatformEditListDataBridge
import com.zoho.desk.platform.binder.core.ZPlatformListDataBridge
import com.zoho.desk.platform.binder.core.action.ZPSystemActionNotifier
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformNavigationData
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.binder.core.util.ZPCoreBinder
import com.zoho.desk.platform.binder.core.util.ZPInitializer
import com.zoho.desk.platform.binder.core.util.ZPRender
import com.zoho.desk.platform.binder.core.util.ZPRenderUIType
import com.zoho.desk.platform.binder.core.util.ZPRendering
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPAction
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPItem
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPItem.ZPItemType
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPNativeAction.ZPNativeActionType
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPScreen.ZPScreenConfiguration
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPScreen.ZPScreenConfiguration.ZPDetentState
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPSegment
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPSegmentType
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPScreen as ScreenDef
import com.zoho.desk.platform.sdk.provider.ZPlatformDataProvider
import com.zoho.desk.platform.sdk.navigation.NativeActionNavigator
import java.io.File

class PortalScreens(private val activity: ZPlatformMainActivity) : ZPlatformDataProvider {
    override val context: Context get() = activity
    override fun screen(screenId: String) = SCREENS[screenId]
    override fun createBinder(screenId: String, arguments: Bundle?): Any {
        val ticketId = arguments?.getString("ticketId") ?: ""
        return when (screenId) {
            TICKETS -> TicketListBinder(activity)
            TICKET -> TicketBinder(activity, ticketId)
            ACTIONS -> TicketActionsBinder(activity, ticketId)
            ATTACHMENTS -> AttachmentsBinder(activity, ticketId)
            REPLY -> ReplyBinder(activity, ticketId)
            SUBMIT -> SubmitTicketBinder(activity)
            else -> SummaryBinder()
        }
    }
    override val themeColors = mapOf("card" to 0xFFF5F5F5.toInt(), "sheet" to 0xFFFFFFFF.toInt())

    companion object {
        const val APP_ID = "ZohoDeskASAPSDK"
        const val TICKETS = "tickets"; const val TICKET = "ticket"; const val ACTIONS = "ticketActions"
        const val ATTACHMENTS = "attachments"; const val REPLY = "reply"; const val SUBMIT = "submitTicket"; const val WIDGET = "ticketSummary"
        const val HOME = TICKETS
        const val PAGE = 5

        private fun item(key: String, type: ZPItemType = ZPItemType.text, action: String? = null) =
            ZPItem(key, type, actionsList = listOfNotNull(action?.let { ZPAction(it) }))
        private fun group(key: String, vararg items: ZPItem, action: String? = null) =
            ZPItem(key, ZPItemType.group, items.toList(), listOfNotNull(action?.let { ZPAction(it) }))
        private fun seg(type: ZPSegmentType, vararg patterns: ZPItem, actions: List<ZPAction> = emptyList()) =
            ZPSegment(type, patterns.toList(), actionsList = actions)
        private fun top(vararg items: ZPItem) = seg(ZPSegmentType.topNavigationBar, group("top", *items))
        private fun box() = seg(ZPSegmentType.container, group("box"))

        val SCREENS: Map<String, ScreenDef> = listOf(
            ScreenDef(TICKETS, listOf(
                top(item("title"), item("newTicket", ZPItemType.button)),
                seg(ZPSegmentType.search, item("searchText", ZPItemType.input), group("suggestion", item("subject"))),
                seg(ZPSegmentType.listItem, group("ticketRow", item("subject"), item("status"), item("number"), action = "openTicket")),
            ), screenType = "list"),
            ScreenDef(TICKET, listOf(
                top(item("title"), item("description")), box(),
                seg(ZPSegmentType.listItem, group("commentRow", item("content"), item("attachments"))),
                seg(ZPSegmentType.bottomNavigationBar, group("bottom", item("attachments", ZPItemType.button), item("reply", ZPItemType.button), item("actions", ZPItemType.button))),
            ), screenType = "screen", module = "asap"),
            ScreenDef(ACTIONS, listOf(
                top(item("title")), box(), seg(ZPSegmentType.listItem, group("actionRow", item("label"), action = "run")),
            ), ZPScreenConfiguration(ZPDetentState.halfExpandable), screenType = "sheet", module = "custom"),
            ScreenDef(ATTACHMENTS, listOf(
                top(item("zpAttachmentIcon", ZPItemType.image), item("zpAttachmentTitle"), item("zpAttachmentDownloadLabel", ZPItemType.button, "downloadAll")),
                box(),
                seg(ZPSegmentType.listItem, group("attachmentRow", item("zpAttachmentImage", ZPItemType.image), item("attachmentName"), item("attachmentSize"),
                    item("zpTickIcon", ZPItemType.image), item("zpProgressView"), item("zpdownloadicon", ZPItemType.image, "download"), item("share", ZPItemType.button, "share"))),
            ), ZPScreenConfiguration(ZPDetentState.autoExpandable), screenType = "bottomSheet"),
            ScreenDef(REPLY, listOf(
                top(item("title"), item("addFile", ZPItemType.button), item("send", ZPItemType.button)),
                seg(ZPSegmentType.listHeader, item("message", ZPItemType.input)),
                seg(ZPSegmentType.listItem, group("fileRow", item("fileName")), actions = listOf(ZPAction("remove", ZPAction.ZPActionType.leftSwipe))),
            ), screenType = "editList"),
            ScreenDef(SUBMIT, listOf(
                top(item("title")),
                seg(ZPSegmentType.container, group("form", item("subject", ZPItemType.input), item("description", ZPItemType.input), item("submit", ZPItemType.button))),
            ), screenType = "screen"),
            ScreenDef(WIDGET, listOf(seg(ZPSegmentType.container, group("summaryBox", item("summary")))), screenType = "widget"),
        ).associateBy { it.rUid }

        fun toast(context: Context, text: String?) = Toast.makeText(context, text ?: "", Toast.LENGTH_SHORT).show()
        fun native(activity: ZPlatformMainActivity, type: ZPNativeActionType, data: ZPlatformNavigationData.IntentData?, onResult: (String, Bundle) -> Unit = { _, _ -> }) =
            NativeActionNavigator(APP_ID).performNativeAction(activity, type, activity.nativeActionLauncher, onResult, ZPlatformNavigationData(data))
    }
}

private fun ArrayList<ZPlatformViewData>.fill(values: Map<String, String?>) = onEach { v -> if (v.key in values) v.setData(values[v.key]) }

/** The signed-in user's tickets, newest first, a page at a time; the search suggests from all of them. */
class TicketListBinder(private val activity: ZPlatformMainActivity) : ZPlatformListDataBridge {
    override val loadMoreOffset = 2
    private fun rows() = DeskStore.tickets().reversed().map { ZPlatformContentPatternData(it.id, it, "ticketRow") }
    override fun getZPlatformListData(from: ZPlatformContentPatternData?, onSuccess: (List<ZPlatformContentPatternData>) -> Unit, onFail: (Exception) -> Unit) {
        val rows = rows()
        val start = from?.let { f -> rows.indexOfFirst { it.uniqueId == f.uniqueId } + 1 } ?: 0
        onSuccess(rows.drop(start).take(PortalScreens.PAGE))
    }
    override fun getSuggestions() = rows()
    override fun bindItems(data: ZPlatformContentPatternData, items: ArrayList<ZPlatformViewData>): ArrayList<ZPlatformViewData> {
        val t = data.data as? Ticket
        return items.fill(mapOf("subject" to t?.subject, "status" to t?.status, "number" to t?.let { "#${it.ticketNumber}" },
            "title" to "My tickets", "newTicket" to "New ticket"))
    }
    override fun onAction(actionKey: String, data: ZPlatformContentPatternData?) {
        when (actionKey) {
            "openTicket" -> activity.openScreen(PortalScreens.TICKET, Bundle().apply { putString("ticketId", data?.uniqueId) })
            "newTicket" -> activity.openScreen(PortalScreens.SUBMIT)
        }
    }
}

/** A ticket with its comments; its buttons open the attachments sheet, the reply screen and the actions sheet. */
class TicketBinder(private val activity: ZPlatformMainActivity, private val ticketId: String) : ZPCoreBinder, ZPScreen, ZPListView {
    override fun initialize(initializer: ZPInitializer) = initializer.onReady()
    override fun getListItems() = DeskStore.comments(ticketId).map { ZPlatformContentPatternData(it.id, it, "commentRow") }
    override fun bindListItem(data: ZPlatformContentPatternData, items: ArrayList<ZPlatformViewData>): ArrayList<ZPlatformViewData> {
        val c = data.data as TicketComment
        return items.fill(mapOf("content" to c.content, "attachments" to "${c.attachments.size} attachment(s)"))
    }
    override fun bindScreenData(patternKey: String?, items: ArrayList<ZPlatformViewData>): ArrayList<ZPlatformViewData> {
        val t = DeskStore.ticket(ticketId)
        return items.fill(mapOf("title" to t?.subject, "description" to t?.description, "attachments" to "Attachments", "reply" to "Reply", "actions" to "More"))
    }
    override fun onAction(actionKey: String, data: Any?) {
        val args = Bundle().apply { putString("ticketId", ticketId) }
        when (actionKey) {
            "attachments" -> activity.openScreen(PortalScreens.ATTACHMENTS, args)
            "reply" -> activity.openScreen(PortalScreens.REPLY, args)
            "actions" -> activity.openScreen(PortalScreens.ACTIONS, args)
        }
    }
}

/** A sheet of native actions on a ticket: share its text, open the app's settings. */
class TicketActionsBinder(private val activity: ZPlatformMainActivity, private val ticketId: String) : ZPCoreBinder, ZPScreen, ZPListView {
    private val labels = linkedMapOf("share" to "Share ticket", "settings" to "App settings")
    override fun initialize(initializer: ZPInitializer) = initializer.onReady()
    override fun getListItems() = labels.keys.map { ZPlatformContentPatternData(it, labels[it], "actionRow") }
    override fun bindListItem(data: ZPlatformContentPatternData, items: ArrayList<ZPlatformViewData>) = items.fill(mapOf("label" to data.data as String))
    override fun bindScreenData(patternKey: String?, items: ArrayList<ZPlatformViewData>) = items.fill(mapOf("title" to "Ticket actions"))
    override fun onAction(actionKey: String, data: Any?) {
        val t = DeskStore.ticket(ticketId) ?: return
        when ((data as? Map<*, *>)?.get("id")) {
            "share" -> {
                val text = "Ticket #${t.ticketNumber}: ${t.subject}"
                val file = File(activity.cacheDir, "ticket_${t.id}.txt").apply { writeText("$text\n${t.description}") }
                PortalScreens.native(activity, ZPNativeActionType.share, ZPlatformNavigationData.IntentData(nativeActionFileURI = Uri.fromFile(file),
                    nativeActionFileType = "text/plain", nativeActionText = text))
            }
            "settings" -> PortalScreens.native(activity, ZPNativeActionType.appSetting, null)
        }
    }
}

/** The attachments of a ticket's comments: download one, download all as a zip, share a downloaded one. */
class AttachmentsBinder(private val activity: ZPlatformMainActivity, private val ticketId: String) : ZPlatformBottomSheetDataBridge {
    private val util = ZDPAttachmentUtil.getInstance(activity.applicationContext)
    private val downloading = HashSet<String>()
    private var handler: ZPHandler? = null
    override fun onHandler(handler: ZPHandler) { this.handler = handler }
    private fun file(data: ZPlatformContentPatternData) = (data.data as ZDPAttachmentListData).attachmentData!!.attachment.let { File(util.deskFileHandler.getFilePath(it.id, it.name)) }
    fun rows(): List<ZPlatformContentPatternData> = DeskStore.comments(ticketId).flatMap { c ->
        util.getAttachmentsData(c.attachments, ticketId, c.id, 5, false, "attachmentRow")
    }.onEach { row ->
        (row.data as ZDPAttachmentListData).attachmentStatus = when {
            row.uniqueId in downloading -> AttachmentDownloadStatus.DOWNLOADING
            file(row).exists() -> AttachmentDownloadStatus.DOWNLOADED
            else -> AttachmentDownloadStatus.DOWNLOAD_NOT_STARTED
        }
    }
    override fun getZPlatformListData(from: ZPlatformContentPatternData?, onSuccess: (List<ZPlatformContentPatternData>) -> Unit, onFail: (Exception) -> Unit) =
        onSuccess(if (from == null) rows() else emptyList())
    override fun bindItems(data: ZPlatformContentPatternData, items: ArrayList<ZPlatformViewData>): ArrayList<ZPlatformViewData> =
        if (data.uniqueId == ZPSegmentType.topNavigationBar.name) items.also { util.bindAttachmentHolder(it, rows().size) } else util.bindAttachments(data, items)
    private fun refresh() = handler?.post("refresh", null)
    override fun onAction(actionKey: String, data: ZPlatformContentPatternData?) {
        when (actionKey) {
            "download" -> {
                val row = data ?: return
                downloading += row.uniqueId
                refresh()
                util.checkAndDownloadFile((row.data as ZDPAttachmentListData).attachmentData!!, onFailed = { downloading -= row.uniqueId; refresh() }) {
                    downloading -= row.uniqueId; refresh()
                }
            }
            "share" -> data?.takeIf { file(it).exists() }?.let {
                PortalScreens.native(activity, ZPNativeActionType.share, ZPlatformNavigationData.IntentData(nativeActionFileURI = Uri.fromFile(file(it)), nativeActionFileType = "*/*"))
            } ?: PortalScreens.toast(activity, "Download it first")
            "downloadAll" -> util.downloadAll(ArrayList(rows().map { (it.data as ZDPAttachmentListData).attachmentData!! }),
                Uri.fromFile(File(activity.cacheDir, "ticket_$ticketId.zip")), { PortalScreens.toast(activity, "Attachments saved"); refresh() },
                { PortalScreens.toast(activity, "Download failed"); refresh() })
        }
    }
}

/** A reply: files picked through the document picker (swipe one away to drop it), a message, then send. */
class ReplyBinder(private val activity: ZPlatformMainActivity, private val ticketId: String) : ZPlatformEditListDataBridge {
    val files = ArrayList<File>()
    private var handler: ZPHandler? = null
    override fun onHandler(handler: ZPHandler) { this.handler = handler }
    override fun getZPlatformListData(from: ZPlatformContentPatternData?, onSuccess: (List<ZPlatformContentPatternData>) -> Unit, onFail: (Exception) -> Unit) =
        onSuccess(if (from == null) files.map { ZPlatformContentPatternData(it.path, it, "fileRow") } else emptyList())
    override fun bindItems(data: ZPlatformContentPatternData, items: ArrayList<ZPlatformViewData>) =
        items.fill(mapOf("fileName" to (data.data as? File)?.name, "title" to "Reply", "addFile" to "Add file", "send" to "Send"))
    override fun onItemRemoved(data: ZPlatformContentPatternData) { files.removeAll { it.path == data.uniqueId } }
    override fun onAction(actionKey: String, data: ZPlatformContentPatternData?) {
        when (actionKey) {
            "addFile" -> PortalScreens.native(activity, ZPNativeActionType.documentPicker, null) { code, result ->
                if (code != "RESULT_OK") return@native
                (result.getStringArrayList("uris") ?: listOfNotNull(result.getString("uri"))).forEach { add(Uri.parse(it)) }
                handler?.post("refresh", null)
            }
            "send" -> send((data?.data as? Map<*, *>)?.get("message") as? String, ArrayList())
        }
    }
    private fun add(uri: Uri) {
        val name = uri.lastPathSegment?.substringAfterLast('/') ?: "file"
        val target = File(File(activity.cacheDir, "reply").apply { mkdirs() }, name)
        activity.contentResolver.openInputStream(uri)?.use { input -> target.outputStream().use { input.copyTo(it) } } ?: return
        files += target
    }
    /** Uploads the files one by one, then adds the comment with their ids and goes back to the ticket. */
    private fun send(message: String?, ids: ArrayList<String>) {
        if (ids.size < files.size) return DeskCalls.upload(files[ids.size], { ids += it; send(message, ids) }) { PortalScreens.toast(activity, it) }
        val params = hashMapOf<String, Any>("content" to (message?.takeIf { it.isNotBlank() } ?: "Attached files"), "attachmentIds" to ids)
        DeskCalls.comment(ticketId, params, { activity.supportFragmentManager.popBackStack() }) { PortalScreens.toast(activity, it) }
    }
}

/** The ticket form: creating the ticket in the desk store goes back to the list. */
class SubmitTicketBinder(private val activity: ZPlatformMainActivity) : ZPCoreBinder, ZPScreen, ZPRendering {
    override fun initialize(initializer: ZPInitializer) = initializer.onReady()
    override fun render(type: ZPRenderUIType): ZPRender = ZPRender.Render("form")
    override fun bindScreenData(patternKey: String?, items: ArrayList<ZPlatformViewData>) = items.fill(mapOf("title" to "New ticket", "submit" to "Submit"))
    override fun onAction(actionKey: String, data: Any?) {
        if (actionKey != "submit") return
        val params = data as? Map<*, *> ?: return
        try {
            DeskStore.createTicket(params["subject"] as? String, params["description"] as? String)
            activity.supportFragmentManager.popBackStack()
        } catch (e: ZDPortalException) {
            PortalScreens.toast(activity, e.errorMsg)
        }
    }
}

/** The headless summary widget: the ticket count, refreshed whenever the portal resumes. */
class SummaryBinder : ZPCoreBinder, ZPScreen, ZPView {
    private var handler: ZPHandler? = null
    override fun onHandler(handler: ZPHandler) { this.handler = handler }
    override fun initialize(initializer: ZPInitializer) = initializer.onReady()
    override fun bindView(items: ArrayList<ZPlatformViewData>) = items.fill(mapOf("summary" to "${DeskStore.tickets().size} ticket(s)"))
    override fun onSystemAction(action: ZPSystemActionNotifier) { if (action == ZPSystemActionNotifier.Resume) handler?.post("view", action) }
}

/** The desk API calls of a reply, as plain callbacks. */
private object DeskCalls {
    fun upload(file: File, onDone: (String) -> Unit, onFail: (String?) -> Unit) = ZDPortalTicketsAPI.uploadAttachment(object : ZDPortalCallback.UploadAttachmentCallback {
        override fun onAttachmentUploaded(response: ASAPAttachmentUploadResponse) = onDone(response.id)
        override fun attachProgress(progress: Float) = Unit
        override fun onException(exception: ZDPortalException) = onFail(exception.errorMsg)
    }, file, null)
    fun comment(ticketId: String, params: HashMap<String, Any>, onDone: () -> Unit, onFail: (String?) -> Unit) = ZDPortalTicketsAPI.addComment(object : ZDPortalCallback.TicketCommentCallback {
        override fun onTicketCommentAdded(comment: TicketComment) = onDone()
        override fun onException(exception: ZDPortalException) = onFail(exception.errorMsg)
    }, ticketId, params, null, true)
}
