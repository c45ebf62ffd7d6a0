// Stand-in for the support SDK's per-screen helpers (com.zoho.desk.platform.sdk.ui.fragments): observers, list row
// callbacks, data sources and factories of the classic list, bottom sheet and edit-list screens.
package com.zoho.desk.platform.sdk.ui.fragments

import android.widget.FrameLayout
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zoho.desk.platform.binder.core.ZPlatformDiffUtil
import com.zoho.desk.platform.binder.core.ZPlatformEditListDataBridge
import com.zoho.desk.platform.binder.core.ZPlatformListDataBridge
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.binder.core.util.ZPBaseBinder
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPSegment
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPSegmentType
import com.zoho.desk.platform.sdk.ui.classic.PatternViewUtils
import com.zoho.desk.platform.sdk.ui.classic.ViewDataSource
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter.BaseSegmentAdapter
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter.RowBinder
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter.RowRemover
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter.RowSelector
import com.zoho.desk.platform.sdk.ui.classic.screens.ScreenRenderer
import com.zoho.desk.platform.sdk.ui.classic.screens.SearchSource
import com.zoho.desk.platform.sdk.ui.viewmodel.EditListViewModel
import com.zoho.desk.platform.sdk.ui.viewmodel.ListDataCallback
import com.zoho.desk.platform.sdk.ui.viewmodel.ListDataErrorCallback
import com.zoho.desk.platform.sdk.ui.viewmodel.ListDataLoadCallback
import com.zoho.desk.platform.sdk.ui.viewmodel.ListDataRequest
import com.zoho.desk.platform.sdk.ui.viewmodel.PagedListViewModel

internal open class FragmentObserver(private val block: (Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(value: Any?) = block(value)
}

/** Binds a segment's views through a binder, keyed by the segment type. */
internal open class SegmentSource(private val binder: () -> Any?, private val data: ZPlatformContentPatternData) : ViewDataSource {
    override fun fill(items: ArrayList<ZPlatformViewData>) = (binder() as? ZPBaseBinder)?.bindItems(data, items) ?: items
}
private fun key(type: ZPSegmentType) = ZPlatformContentPatternData(type.name)

/** Shows the list's rows: builds the list view once per view, then replaces the rows. */
private fun showRows(wrapper: FrameLayout, rows: MutableList<Any?>, list: List<*>?, vm: PagedListViewModel, build: () -> Unit) {
    if (wrapper.childCount == 0) build()
    rows.clear()
    list?.let { rows.addAll(it) }
    val adapter = (wrapper.getChildAt(0) as? RecyclerView)?.adapter as? BaseSegmentAdapter
    adapter?.loadMore = vm.hasMore
    adapter?.notifyDataSetChanged()
}

internal class ListDataObserver private constructor(block: (Any?) -> Unit) : FragmentObserver(block) {
    constructor(f: ListScreenFragment) : this({ showRows(f.listWrapper, f.adapterData.items, it as? List<*>, f.viewModel) { ListScreenFragment.setupListView(f) } })
    constructor(f: ClassicBottomSheetFragment) : this({ showRows(f.listWrapper, f.adapterData.items, it as? List<*>, f.viewModel) { f.setupList() } })
    @Suppress("UNCHECKED_CAST")
    constructor(f: EditListFragment) : this({ f.listController.setItems((it as? List<ZPlatformContentPatternData>).orEmpty()) })
}
internal class ListErrorObserver(f: BaseScreenFragment2) : FragmentObserver({ f.showMessage(it as? String) })
internal class HeaderDataObserver private constructor(block: (Any?) -> Unit) : FragmentObserver(block) {
    @Suppress("UNCHECKED_CAST")
    constructor(f: ClassicBottomSheetFragment) : this({ f.renderSegmentData(ZPSegmentType.listHeader, (it as? List<CardDataContainer>).orEmpty()) })
    constructor(f: EditListFragment) : this({ PatternViewUtils.updateViewData(f.headerWrapper, viewDataList = (it as? List<*>).orEmpty()) })
}

// List screen
internal class HideToolbarCondition(private val f: ListScreenFragment) : () -> Boolean {
    override fun invoke() = f.topNavigationSegment?.configuration?.isNative != true
}
internal class ListViewModelFactoryProducer(f: ListScreenFragment) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = ViewModelProvider.NewInstanceFactory()
}
internal class ListDataClickListener(private val f: ListScreenFragment) : RowSelector {
    override fun select(data: ZPlatformContentPatternData, actionKey: String, inputs: Map<String, String>) { f.viewModel.listDataBridge?.onAction(actionKey, data) }
}
internal class ListDataBindListener(private val f: ListScreenFragment) : RowBinder {
    override fun bind(data: ZPlatformContentPatternData, items: ArrayList<ZPlatformViewData>) = f.viewModel.bindItems(data, items)
}
internal class ListDataRetryListener(private val f: ListScreenFragment)
internal class ListLoadMoreListener(private val f: ListScreenFragment) : () -> Unit {
    override fun invoke() = f.viewModel.getZPlatformListData(ListDataLoadCallback(f.viewModel, true), ListDataErrorCallback(f.viewModel, true), null, true)
}
internal class ListLoadingObserver(f: ListScreenFragment) : FragmentObserver({ f.setProgressVisible(it == true) })
internal class ListEmptyObserver(f: ListScreenFragment) : FragmentObserver({ if (it == true) f.showMessage("Nothing here yet") })
internal class ListHeaderObserver(f: ListScreenFragment) : FragmentObserver({ f.updateSegment(ZPSegmentType.listHeader, (it as? List<*>).orEmpty()) })
internal class ListDataCountObserver(f: ListScreenFragment) : FragmentObserver({})
internal class ErrorObserver(f: ListScreenFragment) : FragmentObserver({ f.showMessage(it as? String) })
internal class ProgressObserver(f: ListScreenFragment) : FragmentObserver({ f.setProgressVisible(it == true) })
internal class ScrollObserver(f: ListScreenFragment) : FragmentObserver({ (it as? String)?.let { key -> f.performComponentAction(key) } })
internal class EmptyObserver(f: ListScreenFragment) : FragmentObserver({})
internal class ListItemsCallback(private val list: List<ZPlatformViewData>) : ViewDataSource {
    override fun fill(items: ArrayList<ZPlatformViewData>) = list
}
internal class TopNavigationCallback(f: ListScreenFragment) : SegmentSource({ f.viewModel.listDataBridge }, key(ZPSegmentType.topNavigationBar))
internal class BottomNavigationCallback(f: ListScreenFragment) : SegmentSource({ f.viewModel.listDataBridge }, key(ZPSegmentType.bottomNavigationBar))
internal class CollapsingHeaderCallback(f: ListScreenFragment, data: ZPlatformContentPatternData, segment: ZPSegment) : SegmentSource({ f.viewModel.listDataBridge }, data)
internal class FloatingHeaderCallback(f: ListScreenFragment, data: ZPlatformContentPatternData, segment: ZPSegment) : SegmentSource({ f.viewModel.listDataBridge }, data)
internal class SearchItemsProvider(private val f: ListScreenFragment) : SearchSource {
    override val bridge: ZPlatformListDataBridge? get() = f.viewModel.listDataBridge
    override val diffUtil: ZPlatformDiffUtil? get() = f.viewModel.diffUtil
}
internal class ListItemBindingCallback(val f: ListScreenFragment)

