// Stand-in for the support SDK's UI protocol constants (com.zoho.desk.platform.proto).
package com.zoho.desk.platform.proto

class ZPlatformUIProtoConstants private constructor() {
    enum class ZPSegmentType {
        topNavigationBar, bottomNavigationBar, listHeader, listFooter, sectionHeader, sectionFooter,
        listItem, container, keyboardAccessoryView, UNRECOGNIZED, search, collapsingHeader, floatingHeader
    }
}
