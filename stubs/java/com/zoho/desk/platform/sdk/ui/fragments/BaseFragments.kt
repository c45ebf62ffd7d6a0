// Stand-in for the support SDK's screen fragment bases (com.zoho.desk.platform.sdk.ui.fragments): the v2 base
// (screen data, binder, action listener, back press) and the classic base, whose lifecycle calls the hooks its
// subclasses fill (set up, view model, observers, then one render per segment of the screen).
package com.zoho.desk.platform.sdk.ui.fragments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformPatternData
import com.zoho.desk.platform.binder.core.util.ZPBaseBinder
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPAction
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPScreen
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPSegment
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPScreen.ZPScreenConfiguration.ZPDetentState
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPSegmentType
import com.zoho.desk.platform.sdk.BackPressCallback
import com.zoho.desk.platform.sdk.ZPlatformBaseActivity
import com.zoho.desk.platform.sdk.ZPlatformSDK
import com.zoho.desk.platform.sdk.navigation.ZPlatformOnActionListener
import com.zoho.desk.platform.sdk.provider.ZPlatformDataProvider
import com.zoho.desk.platform.sdk.ui.classic.ColorProvider
import com.zoho.desk.platform.sdk.ui.classic.ComponentListener
import com.zoho.desk.platform.sdk.ui.classic.PlatformProvider
import com.zoho.desk.platform.sdk.ui.viewmodel.BottomSheetViewModel
import com.zoho.desk.platform.sdk.v2.ui.viewmodel.ScreenViewModel

/** The screen a fragment shows, read from its arguments. */
private class ScreenSource(fragment: Fragment) {
    val appId = fragment.requireArguments().getString("Z_PLATFORM_APP_ID") ?: ""
    val rUid = fragment.requireArguments().getString("Z_PLATFORM_SCREEN_R_UID") ?: ""
    val args: Bundle? = fragment.requireArguments().getBundle("Z_PLATFORM_ARGUMENTS")
    val sdk get() = ZPlatformSDK.getInstance(appId)
    val provider: ZPlatformDataProvider get() = sdk.dataProvider ?: error("SDK $appId not initialized")
    val screen: ZPScreen get() = provider.screen(rUid) ?: error("No screen $rUid")
    fun colors() = PlatformProvider(ColorProvider { id, fallback -> provider.themeColors[id] ?: fallback as? Number })
}

class BinderFactory(private val provider: () -> ZPlatformDataProvider) {
    val binderCache: MutableMap<String, Any?> = HashMap()
    val binders: MutableMap<String, Any> = HashMap()
    fun factory(screen: ZPScreen, args: Any?): Any = provider().createBinder(screen.rUid, args as? Bundle)
    fun createBinder(screen: ZPScreen, args: Bundle?): Any = factory(screen, args)
    val binderCreator: (ZPScreen, Bundle?) -> Any = { s, b -> createBinder(s, b) }
}

class ListenerFactory(private val sdk: () -> ZPlatformSDK) {
    fun prepareActionListener(): ZPlatformOnActionListener = sdk().actionListener ?: object : ZPlatformOnActionListener {}
}

class BinderOutput(val binderFactory: BinderFactory, val listenerFactory: ListenerFactory, val themeColors: Map<String, Int>)

class AppDataProvider(val appId: String)

class ScreenUIData(val zpScreen: ZPScreen, val appId: String) {
    val isBottomSheet = zpScreen.screenType == "sheet"
    val detentState: ZPDetentState = zpScreen.configuration.detentState
    val hasGlobalLayoutListener = detentState == ZPDetentState.autoExpandable
    val hasChildManager = false
    val isCustomRender = zpScreen.module == "custom"
    val isTemplateMode = false
    val isAsapMode = zpScreen.module == "asap"
    val listSegment: ZPSegment? = zpScreen.segmentsList.firstOrNull { it.segmentType == ZPSegmentType.listItem }
    val loadMessage: String? = "Loading"
    var loadingShown = false
}

abstract class BaseScreenFragment : Fragment() {
    private val source by lazy { ScreenSource(this) }
    val screenUIDataProviderLazy: Lazy<ScreenUIData> = lazy { ScreenUIData(source.screen, source.appId) }
    val binderProviderLazy: Lazy<BinderOutput> = lazy { source.sdk.binderOutput }
    val hostLazy: Lazy<String> = lazy { source.rUid }
    val appDataProviderLazy: Lazy<AppDataProvider> = lazy { AppDataProvider(source.appId) }
    val componentListenerLazy: Lazy<ComponentListener> = lazy {
        ComponentListener(source.rUid, binderProviderLazy.value.binderFactory.binderCache[hostLazy.value], source.colors(), { action, id, inputs ->
            ViewModelProvider(this)[ScreenViewModel::class.java].emitAction(action, id, inputs)
        })
    }
    var currentBackStackEntry = 0
    var childCurrentBackStackEntry = 0
    var onBackPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(false) { override fun handleOnBackPressed() = Unit }
        private set
    private var sheetClosing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (this as? FragmentManager.OnBackStackChangedListener)?.let { parentFragmentManager.addOnBackStackChangedListener(it) }
        (activity as? ZPlatformBaseActivity)?.let { addBackPressCallback(BackPressCallback(this, it)) }
    }

    open fun onResumeFromBackStack() = Unit
    open fun collapseBottomSheet(handleAction: Boolean) = Unit
    open fun registerBackHandler(perform: (Any?, Any?) -> Unit) = Unit

    /** Back in front after the screens above it were closed. */
    open fun onBackStackChanged() {
        val count = parentFragmentManager.backStackEntryCount
        if (count < currentBackStackEntry && isResumed) onResumeFromBackStack()
        currentBackStackEntry = count
    }

    /** A shown sheet closes itself first (true); anything else goes back a screen (false). */
    open fun handleBackPress(): Boolean {
        if (!screenUIDataProviderLazy.value.isBottomSheet || sheetClosing) return false
        sheetClosing = true
        collapseBottomSheet(true)
        return true
    }

    fun addBackPressCallback(callback: BackPressCallback) {
        onBackPressedCallback.remove()
        onBackPressedCallback = callback
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }
}

