/*
 * Routes the SDK's screen requests. launchScreen opens ZPlatformMainActivity, passing the screen
 * id and app id as extras, when the data provider has no container view id. When there is one, it
 * hands navigation to a NavigationHandler bound to the SDK's app id. setResult passes the
 * provider's fragment manager and container id to a FragmentResultSetter so that the hosted screen
 * fragment receives the result. prepareHeadless builds a PlatformScreenFragment without attaching
 * it, and its arguments carry the same app and screen keys plus the segment type, item key and
 * nested arguments.
 */
package com.zoho.desk.platform.sdk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants
import com.zoho.desk.platform.sdk.navigation.NavigationHandler
import com.zoho.desk.platform.sdk.provider.BinderProvider
import com.zoho.desk.platform.sdk.util.LiveDataUtils
import com.zoho.desk.platform.sdk.v2.ui.fragment.PlatformScreenFragment
import com.zoho.desk.platform.sdk.v2.ui.util.letBoth

internal class ScreenManagerImpl(val sdk: ZPlatformSDK, val appDataProvider: BinderProvider) :
    ZPScreenManager {
    private val navigationHandler = NavigationHandler(sdk.appId)
    override fun launchScreen(context: Context, screenId: String?, bundle: Bundle?) {
        // A missing container is only logged, not fatal, and the branch below then falls back to
        // opening a separate activity.
        if (appDataProvider.containerViewId == null) {
            LiveDataUtils.logError(
                appDataProvider.zPlatform,
                "ContainerViewId should be provided"
            )
        }
        if (appDataProvider.containerViewId == null) {
            // Without a container the screen is opened in its own activity
            val intent = Intent(context, ZPlatformMainActivity::class.java)
            // The caller's extras are copied first, so the screen id and app id written after them
            // overwrite any same-named keys from the bundle.
            if (bundle != null) {
                intent.putExtras(bundle)
            }
            intent.putExtra("Z_PLATFORM_SCREEN_R_UID", screenId)
            intent.putExtra("Z_PLATFORM_APP_ID", navigationHandler.appId)
            context.startActivity(intent)
        } else
            navigationHandler.navigateToScreen(screenId, bundle)
    }

    override fun setResult(requestKey: String?, data: Bundle?) {
        val fragmentManager = appDataProvider.fragmentManager()

        // This is only logged, and letBoth below still receives the null container id.
        if (appDataProvider.containerViewId == null)
            LiveDataUtils.logError(
                appDataProvider.zPlatform,
                "ContainerViewId should be provided"
            )

        letBoth(fragmentManager, appDataProvider.containerViewId, FragmentResultSetter(requestKey, data))
    }

    override fun prepareHeadless(
        screenId: String,
        segmentType: ZPlatformUIProtoConstants.ZPSegmentType,
        itemKey: String?,
        arguments: Bundle?,
    ): PlatformScreenFragment {
        val args = Bundle().apply {
            putString("Z_PLATFORM_APP_ID", sdk.appId)
            putString("Z_PLATFORM_SCREEN_R_UID", screenId)
            // The segment type is stored as its enum name string rather than as the enum value.
            putString("Z_PLATFORM_SCREEN_SEGMENT_TYPE", segmentType.name)
            putString("Z_PLATFORM_ITEM_KEY", itemKey)
            putBundle("Z_PLATFORM_ARGUMENTS", arguments)
        }

        return PlatformScreenFragment().apply {
            this.arguments = args
        }
    }
}
