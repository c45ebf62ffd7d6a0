// Stand-in for the support SDK's v2 view models (com.zoho.desk.platform.sdk.v2.ui.viewmodel): they hold a screen's
// binder roles, pass UI actions to it, and carry what the binder posts (state, toasts, navigation...) to the fragment.
package com.zoho.desk.platform.sdk.v2.ui.viewmodel

import android.os.Bundle
import androidx.lifecycle.ViewModel
import com.zoho.desk.platform.binder.core.ZPHandler
import com.zoho.desk.platform.binder.core.ZPListView
import com.zoho.desk.platform.binder.core.ZPScreen
import com.zoho.desk.platform.binder.core.ZPView
import com.zoho.desk.platform.binder.core.ZPWebView
import com.zoho.desk.platform.binder.core.action.ZPActionHandler
import com.zoho.desk.platform.binder.core.action.ZPSystemActionNotifier
import com.zoho.desk.platform.binder.core.data.ZPScreenDataSource
import com.zoho.desk.platform.binder.core.util.ZPCoreBinder
import com.zoho.desk.platform.binder.core.util.ZPInitializer
import com.zoho.desk.platform.binder.core.util.ZPRender
import com.zoho.desk.platform.binder.core.util.ZPRenderUIType
import com.zoho.desk.platform.binder.core.util.ZPRendering
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPAction
import com.zoho.desk.platform.sdk.data.ActionData
import com.zoho.desk.platform.sdk.data.BackPressHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class ScreenViewModel : ViewModel() {
    var job: Job? = null
    private val actions = MutableSharedFlow<ActionData>(extraBufferCapacity = 16)
    val actionFlow: SharedFlow<ActionData> get() = actions
    var savedState: Bundle? = null
    val defaultState: Bundle? = null
    /** Renders the screen's segments; set by the fragment, called once the binder is ready or asks to refresh. */
    var stateCallback: (() -> Unit)? = null
    val fragmentResultListeners = ArrayList<String>()
    var screen: ZPScreen? = null
    var binder: ZPCoreBinder? = null
    var rendering: ZPRendering? = null
    var listView: ZPListView? = null
    var screenArguments: Any? = null
    var backHandler: BackPressHandler? = null; private set
    val screenHandler = ZPHandler { kind, _ -> if (kind == "refresh") stateCallback?.invoke() }
    val listViewHandler = screenHandler
    val initializer: Lazy<ZPInitializer> = lazy { ZPInitializer { stateCallback?.invoke() } }

    fun onScreenHandler(handler: ZPHandler) { screen?.onHandler(handler) }
    fun onListViewHandler(handler: ZPHandler) { (listView as? ZPScreen)?.takeIf { it !== screen }?.onHandler(handler) }
    fun initialize(initializer: ZPInitializer) = binder?.initialize(initializer) ?: initializer.onReady()
    fun resumeFromBackStack() = stateCallback?.invoke()
    fun onSystemAction(action: ZPSystemActionNotifier) { screen?.onSystemAction(action) }
    fun onBackPressed(handler: BackPressHandler) { backHandler = handler }
    fun doPerform(handler: ZPActionHandler) = handler.perform()
    fun render(type: ZPRenderUIType): ZPRender = rendering?.render(type) ?: ZPRender.Default
    fun prepareScreenData(source: ZPScreenDataSource) = when (source) {
        is ZPScreenDataSource.Container -> source.request.let { it.onData(screen?.bindScreenData(it.patternKey, it.viewItems()) ?: it.viewItems()) }
    }
    /** A tap on a screen view: params are the view's item id ("id") and the texts of the screen's inputs. */
    fun emitAction(action: ZPAction, uniqueId: String?, inputs: Map<String, String>) {
        val params = HashMap<String, String?>(inputs).apply { put("id", uniqueId) }
        actions.tryEmit(ActionData(action, ZPActionHandler(params) {}, params))
    }
}

/** Runs a screen action on the screen's binder. */
class PerformActionBlock(private val vm: ScreenViewModel, private val data: ActionData) : () -> Unit {
    override fun invoke() { vm.screen?.onAction(data.action.actionKey, data.params) }
}

class ScreenViewModel2 : ViewModel() {
    var screen: ZPScreen? = null
    var coreBinder: ZPCoreBinder? = null
    var rendering: ZPRendering? = null
    var view: ZPView? = null
    var listView: ZPListView? = null
    var webView: ZPWebView? = null
    var savedState: Bundle? = null
    var viewCallback: Any? = null
    var arguments: Bundle? = null
    private fun state() = MutableSharedFlow<Any?>(replay = 1, extraBufferCapacity = 8)
    private fun events() = MutableSharedFlow<Any?>(extraBufferCapacity = 8)
    val screenState = state()
    val viewState = state()
    val listViewState = state()
    val webViewState = state()
    val systemActions = events()
    val toasts = events()
    val dialogs = events()
    val navigation = events()
    val loading = state()
    val screenActions = events()
    /** What a binder posts, by kind, to the flow the fragment collects. */
    val screenHandler = ZPHandler { kind, value ->
        when (kind) {
            "system" -> systemActions; "toast" -> toasts; "dialog" -> dialogs; "navigate" -> navigation
            "loading" -> loading; "action" -> screenActions; "list" -> listViewState; "web" -> webViewState
            "view" -> viewState; else -> screenState
        }.tryEmit(value)
    }
    val viewHandler = screenHandler
    val listViewHandler = screenHandler
    val webViewHandler = screenHandler
    fun onScreenHandler(handler: ZPHandler) { screen?.onHandler(handler) }
    fun onViewHandler(handler: ZPHandler) { (view as? ZPScreen)?.takeIf { it !== screen }?.onHandler(handler) }
    fun onListViewHandler(handler: ZPHandler) { (listView as? ZPScreen)?.takeIf { it !== screen }?.onHandler(handler) }
    fun onWebViewHandler(handler: ZPHandler) { (webView as? ZPScreen)?.takeIf { it !== screen }?.onHandler(handler) }
}

/** Tells a headless screen that its binder is ready. */
class ViewModelInitializer(private val vm: ScreenViewModel2) : ZPInitializer {
    override fun onReady() { vm.screenState.tryEmit("ready") }
}
