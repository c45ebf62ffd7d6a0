/*
 * Runs an editable list screen. onCreateView inflates a fixed layout and stores its wrapper views;
 * setupViewModel styles the list and progress areas, creates the view model and attaches a
 * binder-backed data bridge; observeViewModel builds the list controller and subscribes the
 * observers. bindSegment then renders or requests data for each segment type, and
 * updateSegmentData later pushes new view data into the matching wrapper. The lateinit wrappers
 * must be set by onCreateView before setupViewModel or setProgressVisible touch them, and
 * listItemSegment must be set in setupViewModel before observeViewModel reads it.
 */
package com.zoho.desk.platform.sdk.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import com.zoho.desk.platform.binder.core.ZPlatformEditListDataBridge
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants
import com.zoho.desk.platform.sdk.view.R
import com.zoho.desk.platform.sdk.ui.classic.ItemStyleUtils
import com.zoho.desk.platform.sdk.ui.classic.PatternViewUtils
import com.zoho.desk.platform.sdk.ui.classic.SizeApplier
import com.zoho.desk.platform.sdk.ui.classic.ViewActions
import com.zoho.desk.platform.sdk.ui.classic.screens.EditListController
import com.zoho.desk.platform.sdk.ui.classic.screens.ListAdapterData
import com.zoho.desk.platform.sdk.ui.classic.screens.ScreenRenderer
import com.zoho.desk.platform.sdk.ui.viewmodel.EditListDataFailureCallback
import com.zoho.desk.platform.sdk.ui.viewmodel.EditListDataSuccessCallback
import com.zoho.desk.platform.sdk.ui.viewmodel.EditListViewModel
import com.zoho.desk.platform.sdk.ui.viewmodel.ListHeaderDataFailureCallback
import com.zoho.desk.platform.sdk.ui.viewmodel.ListHeaderDataSuccessCallback
import com.zoho.desk.platform.sdk.util.FragmentHolder
import com.zoho.desk.platform.sdk.util.LiveDataUtils
import com.zoho.desk.platform.sdk.util.ViewModelFactory
import com.zoho.desk.platform.sdk.ui.theme.ThemeColorResolver

class EditListFragment : BaseScreenFragment2() {

    companion object {
        const val DEFAULT_OFFSET: Int = 0
    }

    /**
     * Assigned in setupViewModel. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: EditListViewModel
    lateinit var listWrapper: FrameLayout
    lateinit var topNavigationWrapper: FrameLayout
    lateinit var headerWrapper: FrameLayout
    lateinit var bottomNavigationWrapper: FrameLayout
    lateinit var progressWrapper: FrameLayout
    /**
     * Nullable because the layout lookup may find no toolbar, so every use goes through a null
     * check or a safe call.
     */
    var topNavigationToolbar: Toolbar? = null

    /**
     * Set only when the screen has a listItem segment. Otherwise it stays uninitialized, and
     * observeViewModel throws when it builds the controller.
     */
    lateinit var listItemSegment: ZPlatformUIProto.ZPSegment

    lateinit var listController: EditListController
    lateinit var adapterData: ListAdapterData
    /**
     * Cleared in onDestroy so the fragment no longer holds the view group.
     */
    var cachedRootGroup: ViewGroup? = null