// Classic bottom sheet
internal class BottomSheetCallbackImpl(private val f: ClassicBottomSheetFragment) : BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: android.view.View, newState: Int) = f.handleSheetState(newState)
    override fun onSlide(bottomSheet: android.view.View, slideOffset: Float) = f.onSheetSlide(slideOffset)
}
internal class ViewModelFactoryProducer(f: ClassicBottomSheetFragment) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = ViewModelProvider.NewInstanceFactory()
}
internal class ViewActionsBridge(val f: ClassicBottomSheetFragment)
internal open class NavigationItems(private val f: ClassicBottomSheetFragment, private val type: ZPSegmentType) : (ArrayList<Any?>) -> ArrayList<Any?>? {
    override fun invoke(views: ArrayList<Any?>): ArrayList<Any?>? {
        val items = ArrayList(views.filterIsInstance<ZPlatformViewData>())
        return ArrayList<Any?>(f.viewModel.bottomSheetDataBridge?.bindItems(key(type), items) ?: items)
    }
}
internal class TopNavigationItems(f: ClassicBottomSheetFragment) : NavigationItems(f, ZPSegmentType.topNavigationBar)
internal class SearchItems(f: ClassicBottomSheetFragment) : NavigationItems(f, ZPSegmentType.search)
internal class TopNavigationRenderer(private val segment: ZPSegment, private val f: ClassicBottomSheetFragment) : (FrameLayout) -> Unit {
    override fun invoke(frame: FrameLayout) = ScreenRenderer.renderSegment(frame, segment, HeaderItems(f, ZPSegmentType.topNavigationBar), f.componentListener)
}
internal class SearchRenderer(private val segment: ZPSegment, private val f: ClassicBottomSheetFragment) : (FrameLayout) -> Unit {
    override fun invoke(frame: FrameLayout) = ScreenRenderer.renderSearch(frame, "search", segment, object : SearchSource {
        override val bridge get() = f.viewModel.bottomSheetDataBridge
        override val diffUtil get() = f.viewModel.diffUtil
    }, f.componentListener, null)
}
internal class HeaderItems(f: ClassicBottomSheetFragment, type: ZPSegmentType = ZPSegmentType.listHeader) : SegmentSource({ f.viewModel.bottomSheetDataBridge }, key(type))
internal class BottomItems(f: ClassicBottomSheetFragment) : SegmentSource({ f.viewModel.bottomSheetDataBridge }, key(ZPSegmentType.bottomNavigationBar))
internal class LoadMoreObserver(private val f: ClassicBottomSheetFragment) : () -> Unit {
    override fun invoke() = f.viewModel.getZPlatformListData(ListDataRequest(f.viewModel, true), ListDataCallback(f.viewModel, true), true)
}
internal class ListItemBinder(private val f: ClassicBottomSheetFragment) : RowBinder {
    override fun bind(data: ZPlatformContentPatternData, items: ArrayList<ZPlatformViewData>) = f.viewModel.bindItems(data, items)
}
internal class ListItemSelector(private val f: ClassicBottomSheetFragment) : RowSelector {
    override fun select(data: ZPlatformContentPatternData, actionKey: String, inputs: Map<String, String>) { f.viewModel.bottomSheetDataBridge?.onAction(actionKey, data) }
}
internal class ListItemRemover(private val f: ClassicBottomSheetFragment) : RowRemover {
    override fun remove(data: ZPlatformContentPatternData) { f.listAdapter?.removeItem(data) }
}
internal class TopNavigationObserver(f: ClassicBottomSheetFragment) : FragmentObserver({ @Suppress("UNCHECKED_CAST") f.renderSegmentData(ZPSegmentType.topNavigationBar, (it as? List<CardDataContainer>).orEmpty()) })
internal class BottomNavigationObserver(f: ClassicBottomSheetFragment) : FragmentObserver({ @Suppress("UNCHECKED_CAST") f.renderSegmentData(ZPSegmentType.bottomNavigationBar, (it as? List<CardDataContainer>).orEmpty()) })
internal class SheetStateObserver(f: ClassicBottomSheetFragment) : FragmentObserver({})
internal class PeekObserver(f: ClassicBottomSheetFragment) : FragmentObserver({})
internal class FocusObserver(f: ClassicBottomSheetFragment) : FragmentObserver({ (it as? String)?.let { key -> f.focusOnKey(key) } })
internal class ErrorDataObserver(f: ClassicBottomSheetFragment) : FragmentObserver({ f.showMessage(it as? String) })
internal class MessageObserver(f: ClassicBottomSheetFragment) : FragmentObserver({ (it as? String)?.let { m -> Toast.makeText(f.requireContext(), m, Toast.LENGTH_SHORT).show() } })
internal class DismissObserver(f: ClassicBottomSheetFragment) : FragmentObserver({ if (it == true) f.dismissSheet(true) })
internal class RefreshObserver(f: ClassicBottomSheetFragment) : FragmentObserver({ if (it == true) f.renderSegment(ZPSegmentType.listItem) })
internal class ExpandedObserver(f: ClassicBottomSheetFragment) : FragmentObserver({})

