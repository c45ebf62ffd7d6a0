/*
 * Hosts a platform screen as a fragment whose view is a ConstraintLayout holding a content frame
 * and an overlaid UI-state frame. After the view is created it applies the screen's theme, gives
 * ScreenViewModel2 the saved state and a view callback, and starts collecting the view model's
 * flows on the view lifecycle scope. It then prepares a binder once per view model, exposes it
 * through whichever of six binder interfaces it implements, registers handlers, optionally shows a
 * loading state and finally initializes the binder. Configuration changes and state saving are
 * forwarded to the screen binder as system actions.
 */
package com.zoho.desk.platform.sdk.v2.ui.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.lifecycleScope
import com.zoho.desk.platform.binder.core.ZPListView
import com.zoho.desk.platform.binder.core.ZPScreen
import com.zoho.desk.platform.binder.core.ZPView
import com.zoho.desk.platform.binder.core.ZPWebView
import com.zoho.desk.platform.binder.core.action.ZPSystemActionNotifier
import com.zoho.desk.platform.binder.core.util.ZPCoreBinder
import com.zoho.desk.platform.binder.core.util.ZPRendering
import com.zoho.desk.platform.binder.core.util.ZPUIState
import com.zoho.desk.platform.binder.core.util.ZPUIStateType
import com.zoho.desk.platform.sdk.ZPlatformSDK
import com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter.ListViewAdapter
import com.zoho.desk.platform.sdk.v2.ui.util.UIStateUtils
import com.zoho.desk.platform.sdk.v2.ui.viewmodel.ScreenViewModel2
import com.zoho.desk.platform.sdk.v2.ui.viewmodel.ViewModelInitializer
import com.zoho.desk.platform.sdk.view.R
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class PlatformScreenFragment : Fragment() {

    /**
     * With a null factoryProducer the fragment's default view model factory creates the instance,
     * stored in the store that ViewModelStoreProvider supplies for this fragment.
     */
    val viewModel: ScreenViewModel2 by createViewModelLazy(
        ScreenViewModel2::class,
        ViewModelStoreProvider(owner = ViewModelOwnerProvider(fragment = this)),
        factoryProducer = null
    )
    /**
     * Each lazy delegates to a factory holding this fragment, so its value is computed on first
     * access rather than at construction.
     */
    val screenIdLazy: Lazy<String> = lazy(ScreenIdProvider(fragment = this))
    val providerLazy = lazy(ProviderFactory(fragment = this))
    val headlessDataLazy = lazy(HeadlessDataFactory(fragment = this))
    val themeLazy = lazy(ThemeFactory(fragment = this))

    /**
     * Assigned in onCreateView; reading either wrapper before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var containerWrapper: ViewGroup
    lateinit var uiStateWrapper: FrameLayout
    var listViewAdapter: ListViewAdapter? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reaches the screen only when the binder implements ZPScreen; otherwise the safe call
        // drops the event.
        viewModel.screen?.onSystemAction(ZPSystemActionNotifier.ConfigurationChanged(newConfig))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = container?.context ?: inflater.context
        val constraintLayout = ConstraintLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // A clickable root consumes touches that no child handles, so they do not fall through
            // to views beneath this fragment.
            isClickable = true
            isFocusable = false
        }

        val containerLayout = FrameLayout(constraintLayout.context).apply {
            id = R.id.z_platform_container_wrapper
            // MATCH_CONSTRAINT height resolves against the top and bottom constraints set below,
            // so the frame becomes as tall as the parent.
            layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT)
        }
        constraintLayout.addView(containerLayout)

        // Added after the content frame, so once made visible it draws on top of the content; it
        // starts GONE.
        val uiStateLayout = FrameLayout(constraintLayout.context).apply {
            id = R.id.z_platform_ui_state_wrapper
            visibility = View.GONE
            layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT)
        }
        constraintLayout.addView(uiStateLayout)

        // clone copies the children's current constraints, the connections pin both frames to the
        // parent's top and bottom, and applyTo writes them back to the layout.
        val constraintSet = ConstraintSet()
        constraintSet.clone(constraintLayout)
        constraintSet.connect(containerLayout.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        constraintSet.connect(uiStateLayout.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        constraintSet.connect(containerLayout.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        constraintSet.connect(uiStateLayout.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        constraintSet.applyTo(constraintLayout)

        containerWrapper = constraintLayout.findViewById(R.id.z_platform_container_wrapper)
        uiStateWrapper = constraintLayout.findViewById(R.id.z_platform_ui_state_wrapper)

        return constraintLayout
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Runs after the superclass has saved the fragment state, so the screen can add its own
        // entries to the same bundle.
        viewModel.screen?.onSystemAction(ZPSystemActionNotifier.SaveInstanceState(outState))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        providerLazy.value.apply {
            themeApplier.applyTheme(requireContext(), ZPlatformSDK.getConfiguration(screenIdLazy.value).themeType)
        }

        // The saved bundle and callback are set before the binder is initialized at the end, so
        // both are already in place for it.
        viewModel.savedState = savedInstanceState
        viewModel.viewCallback = ViewCallback(fragment = this)

        // Each collector is cancelled when the view is destroyed, and all of them are attached
        // before initialize runs.
        viewModel.screenState.onEach(ScreenStateCollector(fragment = this)).launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.viewState.onEach(ViewStateCollector(fragment = this)).launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.listViewState.onEach(ListViewStateCollector(fragment = this)).launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.webViewState.onEach(WebViewStateCollector(fragment = this)).launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.systemActions.onEach(SystemActionCollector(fragment = this)).launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.toasts.onEach(ToastCollector(fragment = this)).launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.dialogs.onEach(DialogCollector(fragment = this)).launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.navigation.onEach(NavigationCollector(fragment = this)).launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.loading.onEach(LoadingCollector(fragment = this)).launchIn(viewLifecycleOwner.lifecycleScope)
        viewModel.screenActions.onEach(ScreenActionCollector(fragment = this)).launchIn(viewLifecycleOwner.lifecycleScope)

        val headlessData = headlessDataLazy.value
        // A binder is prepared only when the headless data has a screen and the view model holds
        // none yet, so a recreated view reusing this view model keeps its existing binder.
        headlessData.screen?.let { screen ->
            if (viewModel.coreBinder == null) {
                val binder = headlessData.binderProvider.binderFactory.prepareBinder(
                    screen.rUid,
                    screen.screenType,
                    screen.module,
                    headlessData.arguments
                )
                // Each safe cast leaves a field null when the binder lacks that interface, so
                // later calls such as viewModel.screen?.onSystemAction are skipped for it.
                viewModel.coreBinder = binder as? ZPCoreBinder
                viewModel.rendering = binder as? ZPRendering
                viewModel.screen = binder as? ZPScreen
                viewModel.view = binder as? ZPView
                viewModel.listView = binder as? ZPListView
                viewModel.webView = binder as? ZPWebView
            }
        }
        // Arguments are assigned even when no binder was prepared.
        viewModel.arguments = headlessData.arguments

        viewModel.onScreenHandler(viewModel.screenHandler)
        viewModel.onViewHandler(viewModel.viewHandler)
        viewModel.onListViewHandler(viewModel.listViewHandler)
        viewModel.onWebViewHandler(viewModel.webViewHandler)

        // A non-null message shows the LOAD UI state with that text and sets loadingShown; a null
        // message leaves the UI-state frame untouched.
        val loadingMessage = headlessData.loadingMessage.value
        if (loadingMessage != null) {
            UIStateUtils.evaluateUIState(
                this,
                ZPUIState.Show(ZPUIStateType.LOAD),
                loadingMessage
            )
            headlessData.loadingShown = true
        }

        // Last step; when no binder was prepared, coreBinder is null and nothing is initialized.
        viewModel.coreBinder?.initialize(ViewModelInitializer(viewModel))
    }
}