/** Extensions that let the classic screens read their base members lazily or directly alike. */
internal val ZPScreen.value: ZPScreen get() = this
internal val BinderOutput.value: BinderOutput get() = this
internal val String.value: String get() = this

/** View data of one rendered segment. */
class CardDataContainer(val key: String, val items: List<com.zoho.desk.platform.binder.core.data.ZPlatformViewData>)

abstract class BaseScreenFragment2 : Fragment() {
    private val source by lazy { ScreenSource(this) }
    val zpScreenData: Lazy<ZPScreen> = lazy { source.screen }
    val zpScreen: ZPScreen get() = zpScreenData.value
    val binderProvider: BinderOutput by lazy { source.sdk.binderOutput }
    val hostLiveData: Lazy<String> = lazy { source.rUid }
    val host: String get() = hostLiveData.value
    val screenArgs: Bundle? get() = source.args
    val screenBundle: Bundle? get() = source.args
    val bindingBundle: Bundle? get() = source.args
    val componentListener: ComponentListener by lazy {
        ComponentListener(source.rUid, binderProvider.binderFactory.binders[host], source.colors(), { action, id, inputs ->
            handleAction(action, ZPlatformPatternData(id ?: "", ZPlatformContentPatternData(id ?: "", inputs)))
        })
    }
    fun componentListener() = componentListener

    private fun segment(type: ZPSegmentType) = zpScreen.segmentsList.firstOrNull { it.segmentType == type }
    val topNavigationSegment get() = segment(ZPSegmentType.topNavigationBar)
    val searchSegment get() = segment(ZPSegmentType.search)
    val bottomNavigationSegment get() = segment(ZPSegmentType.bottomNavigationBar)
    val headerSegment get() = segment(ZPSegmentType.listHeader)
    val sectionSegment get() = segment(ZPSegmentType.sectionHeader)
    val containerSegment get() = segment(ZPSegmentType.container)
    val sheetSegment get() = segment(ZPSegmentType.container)
    val footerSegment get() = segment(ZPSegmentType.listFooter)
    val listFooterSegment get() = footerSegment
    val progressSegmentData: ZPSegment? = null
    var collapsingHeaderSegment: ZPSegment? = null

    var progressBar: View? = null
    var containerWrapper: ViewGroup? = null
    var container: ViewGroup? = null
    var rootView: View? = null
    var errorWrapper: ViewGroup? = null
    val loadingView: View? = null
    var bindingResult: Any? = null
    var retainedData: Any? = null
    var cachedSegments: Any? = null
    var baseViewModel: ViewModel? = null
    var editViewModel: BottomSheetViewModel? = null
    /** Kept with the fragment while its view is recreated. */
    val screenState: Bundle? = Bundle()
    val savedState: Bundle? get() = screenState
    val editFragmentView: LifecycleOwner get() = viewLifecycleOwner
    fun lifecycleOwner(): LifecycleOwner = viewLifecycleOwner

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpBottomSheet()
        initViewModel()
        setupViewModel()
        bindViewModel()
        observeViewModel()
        observeExpanded()
        zpScreen.segmentsList.map { it.segmentType }.distinct().forEach { renderSegment(it); bindSegment(it) }
    }

    open fun setUpBottomSheet() = Unit
    open fun initViewModel() = Unit
    open fun setupViewModel() = Unit
    open fun bindViewModel() = Unit
    open fun observeViewModel() = Unit
    open fun observeExpanded() = Unit
    open fun renderSegment(segmentType: ZPSegmentType) = Unit
    open fun bindSegment(segmentType: ZPSegmentType) = Unit
    open fun updateSegment(segmentType: ZPSegmentType, viewDataList: List<*>) = Unit
    open fun updateSegmentData(segmentType: ZPSegmentType, viewDataList: List<*>) = Unit
    open fun renderSegmentData(segmentType: ZPSegmentType, viewDataList: List<CardDataContainer>) = Unit
    open fun performComponentAction(key: String) = Unit
    open fun focusOnKey(key: String) = Unit
    open fun scrollToKey(key: String) = Unit
    open fun dismissSheet(animate: Boolean) { parentFragmentManager.popBackStack() }
    open fun setProgressVisible(isVisible: Boolean) { progressBar?.visibility = if (isVisible) View.VISIBLE else View.GONE }
    /** A tap on a screen view: the screen's binder handles it. */
    open fun handleAction(action: ZPAction, pattern: ZPlatformPatternData?) {
        (binderProvider.binderFactory.binders[host] as? ZPBaseBinder)?.onAction(action.actionKey, pattern?.data)
    }
    fun attachTopBar(topBar: ViewGroup, container: ViewGroup?) { topBar.visibility = View.VISIBLE }
    fun setupHeader() = Unit
    fun restoreState() = Unit

    /** Shows a message in the error wrapper (null hides it). */
    fun showMessage(message: String?) {
        val wrapper = errorWrapper ?: return
        wrapper.removeAllViews()
        wrapper.visibility = if (message == null) View.GONE else View.VISIBLE
        message?.let { wrapper.addView(TextView(wrapper.context).apply { text = it }) }
    }
}
