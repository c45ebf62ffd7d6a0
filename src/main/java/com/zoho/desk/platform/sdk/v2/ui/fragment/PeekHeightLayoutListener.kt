/*
 * Keeps an auto-expandable bottom sheet's peek height matched to its measured content by
 * recomputing it on each global layout pass. The class is a function producing a layout listener
 * that calls updatePeekHeight, which caches the last applied value per fragment in
 * BottomSheetUtils.sheetCache and updates the bottom sheet behavior only when that value changes.
 */
package com.zoho.desk.platform.sdk.v2.ui.fragment

import android.content.res.Resources
import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.ui.util.toIntOrZero
import com.zoho.desk.platform.sdk.v2.ui.util.BottomSheetUtils

internal class PeekHeightLayoutListener(
    private val fragment: ScreenFragment
) : () -> ViewTreeObserver.OnGlobalLayoutListener {
    override fun invoke(): ViewTreeObserver.OnGlobalLayoutListener {
        return ViewTreeObserver.OnGlobalLayoutListener {
            updatePeekHeight(fragment)
        }
    }

    companion object {
        // Fits the peek height to the visible content; beyond 75% of the screen height it falls back to PEEK_HEIGHT_AUTO.
        fun updatePeekHeight(fragment: ScreenFragment) {
            if (fragment.screenUIDataProviderLazy.value.zpScreen.configuration.detentState == ZPlatformUIProto.ZPScreen.ZPScreenConfiguration.ZPDetentState.autoExpandable) {
                val maxAllowedHeight = Resources.getSystem().displayMetrics.heightPixels * 0.75
                val uiStateHeight =
                    fragment.uiStateWrapper?.takeIf { it.visibility == View.VISIBLE }?.measuredHeight.toIntOrZero
                // The list is looked up by an id derived from the hash of the screen rUid plus a
                // fixed suffix, so the RecyclerView must carry that same derived id to be counted.
                val listViewHeight = fragment.view?.findViewById<RecyclerView>(
                    "${fragment.screenUIDataProviderLazy.value.zpScreen.rUid}Z_PLATFORM_RECYCLER_VIEW".hashCode()
                )?.measuredHeight.toIntOrZero
                val headerViewHeight =
                    fragment.headerWrapper?.takeIf { it.visibility == View.VISIBLE }?.measuredHeight.toIntOrZero
                val fabHeight =
                    fragment.floatingWrapper?.takeIf { it.visibility == View.VISIBLE }?.measuredHeight.toIntOrZero
                val finalHeight = uiStateHeight + headerViewHeight + fabHeight + listViewHeight
                // Example: a 2000 px tall screen gives a cap of 1500; header 100 plus list 800
                // makes 900, used as is, while header 100 plus list 1600 makes 1700 and yields
                // PEEK_HEIGHT_AUTO.
                val peekHeight = if (finalHeight < maxAllowedHeight) finalHeight else BottomSheetBehavior.PEEK_HEIGHT_AUTO
                val currentPeekHeight = BottomSheetUtils.sheetCache[fragment] ?: 0
                // Skipping unchanged values avoids resetting the sheet state on every layout pass;
                // since a missing cache entry reads as 0, a first computed height of 0 applies
                // nothing.
                if (currentPeekHeight != peekHeight) {
                    BottomSheetUtils.sheetCache[fragment] = peekHeight
                    fragment.bottomSheetBehavior?.peekHeight = peekHeight
                    fragment.bottomSheetBehavior?.state = BottomSheetUtils.getSheetState(fragment)
                }
            }
        }
    }
}