// Edit list
internal class ViewModelInitializer(private val f: EditListFragment) : (EditListViewModel) -> Unit {
    override fun invoke(vm: EditListViewModel) = Unit
}
internal class AdapterItemClickListener(private val f: EditListFragment) : RowSelector {
    override fun select(data: ZPlatformContentPatternData, actionKey: String, inputs: Map<String, String>) { f.viewModel.editListDataBridge?.onAction(actionKey, data) }
}
internal class AdapterItemLongClickListener(private val f: EditListFragment)
/** Swiped away: the row leaves the list and the binder is told. */
internal class AdapterItemSwipeListener(private val f: EditListFragment) : RowRemover {
    override fun remove(data: ZPlatformContentPatternData) {
        f.listController.remove(data)
        f.viewModel.removeItem(data)
        (f.viewModel.editListDataBridge as? ZPlatformEditListDataBridge)?.onItemRemoved(data)
    }
}
internal class ListStateObserver(f: EditListFragment) : FragmentObserver({})
internal class BottomDataObserver(f: EditListFragment) : FragmentObserver({ f.updateSegmentData(ZPSegmentType.bottomNavigationBar, (it as? List<*>).orEmpty()) })
internal class ProgressObserver2(f: EditListFragment) : FragmentObserver({ f.setProgressVisible(it == true) })
internal class ViewModelFlagObserver(f: EditListFragment) : FragmentObserver({})
internal class ToolbarCondition(private val f: EditListFragment) : () -> Boolean {
    override fun invoke() = f.topNavigationSegment?.configuration?.isNative != true
}
internal class TopNavigationCallback2(f: EditListFragment) : SegmentSource({ f.viewModel.editListDataBridge }, key(ZPSegmentType.topNavigationBar))
internal class HeaderItemsProvider(f: EditListFragment, data: ZPlatformContentPatternData) : SegmentSource({ f.viewModel.editListDataBridge }, data)
internal class BottomNavigationCallback2(f: EditListFragment) : SegmentSource({ f.viewModel.editListDataBridge }, key(ZPSegmentType.bottomNavigationBar))
