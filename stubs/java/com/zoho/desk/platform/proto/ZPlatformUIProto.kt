// Stand-in for the support SDK's UI protocol messages (com.zoho.desk.platform.proto): plain holders of a screen definition.
package com.zoho.desk.platform.proto

import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPSegmentType

class ZPlatformUIProto private constructor() {

    class ZPScreen(
        val rUid: String,
        val segmentsList: List<ZPSegment>,
        val configuration: ZPScreenConfiguration = ZPScreenConfiguration(),
        /** Which screen kind opens it: list, bottomSheet, editList, screen, sheet (v2 bottom sheet), widget. */
        val screenType: String = "list",
        val module: String = "portal",
    ) {
        class ZPScreenConfiguration(val detentState: ZPDetentState = ZPDetentState.full) {
            enum class ZPDetentState { auto, full, halfExpandable, autoExpandable }
        }
    }

    class ZPSegment(
        val segmentType: ZPSegmentType,
        val patternsList: List<ZPItem> = emptyList(),
        val style: ZPItemStyle = ZPItemStyle(),
        val actionsList: List<ZPAction> = emptyList(),
        val configuration: ZPSegmentConfiguration = ZPSegmentConfiguration(),
        val segmentSizeAttribute: ZPSizeAttribute = ZPSizeAttribute(),
    )

    class ZPSegmentConfiguration(val isNative: Boolean = false)

    /** Height in px; -1 match parent, -2 wrap content. */
    class ZPSizeAttribute(val height: Int = -2)

    class ZPScrollStyle(val isScrollEnabled: Boolean = true)
    class ZPShadowStyle(val elevation: Float = 0f)
    class ZPListStyle(val dividerHeight: Int = 0)

    class ZPItemStyle(
        val bgColorId: String = "",
        val tintColorId: String = "",
        private val scroll: ZPScrollStyle? = null,
        val shadowStyle: ZPShadowStyle = ZPShadowStyle(),
        val listStyle: ZPListStyle = ZPListStyle(),
    ) {
        val scrollStyle: ZPScrollStyle get() = scroll ?: ZPScrollStyle(false)
        fun hasScrollStyle() = scroll != null
    }

    /** A view of a pattern: a text, image, button, input or a group of items. */
    class ZPItem(
        val key: String,
        val type: ZPItemType = ZPItemType.text,
        val items: List<ZPItem> = emptyList(),
        val actionsList: List<ZPAction> = emptyList(),
    ) {
        enum class ZPItemType { text, image, button, input, group }
    }

    class ZPAction(
        val actionKey: String,
        val uiActionType: ZPActionType = ZPActionType.click,
        val definedAction: ZPDefinedAction = ZPDefinedAction.none,
    ) {
        enum class ZPActionType { click, onTextChange, leftSwipe, rightSwipe }
        enum class ZPDefinedAction { none, detentState }
    }

    class ZPNativeAction private constructor() {
        enum class ZPNativeActionType {
            share, documentWriter, imagePicker, documentPicker, cameraPicker, videoPicker,
            appSetting, gpsSetting, speechRecognizer, documentPreview, none
        }
    }
}
