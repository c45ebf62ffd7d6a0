/*
 * Renders a screen segment into a wrapper ViewGroup and returns null when there is nothing to
 * render, or Unit otherwise. In custom-render, template or ASAP mode it builds the list view
 * itself from the data provider's listSegment and stores the new adapter on the fragment. In any
 * other mode it asks the view model to render the segment type and passes the wrapper to a
 * ContainerDataCallback through prepareScreenData. All inputs come through the fragment's lazy
 * providers, so the first call creates any that do not exist yet.
 */
package com.zoho.desk.platform.sdk.v2.ui.util

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.platform.binder.core.data.ZPScreenDataSource
import com.zoho.desk.platform.binder.core.util.ZPRender
import com.zoho.desk.platform.binder.core.util.ZPRenderUIType
import com.zoho.desk.platform.binder.core.util.ZPScreenSegmentType
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPSegment
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPSegmentType
import com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter.ListViewAdapter
import com.zoho.desk.platform.sdk.v2.ui.component.scrollview.NestedScrollContainer
import com.zoho.desk.platform.sdk.v2.ui.component.scrollview.ScrollVisibilityListener
import com.zoho.desk.platform.sdk.v2.ui.component.scrollview.adapter.ScrollViewAdapter
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentStyleUtils.applyActions
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentStyleUtils.applyItemStyle
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentStyleUtils.applyShadowStyle
import com.zoho.desk.platform.sdk.v2.ui.component.util.ComponentStyleUtils.applyTintColor
import com.zoho.desk.platform.sdk.v2.ui.component.util.ListItemUtils.checkAndGetPatternList
import com.zoho.desk.platform.sdk.v2.ui.fragment.ScreenFragment
import com.zoho.desk.platform.sdk.ui.classic.ItemStyleUtils.applyStyle
import com.zoho.desk.platform.sdk.ui.classic.SizeApplier.createLayoutParams
import com.zoho.desk.platform.sdk.v2.ui.component.listview.ListViewStyleUtils.applyListStyle
import com.zoho.desk.platform.sdk.v2.ui.util.RecyclerViewUtils.applyStaticListSettings
import com.zoho.desk.platform.sdk.v2.ui.util.SegmentUtils.isScrollEnabled

// =============================================================================
// Segment Render Lambda
// =============================================================================

/**
 * Lambda class for rendering segments.
 * Handles both custom render mode and ZPRender-based rendering.
 */
