// Stand-in for the support SDK's binder data holders (com.zoho.desk.platform.binder.core.data).
package com.zoho.desk.platform.binder.core.data

import android.graphics.drawable.Drawable
import android.net.Uri

class ZPlatformContentPatternData(val uniqueId: String, val data: Any? = null, val patternKey: String? = null) {
    var section: String? = null
}

/** Data shown by one view of a pattern, found by [key]. */
class ZPlatformViewData(val key: String) {
    enum class AccessibilityStatus { ENABLE_ACCESSIBILITY, DISABLE_ACCESSIBILITY }
    var data: String? = null; private set
    var isHide = false; private set
    var drawable: Drawable? = null; private set
    var imageUrl: String? = null; private set
    var contentDescription: String? = null; private set
    var accessibilityStatus = AccessibilityStatus.ENABLE_ACCESSIBILITY; private set
    fun setData(value: String?) { data = value }
    fun setHide(hide: Boolean) { isHide = hide }
    fun setImageData(image: Any?, placeholder: Drawable?) = setImageData(image, placeholder, null)
    fun setImageData(image: Any?, placeholder: Drawable?, url: String?) { drawable = (image as? Drawable) ?: placeholder; imageUrl = url }
    fun setBasicAccessibilityData(description: String?) { contentDescription = description }
    fun setBasicAccessibilityData(description: String?, hint: String?, status: AccessibilityStatus) { contentDescription = description; accessibilityStatus = status }
}

class ZPlatformPatternData(val key: String, val data: ZPlatformContentPatternData?)

class ZPlatformNavigationData(val intentData: IntentData?) {
    class IntentData(
        val isActionView: Boolean = false,
        val nativeActionFileURI: Uri? = null,
        val nativeActionFileType: String? = null,
        val nativeActionText: String? = null,
        val nativeActionPackageName: String? = null,
        val nativeActionName: String? = null,
        val nativeActionLanguage: String? = null,
        val onPackageNonFoundCallback: () -> Unit = {},
    )
}

class ZPDataItem private constructor() {
    enum class ZPAccessibilityStatus { ENABLE_ACCESSIBILITY, DISABLE_ACCESSIBILITY, DISABLE_ACCESSIBILITY_FOR_DESCENDANTS }
    class ZPAccessibility(
        val contentDescription: CharSequence? = null,
        val isHapticFeedbackEnabled: Boolean? = null,
        val accessibilityStatus: ZPAccessibilityStatus = ZPAccessibilityStatus.ENABLE_ACCESSIBILITY,
        val isKeyboardNavigationCluster: Boolean = false,
        val isScreenReaderFocusable: Boolean = false,
    )
}

/** A container's view data request: the keys to fill and where the filled data goes. */
interface ZPViewDataRequest {
    val patternKey: String?
    fun viewItems(): ArrayList<ZPlatformViewData>
    fun onData(items: ArrayList<ZPlatformViewData>)
}

sealed class ZPScreenDataSource {
    class Container(val request: ZPViewDataRequest) : ZPScreenDataSource()
}
