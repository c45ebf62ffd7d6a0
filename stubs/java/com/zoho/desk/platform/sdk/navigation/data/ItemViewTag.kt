// Stand-in for the support SDK's view tag (com.zoho.desk.platform.sdk.navigation.data): marks a rendered pattern view.
package com.zoho.desk.platform.sdk.navigation.data

import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.sdk.ui.classic.ComponentListener

class ItemViewTag(
    val viewKey: String?,
    var uniqueId: String,
    var componentListener: ComponentListener,
    val bindItem: ((ZPlatformViewData) -> Any?)? = null,
)
