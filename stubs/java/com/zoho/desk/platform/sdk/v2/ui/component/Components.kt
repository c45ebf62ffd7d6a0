// Stand-in for the support SDK's v2 components (com.zoho.desk.platform.sdk.v2.ui.component): list and scroll
// containers whose rows are the screen binder's list items, and plain style helpers.
package com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPItem
import com.zoho.desk.platform.sdk.ui.classic.ComponentListener
import com.zoho.desk.platform.sdk.ui.classic.PatternViewUtils
import com.zoho.desk.platform.sdk.ui.classic.ViewDataSource
import com.zoho.desk.platform.sdk.ui.classic.customviews.PatternContainerLayout
import com.zoho.desk.platform.sdk.v2.ui.viewmodel.ScreenViewModel

/** Renders one list item of the binder into [container]. */
fun renderRow(container: ViewGroup, vm: ScreenViewModel, patterns: List<ZPItem>, data: ZPlatformContentPatternData, cl: ComponentListener) {
    container.removeAllViews()
    val pattern = patterns.firstOrNull { it.key == data.patternKey } ?: patterns.firstOrNull() ?: return
    PatternViewUtils.render(container, pattern, data.uniqueId, ViewDataSource { vm.listView?.bindListItem(data, it) ?: it }, cl)
}

class ListViewAdapter(
    val rUid: String, private val vm: ScreenViewModel, private val patterns: List<ZPItem>,
    private val cl: ComponentListener, val isRecyclingEnabled: Boolean, callback: Any?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val rows = vm.listView?.getListItems().orEmpty()
    override fun getItemCount() = rows.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(PatternContainerLayout(parent.context)) {}
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        renderRow(holder.itemView as ViewGroup, vm, patterns, rows[position], cl)
}
