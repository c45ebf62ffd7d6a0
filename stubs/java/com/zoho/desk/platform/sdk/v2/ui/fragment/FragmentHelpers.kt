// Stand-in for the support SDK's v2 fragment helpers (com.zoho.desk.platform.sdk.v2.ui.fragment): providers of a
// screen's id, theme, headless data and binder, the flow collectors of the headless widget, and the v2 screen's
// segment rendering once its binder is ready.
package com.zoho.desk.platform.sdk.v2.ui.fragment

import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.zoho.desk.platform.binder.core.action.ZPSystemActionNotifier
import com.zoho.desk.platform.binder.core.util.ZPScreenSegmentType
import com.zoho.desk.platform.binder.core.util.ZPUIState
import com.zoho.desk.platform.binder.core.util.ZPUIStateType
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPScreen
import com.zoho.desk.platform.proto.ZPlatformUIProtoConstants.ZPSegmentType
import com.zoho.desk.platform.sdk.ZPlatformSDK
import com.zoho.desk.platform.sdk.provider.ZPlatformDataProvider
import com.zoho.desk.platform.sdk.ui.classic.ColorProvider
import com.zoho.desk.platform.sdk.ui.classic.ComponentListener
import com.zoho.desk.platform.sdk.ui.classic.PatternViewUtils
import com.zoho.desk.platform.sdk.ui.classic.PlatformProvider
import com.zoho.desk.platform.sdk.ui.classic.ViewDataSource
import com.zoho.desk.platform.sdk.ui.classic.screens.ScreenRenderer
import com.zoho.desk.platform.sdk.ui.theme.ThemeApplier
import com.zoho.desk.platform.sdk.v2.ui.util.SegmentRenderLambda
import com.zoho.desk.platform.sdk.v2.ui.util.UIStateUtils

class ViewModelOwnerProvider(private val fragment: Fragment) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = fragment
}
class ViewModelStoreProvider(private val owner: () -> ViewModelStoreOwner) : () -> ViewModelStore {
    override fun invoke() = owner().viewModelStore
}
class ScreenIdProvider(private val fragment: Fragment) : () -> String {
    override fun invoke() = fragment.requireArguments().getString("Z_PLATFORM_SCREEN_R_UID") ?: ""
}
class ThemeProvider(val themeApplier: ThemeApplier)
class ProviderFactory(private val fragment: Fragment) : () -> ThemeProvider {
    override fun invoke() = ThemeProvider(ThemeApplier())
}
class ThemeFactory(private val fragment: Fragment) : () -> String {
    override fun invoke() = ZPlatformSDK.getConfiguration(ScreenIdProvider(fragment)()).themeType
}

class HeadlessBinderFactory(private val provider: ZPlatformDataProvider?) {
    fun prepareBinder(rUid: String, screenType: String, module: String, arguments: Bundle?): Any? = provider?.createBinder(rUid, arguments)
}
class HeadlessBinderProvider(val binderFactory: HeadlessBinderFactory)
class HeadlessData(val screen: ZPScreen?, val binderProvider: HeadlessBinderProvider, val arguments: Bundle?, val segmentType: ZPSegmentType?) {
    val loadingMessage: Lazy<String?> = lazy { "Loading" }
    var loadingShown = false
}
class HeadlessDataFactory(private val fragment: Fragment) : () -> HeadlessData {
    override fun invoke(): HeadlessData {
        val args = fragment.requireArguments()
        val provider = ZPlatformSDK.getInstance(args.getString("Z_PLATFORM_APP_ID") ?: "").dataProvider
        return HeadlessData(provider?.screen(args.getString("Z_PLATFORM_SCREEN_R_UID") ?: ""), HeadlessBinderProvider(HeadlessBinderFactory(provider)),
            args.getBundle("Z_PLATFORM_ARGUMENTS"), args.getString("Z_PLATFORM_SCREEN_SEGMENT_TYPE")?.let { ZPSegmentType.valueOf(it) })
    }
}
class ViewCallback(val fragment: PlatformScreenFragment)

/** Draws the widget: the screen segment it was prepared for, filled by the binder's view role. */
private fun renderWidget(fragment: PlatformScreenFragment) {
    val data = fragment.headlessDataLazy.value
    val segment = data.screen?.segmentsList?.let { list -> list.firstOrNull { it.segmentType == data.segmentType } ?: list.firstOrNull() } ?: return
    val vm = fragment.viewModel
    val cl = ComponentListener(data.screen.rUid, vm.view, PlatformProvider(ColorProvider { _, _ -> null }), { action, id, inputs -> vm.screen?.onAction(action.actionKey, inputs + ("id" to id)) })
    fragment.containerWrapper.removeAllViews()
    PatternViewUtils.pattern(segment, null)?.let { PatternViewUtils.render(fragment.containerWrapper, it, data.screen.rUid, ViewDataSource { i -> vm.view?.bindView(i) ?: i }, cl) }
    UIStateUtils.evaluateUIState(fragment, ZPUIState.Hide, "")
}

