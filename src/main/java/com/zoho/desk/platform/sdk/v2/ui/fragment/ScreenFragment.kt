/*
 * Hosts one platform screen as a fragment. It inflates a layout of wrapper views, creates or
 * reuses a binder from a factory, keeps the binder and its role casts in a ScreenViewModel, and
 * forwards lifecycle events to that view model as system actions. Actions from the view model's
 * actionFlow are collected in a job tied to the view and routed through handleUiAction, where an
 * external action listener gets the first chance to consume each one. For bottom sheet screens,
 * the sheet state and peek height live in BottomSheetUtils maps keyed by this fragment:
 * onViewCreated fills them and starts the sheet hidden, onResume applies them after layout, and
 * onDestroy removes the entries.
 */
package com.zoho.desk.platform.sdk.v2.ui.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zoho.desk.platform.binder.core.ZPListView
import com.zoho.desk.platform.binder.core.ZPScreen
import com.zoho.desk.platform.binder.core.action.ZPActionHandler
import com.zoho.desk.platform.binder.core.action.ZPSystemActionNotifier
import com.zoho.desk.platform.binder.core.util.ZPCoreBinder
import com.zoho.desk.platform.binder.core.util.ZPRendering
import com.zoho.desk.platform.binder.core.util.ZPUIState
import com.zoho.desk.platform.binder.core.util.ZPUIStateType
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPAction.ZPActionType.onTextChange
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPAction.ZPDefinedAction.detentState
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPScreen.ZPScreenConfiguration.ZPDetentState.autoExpandable
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPScreen.ZPScreenConfiguration.ZPDetentState.halfExpandable
import com.zoho.desk.platform.sdk.data.ActionData
import com.zoho.desk.platform.sdk.data.BackPressHandler
import com.zoho.desk.platform.sdk.ui.classic.SizeApplier
import com.zoho.desk.platform.sdk.ui.fragments.BaseScreenFragment
import com.zoho.desk.platform.sdk.ui.util.enforceNotNull
import com.zoho.desk.platform.sdk.ui.util.hideKeyboard
import com.zoho.desk.platform.sdk.ui.util.launchCoroutine
import com.zoho.desk.platform.sdk.v2.ui.component.listview.adapter.ListViewAdapter
import com.zoho.desk.platform.sdk.v2.ui.component.scrollview.adapter.ScrollViewAdapter
import com.zoho.desk.platform.sdk.v2.ui.util.BottomSheetStateCallback
import com.zoho.desk.platform.sdk.v2.ui.util.BottomSheetUtils
import com.zoho.desk.platform.sdk.v2.ui.util.FragmentResultUtils
import com.zoho.desk.platform.sdk.v2.ui.util.ScreenViewCreator
import com.zoho.desk.platform.sdk.v2.ui.util.UIStateUtils
import com.zoho.desk.platform.sdk.v2.ui.viewmodel.PerformActionBlock
import com.zoho.desk.platform.sdk.v2.ui.viewmodel.ScreenViewModel
import com.zoho.desk.platform.sdk.view.R
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class ScreenFragment : BaseScreenFragment(), FragmentManager.OnBackStackChangedListener {

    /**
     * Set only while it is null, so it survives view recreation for this fragment instance. After
     * onViewCreated it always holds a "Z_PLATFORM_VIEW_STATE" bundle, and onSaveInstanceState
     * merges it into outState.
     */
    internal var viewState: Bundle? = null

    var listAdapter: ListViewAdapter? = null

    var scrollViewAdapter: ScrollViewAdapter? = null

    /**
     * Scoped to this fragment's own viewModelStore, so the binder, the collector job, the result
     * listener keys and the saved state outlive a destroyed view.
     */
    internal val viewModelLazy =
            createViewModelLazy(ScreenViewModel::class, { viewModelStore })

    /**
     * Created once so that onDestroyView removes the same listener instance that onViewCreated
     * added.
     */
    private val globalLayoutListenerLazy = lazy(PeekHeightLayoutListener(this))

    /**
     * Evaluated once and passed both to the binder factory and to the view model on every view
     * creation.
     */
    private val argumentsLazy = lazy(ScreenArgumentsProvider(this))

    private val binderLazy = lazy { BinderCreator(this) }

    /**
     * Kept so the listener is removed from the observer it was added to, since the container's
     * observer can be replaced or become dead.
     */
    private var globalLayoutObserver: ViewTreeObserver? = null

    /**
     * Assigned only for bottom sheet screens that have a sheet container, so every sheet call
     * below uses safe calls.
     */
    var bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>? = null
    private var appBarLayout: AppBarLayout? = null
    /**
     * Like the other wrapper fields, found in onCreateView and cleared in onDestroyView so no view
     * is held past its view lifecycle.
     */
    var containerWrapper: ViewGroup? = null
    var topNavigationWrapper: ViewGroup? = null
    var bottomNavigationWrapper: FrameLayout? = null
    var keyboardAccessoryWrapper: FrameLayout? = null
    var headerWrapper: FrameLayout? = null
    var floatingWrapper: FrameLayout? = null
    var uiStateWrapper: FrameLayout? = null
    internal var bottomSheetContainer: ConstraintLayout? = null
    internal var outsideTouchWrapper: FrameLayout? = null

    override fun onResumeFromBackStack() {
        viewModelLazy.value.resumeFromBackStack()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        viewModelLazy.value.onSystemAction(ZPSystemActionNotifier.ConfigurationChanged(newConfig))
    }

    /**
     * Unregisters from the child manager only when the screen reports having one, matching that
     * condition. It then drops this fragment's entries from the shared sheet maps.
     */
    override fun onDestroy() {
        parentFragmentManager.removeOnBackStackChangedListener(this)
        if (screenUIDataProviderLazy.value.hasChildManager) {
            childFragmentManager.removeOnBackStackChangedListener(this)
        }

        BottomSheetUtils.sheetStates.remove(this)
        BottomSheetUtils.sheetCache.remove(this)

        super.onDestroy()
    }

    /**
     * The layout listener is removed only from an observer that is still alive. Cancelling the job
     * stops the actionFlow collector started in onViewCreated, so a recreated view does not
     * collect twice.
     */
    override fun onDestroyView() {
        if (globalLayoutObserver?.isAlive() == true) {
            globalLayoutObserver?.removeOnGlobalLayoutListener(globalLayoutListenerLazy.value)
        }

        super.onDestroyView()
        viewModelLazy.value.job?.cancel()
        viewModelLazy.value.job = null
        appBarLayout = null
        containerWrapper = null
        topNavigationWrapper = null
        bottomNavigationWrapper = null
        keyboardAccessoryWrapper = null
        uiStateWrapper = null
        headerWrapper = null
        floatingWrapper = null
        bottomSheetContainer = null
        outsideTouchWrapper = null
        bottomSheetBehavior?.removeBottomSheetCallback(BottomSheetStateCallback(this@ScreenFragment))
        bottomSheetBehavior = null
    }

    override fun onPause() {
        super.onPause()
        viewModelLazy.value.onSystemAction(ZPSystemActionNotifier.Pause)
    }

    override fun onResume() {
        super.onResume()

        // Posting defers the peek height and state until the container has been laid out. The
        // sheet was left hidden in onViewCreated, so this is what shows it.
        if (screenUIDataProviderLazy.value.isBottomSheet) {
            bottomSheetContainer?.post { applyPeekHeightAndState(this) }
        }

        viewModelLazy.value.onSystemAction(ZPSystemActionNotifier.Resume)
    }

    /**
     * The view model writes first, then viewState entries overwrite any equal keys. The listener
     * keys and back stack entries stored here are read back in onViewCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        viewModelLazy.value.onSystemAction(ZPSystemActionNotifier.SaveInstanceState(outState))
        viewState?.let { outState.putAll(it) }
        outState.putStringArrayList("Z_PLATFORM_FRAGMENT_RESULT_LISTENERS", viewModelLazy.value.fragmentResultListeners)
        outState.remove("Z_PLATFORM_CURRENT_BACKSTACK_ENTRY")
        outState.putInt("Z_PLATFORM_CURRENT_BACKSTACK_ENTRY", currentBackStackEntry)
        outState.putInt("Z_PLATFORM_CHILD_CURRENT_BACKSTACK_ENTRY", childCurrentBackStackEntry)
    }

    override fun onStart() {
        super.onStart()
        viewModelLazy.value.onSystemAction(ZPSystemActionNotifier.Start)
    }

    override fun onStop() {
        super.onStop()
        viewModelLazy.value.onSystemAction(ZPSystemActionNotifier.Stop)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The supervisor job is kept by the view model so it can be cancelled with the view
        val job = SupervisorJob()
        // Passing the job as context makes it the coroutine's parent instead of the lifecycle
        // scope's job, so collection stops only when onDestroyView cancels it.
        lifecycleScope.launch(job) {
            viewModelLazy.value.actionFlow.collect { handleUiAction(this@ScreenFragment, it) }
        }
        viewModelLazy.value.job = job

        // Restoring is on by default. If "Z_PLATFORM_RESTORE_STATE" is false, the saved state is
        // ignored and viewState starts as a bundle holding only an empty "Z_PLATFORM_VIEW_STATE".
        // If arguments are null, the comparison is with null, so the saved state is used.
        if (viewState == null) {
            viewState = if (arguments?.getBoolean("Z_PLATFORM_RESTORE_STATE", true) != false) savedInstanceState else null
            if (viewState == null) {
                viewState = Bundle().apply {
                    putBundle("Z_PLATFORM_VIEW_STATE", Bundle())
                }
            }
        }

        // A restored bundle may lack the nested view state, so it is added here as well.
        if (viewState?.getBundle("Z_PLATFORM_VIEW_STATE") == null) {
            viewState?.putBundle("Z_PLATFORM_VIEW_STATE", Bundle())
        }

        // Removing the flag means a later recreation of the fragment, whose arguments no longer
        // carry it, falls back to restoring.
        arguments?.remove("Z_PLATFORM_RESTORE_STATE")

        // With no saved instance, the view model's default state supplies the back stack entries
        // read below.
        viewModelLazy.value.savedState = if (savedInstanceState == null) {
            viewModelLazy.value.defaultState
        } else {
            savedInstanceState
        }
        viewModelLazy.value.stateCallback = ScreenStateCallback(this)

        // Bundle.getInt returns 0 for a missing key, so a state without these entries yields 0.
        currentBackStackEntry = viewModelLazy.value.savedState?.getInt("Z_PLATFORM_CURRENT_BACKSTACK_ENTRY").enforceNotNull()
        childCurrentBackStackEntry = viewModelLazy.value.savedState?.getInt("Z_PLATFORM_CHILD_CURRENT_BACKSTACK_ENTRY").enforceNotNull()

        // Merges the saved keys without duplicates. Every key, including ones kept in the view
        // model from an earlier view, is then registered again on this fragment.
        savedInstanceState?.getStringArrayList("Z_PLATFORM_FRAGMENT_RESULT_LISTENERS")?.forEach {
            if (it !in viewModelLazy.value.fragmentResultListeners) {
                viewModelLazy.value.fragmentResultListeners.add(it)
            }
        }
        viewModelLazy.value.fragmentResultListeners.forEach { key ->
            FragmentResultUtils.registerResultListener(this, key)
        }

        val binderFactory = binderProviderLazy.value.binderFactory
        val screenName = hostLazy.value
        val screenData = screenUIDataProviderLazy.value.zpScreen
        val arguments = argumentsLazy.value

        // The binder is created once per view model, from this fragment's arguments, so a recreated
        // view reuses it; the cache holds the binder of the screen name's latest fragment.
        if (viewModelLazy.value.screen == null) {
            val instance = binderFactory.factory(screenData, arguments).also {
                binderFactory.binderCache[screenName] = it
            }
            // Each role is null when the instance does not implement that interface. A
            // non-ZPCoreBinder instance leaves all four null.
            val binder = instance as? ZPCoreBinder
            viewModelLazy.value.binder = binder
            viewModelLazy.value.rendering = binder as? ZPRendering
            viewModelLazy.value.screen = binder as? ZPScreen
            viewModelLazy.value.listView = binder as? ZPListView
        }
        // The arguments and both handlers are pushed to the view model on every view creation,
        // even when the binder is reused.
        viewModelLazy.value.screenArguments = arguments
        viewModelLazy.value.onScreenHandler(viewModelLazy.value.screenHandler)
        viewModelLazy.value.onListViewHandler(viewModelLazy.value.listViewHandler)

        // The loading UI is rendered before initialize runs, and loadingShown records that it is
        // on screen.
        screenUIDataProviderLazy.value.loadMessage?.let {
            screenUIDataProviderLazy.value.loadingShown = true
            UIStateUtils.renderUIState(
                this,
                ZPUIState.Show(ZPUIStateType.LOAD),
                it
            )
        }

        viewModelLazy.value.initialize(viewModelLazy.value.initializer.value)

        // The same detent state sizes the sheet container, the content wrapper and the UI state
        // wrapper.
        if (screenUIDataProviderLazy.value.isBottomSheet) {
            bottomSheetContainer?.let {
                SizeApplier.applyDetentState(it, screenUIDataProviderLazy.value.detentState)
            }
            containerWrapper?.let {
                SizeApplier.applyDetentState(it, screenUIDataProviderLazy.value.detentState)
            }
            uiStateWrapper?.let {
                SizeApplier.applyDetentState(it, screenUIDataProviderLazy.value.detentState)
            }

            // The peek height listener is attached only when the screen data asks for it.
            if (screenUIDataProviderLazy.value.hasGlobalLayoutListener) {
                globalLayoutObserver = containerWrapper?.getViewTreeObserver()
                globalLayoutObserver?.addOnGlobalLayoutListener(globalLayoutListenerLazy.value)
            }
            if (screenUIDataProviderLazy.value.isBottomSheet) {
                bottomSheetContainer?.let {
                    bottomSheetBehavior = BottomSheetBehavior.from(it).apply {
                        // Uses a cached peek height if one exists, otherwise 0.
                        peekHeight = BottomSheetUtils.sheetCache[this@ScreenFragment] ?: 0
                        isHideable = true
                        // Starts hidden; the stored state is applied once the view is resumed
                        state = BottomSheetBehavior.STATE_HIDDEN
                        addBottomSheetCallback(BottomSheetStateCallback(this@ScreenFragment))
                    }
                }
            }

            // A state restored by BottomSheetUtils wins over the default. With nothing restored,
            // halfExpandable and autoExpandable start collapsed and any other detent starts
            // expanded. Only halfExpandable also caches PEEK_HEIGHT_AUTO.
            BottomSheetUtils.sheetStates[this@ScreenFragment] =
                when (screenUIDataProviderLazy.value.detentState) {
                    halfExpandable -> {
                        // PEEK_HEIGHT_AUTO is the value that applyPeekHeightAndState later assigns
                        // as peekHeight in onResume.
                        BottomSheetUtils.sheetCache[this@ScreenFragment] = BottomSheetBehavior.PEEK_HEIGHT_AUTO
                        BottomSheetUtils.restoreSheetState(this@ScreenFragment) ?: BottomSheetBehavior.STATE_COLLAPSED
                    }

                    autoExpandable -> BottomSheetUtils.restoreSheetState(this@ScreenFragment) ?: BottomSheetBehavior.STATE_COLLAPSED
                    else -> BottomSheetUtils.restoreSheetState(this@ScreenFragment) ?: BottomSheetBehavior.STATE_EXPANDED
                }

            // Taps outside the sheet go to onOutsideTouch, which acts only on an expanded or
            // collapsed sheet.
            outsideTouchWrapper?.setOnClickListener { onOutsideTouch(this, it) }

            bottomSheetContainer?.requestFocus()
        }
    }

    /**
     * For a bottom sheet, handleAction is ignored and the sheet is hidden from a coroutine. Other
     * screens defer to the base class.
     */
    override fun collapseBottomSheet(handleAction: Boolean) {
        if (screenUIDataProviderLazy.value.isBottomSheet) {
            launchCoroutine { bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN }
            return
        }
        super.collapseBottomSheet(handleAction)
    }

    /**
     * Wraps the callback so the view model invokes it on back press.
     */
    override fun registerBackHandler(perform: (Any?, Any?) -> Unit) {
        viewModelLazy.value.onBackPressed(BackPressHandler(BackHandlerBlock(perform)))
    }

    /**
     * The wrapper fields are assigned here, before onViewCreated reads them. Any that the created
     * layout lacks stay null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ScreenViewCreator
            .create(this, inflater, container, savedInstanceState)
            .apply {
                findViewById<ViewGroup>(R.id.z_platform_coordinator_layout)
                appBarLayout = findViewById(R.id.z_platform_appbar_layout)
                containerWrapper = findViewById(R.id.z_platform_container_wrapper)
                topNavigationWrapper = findViewById(R.id.z_platform_top_navigation_wrapper)
                bottomNavigationWrapper = findViewById(R.id.z_platform_bottom_navigation_wrapper)
                keyboardAccessoryWrapper = findViewById(R.id.z_platform_keyboard_accessory_wrapper)
                uiStateWrapper = findViewById(R.id.z_platform_ui_state_wrapper)
                headerWrapper = findViewById(R.id.z_platform_header_wrapper)
                floatingWrapper = findViewById(R.id.z_platform_floating_wrapper)
                bottomSheetContainer = findViewById(R.id.z_platform_bottom_sheet_container)
                outsideTouchWrapper = findViewById(R.id.z_platform_outside_touch_wrapper)
            }
    }

    companion object {

        const val DEFAULT_VALUE = 0

        /**
         * Dispatches one action from the view model. Every action except a text change hides the
         * keyboard, so typing keeps it open.
         */
        fun handleUiAction(fragment: ScreenFragment, actionData: ActionData) {
            if (actionData.action.uiActionType != onTextChange) {
                fragment.requireView().hideKeyboard(true)
            }
            // Toggles the sheet between expanded and collapsed
            if (actionData.action.definedAction == detentState) {
                BottomSheetUtils.sheetStates[fragment] =
                    if (BottomSheetUtils.getSheetState(fragment) == BottomSheetBehavior.STATE_EXPANDED) BottomSheetBehavior.STATE_COLLAPSED else BottomSheetBehavior.STATE_EXPANDED
                fragment.bottomSheetBehavior?.state =
                    BottomSheetUtils.getSheetState(fragment)
            }
            // The external listener may consume the action by returning true. Otherwise the
            // handler is replaced with one that calls back into the view model, and the view model
            // performs it.
            if (!fragment.binderProviderLazy.value.listenerFactory.prepareActionListener().onZPlatformAction(fragment.screenUIDataProviderLazy.value.zpScreen.rUid, actionData.handler)) {
                actionData.handler = ZPActionHandler(
                    actionData.params,
                    PerformActionBlock(fragment.viewModelLazy.value, actionData)
                )
                fragment.viewModelLazy.value.doPerform(actionData.handler)
            }
        }

        /**
         * Reads both values from the shared maps, with a peek height of 0 when none is cached.
         */
        private fun applyPeekHeightAndState(fragment: ScreenFragment) {
            fragment.bottomSheetBehavior?.peekHeight =
                BottomSheetUtils.sheetCache[fragment] ?: 0
            fragment.bottomSheetBehavior?.state = BottomSheetUtils.getSheetState(fragment)
        }

        /**
         * Taps during dragging, settling or while hidden are ignored. collapseBottomSheet(false)
         * then hides a bottom sheet screen.
         */
        private fun onOutsideTouch(fragment: ScreenFragment, v: View) {
            if (fragment.bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED || fragment.bottomSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED)
                fragment.collapseBottomSheet(false)
        }
    }
}
