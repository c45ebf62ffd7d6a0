/*
 * Segment helpers: finding a segment by type in a list, mapping a proto segment type to the
 * binder's screen segment type, reading whether a style allows scrolling, copying accessibility
 * data onto a View, and running a block only when two values are non-null. Each is a standalone
 * function with no shared state.
 */
package com.zoho.desk.platform.sdk.v2.ui.util

import android.os.Build
import android.view.View
import com.zoho.desk.platform.binder.core.data.ZPDataItem.ZPAccessibility
import com.zoho.desk.platform.binder.core.data.ZPDataItem.ZPAccessibilityStatus
import com.zoho.desk.platform.binder.core.util.ZPScreenSegmentType
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPItemStyle
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPSegment
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPSegmentType

// =============================================================================
// Segment Type Transformations
// =============================================================================

/**
 * Utility functions for segment operations.
 */
internal object SegmentUtils {

    /**
     * Find a segment by its type within a list.
     */
    fun List<ZPSegment>.findSegmentByType(type: ZPSegmentType): ZPSegment? {
        // Returns the first match, so with duplicates the earlier segment wins. Returns null for
        // an empty list or when nothing matches.
        return firstOrNull { it.segmentType == type }
    }

    /**
     * Transform ZPSegmentType to ZPScreenSegmentType.
     */
    fun ZPSegmentType.toScreenSegmentType(): ZPScreenSegmentType {
        // The when is exhaustive, so a new proto segment type fails to compile here until it is
        // mapped. List, section, item, container, keyboard accessory and unrecognised types all
        // become CONTAINER.
        return when (this) {
            ZPSegmentType.topNavigationBar -> ZPScreenSegmentType.TOP_NAVIGATION
            ZPSegmentType.bottomNavigationBar -> ZPScreenSegmentType.BOTTOM_NAVIGATION
            ZPSegmentType.listHeader,
            ZPSegmentType.listFooter,
            ZPSegmentType.sectionHeader,
            ZPSegmentType.sectionFooter,
            ZPSegmentType.listItem,
            ZPSegmentType.container,
            ZPSegmentType.keyboardAccessoryView,
            ZPSegmentType.UNRECOGNIZED -> ZPScreenSegmentType.CONTAINER
            ZPSegmentType.search -> ZPScreenSegmentType.SEARCH
            ZPSegmentType.collapsingHeader -> ZPScreenSegmentType.COLLAPSING_HEADER
            ZPSegmentType.floatingHeader -> ZPScreenSegmentType.FLOATING_HEADER
        }
    }

    /**
     * Check if scroll is enabled for a given item style.
     */
    fun ZPItemStyle.isScrollEnabled(): Boolean {
        // Scrolling is allowed unless a scroll style is present and turns it off. No scroll style
        // gives true, and a scroll style with isScrollEnabled false gives false.
        return this.scrollStyle.isScrollEnabled.takeIf { this.hasScrollStyle() } ?: true
    }

    /**
     * Apply accessibility settings to a view.
     */
    fun View.applyAccessibility(
        accessibility: ZPAccessibility,
        defaultHapticFeedback: Boolean
    ) {
        contentDescription = accessibility.contentDescription
        // A null haptic setting falls back to defaultHapticFeedback.
        isHapticFeedbackEnabled = accessibility.isHapticFeedbackEnabled ?: defaultHapticFeedback
        // Maps each accessibility status to a View importance constant. Disabling for descendants
        // also removes the view's children from the accessibility tree.
        importantForAccessibility = when (accessibility.accessibilityStatus) {
            ZPAccessibilityStatus.ENABLE_ACCESSIBILITY -> View.IMPORTANT_FOR_ACCESSIBILITY_YES
            ZPAccessibilityStatus.DISABLE_ACCESSIBILITY -> View.IMPORTANT_FOR_ACCESSIBILITY_NO
            ZPAccessibilityStatus.DISABLE_ACCESSIBILITY_FOR_DESCENDANTS -> View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        isKeyboardNavigationCluster = accessibility.isKeyboardNavigationCluster
        // setScreenReaderFocusable exists only from API 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isScreenReaderFocusable = accessibility.isScreenReaderFocusable
        }
    }

    /**
     * Utility for null safety with two parameters.
     */
    internal inline fun <K, V, R> letBoth(first: K, second: V, block: (K, V) -> R?): R? = if (first != null && second != null) block(first, second) else null
}

/**
 * Unlike the object's member, the K : Any and V : Any bounds let block receive non-null types.
 * Null is returned when either value is null or when block returns null.
 */
internal fun <K : Any, V : Any, R> letBoth(first: K?, second: V?, block: (K, V) -> R?): R? = if (first != null && second != null) block(first, second) else null
