// Stand-in for the support SDK's list views (com.zoho.desk.platform.sdk.ui.classic.recyclerview): binding a list into its
// wrapper and a plain swipe layout (main view slides aside to show the action buttons behind it).
package com.zoho.desk.platform.sdk.ui.classic.recyclerview

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.customview.widget.ViewDragHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPAction
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPScreen
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPSegment
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter.SegmentAdapter

internal object ListViewBinder {
    fun bind(container: ViewGroup, sectionSegment: ZPSegment?, listSegment: ZPSegment?, adapter: SegmentAdapter,
             layoutManager: LinearLayoutManager, actionHandler: Any?, screenData: ZPScreen): RecyclerView {
        container.removeAllViews()
        return RecyclerView(container.context).also {
            it.id = (screenData.rUid + "Z_PLATFORM_RECYCLER_VIEW").hashCode()
            it.layoutManager = layoutManager
            it.adapter = adapter
            container.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }
}

class SwipeStateStore {
    val mapLayouts: MutableMap<String, SwipeLayout> = HashMap()
    val layoutStates: MutableMap<String, Int> = HashMap()
    val lockedIds: MutableSet<String> = HashSet()
    fun reset() { mapLayouts.clear(); layoutStates.clear(); lockedIds.clear() }
}

class SwipeLayout(context: Context) : FrameLayout(context) {
    var mSecondaryView: View? = null
    var mMainView: View? = null
    var layoutPassCount = 0; private set
    var aborted = false
    val dragHelper: ViewDragHelper? = ViewDragHelper.create(this, object : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int) = false
    })
    var dragStateChangeListener: ((Int) -> Unit)? = null
    private var locked = false
    var isOpen = false; private set

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        layoutPassCount++
        (mSecondaryView?.layoutParams as? LayoutParams)?.gravity = Gravity.END
        mMainView?.translationX = if (isOpen) -(mSecondaryView?.width ?: 0).toFloat() else 0f
    }
    fun open(animate: Boolean) { if (!locked) setState(true) }
    fun close(animate: Boolean) = setState(false)
    fun setLockDrag(lock: Boolean) { locked = lock }
    private fun setState(open: Boolean) {
        isOpen = open
        mMainView?.translationX = if (open) -(mSecondaryView?.width ?: 0).toFloat() else 0f
        dragStateChangeListener?.invoke(if (open) STATE_OPEN else STATE_CLOSE)
    }
    companion object { const val STATE_CLOSE = 0; const val STATE_OPEN = 2 }
}

class SwipeDragStateListener(private val store: SwipeStateStore, private val id: String, private val layout: SwipeLayout) : (Int) -> Unit {
    override fun invoke(state: Int) { store.layoutStates[id] = state }
}

object SwipeViewBinder {
    fun renderActions(container: ViewGroup, segment: ZPSegment, listener: (ZPAction) -> Unit) {
        container.removeAllViews()
        segment.actionsList.filter { it.uiActionType == ZPAction.ZPActionType.leftSwipe || it.uiActionType == ZPAction.ZPActionType.rightSwipe }
            .forEach { action -> container.addView(Button(container.context).apply { text = action.actionKey; tag = action.actionKey; setOnClickListener { listener(action) } }) }
    }
}
