/*
 * Hosts a screen inside a Material bottom sheet made of a top navigation bar, a header, a list and
 * a bottom navigation bar. setUpBottomSheet sizes the sheet from its segment and gets or reuses a
 * data bridge through a fragment-scoped view model. It starts the sheet hidden and picks a
 * targetState, which onResume and updatePeekHeight later apply. State and slide updates drive
 * handleSheetState and onSheetSlide, which cross-fade a full and a peek top bar and leave the
 * screen once the sheet is hidden. For autoExpandable detents a global layout listener sizes the
 * peek height to the rendered content, capped at three quarters of the display.
 */
package com.zoho.desk.platform.sdk.ui.fragments

import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zoho.desk.platform.binder.core.ZPlatformBottomSheetDataBridge
import com.zoho.desk.platform.binder.core.data.ZPlatformPatternData
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPAction
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPScreen.ZPScreenConfiguration.ZPDetentState
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPSegment
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPSegmentType
import com.zoho.desk.platform.sdk.view.R
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter.ListAdapterData
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter.SegmentAdapter
import com.zoho.desk.platform.sdk.ui.viewmodel.BottomSheetViewModel
import com.zoho.desk.platform.sdk.ui.viewmodel.ListDataCallback
import com.zoho.desk.platform.sdk.ui.viewmodel.ListDataRequest
import com.zoho.desk.platform.sdk.util.LiveDataUtils
import com.zoho.desk.platform.sdk.util.FragmentHolder
import com.zoho.desk.platform.sdk.util.ViewModelStoreProducer
import com.zoho.desk.platform.sdk.ui.classic.PatternViewUtils
import com.zoho.desk.platform.sdk.ui.classic.ViewActions
import com.zoho.desk.platform.sdk.ui.classic.SizeApplier
import com.zoho.desk.platform.sdk.ui.classic.ItemStyleUtils
import com.zoho.desk.platform.sdk.ui.classic.screens.ListLayoutFactory
import com.zoho.desk.platform.sdk.ui.classic.screens.PeekTopNavigationDataProvider
import com.zoho.desk.platform.sdk.ui.classic.screens.ScreenRenderer
import com.zoho.desk.platform.sdk.ui.classic.screens.TopNavigationDataProvider
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.ListViewBinder
import com.zoho.desk.platform.sdk.ui.util.BooleanUtils
import kotlin.math.max

/**
 * Most methods read lateinit views assigned in onCreateView, so they must only run after that
 * method has returned.
 */
internal class ClassicBottomSheetFragment : BaseScreenFragment2() {

    /**
     * First segment of type listItem on the screen. When none exists, observeViewModel builds no
     * adapter and setupList binds nothing.
     */
    var listSegment: ZPSegment? = null
    /**
     * Built in observeViewModel and dropped in onDestroy. setupList only binds a list while this
     * is non-null.
     */
    var listAdapter: SegmentAdapter? = null
    /**
     * Null means the list is not bound to the current view yet. setupList binds only in that case,
     * and setUpBottomSheet resets it so a recreated view gets a fresh list.
     */
    var recyclerView: RecyclerView? = null
    var layoutManager: LinearLayoutManager? = null
    /**
     * Assigned only in observeViewModel when listSegment exists. setupList reads it inside
     * listAdapter?.let, and listAdapter is only set in that same branch.
     */
    lateinit var adapterData: ListAdapterData
    var bottomSheetBehavior: BottomSheetBehavior<ViewGroup>? = null
    /**
     * Request key and bundle posted to the parent fragment manager when the sheet becomes hidden.
     * If null, no result is sent.
     */
    var fragmentResult: Pair<String, Bundle>? = null
    /**
     * Both bars exist only when the top navigation segment has at least two patterns. The peek bar
     * shows while collapsed and the full bar while expanded.
     */
    var topNavigation: FrameLayout? = null
    var peekTopNavigation: FrameLayout? = null
    /**
     * State the sheet moves to after each peek height change or on resume. The detentState action
     * toggles it.
     */
    var targetState: Int = BottomSheetBehavior.STATE_COLLAPSED

