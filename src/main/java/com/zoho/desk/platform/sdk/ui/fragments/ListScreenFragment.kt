/*
 * Builds a list screen from the segments of a screen proto and keeps it in step with a
 * ListScreenViewModel. onCreate picks out the header segments, and onCreateView inflates the
 * layout and keeps its wrapper views. initViewModel then styles the list, creates the view model
 * and its list data bridge, and bindViewModel builds the SegmentAdapter and attaches the
 * observers. renderSegment draws each segment type into its wrapper, and updateSegment pushes new
 * view data into the same wrappers. Scroll position, app bar expansion and the load-more flag are
 * written to screenState on save and read back by setupListView.
 */
package com.zoho.desk.platform.sdk.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.zoho.desk.platform.binder.core.ZPlatformListDataBridge
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.binder.core.util.ZPBaseBinder
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants
import com.zoho.desk.platform.sdk.ui.classic.ItemStyleUtils
import com.zoho.desk.platform.sdk.ui.classic.PatternViewUtils
import com.zoho.desk.platform.sdk.ui.classic.ScreenInflater
import com.zoho.desk.platform.sdk.ui.classic.SizeApplier
import com.zoho.desk.platform.sdk.ui.classic.ViewActions
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.ListViewBinder
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter.ListAdapterData
import com.zoho.desk.platform.sdk.ui.classic.recyclerview.adapter.SegmentAdapter
import com.zoho.desk.platform.sdk.ui.classic.screens.ListLayoutFactory
import com.zoho.desk.platform.sdk.ui.classic.screens.ScreenRenderer
import com.zoho.desk.platform.sdk.ui.util.BooleanUtils
import com.zoho.desk.platform.sdk.ui.viewmodel.ListDataErrorCallback
import com.zoho.desk.platform.sdk.ui.viewmodel.ListDataLoadCallback
import com.zoho.desk.platform.sdk.ui.viewmodel.ListHeaderErrorCallback
import com.zoho.desk.platform.sdk.ui.viewmodel.ListHeaderLoadCallback
import com.zoho.desk.platform.sdk.ui.viewmodel.ListScreenViewModel
import com.zoho.desk.platform.sdk.util.FragmentHolder
import com.zoho.desk.platform.sdk.util.ViewModelStoreProducer
import com.zoho.desk.platform.sdk.util.createViewModel
import com.zoho.desk.platform.sdk.util.observeData
import com.zoho.desk.platform.sdk.view.R

/**
 * Gets its screen data, binder provider, host and shared wrappers from BaseScreenFragment2, and
 * adds the list-specific views and state here.
 */
class ListScreenFragment : BaseScreenFragment2() {

    /**
     * Holds the RecyclerView that ListViewBinder builds, and takes the list item style and the
     * container segment's size.
     */
    lateinit var listWrapper: FrameLayout
    /**
     * Stays null when the screen has no floating header segment, so the floatingHeader render case
     * draws nothing.
     */
    private var floatingHeaderSegment: ZPlatformUIProto.ZPSegment? = null
    lateinit var viewModel: ListScreenViewModel
    lateinit var topNavigationWrapper: ViewGroup
    lateinit var bottomNavigationWrapper: FrameLayout
    private var headerWrapper: FrameLayout? = null
    private var toolbar: Toolbar? = null
    /**
     * Created in setupListView and read again in onSaveInstanceState to store the scroll state.
     */
    private var layoutManager: LinearLayoutManager? = null
    private var listAdapter: SegmentAdapter? = null
    /**
     * Is null until setupListView binds a list, and initViewModel clears it again; setupListView
     * only builds a list while this is null.
     */
    private var recyclerView: RecyclerView? = null
    private var floatingWrapper: FrameLayout? = null
    /**
     * Set only in initViewModel, and only when a listItem segment exists. bindViewModel reads it,
     * so a screen without one makes that lateinit access throw.
     */
    private lateinit var listItemSegment: ZPlatformUIProto.ZPSegment
    /**
     * Built in bindViewModel and passed to ListLayoutFactory when setupListView creates the layout
     * manager.
     */
    lateinit var adapterData: ListAdapterData

