/*
 * Binds one content pattern item into its container, either by rebinding views already rendered
 * there or by rendering the item from scratch. Reuse applies when the container already has
 * children and its tag carries this pattern's static holder key. The tags of existing views then
 * get the new id and listener, and bindItem runs with data from the adapter's providers. Otherwise
 * bindSegment renders an optional section header, an optional swipe wrapper and then the item
 * segment. Swipe state is kept in the adapter's store by unique id, so an item's open or closed
 * state is restored whenever it is bound.
 */
package com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.navigation.data.ItemViewTag
import com.zoho.desk.platform.sdk.ui.classic.ComponentListener
import com.zoho.desk.platform.sdk.ui.classic.PatternViewUtils
import com.zoho.desk.platform.sdk.ui.classic.customviews.PatternContainerLayout
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.SwipeDragStateListener
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.SwipeLayout
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.SwipeViewBinder
import com.zoho.desk.platform.sdk.ui.classic.screens.ScreenViews
import com.zoho.desk.platform.sdk.ui.util.orFalse

internal class SegmentViewHolder(private val adapter: SegmentAdapter, private val parent: PatternContainerLayout) :
    BaseSegmentViewHolder(parent) {

    override fun bind(item: Any) {
        val data = item as ZPlatformContentPatternData
        // A container that already holds this pattern's rendered views is updated in place instead
        // of being rebuilt.
        if (parent.childCount > 0 && (parent.tag as? ItemViewTag)?.viewKey == "${data.patternKey}ZPlatformStaticItemHolder") {
            // A fresh listener copy per bind makes item callbacks refer to this data item rather
            // than the one the recycled holder showed before.
            val componentListener = adapter.adapterData.componentListener.copy(
                itemListener = ItemComponentListener(adapter, data),
                componentFetcher = ComponentFetcher(adapter)
            )
            var sectionBinded = false
            data.section?.let {
                // Two children mean index 0 is a section header and index 1 is the item, as
                // bindSegment lays them out. With one child there is no header to rebind, so the
                // item is rendered afresh and the in-place path is skipped.
                if (parent.childCount > 1) {
                    adapter.sectionSegment?.let {
                        val sectionItems = PatternViewUtils.getBindingViews(it, adapter.adapterData.componentListener.screenKey, null)
                        (adapter.adapterData.sectionItemsProvider.invoke(data, sectionItems) as ArrayList<ZPlatformViewData>?)?.let { changedData ->
                            sectionItems.forEach { item ->
                                PatternViewUtils.findViewByKey(parent, item.key)
                                    ?.let { view -> view.tag as? ItemViewTag }
                                    ?.let { itemTag ->
                                        itemTag.uniqueId = data.uniqueId
                                        itemTag.componentListener = componentListener
                                        // bindItem only runs for keys the provider returned, while
                                        // tags of other keys still get the new id and listener.
                                        itemTag.bindItem?.takeIf { changedData.firstOrNull { wItem -> wItem.key == item.key } != null }
                                            ?.invoke(changedData.first { it.key == item.key })
                                    }
                            }
                            // Stays false when sectionSegment is null or the provider returns
                            // null, which lets the stale header be dropped below.
                            sectionBinded = true
                        }
                    }
                } else {
                    bindSegment(data, componentListener)
                    return
                }
            }
            if (!sectionBinded && parent.childCount > 1) {
                // Removes the leftover header at index 0 so that a reused container without
                // rebound section data shows only the item.
                parent.removeViewAt(0)
            }

            (PatternViewUtils.findViewByKey(parent, "${data.patternKey}ZPlatformStaticItemHolder")?.tag as? ItemViewTag)?.let {
                // The static holder tag is updated even if itemsProvider returns null.
                it.uniqueId = data.uniqueId;
                it.componentListener = componentListener
            }
            val items = PatternViewUtils.getBindingViews(adapter.itemSegment, adapter.adapterData.componentListener.screenKey, data.patternKey)
            (adapter.adapterData.itemsProvider.invoke(data, items) as ArrayList<ZPlatformViewData>?)?.let { changedData ->
                items.forEach { item ->
                    PatternViewUtils.findViewByKey(parent, item.key)
                        ?.let { view -> view.tag as? ItemViewTag }
                        ?.let { itemTag ->
                            itemTag.uniqueId = data.uniqueId
                            itemTag.componentListener = componentListener
                            itemTag.bindItem?.takeIf { changedData.firstOrNull { wItem -> wItem.key == item.key } != null }
                                ?.invoke(changedData.first { it.key == item.key })
                        }
                }
            }

        } else {
            // The fresh path passes the adapter's own listener, not the per-item copy.
            bindSegment(data, adapter.adapterData.componentListener)
        }
    }

    private fun bindSegment(data: ZPlatformContentPatternData, componentListener: ComponentListener) {
        val offset = if (adapter.hasHeader) 1 else 0
        // The offset turns an adapter position into an items index. With a header, adapterPosition
        // 3 reads items[2] and compares it with items[1].
        var itemContainer: ViewGroup = (adapter.items[adapterPosition - offset] as ZPlatformContentPatternData).section
            ?.takeIf { adapter.sectionSegment?.patternsList?.isNotEmpty().orFalse() }
            ?.takeIf {
                // A header is drawn only for a non-empty section that is first in the list or
                // differs from the previous item's section. For sections A, A, B, the first and
                // third items get headers.
                it.isNotEmpty() && (adapterPosition == offset || it != (adapter.items[adapterPosition - 1 - offset] as ZPlatformContentPatternData).section)
            }
            ?.run {
                ScreenViews.renderSectionHeader(
                    parent,
                    adapter.sectionSegment,
                    SectionHeaderListener(adapter, data),
                    adapter.adapterData.componentListener
                )
                // Returns true once the header is rendered; any failed takeIf gives null, which
                // orFalse treats as false.
                true
            }.let {
                if (it.orFalse()) {
                    // With a header, the item goes into a new container placed after it, giving
                    // the two-child layout that bind checks for on reuse.
                    ScreenViews.createContainer(parent.context).also { container -> parent.addView(container) }
                } else {
                    parent
                }
            }

        // With swipe actions the item content moves into the main view, and the secondary view
        // holds the rendered action buttons.
        createSwipeLayout(itemContainer, adapter.itemSegment)?.let { swipeLayout ->
            bindSwipeState(swipeLayout, data.uniqueId)
            (swipeLayout.mSecondaryView as? ViewGroup)?.let {
                SwipeViewBinder.renderActions(it, adapter.itemSegment, SwipeActionListener(adapter, data))
            }
            (swipeLayout.mMainView as? ViewGroup)?.let { itemContainer = it }
        }

        // Clears old content so rebinding into the same container doesn't stack views.
        itemContainer.removeAllViews()
        ScreenViews.renderSegment(
            itemContainer,
            adapter.itemSegment,
            data,
            ItemsFetcher(adapter, data),
            componentListener
        )
    }

    // Wraps the item in a swipe layout when the segment declares left or right swipe actions.
    private fun createSwipeLayout(container: ViewGroup, segmentData: ZPlatformUIProto.ZPSegment): SwipeLayout? {
        val context = container.context
        return segmentData.actionsList
            ?.filter {
                it.uiActionType == ZPlatformUIProto.ZPAction.ZPActionType.leftSwipe ||
                    it.uiActionType == ZPlatformUIProto.ZPAction.ZPActionType.rightSwipe
            }
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                // Replaces whatever the container held, so the swipe layout becomes its only
                // child.
                container.removeAllViews()
                val swipeLayout = SwipeLayout(context)
                swipeLayout.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.NO_GRAVITY }
                val secondaryView = LinearLayout(context)
                secondaryView.orientation = LinearLayout.HORIZONTAL
                secondaryView.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                secondaryView.setGravity(Gravity.CENTER_VERTICAL)
                val mainView = LinearLayout(context)
                mainView.orientation = LinearLayout.VERTICAL
                mainView.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.NO_GRAVITY }
                // The secondary view is added first, so the main view draws above it and covers
                // the actions until swiped.
                swipeLayout.addView(secondaryView)
                swipeLayout.addView(mainView)
                swipeLayout.mSecondaryView = secondaryView
                swipeLayout.mMainView = mainView
                container.addView(swipeLayout)
                swipeLayout
            }
    }

    // Registers the swipe layout under the item id and restores its remembered open or closed state.
    private fun bindSwipeState(swipeLayout: SwipeLayout, id: String) {
        val swipeState = adapter.swipeState
        if (swipeLayout.layoutPassCount < 2) {
            swipeLayout.requestLayout()
        }
        // A recycled layout may still be mapped under a previous item's id; removing that entry
        // stops the old id from reaching a view that now shows another item.
        swipeState.mapLayouts.values.remove(swipeLayout)
        swipeState.mapLayouts[id] = swipeLayout
        swipeLayout.aborted = true
        // Any drag left over from the previous item is stopped before state is restored. Throws if
        // dragHelper is null.
        swipeLayout.dragHelper!!.abort()
        // The listener captures this id, so later drag state changes are stored under the item now
        // shown.
        swipeLayout.dragStateChangeListener = SwipeDragStateListener(swipeState, id, swipeLayout)
        if (!swipeState.layoutStates.containsKey(id)) {
            // An id seen for the first time starts in STATE_CLOSE (0), shown closed.
            swipeState.layoutStates[id] = SwipeLayout.STATE_CLOSE
            swipeLayout.close(false)
        } else {
            val state = swipeState.layoutStates[id]!!
            // States 0, 1 and 4 are restored closed, every other state open.
            if (state != SwipeLayout.STATE_CLOSE && state != 1 && state != 4) {
                swipeLayout.open(false)
            } else {
                swipeLayout.close(false)
            }
        }
        // Set on every bind, so a recycled layout doesn't keep the previous item's lock.
        swipeLayout.setLockDrag(swipeState.lockedIds.contains(id))
    }
}