    lateinit var outsideTouchWrapper: FrameLayout
    lateinit var bottomSheetContainerLayout: ViewGroup
    lateinit var containerLayout: ViewGroup
    lateinit var listWrapper: FrameLayout
    lateinit var headerWrapper: FrameLayout
    lateinit var topNavigationWrapper: FrameLayout
    lateinit var bottomNavigationWrapper: FrameLayout

    /**
     * Last peek height given to the behavior, in pixels or PEEK_HEIGHT_AUTO. updatePeekHeight
     * compares against it, so the sheet state is only reapplied when the value really changes.
     */
    var peekHeight: Int = 0
    /**
     * Kept so the same observer can drop the layout listener in onDestroyView.
     */
    var treeObserver: ViewTreeObserver? = null
    val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { updatePeekHeight() }
    /**
     * One instance is shared so handleAction can detach and reattach exactly this callback.
     */
    val bottomSheetCallback: BottomSheetCallbackImpl = BottomSheetCallbackImpl(this)
    lateinit var viewModel: BottomSheetViewModel

    override fun setUpBottomSheet() {
        retainedData = null
        // firstOrNull picks the earliest listItem segment, and any later ones are ignored.
        listSegment = zpScreen.segmentsList.firstOrNull { it.segmentType == ZPSegmentType.listItem }
        bottomSheetContainerLayout.requestFocus()
        // Sizing runs in a fixed order on both the sheet container and the list wrapper: detent
        // first, then the segment's size attributes.
        sheetSegment?.let { segment ->
            SizeApplier.applyDetent(bottomSheetContainerLayout, zpScreen.configuration.detentState)
            ScreenRenderer.applyBackground(containerLayout, segment, componentListener)
            SizeApplier.applySize(bottomSheetContainerLayout, segment.segmentSizeAttribute)
            SizeApplier.applyDetent(listWrapper, zpScreen.configuration.detentState)
            // Inside a ConstraintLayout, a MATCH_PARENT height is turned into MATCH_CONSTRAINT
            // (0dp) so the list fills only the space between its constraints. With any other
            // parent the safe cast skips this step.
            if (listWrapper.layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                (listWrapper.layoutParams as? ConstraintLayout.LayoutParams)?.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
            }
            SizeApplier.applyViewSize(listWrapper, segment.segmentSizeAttribute)
        }
        viewModel = LiveDataUtils.createViewModel(
            BottomSheetViewModel::class,
            ViewModelStoreProducer(FragmentHolder(this)),
            ViewModelFactoryProducer(this)
        ) as BottomSheetViewModel
        // The base class works through editViewModel, for example observeExpanded reads
        // listReloadData from it, so it must point at this sheet's view model.
        editViewModel = viewModel
        // Forces setupList to bind the list again into the newly inflated listWrapper.
        recyclerView = null
        val binderFactory = binderProvider.binderFactory
        val hostName = host
        val screen = zpScreen
        val screenBundle = screenArgs
        // Each sheet gets its own binder, kept by the view model and reused on recreation
        if (viewModel.bottomSheetDataBridge == null) {
            // The factory's map holds the binder of the host's latest sheet.
            val binder = binderFactory.createBinder(screen, screenBundle).also { binderFactory.binders[hostName] = it }
            // If the created binder is not a bottom-sheet bridge, the bridge stays null and the
            // next setup calls createBinder again.
            viewModel.bottomSheetDataBridge = binder as? ZPlatformBottomSheetDataBridge
        }
        // Runs on every setup, including when an existing bridge is reused after recreation.
        viewModel.initDataBridge(viewModel.bottomSheetDataBridge)
        // Only autoExpandable sheets follow their content size, so only they listen to layout
        // passes.
        if (zpScreen.configuration.detentState == ZPDetentState.autoExpandable) {
            treeObserver = containerLayout.viewTreeObserver
            treeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
        }
        // The sheet starts hidden and hideable with whatever peekHeight holds now: 0 on first
        // setup, or the earlier value on recreation. It reaches targetState later through
        // restorePeekAndState or updatePeekHeight.
        BottomSheetBehavior.from(bottomSheetContainerLayout).apply {
            addBottomSheetCallback(bottomSheetCallback)
            this.peekHeight = this@ClassicBottomSheetFragment.peekHeight
            this.isHideable = true
            this.state = BottomSheetBehavior.STATE_HIDDEN
            bottomSheetBehavior = this
        }
        // ListLayoutFactory.defaultState wins when it returns a state. Otherwise expandable
        // detents rest collapsed and all others rest expanded. For example, a full detent with no
        // default opens STATE_EXPANDED.
        targetState = when (zpScreen.configuration.detentState) {
            ZPDetentState.halfExpandable -> {
                // This is set after the behavior has already read peekHeight, so PEEK_HEIGHT_AUTO
                // only takes effect when restorePeekAndState runs.
                peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO
                ListLayoutFactory.defaultState(this) ?: BottomSheetBehavior.STATE_COLLAPSED
            }
            ZPDetentState.autoExpandable -> ListLayoutFactory.defaultState(this) ?: BottomSheetBehavior.STATE_COLLAPSED
            else -> ListLayoutFactory.defaultState(this) ?: BottomSheetBehavior.STATE_EXPANDED
        }
        viewModel.onExpanded()
        // Tapping the area outside the sheet hides it, which ends the screen through the
        // hidden-state path.
        outsideTouchWrapper.setOnClickListener { dismissSheet(false) }
    }