    /**
     * Only the first segment of each header type is kept; any later ones of the same type are
     * ignored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        collapsingHeaderSegment = zpScreenData.value.segmentsList.firstOrNull { ZPlatformUIProtoConstants.ZPSegmentType.collapsingHeader == it.segmentType }
        floatingHeaderSegment = zpScreenData.value.segmentsList.firstOrNull { ZPlatformUIProtoConstants.ZPSegmentType.floatingHeader == it.segmentType }
    }

    /**
     * Wrapper ids that the inflated layout lacks come back as null, and the nullable fields then
     * skip their render cases.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = ScreenInflater.inflate(this, inflater, container, zpScreenData.value, savedInstanceState)
        progressBar = view.findViewById(R.id.z_platform_progress)
        containerWrapper = view.findViewById(R.id.z_platform_container_wrapper)
        listWrapper = view.findViewById(R.id.z_platform_list_wrapper)
        floatingWrapper = view.findViewById(R.id.z_platform_floating_wrapper)
        topNavigationWrapper = view.findViewById(R.id.z_platform_top_navigation_wrapper)
        rootView = view
        bottomNavigationWrapper = view.findViewById(R.id.z_platform_bottom_navigation_wrapper)
        errorWrapper = view.findViewById(R.id.z_platform_error_wrapper)
        headerWrapper = view.findViewById(R.id.z_platform_header_wrapper)
        val toolbarView = view.findViewById<View>(R.id.z_platform_toolbar)
        // The condition object is called like a function, and the toolbar is hidden only when the
        // view exists and the condition holds.
        val hideToolbar = HideToolbarCondition(this)
        if (toolbarView != null && hideToolbar()) {
            toolbarView.visibility = View.GONE
        }
        // A missing view gives null here; the cast is not a safe cast, so a view with this id must
        // be a Toolbar.
        toolbar = toolbarView as Toolbar?
        return view
    }

    /**
     * Reads listWrapper and containerWrapper, so it must run after onCreateView has set them.
     */
    override fun initViewModel() {
        bindingResult = null
        // Styles only the first listItem segment, and when there is none listItemSegment stays
        // uninitialised.
        zpScreenData.value.segmentsList.firstOrNull { ZPlatformUIProtoConstants.ZPSegmentType.listItem == it.segmentType }?.let {
            listItemSegment = it
            ItemStyleUtils.applyStyle(listWrapper, componentListener(), it.style, null, 12)
        }
        containerSegment?.let {
            containerWrapper?.let { c ->
                ScreenRenderer.renderContainer(c, it, componentListener())
            }
            // The list wrapper is sized from the container segment, so a screen with no container
            // keeps the layout's own size.
            SizeApplier.applySize(listWrapper, it.segmentSizeAttribute)
        }
        // The store is tied to this fragment, so a recreated fragment gets the same view model and
        // its bridge back.
        viewModel = createViewModel(
            ListScreenViewModel::class,
            ViewModelStoreProducer(FragmentHolder(this)),
            ListViewModelFactoryProducer(this)
        ) as ListScreenViewModel
        baseViewModel = viewModel
        // Clearing both makes the next setupListView build a fresh RecyclerView and layout manager
        // for the new view.
        listAdapter = null
        recyclerView = null
        val binderFactory = binderProvider.value.binderFactory
        // The cast throws if the host value is null or not a String.
        val host = hostLiveData.value as String
        val zpScreen = zpScreenData.value
        val bundle = bindingBundle
        // Each fragment gets its own binder, kept by the view model and reused on recreation; the
        // cache holds the binder of the host's latest fragment.
        if (viewModel.listDataBridge == null) {
            val binder = (binderFactory.createBinder(zpScreen, bundle) as ZPBaseBinder).also {
                // Overwrites any binder already cached under the same host.
                binderFactory.binders[host] = it
            }
            // A binder that is not a ZPlatformListDataBridge leaves the bridge null, and
            // setupBridge then gets null.
            viewModel.listDataBridge = binder as? ZPlatformListDataBridge
        }
        viewModel.setupBridge(viewModel.listDataBridge)
    }

