// Stand-in for the support SDK's v2 style helpers (com.zoho.desk.platform.sdk.v2.ui.component.util / listview).
package com.zoho.desk.platform.sdk.v2.ui.component.util

import android.view.View
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPAction
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPItem
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPItemStyle
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPSegment
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPShadowStyle
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPSizeAttribute
import com.zoho.desk.platform.sdk.ui.classic.ComponentListener
import com.zoho.desk.platform.sdk.ui.classic.ItemStyleUtils.applyStyle
import com.zoho.desk.platform.sdk.ui.fragments.AppDataProvider

object ComponentStyleUtils {
    fun View.applyItemStyle(cl: ComponentListener, style: ZPItemStyle) = applyStyle(cl, style)
    fun View.applyShadowStyle(style: ZPShadowStyle, size: ZPSizeAttribute) { elevation = style.elevation }
    fun View.applyActions(actions: List<ZPAction>) = Unit
    fun View.applyTintColor(color: Int) = Unit
}

object ListItemUtils {
    fun ZPSegment.checkAndGetPatternList(app: AppDataProvider): List<ZPItem> = patternsList
}
