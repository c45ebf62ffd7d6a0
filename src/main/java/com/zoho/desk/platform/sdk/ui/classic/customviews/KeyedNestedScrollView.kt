/*
 * Scrolls nested content and writes its vertical scroll offset into the given bundle under key
 * when it leaves the window; once hideKeyBoard is set true, it also hides the keyboard on touch.
 */
package com.zoho.desk.platform.sdk.ui.classic.customviews

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView
import com.zoho.desk.platform.sdk.ui.util.BooleanUtils

class KeyedNestedScrollView(
    context: Context,
    internal var key:String,
    internal var savedInstanceBundle: Bundle?
) : NestedScrollView(context) {

    /**
     * Setting true installs the touch listener; setting false later does not remove it.
     */
    internal var hideKeyBoard:Boolean = false
    set(value) {
        field = value
        if(hideKeyBoard){
            setOnTouchListener { view, motionEvent ->
                performClick()
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN,
                    MotionEvent.ACTION_MOVE -> {
                        // Passing the event to the view's own onTouchEvent keeps scrolling
                        // working, although the listener consumes down and move events.
                        view.onTouchEvent(motionEvent)
                        BooleanUtils.setKeyboardVisibility(this, false)
                        true
                    }
                    else -> false
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        // With a null bundle nothing is stored.
        savedInstanceBundle?.putInt(key, scrollY)
        super.onDetachedFromWindow()
    }

}
