/*
 * Hosts platform screens for a subclass that supplies the container view id, the data provider and
 * optionally the app id, and binds them to the ZPlatformSDK instance for that app id. onCreate
 * resets leftover SDK state on a fresh start, initializes the SDK if needed and creates the result
 * launcher, all before super.onCreate. onResume then hands the SDK the container and fragment
 * manager on every resume. Screen launches go through the SDK at once, or are parked in the intent
 * while it is not initialized. Back presses are decided between the screen fragments' own
 * callbacks, the back stacks and finishing the activity.
 */
package com.zoho.desk.platform.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.zoho.desk.platform.binder.core.action.ZPActionHandler
import com.zoho.desk.platform.binder.core.data.ZPlatformPatternData
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants
import com.zoho.desk.platform.sdk.navigation.ZPlatformOnActionListener
import com.zoho.desk.platform.sdk.provider.ZPlatformDataProvider
import com.zoho.desk.platform.sdk.ui.util.findAllScreenFragments
import com.zoho.desk.platform.sdk.ui.util.findScreenFragment
import com.zoho.desk.platform.sdk.ui.viewmodel.PlatformViewModel

abstract class ZPlatformBaseActivity : AppCompatActivity(), ZPlatformOnActionListener {

    private val viewModel: PlatformViewModel by viewModels()
    /**
     * This is null until onCreate, and until then startActivityForResult silently drops the
     * request.
     */
    private var activityLauncher: ActivityResultLauncherHolder? = null

    /**
     * Set by inflatePlatformScreen when the SDK is not yet initialized, at which point the screen
     * id and arguments are stored in the intent extras.
     */
    var needToCallLaunchScreen = false
    /**
     * The first access fetches the instance for provideAppId and registers this activity as its
     * action listener, so this happens once per activity instance.
     */
    val zPlatformSDK: ZPlatformSDK by lazy {
        ZPlatformSDK.getInstance(provideAppId()).apply {
            setActionListener(this@ZPlatformBaseActivity)
        }
    }
    /**
     * This is a getter, not a stored field, so each read builds a new PlatformDataProviderImpl
     * wrapping this activity.
     */
    private val platformDataProvider: ZPlatformDataProvider
        get() = PlatformDataProviderImpl(this)
    abstract fun provideContainerViewId(): Int
    open fun provideAppId(): String = "Z_PLATFORM_APP_ID_5e8a5e93-6c9b-4b99-a1ea-979d8fdd8831"
    /**
     * Reading this forces zPlatformSDK to be created, so the first call in onCreate also sets the
     * action listener.
     */
    val zPlatformConfiguration: ZPlatformConfiguration by lazy {
        zPlatformSDK.withConfiguration()
    }
    open fun provideFragmentManagerForZPlatformSDK(): FragmentManager = supportFragmentManager
    abstract fun provideDataProvider(): ZPlatformDataProvider
    override fun onCreate(savedInstanceState: Bundle?) {
        // A fresh launch without saved state clears any SDK state left for this app id, while a
        // recreation with saved state keeps the existing instance.
        if (savedInstanceState == null) {
            if (ZPlatformSDK.getInstance(provideAppId()).hasInitialized()) {
                ZPlatformSDK.clear(provideAppId())
            }
        }
        zPlatformConfiguration.setLogsConfig(false)
        if (!zPlatformSDK.hasInitialized()) {
            zPlatformSDK.initialize(
                platformDataProvider
            )
        }
        // This is created before super.onCreate because AndroidX requires result launchers to be
        // registered before the activity reaches STARTED.
        activityLauncher = ActivityResultLauncherHolder(
            this,
            ActivityResultContracts.StartActivityForResult()
        )
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // Unregistering drops the callback so that no result is delivered to this destroyed
        // activity.
        activityLauncher?.launcher?.unregister()
        super.onDestroy()
    }

    override fun onZPlatformAction(
        actionName: String?,
        handler: ZPActionHandler?
    ): Boolean {
        return super.onZPlatformAction(actionName, handler)
    }