class ScreenStateCollector(private val fragment: PlatformScreenFragment) : (Any?) -> Unit {
    override fun invoke(state: Any?) = renderWidget(fragment)
}
class ViewStateCollector(private val fragment: PlatformScreenFragment) : (Any?) -> Unit {
    override fun invoke(state: Any?) = renderWidget(fragment)
}
class ListViewStateCollector(private val fragment: PlatformScreenFragment) : (Any?) -> Unit {
    override fun invoke(state: Any?) = renderWidget(fragment)
}
class WebViewStateCollector(private val fragment: PlatformScreenFragment) : (Any?) -> Unit {
    override fun invoke(state: Any?) = Unit
}
/** A system event the binder posts goes back to the screen role. */
class SystemActionCollector(private val fragment: PlatformScreenFragment) : (Any?) -> Unit {
    override fun invoke(action: Any?) { (action as? ZPSystemActionNotifier)?.let { fragment.viewModel.screen?.onSystemAction(it) } }
}
class ToastCollector(private val fragment: PlatformScreenFragment) : (Any?) -> Unit {
    override fun invoke(message: Any?) = Toast.makeText(fragment.requireContext(), message.toString(), Toast.LENGTH_SHORT).show()
}
class DialogCollector(private val fragment: PlatformScreenFragment) : (Any?) -> Unit {
    override fun invoke(dialog: Any?) = Unit
}
/** A screen id the binder asks for opens in the SDK. */
class NavigationCollector(private val fragment: PlatformScreenFragment) : (Any?) -> Unit {
    override fun invoke(screenId: Any?) = ZPlatformSDK.getInstance(fragment.requireArguments().getString("Z_PLATFORM_APP_ID") ?: "").launchScreen(screenId as? String, null)
}
class LoadingCollector(private val fragment: PlatformScreenFragment) : (Any?) -> Unit {
    override fun invoke(shown: Any?) = UIStateUtils.evaluateUIState(fragment, if (shown == true) ZPUIState.Show(ZPUIStateType.LOAD) else ZPUIState.Hide, "Loading")
}
class ScreenActionCollector(private val fragment: PlatformScreenFragment) : (Any?) -> Unit {
    override fun invoke(action: Any?) { (action as? String)?.let { fragment.viewModel.screen?.onAction(it, null) } }
}

internal class ScreenArgumentsProvider(private val fragment: ScreenFragment) : () -> Bundle? {
    override fun invoke() = fragment.arguments?.getBundle("Z_PLATFORM_ARGUMENTS")
}
internal class BinderCreator(private val fragment: ScreenFragment) : () -> Any? {
    override fun invoke() = fragment.binderProviderLazy.value.binderFactory.binderCache[fragment.hostLazy.value]
}
internal class BackHandlerBlock(private val perform: (Any?, Any?) -> Unit) : (Any?, Any?) -> Unit {
    override fun invoke(a: Any?, b: Any?) = perform(a, b)
}

/** Renders every segment of a v2 screen into its wrapper: the container through the segment lambda, the rest as patterns. */
internal class ScreenStateCallback(private val fragment: ScreenFragment) : () -> Unit {
    override fun invoke() {
        val ui = fragment.screenUIDataProviderLazy.value
        if (ui.loadingShown) { ui.loadingShown = false; UIStateUtils.renderUIState(fragment, ZPUIState.Hide, "") }
        val vm = fragment.viewModelLazy.value
        ui.zpScreen.segmentsList.forEach { segment ->
            val wrapper: ViewGroup = when (segment.segmentType) {
                ZPSegmentType.topNavigationBar -> fragment.topNavigationWrapper
                ZPSegmentType.bottomNavigationBar -> fragment.bottomNavigationWrapper
                ZPSegmentType.listHeader -> fragment.headerWrapper
                ZPSegmentType.floatingHeader -> fragment.floatingWrapper
                ZPSegmentType.keyboardAccessoryView -> fragment.keyboardAccessoryWrapper
                ZPSegmentType.container -> fragment.containerWrapper?.also { it.removeAllViews(); SegmentRenderLambda(fragment, ZPScreenSegmentType.CONTAINER)(segment, it) }?.let { null }
                else -> null
            } ?: return@forEach
            ScreenRenderer.renderSegment(wrapper, segment, ViewDataSource { vm.screen?.bindScreenData(segment.segmentType.name, it) ?: it }, fragment.componentListenerLazy.value)
        }
    }
}
