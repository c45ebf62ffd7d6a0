// Stand-in for the support SDK's v2 scroll container (com.zoho.desk.platform.sdk.v2.ui.component.scrollview).
package com.zoho.desk.platform.sdk.v2.ui.component.scrollview

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.widget.NestedScrollView

class NestedScrollContainer(context: Context) : NestedScrollView(context) {
    var hideKeyBoard = false
    val savedState: Bundle? = null
    val scrollPositionKey = "Z_PLATFORM_SCROLL_POSITION"
}

/** Scrolls back to a saved position after the first layout, then shows the container. */
class ScrollVisibilityListener(private val container: NestedScrollContainer, private val position: Int, private val observer: ViewTreeObserver) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        container.scrollTo(0, position)
        container.visibility = View.VISIBLE
        if (observer.isAlive) observer.removeOnGlobalLayoutListener(this)
    }
}
