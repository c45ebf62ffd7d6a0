// Stand-in for the support SDK's v2 list style helper (com.zoho.desk.platform.sdk.v2.ui.component.listview).
package com.zoho.desk.platform.sdk.v2.ui.component.listview

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPItemStyle

object ListViewStyleUtils {
    /** A vertical list. */
    fun RecyclerView.applyListStyle(style: ZPItemStyle) { if (layoutManager == null) layoutManager = LinearLayoutManager(context) }
}
