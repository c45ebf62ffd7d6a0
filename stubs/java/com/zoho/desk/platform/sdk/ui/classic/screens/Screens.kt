// Stand-in for the support SDK's classic screen renderers (com.zoho.desk.platform.sdk.ui.classic.screens): each segment's
// pattern rendered into its wrapper and filled by the screen's binder; list layout and the edit-list controller.
package com.zoho.desk.platform.sdk.ui.classic.screens

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.platform.binder.core.ZPlatformDiffUtil
import com.zoho.desk.platform.binder.core.ZPlatformListDataBridge
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.binder.core.util.ZPBaseBinder
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPSegment
import com.zoho.desk.platform.sdk.navigation.data.ItemViewTag
import com.zoho.desk.platform.sdk.ui.classic.ComponentListener
import com.zoho.desk.platform.sdk.ui.classic.ItemStyleUtils.applyStyle
import com.zoho.desk.platform.sdk.ui.classic.PatternViewUtils
import com.zoho.desk.platform.sdk.ui.classic.ViewDataSource
import com.zoho.desk.platform.sdk.ui.classic.autocomplete.adapter.AutoSuggestionPopUpAdapter
import com.zoho.desk.platform.sdk.ui.classic.customviews.PatternContainerLayout
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter.ListAdapterData as RowsData
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter.ItemComponentListener
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter.ItemsFetcher
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter.RowBinder
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter.SegmentAdapter
import com.zoho.desk.platform.sdk.ui.fragments.ClassicBottomSheetFragment

/** Where a search field gets its suggestions. */
interface SearchSource { val bridge: ZPlatformListDataBridge?; val diffUtil: ZPlatformDiffUtil? }

object ScreenRenderer {
    private fun render(wrapper: ViewGroup, segment: ZPSegment, key: String, source: ViewDataSource?, cl: ComponentListener) {
        wrapper.removeAllViews()
        PatternViewUtils.pattern(segment, null)?.let { PatternViewUtils.render(wrapper, it, key, source, cl) }
        wrapper.applyStyle(cl, segment.style)
    }

    fun renderContainer(wrapper: ViewGroup, segment: ZPSegment, cl: ComponentListener) = applyBackground(wrapper, segment, cl)
    fun setupNativeToolbar(fragment: Fragment, toolbar: Toolbar?, container: ViewGroup?) {
        toolbar?.visibility = View.VISIBLE
        toolbar?.title = fragment.arguments?.getString("Z_PLATFORM_SCREEN_R_UID")
    }
    fun renderNavigation(wrapper: ViewGroup, segment: ZPSegment, source: ViewDataSource, cl: ComponentListener) = render(wrapper, segment, segment.segmentType.name, source, cl)
    fun renderSegment(wrapper: ViewGroup, segment: ZPSegment, source: ViewDataSource, cl: ComponentListener) = render(wrapper, segment, segment.segmentType.name, source, cl)
    fun renderHeader(wrapper: ViewGroup, segment: ZPSegment, source: ViewDataSource, cl: ComponentListener) = render(wrapper, segment, segment.segmentType.name, source, cl)
    fun renderHeader(wrapper: ViewGroup, key: String, segment: ZPSegment, source: ViewDataSource, cl: ComponentListener, extra: Any?) = render(wrapper, segment, key, source, cl)
    fun renderItemsSegment(wrapper: ViewGroup, key: String, segment: ZPSegment, source: ViewDataSource, cl: ComponentListener, extra: Any?) = render(wrapper, segment, key, source, cl)
    fun renderBottom(wrapper: ViewGroup, segment: ZPSegment, source: ViewDataSource, cl: ComponentListener) = render(wrapper, segment, segment.segmentType.name, source, cl)

