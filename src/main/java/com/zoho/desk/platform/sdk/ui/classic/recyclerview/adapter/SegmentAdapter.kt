/*
 * Backs a RecyclerView list of content pattern items, each drawn from the item segment, with an
 * optional header row and optional section headers. Item view types come from the pattern key, and
 * each holder is built on a container from ScreenViews. removeItem deletes one item by unique id
 * and notifies the list, shifting positions past the header. The swipe store is created here and
 * shared by every SegmentViewHolder through this adapter, so remembered swipe state outlives
 * recycled holders.
 */
package com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.SwipeStateStore
import com.zoho.desk.platform.sdk.ui.classic.screens.ScreenViews

internal class SegmentAdapter(
    val headerSegment: ZPlatformUIProto.ZPSegment?, itemSegmentData: ZPlatformUIProto.ZPSegment,
    val sectionSegment: ZPlatformUIProto.ZPSegment?, val adapterData: ListAdapterData
) :
    BaseSegmentAdapter(adapterData.items, adapterData.hasHeader) {
    internal var sectionContainer: ViewGroup? = null
    val itemSegment = itemSegmentData
    /**
     * One store per adapter, reset at creation; holders read and write it by item unique id.
     */
    internal val swipeState =  SwipeStateStore().apply { reset() }

    override fun getPatternViewType(position: Int): Int {
        // Items with equal pattern keys share a view type and so share recycled holders.
        return items[position].let { it as ZPlatformContentPatternData }.patternKey.hashCode()
    }

    override fun createViewHolder(parent: ViewGroup): BaseSegmentViewHolder =
        SegmentViewHolder(this, ScreenViews.createContainer(parent.context))


    fun removeItem(data: ZPlatformContentPatternData) {
        // Only the first item with a matching unique id is removed; when none matches,
        // indexOfFirst gives -1 and nothing changes.
        val index = items.indexOfFirst { (it as ZPlatformContentPatternData).uniqueId == data.uniqueId }

        if (index < 0 || index >= items.size) return

        // Create new list reflecting the removal
        val newItems = ArrayList(items).apply { removeAt(index) }

        // Perform diff calculation
        val diffResult = diffUtil?.let {
            // The diff runs before items is mutated, comparing the current list to a copy without
            // the item.
            val callback = SegmentDiffCallback(items, newItems, it)
            DiffUtil.calculateDiff(callback)
        }

        // Remove item from original list
        items.removeAt(index)

        // Diff positions are relative to items, while the header takes adapter position 0. For
        // example, removing index 2 with a header notifies position 3. Without a diffUtil it falls
        // back to notifyItemRemoved.
        diffResult?.dispatchUpdatesTo(HeaderOffsetUpdateCallback(this, if (hasHeader) 1 else 0)) ?: run {
            notifyItemRemoved(index + (if (hasHeader) 1 else 0))
        }
    }

    override fun createSectionViewHolder(parent: ViewGroup): BaseSegmentViewHolder {
        return SectionSegmentViewHolder(this, ScreenViews.createContainer(parent.context))
    }

    override fun createStaticViewHolder(parent: ViewGroup): BaseSegmentViewHolder {
        return StaticSegmentViewHolder(ScreenViews.createContainer(parent.context))
    }

}
