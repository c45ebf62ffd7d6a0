// Stand-in for the support SDK's list adapter parts (com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter):
// rows of pattern views, an optional header row, paging when a row near the end is bound, and row callbacks.
package com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.platform.binder.core.ZPlatformDiffUtil
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPAction
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPListStyle
import com.zoho.desk.platform.sdk.ui.classic.ComponentListener
import com.zoho.desk.platform.sdk.ui.classic.PatternViewUtils
import com.zoho.desk.platform.sdk.ui.classic.ViewDataSource
import com.zoho.desk.platform.sdk.ui.classic.customviews.PatternContainerLayout
import com.zoho.desk.platform.sdk.ui.classic.screens.ScreenViews

fun interface RowBinder { fun bind(data: ZPlatformContentPatternData, items: ArrayList<ZPlatformViewData>): List<ZPlatformViewData>? }
fun interface RowSelector { fun select(data: ZPlatformContentPatternData, actionKey: String, inputs: Map<String, String>) }
fun interface RowRemover { fun remove(data: ZPlatformContentPatternData) }

/** The rows of a list and what binds, selects and removes them (each callback is found by the role it takes). */
class ListAdapterData(
    itemBinder: Any, itemSelector: Any, itemRemover: Any,
    val componentListener: ComponentListener,
    val loadMoreTrigger: (() -> Unit)?,
    val loadMoreOffset: Int,
    val listStyle: ZPListStyle?,
) {
    private val callbacks = listOf(itemBinder, itemSelector, itemRemover)
    val items: MutableList<Any?> = RowList(this)
    var hasHeader = false
    val itemsProvider: (ZPlatformContentPatternData, ArrayList<ZPlatformViewData>) -> Any? =
        { data, items -> callbacks.filterIsInstance<RowBinder>().firstOrNull()?.bind(data, items) ?: items }
    val sectionItemsProvider = itemsProvider
    fun select(data: ZPlatformContentPatternData, key: String, inputs: Map<String, String>) =
        callbacks.filterIsInstance<RowSelector>().firstOrNull()?.select(data, key, inputs)
    fun remove(data: ZPlatformContentPatternData) = callbacks.filterIsInstance<RowRemover>().firstOrNull()?.remove(data)
}

class RowList(val owner: ListAdapterData) : ArrayList<Any?>()

abstract class BaseSegmentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(item: Any)
}

abstract class BaseSegmentAdapter(val items: MutableList<Any?>, hasHeader: Boolean) : RecyclerView.Adapter<BaseSegmentViewHolder>() {
    var hasHeader = hasHeader
    var diffUtil: ZPlatformDiffUtil? = null
    var headerData: ZPlatformContentPatternData? = null
    /** Once the header row is in the list, rows sit one position lower. */
    var headerAdded = false
        set(value) { field = value; if (value) hasHeader = true }
    var footer: ViewGroup? = null
    /** Whether binding a row near the end asks for the next page. */
    var loadMore = true

    abstract fun getPatternViewType(position: Int): Int
    abstract fun createViewHolder(parent: ViewGroup): BaseSegmentViewHolder
    abstract fun createSectionViewHolder(parent: ViewGroup): BaseSegmentViewHolder
    abstract fun createStaticViewHolder(parent: ViewGroup): BaseSegmentViewHolder

    private val offset get() = if (hasHeader) 1 else 0
    override fun getItemCount() = items.size + offset
    override fun getItemViewType(position: Int) = if (position < offset) HEADER else getPatternViewType(position - offset)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        if (viewType == HEADER) createStaticViewHolder(parent) else createViewHolder(parent)

    override fun onBindViewHolder(holder: BaseSegmentViewHolder, position: Int) {
        if (position < offset) {
            val adapter = this as? SegmentAdapter ?: return
            val container = holder.itemView as ViewGroup
            container.removeAllViews()
            PatternViewUtils.pattern(adapter.headerSegment, null)?.let {
                PatternViewUtils.render(container, it, "zPlatformListHeader", null, adapter.adapterData.componentListener)
            }
            return
        }
        holder.bind(items[position - offset]!!)
        val data = (items as? RowList)?.owner ?: return
        val trigger = data.loadMoreTrigger ?: return
        if (loadMore && data.loadMoreOffset > 0 && position - offset >= items.size - data.loadMoreOffset) {
            loadMore = false
            holder.itemView.post(trigger)
        }
    }

    companion object { const val HEADER = -0x5a5a }
}

class SegmentDiffCallback(private val old: List<Any?>, private val new: List<Any?>, private val diff: ZPlatformDiffUtil) : DiffUtil.Callback() {
    override fun getOldListSize() = old.size
    override fun getNewListSize() = new.size
    override fun areItemsTheSame(o: Int, n: Int) = diff.areItemsTheSame(old[o], new[n])
    override fun areContentsTheSame(o: Int, n: Int) = diff.areContentsTheSame(old[o], new[n])
}

/** Moves list updates past the header row. */
class HeaderOffsetUpdateCallback(private val adapter: RecyclerView.Adapter<*>, private val offset: Int) : ListUpdateCallback {
    override fun onInserted(position: Int, count: Int) = adapter.notifyItemRangeInserted(position + offset, count)
    override fun onRemoved(position: Int, count: Int) = adapter.notifyItemRangeRemoved(position + offset, count)
    override fun onMoved(fromPosition: Int, toPosition: Int) = adapter.notifyItemMoved(fromPosition + offset, toPosition + offset)
    override fun onChanged(position: Int, count: Int, payload: Any?) = adapter.notifyItemRangeChanged(position + offset, count, payload)
}

internal class SectionSegmentViewHolder(private val adapter: SegmentAdapter, private val container: PatternContainerLayout) : BaseSegmentViewHolder(container) {
    override fun bind(item: Any) {
        val data = item as ZPlatformContentPatternData
        ScreenViews.renderSectionHeader(container, adapter.sectionSegment, SectionHeaderListener(adapter, data), adapter.adapterData.componentListener)
    }
}

internal class StaticSegmentViewHolder(container: PatternContainerLayout) : BaseSegmentViewHolder(container) {
    override fun bind(item: Any) = Unit
}

internal class ItemComponentListener(private val adapter: SegmentAdapter, private val data: ZPlatformContentPatternData) : (ZPAction, Map<String, String>) -> Unit {
    override fun invoke(action: ZPAction, inputs: Map<String, String>) { adapter.adapterData.select(data, action.actionKey, inputs) }
}

internal class ComponentFetcher(val adapter: SegmentAdapter)

internal class SectionHeaderListener(private val adapter: SegmentAdapter, private val data: ZPlatformContentPatternData) : ViewDataSource {
    @Suppress("UNCHECKED_CAST")
    override fun fill(items: ArrayList<ZPlatformViewData>) = adapter.adapterData.sectionItemsProvider(data, items) as? List<ZPlatformViewData>
}

internal class ItemsFetcher(val adapter: SegmentAdapter, val data: ZPlatformContentPatternData) : ViewDataSource {
    @Suppress("UNCHECKED_CAST")
    override fun fill(items: ArrayList<ZPlatformViewData>) = adapter.adapterData.itemsProvider(data, items) as? List<ZPlatformViewData>
}

/** A swipe action button: "remove" removes the row, any other key selects it. */
internal class SwipeActionListener(private val adapter: SegmentAdapter, private val data: ZPlatformContentPatternData) : (ZPAction) -> Unit {
    override fun invoke(action: ZPAction) {
        if (action.actionKey == "remove") adapter.adapterData.remove(data) else adapter.adapterData.select(data, action.actionKey, emptyMap())
    }
}
