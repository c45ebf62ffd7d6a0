/*
 * Keeps a ScreenFragment's bottom-sheet chrome (the scrim in outsideTouchWrapper, the header and
 * the top navigation bar) in step with the sheet. applySlideOffset cross-fades them while the
 * sheet moves, and applySheetState sets their final alpha and visibility for each state.
 * restoreSheetState replays a state saved in viewState through applySheetState. The screen's
 * detent state decides how the scrim fades and whether a collapsed sheet is hidden.
 */
package com.zoho.desk.platform.sdk.v2.ui.util

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPScreen.ZPScreenConfiguration.ZPDetentState
import com.zoho.desk.platform.sdk.ui.util.BooleanUtils.setEnabledState
import com.zoho.desk.platform.sdk.v2.ui.fragment.ScreenFragment
import java.util.LinkedHashMap

// =============================================================================
// BottomSheet Utilities
// =============================================================================

/**
 * Utility functions for bottom sheet rendering and management.
 */
internal object BottomSheetUtils {

    /**
     * Bottom sheet state recorded per fragment.
     */
    val sheetStates = LinkedHashMap<ScreenFragment, Int>()

    val sheetAttributes = LinkedHashMap<Any?, Any?>()

    val sheetCache = LinkedHashMap<ScreenFragment, Int>()

    /**
     * Apply slide offset to scrim and header/nav views.
     */
    fun ScreenFragment.applySlideOffset(slideOffset: Float) {
        // BottomSheetBehavior reports slideOffset from -1 (hidden) through 0 (collapsed) to 1
        // (expanded). For autoExpandable and halfExpandable the scrim is opaque when collapsed and
        // fades toward hidden, e.g. -0.5 gives 0.5. Other detents fade it in from collapsed, e.g.
        // 0.5 gives 0.5.
        val scrimAlpha = when (screenUIDataProviderLazy.value.zpScreen.configuration.detentState) {
            ZPDetentState.autoExpandable, ZPDetentState.halfExpandable -> 1 + slideOffset
            else -> slideOffset
        }
        outsideTouchWrapper?.alpha = scrimAlpha
        // At exactly 0, with the navigation already opaque, both alphas are left alone. Otherwise
        // the header and navigation cross-fade, e.g. 0.25 gives the header 0.75 and the navigation
        // 0.25.
        if (slideOffset == 0f && topNavigationWrapper?.alpha == 1f) return
        headerWrapper?.apply { alpha = 1 - slideOffset }
        topNavigationWrapper?.apply { alpha = slideOffset }
    }

    /**
     * Restore bottom sheet state from saved state.
     */
    fun ScreenFragment.restoreSheetState(): Int? {
        // The -1 default marks a missing key, and takeIf drops it along with any zero, so null is
        // returned and nothing is applied.
        val state = viewState?.getInt("Z_PLATFORM_BOTTOM_SHEET_STATE", -1)
            ?.takeIf { it > 0 }
        state?.let { applySheetState(it) }
        return state
    }

    /**
     * Get current sheet state for ScreenFragment.
     */
    fun ScreenFragment.getSheetState(): Int = sheetStates[this] ?: BottomSheetBehavior.STATE_COLLAPSED

    /**
     * Each extension compiles to a static method that takes a ScreenFragment, which is the same
     * JVM signature as these overloads, so the JvmName annotations keep them apart.
     */
    @JvmName("sheetStateOf") fun getSheetState(fragment: ScreenFragment) = fragment.getSheetState()
    @JvmName("restoreSheetStateOf") fun restoreSheetState(fragment: ScreenFragment) = fragment.restoreSheetState()

    /**
     * Apply sheet state to the bottom sheet.
     */
    fun ScreenFragment.applySheetState(state: Int) {
        // Sets the header and navigation alpha and visibility for the state. States not listed
        // here, such as settling, leave the views unchanged.
        when (state) {
            BottomSheetBehavior.STATE_DRAGGING -> {
                headerWrapper?.visibility = View.VISIBLE
            }
            BottomSheetBehavior.STATE_EXPANDED -> {
                headerWrapper?.apply { alpha = 0f; visibility = View.GONE }
                topNavigationWrapper?.apply { alpha = 1f; visibility = View.VISIBLE }
            }
            BottomSheetBehavior.STATE_COLLAPSED -> {
                headerWrapper?.apply { alpha = 1f; visibility = View.VISIBLE }
                topNavigationWrapper?.apply { alpha = 0f; visibility = View.INVISIBLE }
            }
        }
        // Then applies side effects for each state: a drag calls setEnabledState(false) on the
        // container, and expanding makes the scrim opaque.
        when (state) {
            BottomSheetBehavior.STATE_DRAGGING -> {
                bottomSheetContainer?.setEnabledState(false)
                headerWrapper?.visibility = View.VISIBLE
            }
            BottomSheetBehavior.STATE_EXPANDED -> {
                outsideTouchWrapper?.alpha = 1f
                headerWrapper?.apply { alpha = 0f; visibility = View.GONE }
                topNavigationWrapper?.alpha = 1f
            }
            BottomSheetBehavior.STATE_COLLAPSED -> {
                when (this.screenUIDataProviderLazy.value.zpScreen.configuration.detentState) {
                    ZPDetentState.autoExpandable, ZPDetentState.halfExpandable -> {
                        outsideTouchWrapper?.alpha = 1f
                    }
                    else -> Unit
                }
                headerWrapper?.apply { alpha = 1f; visibility = View.VISIBLE }
                topNavigationWrapper?.alpha = 0f
                // For the auto and full detents, collapsed is not a resting position, so the
                // behaviour is asked to hide the sheet instead.
                when (this.screenUIDataProviderLazy.value.zpScreen.configuration.detentState) {
                    ZPDetentState.auto, ZPDetentState.full -> {
                        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
                    }
                    else -> Unit
                }
            }
            BottomSheetBehavior.STATE_HIDDEN -> {
                // A hidden sheet closes the screen through the activity's back handling.
                // requireActivity throws if the fragment is detached.
                requireActivity().onBackPressed()
            }
        }
    }
}
