// Stand-in for the support SDK's navigation (com.zoho.desk.platform.sdk.navigation): opens a screen definition as the
// fragment of its kind in the SDK's container, forwards activity results, and the action listener contract.
package com.zoho.desk.platform.sdk.navigation

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.fragment.app.Fragment
import com.zoho.desk.platform.binder.core.action.ZPActionHandler
import com.zoho.desk.platform.binder.core.data.ZPlatformNavigationData
import com.zoho.desk.platform.binder.core.data.ZPlatformPatternData
import com.zoho.desk.platform.sdk.ZPlatformSDK
import com.zoho.desk.platform.sdk.ui.fragments.ClassicBottomSheetFragment
import com.zoho.desk.platform.sdk.ui.fragments.EditListFragment
import com.zoho.desk.platform.sdk.ui.fragments.ListScreenFragment
import com.zoho.desk.platform.sdk.util.logError
import com.zoho.desk.platform.sdk.v2.ui.fragment.PlatformScreenFragment
import com.zoho.desk.platform.sdk.v2.ui.fragment.ScreenFragment

interface ZPlatformOnActionListener {
    fun onZPlatformAction(actionName: String?, handler: ZPActionHandler?): Boolean = false
    fun onZPlatformAction(actionName: String?, key: String?, data: ZPlatformPatternData?, callback: (() -> Bundle)?): Boolean = false
    fun onZPlatformAction(actionName: String?, key: String?, callback: (() -> Bundle)?): Boolean = false
}

class NavigationHandler(val appId: String) {
    fun navigateToScreen(screenId: String?, bundle: Bundle?) {
        val sdk = ZPlatformSDK.getInstance(appId)
        val screen = screenId?.let { sdk.dataProvider?.screen(it) }
        val manager = sdk.fragmentManager
        val container = sdk.containerViewId
        if (screen == null || manager == null || container == null) return logError(appId, "No screen $screenId")
        val fragment: Fragment = when (screen.screenType) {
            "list" -> ListScreenFragment()
            "bottomSheet" -> ClassicBottomSheetFragment()
            "editList" -> EditListFragment()
            "widget" -> PlatformScreenFragment()
            else -> ScreenFragment()
        }
        fragment.arguments = Bundle().apply {
            putString("Z_PLATFORM_APP_ID", appId)
            putString("Z_PLATFORM_SCREEN_R_UID", screen.rUid)
            putBundle("Z_PLATFORM_ARGUMENTS", bundle)
        }
        val sheet = screen.screenType == "bottomSheet" || screen.screenType == "sheet"
        manager.beginTransaction().apply { if (sheet) add(container, fragment, screen.rUid) else replace(container, fragment, screen.rUid) }
            .addToBackStack(screen.rUid).commit()
    }
}

/** Hands an activity result back as (result code as text, extras plus the data URI under "uri"). */
class NavigationResultCallback(private val onResult: (String, Bundle) -> Unit, private val data: ZPlatformNavigationData) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        val bundle = result.data?.extras ?: Bundle()
        result.data?.data?.let { bundle.putString("uri", it.toString()) }
        result.data?.clipData?.let { clip -> bundle.putStringArrayList("uris", ArrayList((0 until clip.itemCount).map { clip.getItemAt(it).uri.toString() })) }
        onResult(if (result.resultCode == Activity.RESULT_OK) "RESULT_OK" else "RESULT_CANCELED", bundle)
    }
}
