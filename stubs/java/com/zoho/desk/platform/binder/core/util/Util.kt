// Stand-in for the support SDK's binder utilities (com.zoho.desk.platform.binder.core.util).
package com.zoho.desk.platform.binder.core.util

import com.zoho.desk.platform.binder.core.ZPHandler
import com.zoho.desk.platform.binder.core.ZPlatformDiffUtil
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData

interface ZPBaseBinder {
    /** Items left before the end that start loading the next page; 0 turns paging off. */
    val loadMoreOffset: Int get() = 0
    val diffUtil: ZPlatformDiffUtil? get() = null
    fun bindItems(data: ZPlatformContentPatternData, items: ArrayList<ZPlatformViewData>): ArrayList<ZPlatformViewData> = items
    fun onAction(actionKey: String, data: ZPlatformContentPatternData?) {}
    /** Where the binder posts "refresh" (reload the list) or "toast". */
    fun onHandler(handler: ZPHandler) {}
}

/** Told by a binder once its first data is ready. */
fun interface ZPInitializer { fun onReady() }

interface ZPCoreBinder { fun initialize(initializer: ZPInitializer) }

interface ZPRendering { fun render(type: ZPRenderUIType): ZPRender = ZPRender.Default }

sealed class ZPRender {
    object Default : ZPRender()
    class Render(val patternKey: String?) : ZPRender()
}

sealed class ZPRenderUIType {
    class Screen(val segmentType: ZPScreenSegmentType) : ZPRenderUIType()
}

enum class ZPScreenSegmentType { TOP_NAVIGATION, BOTTOM_NAVIGATION, CONTAINER, SEARCH, COLLAPSING_HEADER, FLOATING_HEADER }

enum class ZPUIStateType { LOAD, ERROR, EMPTY, NONE }

sealed class ZPUIState {
    class Show(val type: ZPUIStateType) : ZPUIState()
    object Hide : ZPUIState()
}
