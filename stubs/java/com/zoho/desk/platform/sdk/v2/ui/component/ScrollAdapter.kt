// Stand-in for the support SDK's v2 scroll adapter (com.zoho.desk.platform.sdk.v2.ui.component.scrollview.adapter).
package com.zoho.desk.platform.sdk.v2.ui.component.scrollview.adapter

import android.widget.LinearLayout
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPItem
import com.zoho.desk.platform.sdk.ui.classic.ComponentListener
import com.zoho.desk.platform.sdk.ui.classic.customviews.PatternContainerLayout
import com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter.renderRow
import com.zoho.desk.platform.sdk.v2.ui.component.scrollview.NestedScrollContainer
import com.zoho.desk.platform.sdk.v2.ui.viewmodel.ScreenViewModel

/** Lays every list item of the binder out in the scroll container, one under another. */
class ScrollViewAdapter(container: NestedScrollContainer, vm: ScreenViewModel, patterns: List<ZPItem>, cl: ComponentListener) {
    val column = LinearLayout(container.context).apply { orientation = LinearLayout.VERTICAL }
    init {
        vm.listView?.getListItems().orEmpty().forEach { data ->
            column.addView(PatternContainerLayout(container.context).also { renderRow(it, vm, patterns, data, cl) })
        }
        container.removeAllViews()
        container.addView(column)
    }
}