    /**
     * Needs viewModel and listItemSegment from initViewModel, so initViewModel must have run
     * first.
     */
    override fun bindViewModel() {
        super.bindViewModel()
        // With a loadMoreOffset of 0 no load-more listener is passed, so paging by scrolling is
        // off. With an offset of 5, a listener is passed along with that offset.
        adapterData = ListAdapterData(
            ListDataClickListener(this),
            ListDataBindListener(this),
            ListDataRetryListener(this),
            componentListener(),
            if (viewModel.loadMoreOffset > 0) ListLoadMoreListener(this) else null,
            viewModel.loadMoreOffset,
            listItemSegment.style.listStyle
        )
        listAdapter = SegmentAdapter(
            headerSegment,
            listItemSegment,
            sectionSegment,
            adapterData
        )
        // Shares the view model's diffUtil with the adapter.
        listAdapter?.let { it.diffUtil = viewModel.diffUtil }

        // Observers bound to viewLifecycleOwner (header data, errors and scroll) stop when the
        // view is destroyed, while the others follow lifecycleOwner().
        observeData(viewModel.listData, lifecycleOwner(), ListDataObserver(this))
        observeData(viewModel.listLoading, lifecycleOwner(), ListLoadingObserver(this))
        observeData(viewModel.listError, lifecycleOwner(), ListErrorObserver(this))
        observeData(viewModel.listEmpty, lifecycleOwner(), ListEmptyObserver(this))
        observeData(viewModel.listHeaderData, viewLifecycleOwner, ListHeaderObserver(this))
        observeData(viewModel.listDataCount, lifecycleOwner(), ListDataCountObserver(this))
        observeData(viewModel.errorLive, viewLifecycleOwner, ErrorObserver(this))
        observeData(viewModel.progressLive, lifecycleOwner(), ProgressObserver(this))
        observeData(viewModel.scrollLive, viewLifecycleOwner, ScrollObserver(this))
        observeData(viewModel.emptyLive, lifecycleOwner(), EmptyObserver(this))
    }