    /**
     * Keeps the base class's progress handling and also shows or hides this screen's own progress
     * wrapper. GONE removes the wrapper from layout rather than just hiding it.
     */
    override fun setProgressVisible(isVisible: Boolean) {
        super.setProgressVisible(isVisible)
        progressWrapper.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    override fun setupViewModel() {
        // Clears the base class's cached segments before this setup reads segment data for the
        // current screen.
        cachedSegments = null

        val binderOutput = binderProvider.value
        // Only the first listItem segment is used; any later ones are ignored.
        zpScreen.value.segmentsList.firstOrNull { it.segmentType == ZPlatformUIProtoConstants.ZPSegmentType.listItem }?.let {
            listItemSegment = it
            ItemStyleUtils.applyStyle(listWrapper, componentListener(), it.style, null, 12)
        }
        // With no progress segment, the progress wrapper keeps the styling and size from the
        // layout.
        progressSegmentData?.let { segmentProgress ->
            container?.let {
                ScreenRenderer.applySegment(
                    it,
                    segmentProgress,
                    componentListener()
                )
            }
            // Looks up the colour id in the binder's theme colours. A null result leaves the
            // wrapper's background unchanged.
            ThemeColorResolver.resolveColor(
                segmentProgress.style.bgColorId,
                binderOutput.themeColors,
                null
            )?.let {
                progressWrapper.setBackgroundColor(it.toInt())
            }
            SizeApplier.applySize(progressWrapper, segmentProgress.segmentSizeAttribute)
        }

        // The factory receives a holder for this fragment, and the initializer also wraps this
        // fragment.
        viewModel = LiveDataUtils.createViewModel(EditListViewModel::class, ViewModelFactory(FragmentHolder(this)), ViewModelInitializer(this))
        // Shares the same instance with the base class so its own observers and calls act on this
        // view model.
        baseViewModel = viewModel
        val binderFactory = binderOutput.binderFactory
        val hostKey = host.value
        val screen = zpScreen.value
        val bundle = screenBundle
        // Each fragment gets its own binder, kept by the view model and reused on recreation.
        if (viewModel.editListDataBridge == null) {
            val binders = binderFactory.binders
            // Stores the new binder in the shared binders map under this host key, replacing any
            // binder already there for that key.
            val binder = binderFactory.binderCreator.invoke(screen, bundle).also { binders[hostKey] = it }
            // A binder that is not a ZPlatformEditListDataBridge leaves the bridge null, so the
            // next setup creates another.
            viewModel.editListDataBridge = binder as? ZPlatformEditListDataBridge
        }
        // Runs on every setup, including a recreated fragment that reuses the kept bridge and a
        // case where the bridge is still null.
        viewModel.bindDataBridge(viewModel.editListDataBridge)
    }

    override fun observeViewModel() {
        super.observeViewModel()
        // Every listener wraps this fragment, so clicks, long clicks and swipes on list items are
        // routed back to it.
        adapterData = ListAdapterData(
            AdapterItemClickListener(this),
            AdapterItemLongClickListener(this),
            AdapterItemSwipeListener(this),
            componentListener()
        )
        listController = EditListController(
            listWrapper,
            listItemSegment,
            listFooterSegment,
            adapterData
        )

        // List data is tied to the view lifecycle, so list updates stop when the view is
        // destroyed. The other streams use lifecycleOwner().
        LiveDataUtils.observeLiveData(viewModel.listData, viewLifecycleOwner, ListDataObserver(this))
        LiveDataUtils.observeLiveData(viewModel.listError, lifecycleOwner(), ListErrorObserver(this))
        LiveDataUtils.observeLiveData(viewModel.listState, lifecycleOwner(), ListStateObserver(this))
        LiveDataUtils.observeLiveData(viewModel.headerData, lifecycleOwner(), HeaderDataObserver(this))
        LiveDataUtils.observeLiveData(viewModel.bottomData, lifecycleOwner(), BottomDataObserver(this))
        LiveDataUtils.observeLiveData(viewModel.progressData, lifecycleOwner(), ProgressObserver2(this))
        LiveDataUtils.observeLiveData(viewModel.flag, lifecycleOwner(), ViewModelFlagObserver(this))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val layout = inflater.inflate(
            R.layout.zplatform_fragment_edit_list,
            container,
            false
        )
        // Gives the root view an id derived from the screen's rUid hash instead of a fixed
        // resource id.
        layout.id = zpScreen.value.rUid.hashCode()

        progressBar = layout.findViewById(R.id.zplatform_progress)
        this.container = layout.findViewById(R.id.container_wrapper)
        listWrapper = layout.findViewById(R.id.list_wrapper)
        topNavigationWrapper = layout.findViewById(R.id.top_navigation_wrapper)
        // The toolbar is hidden whenever ToolbarCondition evaluates to true for this fragment.
        topNavigationToolbar = layout.findViewById<Toolbar>(R.id.top_navigation_toolbar_wrapper)
            .apply { if (this != null && ToolbarCondition(this@EditListFragment)()) this.visibility = View.GONE }
        headerWrapper = layout.findViewById(R.id.header_wrapper)
        bottomNavigationWrapper = layout.findViewById(R.id.bottom_navigation_wrapper)
        progressWrapper = layout.findViewById(R.id.z_platform_progress_wrapper)
        errorWrapper = layout.findViewById(R.id.error_wrapper)

        return layout
    }

    override fun bindSegment(segmentType: ZPlatformUIProtoConstants.ZPSegmentType) {
        when (segmentType) {
            ZPlatformUIProtoConstants.ZPSegmentType.topNavigationBar -> {
                // A null top segment renders nothing. A native segment uses the toolbar and hides
                // the wrapper; otherwise the segment is drawn into the wrapper and the toolbar is
                // hidden.
                topNavigationSegment.let {
                    if (it != null) {
                        if (it.configuration.isNative) {
                            ScreenRenderer.setupNativeToolbar(
                                this,
                                topNavigationToolbar,
                                container
                            )
                            topNavigationWrapper.visibility = View.GONE
                        } else {
                            topNavigationWrapper.visibility = View.VISIBLE
                            topNavigationToolbar?.visibility = View.GONE
                            ScreenRenderer.renderSegment(
                                topNavigationWrapper,
                                it,
                                TopNavigationCallback2(this),
                                componentListener()
                            )
                        }
                    }
                }
            }

            ZPlatformUIProtoConstants.ZPSegmentType.listHeader -> {
                // The header is rendered only when the call reports false.
                if (viewModel.getZPlatformListHeaderData(
                        ListHeaderDataSuccessCallback(viewModel),
                        ListHeaderDataFailureCallback(viewModel)
                    ) == false
                ) {
                    headerSegment?.let {
                        ScreenRenderer.renderItemsSegment(
                            headerWrapper,
                            "header",
                            it,
                            HeaderItemsProvider(
                                this,
                                ZPlatformContentPatternData("zPlatformListHeader")
                            ),
                            componentListener(),
                            null
                        )
                    }
                }
            }

            ZPlatformUIProtoConstants.ZPSegmentType.listItem -> {
                // Nothing is drawn here. The list segment only starts a data request through the
                // view model, with success and failure callbacks that wrap it.
                viewModel.getZPlatformEditListData(
                    EditListDataSuccessCallback(viewModel),
                    EditListDataFailureCallback(viewModel)
                )
            }

            ZPlatformUIProtoConstants.ZPSegmentType.bottomNavigationBar -> {
                // A null bottom segment leaves the bottom wrapper untouched.
                bottomNavigationSegment?.let {
                    ScreenRenderer.renderSegment(
                        bottomNavigationWrapper,
                        it,
                        BottomNavigationCallback2(this),
                        componentListener()
                    )
                }
            }

            else -> {}
        }
    }

    override fun scrollToKey(key: String) {
        // Searches the navigation wrappers, the header and the container, but not listWrapper. If
        // no view matches the key, nothing scrolls.
        PatternViewUtils.findViewByKey(
            key,
            topNavigationWrapper,
            bottomNavigationWrapper,
            headerWrapper,
            container
        )?.let {
            ViewActions.scrollToView(it)
        }
    }

    override fun updateSegmentData(segmentType: ZPlatformUIProtoConstants.ZPSegmentType,  viewDataList: List<*>) {
        when (segmentType) {
            // Container updates also search headerWrapper, so header views can be updated through
            // the container segment type.
            ZPlatformUIProtoConstants.ZPSegmentType.container -> PatternViewUtils.updateViewData(
                container,
                headerWrapper,
                viewDataList = viewDataList
            )

            // The check is != true, so a null segment or null configuration counts as non-native
            // and its data goes to the wrapper.
            ZPlatformUIProtoConstants.ZPSegmentType.topNavigationBar -> if (topNavigationSegment?.configuration?.isNative != true) PatternViewUtils.updateViewData(
                topNavigationWrapper,
                viewDataList = viewDataList
            ) else {
                // Native top bars get their data through the toolbar instead of the wrapper.
                ScreenRenderer.updateNativeToolbar(
                    this,
                    topNavigationToolbar,
                    viewDataList
                )
            }

            ZPlatformUIProtoConstants.ZPSegmentType.bottomNavigationBar -> PatternViewUtils.updateViewData(
                bottomNavigationWrapper,
                viewDataList = viewDataList
            )

            else -> {}
        }
    }

    override fun onDestroy() {
        // Drops the reference before the base class runs its destroy handling.
        cachedRootGroup = null
        super.onDestroy()
    }
}