    /**
     * Only STATE_DRAGGING, STATE_EXPANDED and STATE_COLLAPSED change anything. In the expanded and
     * collapsed cases both bars are touched only when a peek bar exists.
     */
    fun updateStateVisibility(state: Int) {
        when (state) {
            BottomSheetBehavior.STATE_DRAGGING -> {
                peekTopNavigation?.visibility = View.VISIBLE
            }

            BottomSheetBehavior.STATE_EXPANDED -> {
                peekTopNavigation?.let {
                    it.alpha = 0f
                    it.visibility = View.GONE
                    topNavigation?.alpha = 1f
                }
            }

            BottomSheetBehavior.STATE_COLLAPSED -> {
                peekTopNavigation?.let {
                    it.alpha = 1f
                    it.visibility = View.VISIBLE
                    topNavigation?.alpha = 0f
                }
            }
        }
    }

    /**
     * The visibility cases are applied first. The cases below then add the state-specific effects.
     */
    fun handleSheetState(state: Int) {
        updateStateVisibility(state)
        when (state) {
            BottomSheetBehavior.STATE_COLLAPSED -> {
                peekTopNavigation?.let {
                    it.alpha = 1f
                    it.visibility = View.VISIBLE
                    topNavigation?.alpha = 0f
                }
                // For auto and full detents, collapsed is not a resting state. A sheet dragged
                // down to collapsed goes on to hidden, which closes the screen.
                if (zpScreen.configuration.detentState == ZPDetentState.auto || zpScreen.configuration.detentState == ZPDetentState.full) {
                    bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
                }
            }
            BottomSheetBehavior.STATE_EXPANDED -> {
                // The scrim outside the sheet is fully shown once the sheet is fully open.
                outsideTouchWrapper.alpha = 1f
                peekTopNavigation?.let {
                    it.alpha = 0f
                    it.visibility = View.GONE
                    topNavigation?.alpha = 1f
                }
            }
            BottomSheetBehavior.STATE_HIDDEN -> {
                try {
                    // The fragment manager is read before onBackPressed because
                    // parentFragmentManager throws IllegalStateException once the fragment is no
                    // longer attached. The result is then posted on the manager captured
                    // beforehand.
                    val fragmentManager: FragmentManager = parentFragmentManager
                    requireActivity().onBackPressed()
                    fragmentResult?.let {
                        fragmentManager.setFragmentResult(it.first, it.second)
                    }
                } catch (e: IllegalStateException) {
                    // Ignored when the fragment is no longer attached
                }
            }
            BottomSheetBehavior.STATE_DRAGGING -> {
                // The container is made visible as soon as the user starts dragging.
                BooleanUtils.setVisible(bottomSheetContainerLayout, true)
                peekTopNavigation?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * slideOffset runs from -1 (hidden) through 0 (collapsed) to 1 (expanded).
     */
    fun onSheetSlide(slideOffset: Float) {
        // Expandable detents rest collapsed, so their scrim follows 1 + offset: half-way from
        // hidden to collapsed (-0.5) gives 0.5, and collapsed gives 1. Other detents use the raw
        // offset.
        val outsideAlpha = if (zpScreen.configuration.detentState != ZPDetentState.autoExpandable &&
            zpScreen.configuration.detentState != ZPDetentState.halfExpandable
        ) slideOffset else 1 + slideOffset
        outsideTouchWrapper.alpha = outsideAlpha
        // An offset of exactly 0 while the full bar is fully visible would otherwise swap in the
        // peek bar. Returning early keeps the full bar on screen.
        if (slideOffset == 0f && topNavigation?.alpha == 1f) {
            return
        }
        // Cross-fade between the bars. For example, an offset of 0.3 gives the full bar alpha 0.3
        // and the peek bar 0.7.
        peekTopNavigation?.let {
            topNavigation?.alpha = slideOffset
            it.alpha = 1 - slideOffset
        }
    }

    /**
     * Peek height is the list wrapper's top plus the taller of the list and the visible error
     * view, plus a loader allowance. The result is capped at 75% of the display height.
     */
    private fun updatePeekHeight() {
        if (zpScreen.configuration.detentState == ZPDetentState.autoExpandable) {
            val newPeekHeight: Int? = context?.let {
                SizeApplier.resolveHeight(it, sheetSegment?.segmentSizeAttribute)
            }
            // Loading counts when either the progress bar or the loading view is visible.
            val isLoading = BooleanUtils.orFalse(progressBar?.let { it.visibility == View.VISIBLE }) ||
                BooleanUtils.orFalse(loadingView?.let { it.visibility == View.VISIBLE })
            // While loading, the sheet segment's resolved height is added as room for the loader.
            // Otherwise 0 is added.
            val loader = BooleanUtils.orZero(newPeekHeight.takeIf { isLoading }).toInt()
            // The system resources give the full display height, not the window height.
            val screenHeight = Resources.getSystem().displayMetrics.heightPixels
            val fullHeightValue = screenHeight * 0.75
            val recyclerHeight = BooleanUtils.orZero(recyclerView?.bottom).toInt()
            // The error view's bottom counts only while that view is visible.
            val errorHeight = errorWrapper?.bottom.takeIf { errorWrapper?.visibility == View.VISIBLE }
            val contentHeight = max(recyclerHeight, BooleanUtils.orZero(errorHeight).toInt()) + loader
            val currentHeight = listWrapper.top + contentHeight
            // Example: a 2000px display caps at 1500. A list wrapper top of 200 plus a list bottom
            // of 900 gives 1100, which is below the cap, so 1100 is used.
            val newHeight = if (currentHeight < fullHeightValue) currentHeight else fullHeightValue.toInt()
            // Layout passes fire often. Resetting the state only on a change stops each pass from
            // snapping the sheet back to targetState.
            if (peekHeight != newHeight) {
                peekHeight = newHeight
                bottomSheetBehavior?.peekHeight = newHeight
                bottomSheetBehavior?.state = targetState
            }
        }
    }

    /**
     * Binds the list once per view. restoreState runs on every call, bound or not.
     */
    fun setupList() {
        if (recyclerView == null) {
            listAdapter?.let { adapter ->
                adapter.items.clear()
                // Empties the adapter before rebinding so items from an earlier view are not shown
                // again.
                adapter.notifyDataSetChanged()
                // Brings back the load-more flag saved by onSaveInstanceState, but only when the
                // key is present.
                savedState?.takeIf { it.containsKey("Z_PLATFORM_LIST_LOAD_MORE") }?.let { saved ->
                    adapter.loadMore = saved.getBoolean("Z_PLATFORM_LIST_LOAD_MORE", false)
                }
                // The layout manager is built with savedState so it can restore the list state
                // saved under RECYCLER_VIEW_STATE.
                layoutManager = ListLayoutFactory.create(adapterData, requireContext(), savedState)
                recyclerView = ListViewBinder.bind(
                    container = listWrapper,
                    sectionSegment = sheetSegment,
                    listSegment = listSegment,
                    adapter = adapter,
                    layoutManager = layoutManager!!,
                    actionHandler = ViewActionsBridge(this),
                    screenData = zpScreen
                )
            }
        }
        restoreState()
    }

    private fun attachBottomSheetCallback() {
        bottomSheetBehavior?.addBottomSheetCallback(bottomSheetCallback)
    }

    /**
     * Pushes the stored peek height and target state to the behavior together.
     */
    private fun restorePeekAndState() {
        bottomSheetBehavior?.peekHeight = peekHeight
        bottomSheetBehavior?.state = targetState
    }

    override fun handleAction(action: ZPAction, pattern: ZPlatformPatternData?) {
        // Toggles between expanded and collapsed. Any other current target, hidden included,
        // becomes expanded.
        if (action.definedAction == ZPAction.ZPDefinedAction.detentState) {
            targetState = if (targetState == BottomSheetBehavior.STATE_EXPANDED)
                BottomSheetBehavior.STATE_COLLAPSED else BottomSheetBehavior.STATE_EXPANDED
            // The callback is detached while the state is set in code, and onStateChanged is
            // called once by hand with the target. After 150 ms the callback is reattached so
            // later user drags reach it again.
            bottomSheetBehavior?.removeBottomSheetCallback(bottomSheetCallback)
            bottomSheetBehavior?.state = targetState
            bottomSheetCallback.onStateChanged(bottomSheetContainerLayout, targetState)
            bottomSheetContainerLayout.postDelayed({ attachBottomSheetCallback() }, 150L)
        }
        // Every action, the detent toggle included, still goes through the base handler.
        super.handleAction(action, pattern)
    }

    override fun onResume() {
        super.onResume()
        // Posted to the container's message queue so the peek height and state are applied after
        // pending layout work.
        bottomSheetContainerLayout.post { restorePeekAndState() }
    }

    override fun renderSegment(segmentType: ZPSegmentType) {
        when (segmentType) {
            ZPSegmentType.listItem -> {
                viewModel.getZPlatformListData(
                    ListDataRequest(viewModel, false),
                    ListDataCallback(viewModel, false),
                    false
                )
            }
            ZPSegmentType.topNavigationBar -> {
                // Clearing both bars makes renderTopNavigation build fresh views, not reuse views
                // from an earlier render.
                topNavigation = null
                peekTopNavigation = null
                topNavigationSegment?.let {
                    renderTopNavigation(it, TopNavigationItems(this), TopNavigationRenderer(it, this))
                }
            }
            ZPSegmentType.search -> {
                // Search is drawn through the top navigation path. Its first EditText then gets
                // focus, the cursor at position 0 and the soft keyboard.
                searchSegment?.let { searchSegment ->
                    renderTopNavigation(searchSegment, SearchItems(this), SearchRenderer(searchSegment, this))
                    ScreenRenderer.findEditText(topNavigationWrapper)?.let { editText ->
                        editText.requestFocus()
                        editText.setSelection(0)
                        BooleanUtils.showKeyboard(editText)
                    }
                }
            }
            ZPSegmentType.listHeader -> {
                headerSegment?.let { headerSegment ->
                    ScreenRenderer.renderHeader(headerWrapper, "header", headerSegment, HeaderItems(this), componentListener, null)
                }
            }
            ZPSegmentType.bottomNavigationBar -> {
                bottomNavigationSegment?.let { bottomNavigationSegment ->
                    ScreenRenderer.renderBottom(bottomNavigationWrapper, bottomNavigationSegment, BottomItems(this), componentListener)
                }
            }
            else -> {}
        }
    }

    /**
     * With fewer than two patterns, or once the bars already exist, the passed-in render function
     * draws the bar. Otherwise both bars are built and bound here.
     */
    fun renderTopNavigation(
        topNavigationSegment: ZPSegment,
        getItems: (ArrayList<Any?>) -> ArrayList<Any?>?,
        render: (FrameLayout) -> Unit
    ) {
        var isRendered = false
        // A separate peek navigation is only built when the segment defines two patterns
        val patternsList = topNavigationSegment.patternsList.takeIf { it.size > 1 }
        if (patternsList != null) {
            val currentTopNavigation = topNavigation
            if (currentTopNavigation != null) {
                render(currentTopNavigation)
                isRendered = true
            } else {
                topNavigation = FrameLayout(requireContext()).apply {
                    layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                peekTopNavigation = FrameLayout(requireContext()).apply {
                    layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    isClickable = true
                    isFocusable = true
                }
                val wrapper = topNavigationWrapper
                val topNavigationView = topNavigation!!
                val peekTopNavigationView = peekTopNavigation!!
                val topNavigationPattern = patternsList[0]
                val peekTopNavigationPattern = patternsList[1]
                val listener = componentListener
                // Items from both patterns are gathered into one list. getItems filters or maps
                // them, and each bar binds from that shared result through its own data provider.
                val allViews = ArrayList<Any?>()
                allViews.addAll(PatternViewUtils.getItems(topNavigationPattern, listener.dataProvider))
                allViews.addAll(PatternViewUtils.getItems(peekTopNavigationPattern, listener.dataProvider))
                // An empty or null item list leaves the wrapper's current views untouched.
                getItems(allViews)?.takeIf { it.isNotEmpty() }?.let { allItems ->
                    wrapper.removeAllViews()
                    wrapper.layoutParams = SizeApplier.createLayoutParams(wrapper, topNavigationSegment.segmentSizeAttribute, null)
                    PatternViewUtils.bind(topNavigationPattern, topNavigationView, "topNavigation", TopNavigationDataProvider(allItems), listener)
                    PatternViewUtils.bind(peekTopNavigationPattern, peekTopNavigationView, "peekTopNavigation", PeekTopNavigationDataProvider(allItems), listener)
                    ItemStyleUtils.apply(wrapper, listener, topNavigationSegment.style, null, 12)
                    wrapper.addView(topNavigationView)
                    wrapper.addView(peekTopNavigationView)
                }
                // Rendering counts as done only when the behavior exists. The bars' visibility
                // then matches the sheet's current state. Without a behavior, render also draws
                // into the wrapper.
                bottomSheetBehavior?.let {
                    updateStateVisibility(it.state)
                    isRendered = true
                }
            }
        }
        if (!isRendered) {
            render(topNavigationWrapper)
        }
    }

    override fun renderSegmentData(segmentType: ZPSegmentType, viewDataList: List<CardDataContainer>) {
        when (segmentType) {
            ZPSegmentType.topNavigationBar -> PatternViewUtils.bindData(arrayOf<ViewGroup>(topNavigationWrapper), viewDataList)
            ZPSegmentType.listHeader -> PatternViewUtils.bindData(arrayOf<ViewGroup>(headerWrapper), viewDataList)
            ZPSegmentType.bottomNavigationBar -> PatternViewUtils.bindData(arrayOf<ViewGroup>(bottomNavigationWrapper), viewDataList)
            // Container data is bound across both the header wrapper and the main content layout.
            ZPSegmentType.container -> PatternViewUtils.bindData(arrayOf(headerWrapper, containerLayout), viewDataList)
            else -> {}
        }
    }

    override fun dismissSheet(animate: Boolean) {
        // Hiding is set on the main thread. Leaving the screen follows from the hidden-state
        // handling.
        BooleanUtils.launchOnMain {
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    override fun observeViewModel() {
        super.observeViewModel()
        val listSegment = listSegment
        if (listSegment != null) {
            val listStyle = listSegment.style?.listStyle
            val loadMoreOffset = viewModel.loadMoreOffset
            // A load-more trigger is created only when the view model's offset is positive.
            val loadMoreListener = if (viewModel.loadMoreOffset > 0) LoadMoreObserver(this) else null
            adapterData = ListAdapterData(
                itemBinder = ListItemBinder(this),
                itemSelector = ListItemSelector(this),
                itemRemover = ListItemRemover(this),
                componentListener = componentListener,
                loadMoreTrigger = loadMoreListener,
                loadMoreOffset = loadMoreOffset,
                listStyle = listStyle
            )
            // The adapter shares the view model's diffUtil.
            listAdapter = SegmentAdapter(headerSegment, listSegment, footerSegment, adapterData).apply {
                this.diffUtil = viewModel.diffUtil
            }
        }
        LiveDataUtils.observe(viewModel.listData, editFragmentView, ListDataObserver(this))
        LiveDataUtils.observe(viewModel.headerData, editFragmentView, HeaderDataObserver(this))
        LiveDataUtils.observe(viewModel.topNavigationData, editFragmentView, TopNavigationObserver(this))
        LiveDataUtils.observe(viewModel.bottomNavigationData, editFragmentView, BottomNavigationObserver(this))
        LiveDataUtils.observe(viewModel.expandedData, viewLifecycleOwner, SheetStateObserver(this))
        LiveDataUtils.observe(viewModel.peekData, editFragmentView, PeekObserver(this))
        LiveDataUtils.observe(viewModel.focusData, viewLifecycleOwner, FocusObserver(this))
        LiveDataUtils.observe(viewModel.errorData, editFragmentView, ErrorDataObserver(this))
        LiveDataUtils.observe(viewModel.messageData, editFragmentView, MessageObserver(this))
        LiveDataUtils.observe(viewModel.dismissData, viewLifecycleOwner, DismissObserver(this))
        LiveDataUtils.observe(viewModel.refreshData, editFragmentView, RefreshObserver(this))
    }

    override fun observeExpanded() {
        // Nothing is observed when the view model has no listReloadData.
        editViewModel?.listReloadData?.let {
            LiveDataUtils.observe(it, viewLifecycleOwner, ExpandedObserver(this))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val fragmentView = inflater.inflate(R.layout.zplatform_fragment_bottom_sheet, container, false)
        // The root view's id is the hash of the screen's rUid, so it stays the same for that
        // screen across recreation.
        fragmentView.id = zpScreen.rUid.hashCode()
        progressBar = fragmentView.findViewById<ContentLoadingProgressBar>(R.id.zplatform_progress)
        outsideTouchWrapper = fragmentView.findViewById(R.id.zplatform_outside_touch_wrapper)
        bottomSheetContainerLayout = fragmentView.findViewById(R.id.zplatform_bottom_sheet_container)
        containerLayout = fragmentView.findViewById(R.id.zplatform_content_wrapper)
        listWrapper = fragmentView.findViewById(R.id.list_wrapper)
        headerWrapper = fragmentView.findViewById(R.id.header_wrapper)
        errorWrapper = fragmentView.findViewById<FrameLayout>(R.id.error_wrapper)
        topNavigationWrapper = fragmentView.findViewById(R.id.top_navigation_wrapper)
        bottomNavigationWrapper = fragmentView.findViewById(R.id.z_platform_bottom_navigation_wrapper)
        return fragmentView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // List state and the load-more flag are written into savedState, not outState. These are
        // the keys setupList and the layout factory read back.
        layoutManager?.let {
            savedState?.apply {
                remove("RECYCLER_VIEW_STATE")
                putParcelable("RECYCLER_VIEW_STATE", it.onSaveInstanceState())
            }
        }
        listAdapter?.let {
            savedState?.apply {
                putBoolean("Z_PLATFORM_LIST_LOAD_MORE", it.loadMore)
            }
        }
        super.onSaveInstanceState(outState)
    }

    override fun focusOnKey(key: String) {
        // Containers are searched in this order, and the first view matching the key gets focus.
        PatternViewUtils.findViewByKey(
            key,
            arrayOf<ViewGroup?>(topNavigationWrapper, bottomNavigationWrapper, headerWrapper, listAdapter?.sectionContainer, containerLayout)
        )?.let { ViewActions.focus(it) }
    }

    override fun onDestroyView() {
        // Removing a listener from a ViewTreeObserver that is no longer alive throws
        // IllegalStateException, hence the isAlive check.
        if (treeObserver?.isAlive == true) {
            treeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        }
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Drops the list references so they do not outlive the fragment.
        recyclerView = null
        listAdapter = null
        super.onDestroy()
    }
}