internal class SegmentRenderLambda(
    private val fragment: ScreenFragment,
    private val segmentType: ZPScreenSegmentType
) : Function2<ZPSegment, ViewGroup, Unit?> {

    override fun invoke(containerSegment: ZPSegment, wrapper: ViewGroup): Unit? {
        if (fragment.screenUIDataProviderLazy.value.isCustomRender || fragment.screenUIDataProviderLazy.value.isTemplateMode || fragment.screenUIDataProviderLazy.value.isAsapMode) {
            // Without a list segment there is nothing to render, and null tells the caller so.
            val listSegment = fragment.screenUIDataProviderLazy.value.listSegment ?: return null
            if (fragment.screenUIDataProviderLazy.value.isAsapMode && fragment.appDataProviderLazy.value.appId == "ZohoDeskASAPSDK") {
                // ASAP SDK screens use a scroll container instead of a RecyclerView
                val scrollContainer = NestedScrollContainer(wrapper.context)
                // Size, style, shadow, actions and nested scrolling all come from the list
                // segment, not the container segment. Nested scrolling stays on when the style has
                // no scroll style.
                scrollContainer.layoutParams = scrollContainer.createLayoutParams(listSegment.segmentSizeAttribute, null)
                val componentListener = fragment.componentListenerLazy.value
                scrollContainer.applyItemStyle(componentListener, listSegment.style)
                scrollContainer.applyShadowStyle(listSegment.style.shadowStyle, listSegment.segmentSizeAttribute)
                scrollContainer.applyActions(listSegment.actionsList)
                scrollContainer.isNestedScrollingEnabled = listSegment.style.isScrollEnabled()
                // The tint is applied only when the colour provider resolves tintColorId.
                componentListener.platformProvider.colorProvider.getColor(listSegment.style.tintColorId, null)?.let {
                    scrollContainer.applyTintColor(it.toInt())
                }
                scrollContainer.isFillViewport = true
                scrollContainer.hideKeyBoard = true
                // A saved scroll position above zero is restored after layout. A visible container
                // is made INVISIBLE, which keeps it laid out, and a ScrollVisibilityListener added
                // to the global layout receives the position and the observer.
                scrollContainer.savedState?.getInt(scrollContainer.scrollPositionKey, 0)?.takeIf { it > 0 }?.let { savedPosition ->
                    if (scrollContainer.visibility == View.VISIBLE && savedPosition != 0) {
                        scrollContainer.visibility = View.INVISIBLE
                    }
                    val viewTreeObserver = scrollContainer.viewTreeObserver
                    viewTreeObserver.addOnGlobalLayoutListener(
                        ScrollVisibilityListener(scrollContainer, savedPosition, viewTreeObserver)
                    )
                }
                // The fragment keeps the ScrollViewAdapter built over scrollContainer. The
                // container is added to the wrapper only after it is fully configured.
                fragment.scrollViewAdapter = ScrollViewAdapter(
                    scrollContainer,
                    fragment.viewModelLazy.value,
                    listSegment.checkAndGetPatternList(fragment.appDataProviderLazy.value),
                    fragment.componentListenerLazy.value
                )
                wrapper.addView(scrollContainer)
                return Unit
            }
            // This ListViewAdapter is stored on the fragment even when the list segment is not a
            // listItem. In that case no view is added, but Unit is still returned.
            val listAdapter = ListViewAdapter(
                fragment.screenUIDataProviderLazy.value.zpScreen.rUid,
                fragment.viewModelLazy.value,
                listSegment.checkAndGetPatternList(fragment.appDataProviderLazy.value),
                fragment.componentListenerLazy.value,
                !fragment.screenUIDataProviderLazy.value.isAsapMode,
                ListAdapterCallback(fragment)
            )
            fragment.listAdapter = listAdapter
            // The id is derived from the screen's rUid, so the same screen always gets the same id
            // and a recreated RecyclerView can match its saved view state. For example, rUid "a"
            // always hashes "aZ_PLATFORM_RECYCLER_VIEW".
            val recyclerViewId = (fragment.screenUIDataProviderLazy.value.zpScreen.rUid + "Z_PLATFORM_RECYCLER_VIEW").hashCode()
            val componentListener = fragment.componentListenerLazy.value
            if (listSegment.segmentType == ZPSegmentType.listItem) {
                // Clears the wrapper so it holds only the new vertical layout, which is styled by
                // the container segment and holds the RecyclerView styled by the list segment.
                wrapper.removeAllViews()
                val layout = LinearLayout(wrapper.context)
                layout.orientation = LinearLayout.VERTICAL
                layout.layoutParams = layout.createLayoutParams(containerSegment.segmentSizeAttribute, null)
                layout.applyStyle(componentListener, containerSegment.style)
                wrapper.addView(layout)
                val recyclerView = RecyclerView(layout.context)
                recyclerView.id = recyclerViewId
                recyclerView.layoutParams = recyclerView.createLayoutParams(listSegment.segmentSizeAttribute, null)
                recyclerView.applyListStyle(listSegment.style)
                recyclerView.applyStyle(componentListener, listSegment.style)
                layout.addView(recyclerView)
                // Without recycling, the view cache is sized to the adapter's current item count,
                // so those rows are kept instead of rebound, and the static list settings are
                // applied.
                if (!listAdapter.isRecyclingEnabled) {
                    recyclerView.setItemViewCacheSize(listAdapter.itemCount)
                    recyclerView.applyStaticListSettings()
                }
                recyclerView.adapter = listAdapter
            }
            return Unit
        } else {
            val viewModel = fragment.viewModelLazy.value
            // render's result supplies a pattern key only when it is a ZPRender.Render. Any other
            // result passes null to ContainerDataCallback.
            viewModel.render(ZPRenderUIType.Screen(segmentType)).let {
                viewModel.prepareScreenData(
                    ZPScreenDataSource.Container(
                        ContainerDataCallback(
                            wrapper,
                            containerSegment,
                            fragment,
                            (it as? ZPRender.Render)?.patternKey
                        )
                    )
                )
            }
            return Unit
        }
    }
}
