// Stand-in for the support SDK's portal activity (com.zoho.desk.platform.sdk.ZPlatformMainActivity): hosts the
// portal's screens in one container and its summary widget above them.
package com.zoho.desk.platform.sdk

import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import com.zoho.desk.platform.binder.core.action.ZPSystemActionNotifier
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants
import com.zoho.desk.platform.sdk.provider.ZPlatformDataProvider
import com.zoho.desk.platform.sdk.v2.ui.fragment.PlatformScreenFragment
import com.zoho.desk.platform.sdk.view.R

class ZPlatformMainActivity : ZPlatformBaseActivity() {
    /** Launcher of the native actions (pickers, share, settings) the screens start. */
    val nativeActionLauncher = ActivityResultLauncherHolder(this, ActivityResultContracts.StartActivityForResult())

    override fun provideAppId() = intent?.getStringExtra("Z_PLATFORM_APP_ID") ?: PortalScreens.APP_ID
    override fun provideContainerViewId() = R.id.z_platform_main_container
    override fun provideDataProvider(): ZPlatformDataProvider = PortalScreens(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(FrameLayout(context).apply { id = R.id.z_platform_widget_container }, match, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(FrameLayout(context).apply { id = R.id.z_platform_main_container }, LinearLayout.LayoutParams(match, 0, 1f))
        })
        zPlatformSDK.setContainerViewId(provideContainerViewId())
        zPlatformSDK.setFragmentManager(supportFragmentManager)
        if (savedInstanceState != null) return
        val arguments = Bundle(intent.extras ?: Bundle()).apply { remove("Z_PLATFORM_SCREEN_R_UID"); remove("Z_PLATFORM_APP_ID") }
        inflatePlatformScreen(intent.getStringExtra("Z_PLATFORM_SCREEN_R_UID") ?: PortalScreens.HOME, arguments)
        zPlatformSDK.headlessManager?.prepareHeadless(PortalScreens.WIDGET, ZPlatformUIProtoConstants.ZPSegmentType.container, null, null)?.let {
            supportFragmentManager.beginTransaction().add(R.id.z_platform_widget_container, it, PortalScreens.WIDGET).commit()
        }
    }

    override fun onResume() {
        super.onResume()
        widget()?.viewModel?.screenHandler?.post("system", ZPSystemActionNotifier.Resume)
    }

    fun widget() = (supportFragmentManager.findFragmentByTag(PortalScreens.WIDGET) as? PlatformScreenFragment)?.takeIf { it.view != null }

    fun openScreen(screenId: String, arguments: Bundle? = null) = zPlatformSDK.launchScreen(screenId, arguments)
}