    fun startActivityForResult(intent: Intent, resultCallback: (ActivityResult) -> Unit) {
        activityLauncher?.let { holder ->
            holder.onActivityResult = ResultCallbackAdapter { result -> resultCallback(result) }
            holder.launcher.launch(intent)
        }
    }

    override fun onZPlatformAction(
        actionName: String?,
        key: String?,
        data: ZPlatformPatternData?,
        callback: (() -> Bundle)?
    ): Boolean {
        return super.onZPlatformAction(actionName, key, data, callback)
    }

    override fun onZPlatformAction(
        actionName: String?,
        key: String?,
        callback: (() -> Bundle)?
    ): Boolean {
        return super.onZPlatformAction(actionName, key, callback)
    }


    fun inflatePlatformScreen(screenId: String? = null, arguments: Bundle? = null) {
        if (zPlatformSDK.hasInitialized()) {
            zPlatformSDK.launchScreen(screenId, arguments)
        } else {
            // The SDK is not ready yet, so the screen is launched once it has initialized
            needToCallLaunchScreen = true
            // The values go onto the activity's own intent, which is kept when the activity is
            // recreated.
            intent.putExtra(
                "Z_PLATFORM_SCREEN_R_UID",
                screenId
            )
            intent.putExtra("Z_PLATFORM_ARGUMENTS", arguments)
        }
    }

    fun inflatePlatformWidget(
        screenId: String,
        segmentType: ZPlatformUIProtoConstants.ZPSegmentType,
        itemKey: String? = null,
        arguments: Bundle? = null,
    ) {
        // The prepared fragment is discarded here, and nothing happens when headlessManager is
        // null.
        zPlatformSDK.headlessManager?.prepareHeadless(screenId, segmentType, itemKey, arguments)
    }

    /**
     * This handles request-code results: RESULT_OK goes to onActivityResultSuccess with the
     * intent's extras, and any other code, including cancel, goes to onActivityResultFailure.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            onActivityResultSuccess(requestCode, data?.extras)
        } else {
            onActivityResultFailure(requestCode)
        }
    }

    open fun onActivityResultSuccess(requestCode: Int, data: Bundle?) {}

    open fun onActivityResultFailure(requestCode: Int) {}

    override fun onResume() {
        // These are set on every resume rather than once, so the SDK points at this activity's
        // container and fragment manager each time it comes back to the foreground.
        zPlatformSDK.setContainerViewId(provideContainerViewId())
        zPlatformSDK.setFragmentManager(provideFragmentManagerForZPlatformSDK())
        super.onResume()
    }

    fun setResult(requestKey: String?, data: Bundle?) {
        // This is silently ignored when screenManager is null.
        zPlatformSDK.screenManager?.setResult(requestKey, data)
    }

    override fun onBackPressed() {
        val currentPlatformFragment = supportFragmentManager.findScreenFragment()
        if (currentPlatformFragment != null) {
            if (currentPlatformFragment.onBackPressedCallback.isEnabled) {
                // Fragment has exclusively claimed the back press
                if (currentPlatformFragment.childFragmentManager.backStackEntryCount > 1 || supportFragmentManager.backStackEntryCount > 1) {
                    super.onBackPressed()
                    return
                }
                // At the root the fragment handles back itself, and when it returns false the
                // activity finishes.
                if (currentPlatformFragment.handleBackPress().not()) finish()
                return
            } else {
                // The current fragment's callback is disabled, so every screen fragment is
                // checked; if none has an enabled callback, a BackPressCallback is added to the
                // current one and this press is consumed without navigating.
                val currentPlatformFragments = supportFragmentManager.findAllScreenFragments()

                if (currentPlatformFragments.none { it.onBackPressedCallback.isEnabled }) {
                    currentPlatformFragment.addBackPressCallback(BackPressCallback(currentPlatformFragment, this))
                    return
                }
            }

        }
        // In the fallback, a count of 1 or 0 finishes the activity instead of popping to an empty
        // container, while a count of 2 pops one entry.
        if (supportFragmentManager.backStackEntryCount <= 1) {
            finish()
        } else {
            super.onBackPressed()
        }

    }
}
