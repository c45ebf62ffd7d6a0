// Stand-in for the support SDK's platform core (com.zoho.desk.platform.sdk): one instance per app id that knows the
// data provider (screen definitions and binders), the binder caches its screens share, the container and fragment
// manager, and the screen manager.
package com.zoho.desk.platform.sdk

import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import android.content.Context
import android.content.Intent
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentManager
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants
import com.zoho.desk.platform.sdk.navigation.ZPlatformOnActionListener
import com.zoho.desk.platform.sdk.provider.BinderProvider
import com.zoho.desk.platform.sdk.provider.ZPlatformDataProvider
import com.zoho.desk.platform.sdk.ui.fragments.BaseScreenFragment
import com.zoho.desk.platform.sdk.ui.fragments.BinderFactory
import com.zoho.desk.platform.sdk.ui.fragments.BinderOutput
import com.zoho.desk.platform.sdk.ui.fragments.ListenerFactory
import com.zoho.desk.platform.sdk.v2.ui.fragment.PlatformScreenFragment

class ZPlatformConfiguration {
    var logsEnabled = true; private set
    var themeType = "light"
    fun setLogsConfig(enabled: Boolean) = apply { logsEnabled = enabled }
}

interface ZPScreenManager {
    fun launchScreen(context: Context, screenId: String?, bundle: Bundle?)
    fun setResult(requestKey: String?, data: Bundle?)
    fun prepareHeadless(screenId: String, segmentType: ZPlatformUIProtoConstants.ZPSegmentType, itemKey: String?, arguments: Bundle?): PlatformScreenFragment
}

class ZPlatformSDK private constructor(val appId: String) {
    private val configuration = ZPlatformConfiguration()
    var actionListener: ZPlatformOnActionListener? = null; private set
    var dataProvider: ZPlatformDataProvider? = null; private set
    var containerViewId: Int? = null; private set
    var fragmentManager: FragmentManager? = null; private set
    var screenManager: ZPScreenManager? = null; private set
    val headlessManager: ZPScreenManager? get() = screenManager
    /** The binder factory (and its caches) that all screen fragments of this instance share. */
    val binderOutput by lazy {
        BinderOutput(BinderFactory { dataProvider ?: error("SDK $appId not initialized") }, ListenerFactory { this }, dataProvider?.themeColors.orEmpty())
    }

    fun setActionListener(listener: ZPlatformOnActionListener) { actionListener = listener }
    fun withConfiguration() = configuration
    fun hasInitialized() = screenManager != null
    fun initialize(provider: ZPlatformDataProvider) {
        dataProvider = provider
        screenManager = ScreenManagerImpl(this, BinderProvider(this))
    }
    fun setContainerViewId(id: Int) { containerViewId = id }
    fun setFragmentManager(manager: FragmentManager) { fragmentManager = manager }
    fun launchScreen(screenId: String?, bundle: Bundle?) {
        val context = dataProvider?.context ?: return
        screenManager?.launchScreen(context, screenId, bundle)
    }

    companion object {
        private val instances = HashMap<String, ZPlatformSDK>()
        @JvmStatic @Synchronized
        fun getInstance(appId: String): ZPlatformSDK = instances.getOrPut(appId) { ZPlatformSDK(appId) }
        @JvmStatic @Synchronized
        fun clear(appId: String) { instances.remove(appId) }
        @JvmStatic @Synchronized
        fun getConfiguration(id: String): ZPlatformConfiguration = instances[id]?.configuration ?: ZPlatformConfiguration()
    }
}

class ResultCallbackAdapter(private val block: (ActivityResult) -> Unit) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) = block(result)
}

/** A registered launcher; the result goes to the callback set last (both names are the same slot). */
class ActivityResultLauncherHolder(caller: ActivityResultCaller, contract: ActivityResultContract<Intent, ActivityResult>) {
    var onActivityResult: ResultCallbackAdapter? = null
    var callback: ResultCallbackAdapter?
        get() = onActivityResult
        set(value) { onActivityResult = value }
    val launcher: ActivityResultLauncher<Intent> = caller.registerForActivityResult(contract) { onActivityResult?.onActivityResult(it) }
}

class PlatformDataProviderImpl(private val activity: ZPlatformBaseActivity) : ZPlatformDataProvider {
    private val inner by lazy { activity.provideDataProvider() }
    override val context: Context get() = activity
    override fun screen(screenId: String) = inner.screen(screenId)
    override fun createBinder(screenId: String, arguments: Bundle?) = inner.createBinder(screenId, arguments)
    override val themeColors get() = inner.themeColors
}

/** Installed on the first back press of a screen: lets the screen handle back, else goes back one screen. */
class BackPressCallback(private val fragment: BaseScreenFragment, private val activity: ZPlatformBaseActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (fragment.handleBackPress()) return
        val manager = activity.supportFragmentManager
        if (manager.backStackEntryCount > 1) manager.popBackStack() else activity.finish()
    }
}
