// Stand-in for the support SDK's binder contract (com.zoho.desk.platform.binder.core): the roles a screen's data
// binder takes, the data holders it fills, and the handler it posts updates through.
package com.zoho.desk.platform.binder.core

import com.zoho.desk.platform.binder.core.action.ZPSystemActionNotifier
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.binder.core.util.ZPBaseBinder

/** What a binder posts to its screen: kind (toast, dialog, navigate, loading, system, action, state) and a value. */
fun interface ZPHandler { fun post(kind: String, value: Any?) }

interface ZPScreen {
    fun onSystemAction(action: ZPSystemActionNotifier) {}
    fun onHandler(handler: ZPHandler) {}
    /** A UI action (row or button key) on the item or screen data given. */
    fun onAction(actionKey: String, data: Any?) {}
    /** Fills the views of a container segment. */
    fun bindScreenData(patternKey: String?, items: ArrayList<ZPlatformViewData>): ArrayList<ZPlatformViewData> = items
}

interface ZPListView {
    fun getListItems(): List<ZPlatformContentPatternData>
    fun bindListItem(data: ZPlatformContentPatternData, items: ArrayList<ZPlatformViewData>): ArrayList<ZPlatformViewData> = items
}

interface ZPView { fun bindView(items: ArrayList<ZPlatformViewData>): ArrayList<ZPlatformViewData> = items }
interface ZPWebView

interface ZPlatformDiffUtil {
    fun areItemsTheSame(old: Any?, new: Any?): Boolean
    fun areContentsTheSame(old: Any?, new: Any?): Boolean = old == new
}

/** A paged list: [from] is the last item shown (null for the first page). */
interface ZPlatformListDataBridge : ZPBaseBinder {
    fun getZPlatformListData(from: ZPlatformContentPatternData?, onSuccess: (List<ZPlatformContentPatternData>) -> Unit, onFail: (Exception) -> Unit)
    /** Suggestions for a typed text, filtered by the caller. */
    fun getSuggestions(): List<ZPlatformContentPatternData> = emptyList()
}

interface ZPlatformBottomSheetDataBridge : ZPlatformListDataBridge

interface ZPlatformEditListDataBridge : ZPlatformListDataBridge {
    fun onItemRemoved(data: ZPlatformContentPatternData) {}
}