    /**
     * Each case draws only into its own wrapper. A case returns early when its segment, root view
     * or pattern item is missing.
     */
    override fun renderSegment(segmentType : ZPlatformUIProtoConstants.ZPSegmentType) {
        when (segmentType) {
            ZPlatformUIProtoConstants.ZPSegmentType.listItem -> {
                // Asks the view model for the list data. The load and error callbacks report back
                // to it, and the final null and false arguments are passed as they stand.
                viewModel.getZPlatformListData(ListDataLoadCallback(viewModel, false), ListDataErrorCallback(viewModel, false), null, false)
            }
            ZPlatformUIProtoConstants.ZPSegmentType.container -> {
                val segment = containerSegment ?: return
                val data = ZPlatformContentPatternData(segment.segmentType.name)
                val root = rootView ?: return
                val item = PatternViewUtils.findItem(segment, binderProvider.value, null) ?: return

                // The view model binds the collected view data under data's id, and renderItem
                // draws the item with that same id and the bound list.
                val list = viewModel.bindItems(data, PatternViewUtils.collectViewData(item, binderProvider.value))
                PatternViewUtils.renderItem(item, root, data.uniqueId, ListItemsCallback(list), componentListener())
            }

            ZPlatformUIProtoConstants.ZPSegmentType.topNavigationBar -> {
                topNavigationSegment?.let {
                    // With a native top bar, only the toolbar is shown and the wrapper is hidden.
                    // Otherwise only the wrapper is shown, and the toolbar is hidden after
                    // rendering.
                    if (it.configuration.isNative) {
                        ScreenRenderer.setupNativeToolbar(this, toolbar, containerWrapper)
                        topNavigationWrapper.visibility = View.GONE
                        toolbar?.let { t ->
                            attachTopBar(t, containerWrapper)
                        }
                    } else {
                        topNavigationWrapper.visibility = View.VISIBLE
                        ScreenRenderer.renderNavigation(topNavigationWrapper, it, TopNavigationCallback(this), componentListener())
                        attachTopBar(topNavigationWrapper, containerWrapper)
                        toolbar?.visibility = View.GONE
                    }
                }
            }

            // The search bar is drawn into the top navigation wrapper, in the space the top
            // navigation uses.
            ZPlatformUIProtoConstants.ZPSegmentType.search -> {
                val segment = searchSegment ?: return
                ScreenRenderer.renderSearch(
                    topNavigationWrapper, "search", segment,
                    SearchItemsProvider(this),
                    componentListener(),
                    null
                )

                // When a search field is found, it gets focus, the caret is put at the start and
                // the keyboard is shown.
                ScreenRenderer.findSearchField(topNavigationWrapper)?.let {
                    it.requestFocus()
                    it.setSelection(0)
                    BooleanUtils.showKeyboard(it)
                }
            }

            ZPlatformUIProtoConstants.ZPSegmentType.bottomNavigationBar -> {
                bottomNavigationSegment?.let {
                    ScreenRenderer.renderNavigation(bottomNavigationWrapper, it, BottomNavigationCallback(this), componentListener())
                }
            }

            // Restores the app bar's saved expansion without animation, expanded by default when
            // nothing was saved.
            ZPlatformUIProtoConstants.ZPSegmentType.collapsingHeader -> {
                collapsingHeaderSegment?.let {
                    val data = ZPlatformContentPatternData(it.segmentType.name)
                    headerWrapper?.let { wrapper ->
                        ScreenRenderer.renderHeader(wrapper, it, CollapsingHeaderCallback(this, data, it), componentListener())
                    }
                    view?.findViewById<AppBarLayout>(R.id.z_platform_appbar_layout)?.let { appBarLayout ->
                        screenState?.let { screenState ->
                            appBarLayout.setExpanded(screenState.getBoolean("Z_PLATFORM_COLLAPSE_STATE", true), false)
                        }
                    }

                    // The native toolbar is used only when the top navigation is native
                    val topBar: ViewGroup = toolbar?.takeIf { topNavigationSegment?.configuration?.isNative == true } ?: topNavigationWrapper
                    attachTopBar(topBar, containerWrapper)
                }
            }

            ZPlatformUIProtoConstants.ZPSegmentType.floatingHeader -> {
                floatingHeaderSegment?.let {
                    val data = ZPlatformContentPatternData(it.segmentType.name)

                    // Leaves only this let block when there is no floating wrapper, so the when
                    // branch still ends normally.
                    val wrapper = floatingWrapper ?: return@let
                    ScreenRenderer.renderHeader(wrapper, it, FloatingHeaderCallback(this, data, it), componentListener())
                }
            }

            ZPlatformUIProtoConstants.ZPSegmentType.listHeader -> {
                // When getZPlatformListHeaderData returns false, an empty header data is set on
                // the adapter directly. The headerAdded flag makes row 0 be inserted only once, so
                // repeated calls do not add duplicate header rows.
                if (!viewModel.getZPlatformListHeaderData(ListHeaderLoadCallback(viewModel), ListHeaderErrorCallback(viewModel))) {
                    listAdapter?.let {
                        val adapterData = ZPlatformContentPatternData("zPlatformListHeader")
                        if (it.headerSegment != null) {
                            it.headerData = adapterData
                            if (!it.headerAdded) {
                                it.notifyItemInserted(0)
                            }
                            it.headerAdded = true
                        }
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * Sends the new view data to the wrappers that renderSegment drew the same segment into. Null
     * wrappers, a null toolbar or a null footer are passed along in the array.
     */
    override fun updateSegment(segmentType : ZPlatformUIProtoConstants.ZPSegmentType, viewDataList: List<*>) {
        when (segmentType) {
            ZPlatformUIProtoConstants.ZPSegmentType.topNavigationBar -> {
                if (topNavigationSegment?.configuration?.isNative == true) {
                    ScreenRenderer.updateNativeToolbar(this, toolbar, viewDataList)
                } else {
                    PatternViewUtils.updateViews(arrayOf(topNavigationWrapper, toolbar), viewDataList)
                }
            }
            ZPlatformUIProtoConstants.ZPSegmentType.bottomNavigationBar -> {
                PatternViewUtils.updateViews(arrayOf(bottomNavigationWrapper), viewDataList)
            }

            ZPlatformUIProtoConstants.ZPSegmentType.container -> {
                // A container's views may be in the adapter footer as well as the container
                // wrapper, so both are searched.
                PatternViewUtils.updateViews(arrayOf(listAdapter?.footer, containerWrapper), viewDataList)
            }

            ZPlatformUIProtoConstants.ZPSegmentType.collapsingHeader -> {
                PatternViewUtils.updateViews(arrayOf(headerWrapper), viewDataList)
            }

            ZPlatformUIProtoConstants.ZPSegmentType.floatingHeader -> {
                PatternViewUtils.updateViews(arrayOf(floatingWrapper), viewDataList)
            }

            ZPlatformUIProtoConstants.ZPSegmentType.search -> {
                PatternViewUtils.updateViews(arrayOf(topNavigationWrapper), viewDataList)
            }

            else -> Unit
        }
    }

    /**
     * Searches the navigation wrappers, the adapter footer and the container for the key. It runs
     * the view's action only when a view is found, and does nothing otherwise.
     */
    override fun performComponentAction(key: String) {
        PatternViewUtils.findViewByKey(key, topNavigationWrapper, bottomNavigationWrapper, listAdapter?.footer, containerWrapper)?.let {
            ViewActions.perform(it)
        }
    }

    /**
     * Each value is written to screenState, not to outState, and only when its source exists, such
     * as the layout manager or the app bar.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        layoutManager?.let { layoutManager ->
            screenState?.let {
                it.remove("RECYCLER_VIEW_STATE")
                it.putParcelable("RECYCLER_VIEW_STATE", layoutManager.onSaveInstanceState())
            }
        }
        view?.findViewById<AppBarLayout>(R.id.z_platform_appbar_layout)?.let {
            screenState?.let { state ->
                state.putBoolean("Z_PLATFORM_COLLAPSE_STATE", BooleanUtils.isExpanded(it))
            }
        }
        listAdapter?.let {
            screenState?.let { state ->
                state.putBoolean("Z_PLATFORM_LIST_LOAD_MORE", it.loadMore)
            }
        }
        // screenState is filled before super is called.
        super.onSaveInstanceState(outState)
    }

    /**
     * Drops the list view and adapter so that neither outlives the fragment.
     */
    override fun onDestroy() {
        recyclerView = null
        listAdapter = null
        super.onDestroy()
    }

    companion object {
        /**
         * The list part runs only while recyclerView is null, so later calls skip it. The header
         * and app bar steps below still run on every call.
         */
        fun setupListView(fragment: ListScreenFragment) {
            fragment.takeIf { it.recyclerView == null }?.run {
                listAdapter?.let { adapter ->
                    adapter.items.clear()
                    adapter.notifyDataSetChanged()
                    screenState?.let { state ->
                        if (state.containsKey("Z_PLATFORM_LIST_LOAD_MORE")) {
                            adapter.loadMore =
                                state.getBoolean("Z_PLATFORM_LIST_LOAD_MORE", false)
                        }
                    }
                    // Gets screenState so the layout can be built with the saved scroll state.
                    layoutManager = ListLayoutFactory.create(adapterData, requireContext(), screenState)
                    recyclerView = ListViewBinder.bind(
                        listWrapper,
                        containerSegment,
                        listItemSegment,
                        adapter,
                        layoutManager!!,
                        ListItemBindingCallback(this),
                        zpScreenData.value
                    )
                }
            }
            // Runs even when the list was already set up, and the app bar expansion is applied
            // again after it.
            fragment.setupHeader()
            fragment.view?.findViewById<AppBarLayout>(R.id.z_platform_appbar_layout)?.let { appBarLayout ->
                fragment.screenState?.let { screenState ->
                    appBarLayout.setExpanded(screenState.getBoolean("Z_PLATFORM_COLLAPSE_STATE", true), false)
                }
            }
        }
    }

}