    /** The search pattern; its input item becomes a field that suggests from the source's list. */
    fun renderSearch(wrapper: ViewGroup, key: String, segment: ZPSegment, source: SearchSource, cl: ComponentListener, extra: Any?) {
        (0 until wrapper.childCount).map(wrapper::getChildAt).filterIsInstance<AutoCompleteTextView>().forEach(wrapper::removeView)
        val pattern = segment.patternsList.firstOrNull() ?: return
        val row = segment.patternsList.getOrNull(1) ?: pattern
        val field = AutoCompleteTextView(wrapper.context).apply {
            tag = ItemViewTag(pattern.key, key, cl)
            threshold = 1
            source.bridge?.let { setAdapter(AutoSuggestionPopUpAdapter(context, row, it, source.diffUtil, cl)) }
        }
        wrapper.addView(field)
    }
    fun findSearchField(wrapper: ViewGroup): EditText? = findEditText(wrapper)
    fun findEditText(wrapper: ViewGroup): EditText? {
        for (i in 0 until wrapper.childCount) {
            val child = wrapper.getChildAt(i)
            if (child is EditText) return child
            if (child is ViewGroup) findEditText(child)?.let { return it }
        }
        return null
    }
    fun updateNativeToolbar(fragment: Fragment, toolbar: Toolbar?, list: List<*>) {
        list.filterIsInstance<ZPlatformViewData>().firstOrNull { it.data != null }?.let { toolbar?.title = it.data }
    }
    fun applyBackground(wrapper: ViewGroup, segment: ZPSegment, cl: ComponentListener) = wrapper.applyStyle(cl, segment.style)
    fun applySegment(wrapper: ViewGroup, segment: ZPSegment, cl: ComponentListener) = applyBackground(wrapper, segment, cl)
}

object ScreenViews {
    fun createContainer(context: Context) = PatternContainerLayout(context)
    fun renderSectionHeader(parent: PatternContainerLayout, segment: ZPSegment?, source: ViewDataSource, cl: ComponentListener) {
        parent.removeAllViews()
        PatternViewUtils.pattern(segment, null)?.let { PatternViewUtils.render(parent, it, "section", source, cl) }
    }
    fun renderSegment(container: ViewGroup, segment: ZPSegment, data: ZPlatformContentPatternData, source: ViewDataSource, cl: ComponentListener) {
        val pattern = PatternViewUtils.pattern(segment, data.patternKey) ?: return
        // A list row's views report to the row (its data), not only to the screen.
        val rowListener = (source as? ItemsFetcher)?.let { cl.copy(itemListener = ItemComponentListener(it.adapter, it.data)) } ?: cl
        container.tag = ItemViewTag("${data.patternKey}ZPlatformStaticItemHolder", data.uniqueId, rowListener)
        PatternViewUtils.render(container, pattern, data.uniqueId, source, rowListener)
    }
}

object ListLayoutFactory {
    fun create(data: RowsData, context: Context, state: Bundle?) = LinearLayoutManager(context).apply {
        @Suppress("DEPRECATION")
        state?.getParcelable<Parcelable>("RECYCLER_VIEW_STATE")?.let { onRestoreInstanceState(it) }
    }
    /** A sheet's resting state asked for by its arguments (none: the detent decides). */
    internal fun defaultState(fragment: ClassicBottomSheetFragment): Int? = fragment.screenArgs?.getInt("Z_PLATFORM_SHEET_STATE", 0)?.takeIf { it > 0 }
}

/** Row callbacks of an edit list: click selects, long click selects, swipe removes. */
class ListAdapterData(val click: Any, val longClick: Any, val swipe: Any, val componentListener: ComponentListener)

class EditListController(container: FrameLayout, itemSegment: ZPSegment, footerSegment: ZPSegment?, data: ListAdapterData) {
    private val rows = RowsData(RowBinder { d, i -> (data.componentListener.dataProvider as? ZPBaseBinder)?.bindItems(d, i) }, data.click, data.swipe,
        data.componentListener, null, 0, itemSegment.style.listStyle)
    internal val adapter = SegmentAdapter(null, itemSegment, footerSegment, rows)
    init {
        container.removeAllViews()
        container.addView(RecyclerView(container.context).also { it.layoutManager = LinearLayoutManager(container.context); it.adapter = adapter })
    }
    fun setItems(list: List<ZPlatformContentPatternData>) {
        adapter.items.clear(); adapter.items.addAll(list); adapter.notifyDataSetChanged()
    }
    fun remove(data: ZPlatformContentPatternData) = adapter.removeItem(data)
}

class TopNavigationDataProvider(private val items: ArrayList<Any?>) : ViewDataSource {
    override fun fill(items: ArrayList<ZPlatformViewData>) = this.items.filterIsInstance<ZPlatformViewData>()
}

class PeekTopNavigationDataProvider(private val items: ArrayList<Any?>) : ViewDataSource {
    override fun fill(items: ArrayList<ZPlatformViewData>) = this.items.filterIsInstance<ZPlatformViewData>()
}
