/*
 * Robolectric tests that open the support portal through its public show call, log in with a
 * signed JWT against the in-memory desk store, and drive the resulting screens by clicking views
 * found by pattern key. setUp resets the store and logs in; tickets and comment seed data through
 * the store and the tickets API; portal builds the main activity from the intent the launcher
 * started. The helpers top, key, click and list find the fragment in front, a keyed view and its
 * list, and idle the main looper so posted work and fragment transactions run before the asserts.
 * The last tests exercise the segment adapter, a weighted layout and the attachment utility
 * without opening a portal.
 */
package com.zoho.desk.platform

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zoho.desk.asap.ZDPortalHome
import com.zoho.desk.asap.api.DeskStore
import com.zoho.desk.asap.api.ZDPortalCallback
import com.zoho.desk.asap.api.ZDPortalException
import com.zoho.desk.asap.api.ZDPortalTicketsAPI
import com.zoho.desk.asap.api.ZohoDeskPortalSDK
import com.zoho.desk.asap.api.response.ASAPAttachment
import com.zoho.desk.asap.api.response.ASAPAttachmentUploadResponse
import com.zoho.desk.asap.api.response.TicketComment
import com.zoho.desk.asap.common.R as AsapR
import com.zoho.desk.asap.common.utils.ZDPAttachmentUtil
import com.zoho.desk.asap.common.utils.ZDPortalAttachmentData
import com.zoho.desk.platform.binder.core.ZPlatformDiffUtil
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformNavigationData
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPAction
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPItem
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPNativeAction.ZPNativeActionType
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPSegment
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPSegmentType
import com.zoho.desk.platform.sdk.PortalScreens
import com.zoho.desk.platform.sdk.ZPlatformMainActivity
import com.zoho.desk.platform.sdk.data.ActionData
import com.zoho.desk.platform.sdk.ui.classic.ComponentListener
import com.zoho.desk.platform.sdk.ui.classic.PatternViewUtils
import com.zoho.desk.platform.sdk.ui.classic.PlatformProvider
import com.zoho.desk.platform.sdk.ui.classic.customviews.TextWidthLinearLayout
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter.BaseSegmentAdapter
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter.ListAdapterData
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter.SegmentAdapter
import com.zoho.desk.platform.sdk.ui.fragments.ClassicBottomSheetFragment
import com.zoho.desk.platform.sdk.ui.fragments.EditListFragment
import com.zoho.desk.platform.sdk.ui.fragments.ListScreenFragment
import com.zoho.desk.platform.sdk.v2.ui.fragment.PlatformScreenFragment
import com.zoho.desk.platform.sdk.v2.ui.fragment.ScreenFragment
import com.zoho.desk.platform.sdk.v2.ui.util.BottomSheetUtils
import com.zoho.desk.platform.sdk.view.R
import com.zoho.desk.platform.binder.core.action.ZPActionHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Base64
import java.util.zip.ZipFile
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** J24: the portal screens (the com.zoho files) from the portal that ZDPortalHome.show opens, then their rules. */
@RunWith(AndroidJUnit4::class)
class PortalJobsTest {
    /**
     * A plain activity that hosts the SDK calls and starts the portal; its started intent is read
     * in portal().
     */
    private lateinit var launcher: Activity
    /**
     * Kept so a test can pause and resume the portal activity; set by portal().
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<ZPlatformMainActivity>

    @Before
    fun setUp() {
        // Clears the in-memory store so tickets and comments from earlier tests do not show up.
        DeskStore.reset()
        launcher = Robolectric.buildActivity(Activity::class.java).setup().get()
        ZohoDeskPortalSDK.getInstance(launcher).initDesk(0L, "portal-test", ZohoDeskPortalSDK.DataCenter.EU)
        // JWT parts are base64url without padding, as the format requires.
        val enc = Base64.getUrlEncoder().withoutPadding()
        // Header HS256 and a payload with an email and an expiry one hour ahead, in seconds.
        val body = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." +
            enc.encodeToString(JSONObject().put("email", "player@example.com").put("exp", System.currentTimeMillis() / 1000 + 3600).toString().toByteArray())
        // The signature is HMAC-SHA256 over "header.payload" keyed with the store's JWT_SECRET, so
        // the store accepts the login.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(DeskStore.JWT_SECRET.toByteArray(), "HmacSHA256")) }
        ZohoDeskPortalSDK.getInstance(launcher).loginWithJWTToken(body + "." + enc.encodeToString(mac.doFinal(body.toByteArray())), object : ZDPortalCallback.SetUserCallback {
            override fun onUserSetSuccess() = Unit
            // Any login failure fails the setup at once.
            override fun onException(exception: ZDPortalException) = throw AssertionError(exception.errorMsg)
        })
        // Login completes asynchronously; idling lets its callback run before the test starts.
        idle()
    }

    /**
     * Advances the main looper 400 ms three times, 1.2 s in all; the repeated steps also run tasks
     * that earlier tasks post.
     */
    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)) }

    /**
     * Creates n tickets titled "Printer i jammed" with body "Ticket body i" for i from 1 to n, and
     * returns them in that order after idling.
     */
    private fun tickets(n: Int) = (1..n).map { DeskStore.createTicket("Printer $it jammed", "Ticket body $it") }.also { idle() }

    /** A comment on [ticketId] with uploaded files, through the desk API. */
    private fun comment(ticketId: String, text: String, vararg files: Pair<String, String>): TicketComment {
        // Collects the server ids of the uploaded files, in the order given.
        val ids = ArrayList<String>()
        files.forEach { (name, content) ->
            val f = File(launcher.cacheDir, name).apply { writeText(content) }
            ZDPortalTicketsAPI.uploadAttachment(object : ZDPortalCallback.UploadAttachmentCallback {
                override fun onAttachmentUploaded(response: ASAPAttachmentUploadResponse) { ids += response.id }
                override fun attachProgress(progress: Float) = Unit
                override fun onException(exception: ZDPortalException) = throw AssertionError(exception.errorMsg)
            }, f, null)
            // Idle after each upload so its callback has added the id before the next file or the
            // comment.
            idle()
        }
        ZDPortalTicketsAPI.addComment(object : ZDPortalCallback.TicketCommentCallback {
            override fun onTicketCommentAdded(comment: TicketComment) = Unit
            override fun onException(exception: ZDPortalException) = throw AssertionError(exception.errorMsg)
        }, ticketId, hashMapOf("content" to text, "attachmentIds" to ids), null, true)
        idle()
        // The store's last comment on the ticket is the one just added.
        return DeskStore.comments(ticketId).last()
    }

    /** The portal as the support desk opens it. */
    private fun portal(): ZPlatformMainActivity {
        // The show call starts the portal from the launcher; the test takes that intent and builds
        // the activity itself.
        ZDPortalHome.show(launcher)
        val intent = shadowOf(launcher).nextStartedActivity
        controller = Robolectric.buildActivity(ZPlatformMainActivity::class.java, intent).setup()
        return controller.get().also { idle() }
    }

    /**
     * The last fragment in the main container is the screen in front.
     */
    private fun top(a: ZPlatformMainActivity) = a.supportFragmentManager.fragments.last { it.id == R.id.z_platform_main_container }
    /**
     * Text of every visible TextView under v, depth first; a hidden view hides its whole subtree.
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }
    /**
     * Finds a view by its pattern key and throws if the key is not in the tree.
     */
    private fun key(root: View, key: String) = PatternViewUtils.findViewByKey(root as ViewGroup, key)!!
    /**
     * Idles before and after applying pending fragment transactions so a screen the click opens is
     * in place.
     */
    private fun click(a: ZPlatformMainActivity, root: View, key: String) { key(root, key).performClick(); idle(); a.supportFragmentManager.executePendingTransactions(); idle() }
    /**
     * Prefers the RecyclerView inside the list wrapper; otherwise it walks the tree one level at a
     * time and takes the first RecyclerView met, so the shallowest wins, and first() throws if
     * there is none.
     */
    private fun list(root: View) = root.findViewById<ViewGroup>(R.id.z_platform_list_wrapper)?.getChildAt(0) as? RecyclerView
        ?: (root as ViewGroup).let { g -> generateSequence(listOf<View>(g)) { l -> l.flatMap { (it as? ViewGroup)?.let { vg -> (0 until vg.childCount).map(vg::getChildAt) } ?: emptyList() }.ifEmpty { null } }.flatten().filterIsInstance<RecyclerView>().first() }

    /**
     * The row is the first list child whose visible text holds the subject; clicking its first
     * child opens the ticket, which becomes the screen in front.
     */
    private fun openTicket(a: ZPlatformMainActivity, subject: String): ScreenFragment {
        val row = (0 until list(top(a).requireView()).childCount).map { list(top(a).requireView()).getChildAt(it) }.first { subject in texts(it) }
        ((row as ViewGroup).getChildAt(0)).performClick(); idle()
        return top(a) as ScreenFragment
    }

    @Test
    fun listScreenPagesTicketsAndSearchSuggests() {
        // Seven tickets, so the list needs two pages of five.
        tickets(7)
        val a = portal()
        val screen = top(a) as ListScreenFragment
        assertEquals(listOf("My tickets", "New ticket"), texts(screen.topNavigationWrapper).filter { it.isNotEmpty() }.take(2))
        val rv = list(screen.requireView())
        // The first page holds 5 tickets; scrolling to the rows near its end loads the other 2, and an empty page ends paging.
        assertEquals(5, rv.adapter!!.itemCount)
        // Newest first: the last ticket made heads the list.
        assertEquals("Printer 7 jammed", texts(rv.getChildAt(0)).first())
        // Scrolling to the fifth row, the last of page one, loads the second page; loadMore stays
        // true until a page comes back empty.
        rv.scrollToPosition(4); idle()
        assertEquals(7, rv.adapter!!.itemCount)
        assertTrue((rv.adapter as BaseSegmentAdapter).loadMore)
        // At the seventh row the next page is empty, so paging stops.
        rv.scrollToPosition(6); idle()
        assertEquals(7, rv.adapter!!.itemCount)
        assertFalse((rv.adapter as BaseSegmentAdapter).loadMore)
        // Setting the list up again for the same view keeps its list view and its rows.
        ListScreenFragment.setupListView(screen)
        assertTrue(list(screen.requireView()) === rv)
        assertEquals(7, rv.adapter!!.itemCount)
        // The search field suggests the tickets whose subject holds the typed text.
        val field = screen.topNavigationWrapper.let { PatternViewUtils.findViewByKey(it, "searchText") } as AutoCompleteTextView
        // Matching ignores case: "printer 3" matches only "Printer 3 jammed", and "jammed" matches
        // all seven.
        field.adapter.let { it as android.widget.Filterable }.filter.filter("printer 3")
        idle()
        assertEquals(1, field.adapter.count)
        (field.adapter as android.widget.Filterable).filter.filter("jammed"); idle()
        assertEquals(7, field.adapter.count)
        // A row of the second page, bound again after paging, opens the ticket it shows.
        assertEquals(listOf("Printer 1 jammed", "Ticket body 1"), texts(openTicket(a, "Printer 1 jammed").topNavigationWrapper!!))
    }

    @Test
    fun ticketScreenShowsSegmentsAndSubmitFormCreatesTicket() {
        val t = tickets(1).single()
        // One comment with one file gives the "1 attachment(s)" line checked below.
        comment(t.id, "Still jammed", "log.txt" to "paper error")
        val a = portal()
        // The home widget counts one ticket.
        assertEquals(listOf("1 ticket(s)"), texts(a.findViewById(R.id.z_platform_widget_container)))
        val screen = openTicket(a, "Printer 1 jammed")
        assertEquals(listOf("Printer 1 jammed", "Ticket body 1"), texts(screen.topNavigationWrapper!!))
        assertEquals(listOf("Still jammed", "1 attachment(s)"), texts(screen.containerWrapper!!))
        assertEquals(listOf("Attachments", "Reply", "More"), texts(screen.bottomNavigationWrapper!!))
        // Back to the list, then the form: the new ticket is stored and the list and the widget show it.
        a.onBackPressed(); idle()
        // The new-ticket action sits in the list's top navigation; submitting the form returns to
        // the list.
        click(a, (top(a) as ListScreenFragment).topNavigationWrapper, "newTicket")
        val form = top(a) as ScreenFragment
        (key(form.requireView(), "subject") as EditText).setText("Crash on start")
        (key(form.requireView(), "description") as EditText).setText("It closes")
        click(a, form.requireView(), "submit")
        // The store's last ticket is the one just submitted.
        assertEquals("Crash on start", DeskStore.tickets().last().subject)
        assertTrue(top(a) is ListScreenFragment)
        // The list puts the new ticket first.
        assertEquals("Crash on start", texts(list(top(a).requireView()).getChildAt(0)).first())
        // The portal resuming reaches the widget's binder as a system action, and the widget redraws.
        controller.pause().resume(); idle()
        assertEquals(listOf("2 ticket(s)"), texts(a.findViewById(R.id.z_platform_widget_container)))
        // The widget's view made again draws again, and what its binder posts reaches it once.
        val widget = a.widget()!!
        // Detaching and attaching destroys and rebuilds the widget's view while the fragment and
        // its view model stay.
        a.supportFragmentManager.beginTransaction().detach(widget).commitNow()
        a.supportFragmentManager.beginTransaction().attach(widget).commitNow(); idle()
        assertEquals(listOf("2 ticket(s)"), texts(a.findViewById(R.id.z_platform_widget_container)))
        val toasts = ShadowToast.shownToastCount()
        // A toast posted through the widget's screen handler is shown exactly once, not once for
        // each view made.
        widget.viewModel.screenHandler.post("toast", "Synced"); idle()
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
    }

    @Test
    fun sameScreensOpenedAgainServeTheirOwnTicket() {
        val (t1, t2) = tickets(2)
        val a = portal()
        // Opens a ticket, checks its subject, sends a reply from the reply screen and goes back to
        // the list.
        fun reply(subject: String, text: String) {
            val ticket = openTicket(a, subject)
            assertEquals(subject, texts(ticket.topNavigationWrapper!!).first())
            click(a, ticket.bottomNavigationWrapper!!, "reply")
            val reply = top(a) as EditListFragment
            (key(reply.headerWrapper, "message") as EditText).setText(text)
            click(a, reply.topNavigationWrapper, "send")
            a.onBackPressed(); idle()
        }
        reply("Printer 1 jammed", "First")
        reply("Printer 2 jammed", "Second")
        // Each ticket holds only its own reply, so the second reply screen did not keep the first
        // ticket.
        assertEquals(listOf("First"), DeskStore.comments(t1.id).map { it.content })
        assertEquals(listOf("Second"), DeskStore.comments(t2.id).map { it.content })
    }

    @Test
    fun actionsSheetOpensCollapsedTogglesAndSharesNatively() {
        tickets(1)
        val a = portal()
        val ticket = openTicket(a, "Printer 1 jammed")
        click(a, ticket.bottomNavigationWrapper!!, "actions")
        val sheet = top(a) as ScreenFragment
        // The actions screen is a ScreenFragment that declares itself a bottom sheet.
        assertTrue(sheet.screenUIDataProviderLazy.value.isBottomSheet)
        // A half-expandable sheet rests collapsed with an automatic peek height; the detent action expands it and back.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.bottomSheetBehavior!!.state)
        assertEquals(BottomSheetBehavior.PEEK_HEIGHT_AUTO, sheet.bottomSheetBehavior!!.peekHeight)
        // A detent action with a no-op handler; each handleUiAction call flips the sheet between
        // collapsed and expanded.
        val toggle = ActionData(ZPAction("detent", definedAction = ZPAction.ZPDefinedAction.detentState), ZPActionHandler(null) {}, null)
        ScreenFragment.handleUiAction(sheet, toggle); idle()
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.bottomSheetBehavior!!.state)
        ScreenFragment.handleUiAction(sheet, toggle); idle()
        // The second read goes through BottomSheetUtils so its state helper is checked against the
        // same state.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, with(BottomSheetUtils) { sheet.getSheetState() })
        // Share: a chooser around ACTION_SEND with the ticket's text.
        val rows = list(sheet.requireView())
        (rows.getChildAt(0) as ViewGroup).getChildAt(0).performClick(); idle()
        // Sharing starts a chooser for a result; the SEND intent is its EXTRA_INTENT.
        val chooser = shadowOf(a).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION") val inner = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, inner.action)
        assertEquals("text/plain", inner.type)
        @Suppress("DEPRECATION") val stream = inner.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream points at a file whose text is built from the ticket's subject and body.
        assertEquals("Ticket #1: Printer 1 jammed\nTicket body 1", File(stream.path!!).readText())
        // A share marked as a view opens the file with its type.
        PortalScreens.native(a, ZPNativeActionType.share, ZPlatformNavigationData.IntentData(isActionView = true, nativeActionFileURI = stream, nativeActionFileType = "text/plain"))
        @Suppress("DEPRECATION") val view = shadowOf(a).nextStartedActivityForResult.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(Intent.ACTION_VIEW, stream, "text/plain"), listOf(view.action, view.data, view.type))
        // Back closes the sheet first (hidden), and the ticket is in front again.
        a.onBackPressed(); idle()
        // Same instance: the ticket screen was kept under the sheet rather than made again.
        assertTrue(top(a) === ticket)
    }

    @Test
    fun attachmentsSheetDownloadsOneAndAll() {
        val t = tickets(1).single()
        // Two files in one comment fill two rows of the attachments sheet.
        comment(t.id, "Logs", "log.txt" to "paper error", "shot.png" to "PNG")
        val a = portal()
        click(a, openTicket(a, "Printer 1 jammed").bottomNavigationWrapper!!, "attachments")
        val sheet = top(a) as ClassicBottomSheetFragment
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.bottomSheetBehavior!!.state)
        assertEquals(listOf("Attachments", "Download all"), texts(sheet.topNavigationWrapper).filter { it.isNotEmpty() })
        val rows = list(sheet.listWrapper)
        assertEquals(2, rows.adapter!!.itemCount)
        val first = rows.getChildAt(0)
        // The size 11 B is the 11 bytes of "paper error".
        assertTrue(texts(first).containsAll(listOf("log.txt", "11 B")))
        assertNotNull((key(first, "zpAttachmentImage") as ImageView).drawable)
        // The tick shows only once the file has been downloaded.
        assertEquals(View.GONE, key(first, "zpTickIcon").visibility)
        // Downloading one file saves it under the path the file handler gives for its id and name.
        key(first, "zpdownloadicon").performClick(); idle()
        val util = ZDPAttachmentUtil.getInstance(a)
        val id = DeskStore.comments(t.id).last().attachments.first().id
        assertEquals("paper error", File(util.deskFileHandler.getFilePath(id, "log.txt")).readText())
        // The row is looked up again after the download; its tick is now visible.
        assertEquals(View.VISIBLE, key(list(sheet.listWrapper).getChildAt(0), "zpTickIcon").visibility)
        // Download all zips both files into ticket_<id>.zip in the cache directory.
        click(a, sheet.topNavigationWrapper, "zpAttachmentDownloadLabel")
        ZipFile(File(a.cacheDir, "ticket_${t.id}.zip")).use { zip -> assertEquals(2, zip.size()) }
        // A dragged sheet stays shown.
        sheet.bottomSheetCallback.onStateChanged(sheet.bottomSheetContainerLayout, BottomSheetBehavior.STATE_DRAGGING)
        assertEquals(View.VISIBLE, sheet.bottomSheetContainerLayout.visibility)
        // A segment with two patterns of its own gets a full and a peek navigation from them.
        var plain = 0
        // The segment's two items become the full and peek navigation, so the plain callback stays
        // uncalled.
        sheet.renderTopNavigation(ZPSegment(ZPSegmentType.search, listOf(ZPItem("full"), ZPItem("peek"))), { it }, { plain++ })
        assertEquals(0, plain)
        assertTrue(sheet.peekTopNavigation!!.parent === sheet.topNavigationWrapper)
    }

    @Test
    fun replyEditListPicksRemovesAndSendsFiles() {
        val t = tickets(1).single()
        val a = portal()
        click(a, openTicket(a, "Printer 1 jammed").bottomNavigationWrapper!!, "reply")
        val reply = top(a) as EditListFragment
        // Picks one file: the add-file action starts a chooser around GET_CONTENT, and the result
        // hands back a file URI in the cache.
        fun pick(name: String) {
            click(a, reply.topNavigationWrapper, "addFile")
            val started = shadowOf(a).nextStartedActivityForResult
            @Suppress("DEPRECATION") assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
            val file = File(a.cacheDir, name).apply { writeText("save $name") }
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))); idle()
        }
        pick("a.sav"); pick("b.sav")
        val rows = list(reply.listWrapper)
        // Two picks give two rows.
        assertEquals(2, rows.adapter!!.itemCount)
        // The row's swipe action "remove" drops it from the reply.
        rows.getChildAt(0).findViewWithTag<View>("remove").performClick(); idle()
        assertEquals(1, rows.adapter!!.itemCount)
        (key(reply.headerWrapper, "message") as EditText).setText("Here is my save")
        click(a, reply.topNavigationWrapper, "send")
        // Sending stores one comment with the message and only the remaining file, then returns to
        // the ticket screen.
        val sent = DeskStore.comments(t.id).single()
        assertEquals("Here is my save", sent.content)
        assertEquals(listOf("b.sav"), sent.attachments.map { it.name })
        assertTrue(top(a) is ScreenFragment)
    }

    @Test
    fun removingARowBehindAHeaderNotifiesItsOwnPosition() {
        val item = ZPSegment(ZPSegmentType.listItem, listOf(ZPItem("row")))
        // Listener and provider do nothing; the adapter only needs them to exist here.
        val data = ListAdapterData(Any(), Any(), Any(), ComponentListener("s", null, PlatformProvider { _, _ -> null }, { _, _, _ -> }), null, 0, null)
        val adapter = SegmentAdapter(ZPSegment(ZPSegmentType.listHeader, listOf(ZPItem("head"))), item, null, data)
        adapter.items.addAll((1..3).map { ZPlatformContentPatternData("r$it", null, "row") })
        // Marks the header row as present, so each item sits one position below its index.
        adapter.headerAdded = true
        val removed = ArrayList<Int>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { removed += positionStart }
        })
        // First path: no diffUtil set.
        adapter.removeItem(ZPlatformContentPatternData("r2"))
        // Second path: items match when their uniqueId is equal.
        adapter.diffUtil = object : ZPlatformDiffUtil {
            override fun areItemsTheSame(old: Any?, new: Any?) = (old as ZPlatformContentPatternData).uniqueId == (new as ZPlatformContentPatternData).uniqueId
        }
        // After r2 is gone the items are r1 and r3, so r3 is also at index 1, adapter position 2.
        adapter.removeItem(ZPlatformContentPatternData("r3"))
        // Item 1 (r2) is adapter position 2 and item 1 (r3) is position 2 again, on both paths.
        assertEquals(listOf(2, 2), removed)
        // One row left plus the header counts as 2.
        assertEquals(2, adapter.itemCount)
    }

    @Test
    fun weightedTextsShareOnlyTheFreeWidth() {
        // Four weighted texts of 10, 110, 300 and 300 px in 400 px: what the two short ones leave goes to the other two.
        val row = TextWidthLinearLayout(launcher)
        // Left padding gives each text its width; every child gets weight 1.
        val views = listOf(10, 110, 300, 300).mapIndexed { i, w -> TextView(launcher).apply { setPadding(w, 0, 0, 0) }.also { row.addView(it); row.setChildWeight(i, true, 1) } }
        row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        // The short texts keep 10 and 110; the remaining 400 − 10 − 110 = 280 is split into 140
        // for each long one, which caps them through maxWidth.
        assertEquals(listOf(10, 110, 140, 140), views.map { it.maxWidth })
    }

    @Test
    fun attachmentIconsUrlsAndDownloadFailures() {
        val util = ZDPAttachmentUtil.getInstance(launcher)
        // Extension matching ignores case.
        assertEquals(AsapR.drawable.zdp_ic_attachment_type_pdf, util.getAttachmentResource("Report.PDF"))
        // Only the last extension counts, and zip maps to the rar icon.
        assertEquals(AsapR.drawable.zdp_ic_attachment_type_rar, util.getAttachmentResource("a.tar.zip"))
        // A trailing dot or an empty name has no extension and gets the unknown icon.
        assertEquals(AsapR.drawable.zdp_ic_attachment_type_unknown, util.getAttachmentResource("noext."))
        assertEquals(AsapR.drawable.zdp_ic_attachment_type_unknown, util.getAttachmentResource(""))
        fun data(type: Int, id2: String?) = ZDPortalAttachmentData().apply { attachment = ASAPAttachment("C", "x.png", 3); attachId = "A"; attachId2 = id2; this.type = type }
        // Type 4 builds a ticket thread URL: attachId is the ticket, attachId2 the thread, and the
        // attachment id comes last.
        assertEquals("${DeskStore.domain}portal/api/tickets/A/threads/B/attachments/C/content", util.getAttachmentImgURL(data(4, "B")))
        // Type 1 builds an article URL with attachId2 as the locale.
        assertEquals("${DeskStore.domain}portal/api/kbArticles/A/locale/en/attachments/C/content", util.getAttachmentImgURL(data(1, "en")))
        // Type 9 yields an empty string.
        assertEquals("", util.getAttachmentImgURL(data(9, null)))
        // A download-all where one file is not on the server: failure once, the group still ends, no success.
        val t = tickets(1).single()
        val c = comment(t.id, "one", "ok.txt" to "fine")
        // Type 5 data for the stored comment's files, unwrapped from their list items.
        val good = util.getAttachmentsData(c.attachments, t.id, c.id, 5).map { (it.data as com.zoho.desk.asap.common.utils.ZDPAttachmentListData).attachmentData!! }
        // An attachment id the server does not have.
        val missing = ZDPortalAttachmentData().apply { attachment = ASAPAttachment("999", "gone.txt", 1); attachId = t.id; attachId2 = c.id; type = 5 }
        var fails = 0; var ok = 0
        // Success and failure callbacks are only counted.
        util.downloadAll(ArrayList(good + missing), Uri.fromFile(File(launcher.cacheDir, "all.zip")), { ok++ }, { fails++ })
        idle()
        // One failure for the missing file, and no success, since one file failed.
        assertEquals(1, fails); assertEquals(0, ok)
        // The file that exists is still downloaded.
        assertTrue(File(util.deskFileHandler.getFilePath(c.attachments[0].id, "ok.txt")).exists())
    }
}
