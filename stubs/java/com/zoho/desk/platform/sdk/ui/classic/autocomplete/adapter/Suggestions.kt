// Stand-in for the support SDK's auto-suggestion parts (com.zoho.desk.platform.sdk.ui.classic.autocomplete.adapter):
// the filter keeps the suggestions whose bound texts contain the typed text; a row shows the suggestion's pattern.
package com.zoho.desk.platform.sdk.ui.classic.autocomplete.adapter

import android.widget.Filter
import android.widget.LinearLayout
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.sdk.ui.classic.PatternViewUtils
import com.zoho.desk.platform.sdk.ui.classic.ViewDataSource

class AutoSuggestionFilter(private val adapter: AutoSuggestionPopUpAdapter) : Filter() {
    override fun performFiltering(constraint: CharSequence?): FilterResults {
        val text = constraint?.toString()?.trim().orEmpty()
        val bridge = adapter.zPlatformListDataBridge
        val found = bridge.getSuggestions().filter { data ->
            text.isNotEmpty() && bridge.bindItems(data, PatternViewUtils.viewData(adapter.itemData)).any { it.data?.contains(text, ignoreCase = true) == true }
        }
        return FilterResults().apply { values = found; count = found.size }
    }

    override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
        adapter.dataList.clear()
        @Suppress("UNCHECKED_CAST")
        (results?.values as? List<ZPlatformContentPatternData>)?.let { adapter.dataList.addAll(it) }
        if (adapter.dataList.isEmpty()) adapter.notifyDataSetInvalidated() else adapter.notifyDataSetChanged()
    }

    override fun convertResultToString(resultValue: Any?): CharSequence =
        (resultValue as? ZPlatformContentPatternData)?.let { d ->
            adapter.zPlatformListDataBridge.bindItems(d, PatternViewUtils.viewData(adapter.itemData)).firstNotNullOfOrNull { it.data }
        } ?: ""
}

class ItemViewHolder(private val adapter: AutoSuggestionPopUpAdapter, private val view: LinearLayout) {
    fun bind(data: ZPlatformContentPatternData) {
        view.removeAllViews()
        PatternViewUtils.render(view, adapter.itemData, data.uniqueId,
            ViewDataSource { adapter.zPlatformListDataBridge.bindItems(data, it) }, adapter.componentListener)
    }
}
