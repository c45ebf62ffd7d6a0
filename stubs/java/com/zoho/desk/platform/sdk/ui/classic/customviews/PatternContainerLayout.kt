// Stand-in for the support SDK's pattern container view (com.zoho.desk.platform.sdk.ui.classic.customviews).
package com.zoho.desk.platform.sdk.ui.classic.customviews

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout

class PatternContainerLayout(context: Context) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
