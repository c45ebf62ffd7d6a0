// Stand-in for the support SDK's v2 screen helpers (com.zoho.desk.platform.sdk.v2.ui.util): the screen layout, sheet
// state callback, fragment results, UI state (loading/error message) and container data.
package com.zoho.desk.platform.sdk.v2.ui.util

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zoho.desk.platform.binder.core.data.ZPViewDataRequest
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.binder.core.util.ZPUIState
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPScreen.ZPScreenConfiguration.ZPDetentState
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPSegment
import com.zoho.desk.platform.sdk.ui.classic.PatternViewUtils
import com.zoho.desk.platform.sdk.ui.classic.ViewDataSource
import com.zoho.desk.platform.sdk.v2.ui.fragment.PlatformScreenFragment
import com.zoho.desk.platform.sdk.v2.ui.fragment.ScreenFragment
import com.zoho.desk.platform.sdk.v2.ui.viewmodel.ScreenViewModel
import com.zoho.desk.platform.sdk.view.R

internal object ScreenViewCreator {
    /** The screen layout; a bottom sheet gets its behavior and a scrim, a full screen neither. */
    fun create(fragment: ScreenFragment, inflater: LayoutInflater, container: ViewGroup?, saved: Bundle?): View {
        val view = inflater.inflate(R.layout.zplatform_screen, container, false)
        val ui = fragment.screenUIDataProviderLazy.value
        val sheet = view.findViewById<ConstraintLayout>(R.id.z_platform_bottom_sheet_container)
        if (ui.isBottomSheet) {
            (sheet.layoutParams as CoordinatorLayout.LayoutParams).behavior = BottomSheetBehavior<ConstraintLayout>()
            if (ui.detentState != ZPDetentState.full) sheet.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            view.findViewById<View>(R.id.z_platform_outside_touch_wrapper).visibility = View.GONE
        }
        return view
    }
}

/** Follows the sheet: applies each resting state and the slide offset to the screen. */
internal class BottomSheetStateCallback(private val fragment: ScreenFragment) : BottomSheetBehavior.BottomSheetCallback() {
    override fun onStateChanged(bottomSheet: View, newState: Int) {
        if (newState == BottomSheetBehavior.STATE_EXPANDED || newState == BottomSheetBehavior.STATE_COLLAPSED) BottomSheetUtils.sheetStates[fragment] = newState
        with(BottomSheetUtils) { fragment.applySheetState(newState) }
    }
    override fun onSlide(bottomSheet: View, slideOffset: Float) = with(BottomSheetUtils) { fragment.applySlideOffset(slideOffset) }
    override fun equals(other: Any?) = other is BottomSheetStateCallback && other.fragment === fragment
    override fun hashCode() = System.identityHashCode(fragment)
}

internal object FragmentResultUtils {
    /** A result under [key] goes to the screen's binder as the action [key] with the result bundle. */
    fun registerResultListener(fragment: ScreenFragment, key: String) {
        fragment.parentFragmentManager.setFragmentResultListener(key, fragment) { k, result ->
            ViewModelProvider(fragment)[ScreenViewModel::class.java].screen?.onAction(k, result)
        }
    }
}

internal object UIStateUtils {
    private fun show(wrapper: FrameLayout?, state: ZPUIState, message: String) {
        wrapper ?: return
        wrapper.removeAllViews()
        if (state is ZPUIState.Show) wrapper.addView(TextView(wrapper.context).apply { text = message })
        wrapper.visibility = if (state is ZPUIState.Show) View.VISIBLE else View.GONE
    }
    fun renderUIState(fragment: ScreenFragment, state: ZPUIState, message: String) = show(fragment.uiStateWrapper, state, message)
    fun evaluateUIState(fragment: PlatformScreenFragment, state: ZPUIState, message: String) = show(fragment.uiStateWrapper, state, message)
}

internal object RecyclerViewUtils {
    fun RecyclerView.applyStaticListSettings() { isNestedScrollingEnabled = false }
}

/** Fills a container segment with the view data the screen's binder gives. */
internal class ContainerDataCallback(
    private val wrapper: ViewGroup, private val segment: ZPSegment, private val fragment: ScreenFragment,
    override val patternKey: String?,
) : ZPViewDataRequest {
    override fun viewItems() = PatternViewUtils.getBindingViews(segment, fragment.hostLazy.value, patternKey)
    override fun onData(items: ArrayList<ZPlatformViewData>) {
        wrapper.removeAllViews()
        PatternViewUtils.pattern(segment, patternKey)?.let {
            PatternViewUtils.render(wrapper, it, segment.segmentType.name, ViewDataSource { items }, fragment.componentListenerLazy.value)
        }
    }
}

internal class ListAdapterCallback(val fragment: ScreenFragment)
