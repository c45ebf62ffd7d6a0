// Stand-in for the support SDK's providers (com.zoho.desk.platform.sdk.provider).
package com.zoho.desk.platform.sdk.provider

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.ZPlatformSDK

/** Screen definitions and their binders (the objects that fill a screen with data). */
interface ZPlatformDataProvider {
    val context: Context
    fun screen(screenId: String): ZPlatformUIProto.ZPScreen?
    fun createBinder(screenId: String, arguments: Bundle?): Any
    val themeColors: Map<String, Int> get() = emptyMap()
}

class BinderProvider(val zPlatform: ZPlatformSDK) {
    val containerViewId: Int? get() = zPlatform.containerViewId
    fun fragmentManager(): FragmentManager? = zPlatform.fragmentManager
}
