// Stand-in for the support SDK's classic renderer (com.zoho.desk.platform.sdk.ui.classic): plain views built from a
// screen definition's patterns (text, image, button, input, group), each tagged with its key so data can be bound.
package com.zoho.desk.platform.sdk.ui.classic

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPAction
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPItem
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPItemStyle
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPScreen
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPScreen.ZPScreenConfiguration.ZPDetentState
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPSegment
import com.zoho.desk.platform.proto.ZPlatformUIProto.ZPSizeAttribute
import com.zoho.desk.platform.sdk.navigation.data.ItemViewTag
import com.zoho.desk.platform.sdk.view.R

/** Fills the view data of a rendered pattern (null keeps the views as they are). */
fun interface ViewDataSource { fun fill(items: ArrayList<ZPlatformViewData>): List<ZPlatformViewData>? }

fun interface ColorProvider { fun getColor(colorId: String, fallback: Any?): Number? }
class PlatformProvider(val colorProvider: ColorProvider)

/** What a rendered view reports to: the screen's binder, and the row (itemListener) or screen action handler. */
data class ComponentListener(
    val screenKey: String,
    val dataProvider: Any?,
    val platformProvider: PlatformProvider,
    val actionHandler: (ZPAction, String?, Map<String, String>) -> Unit,
    val itemListener: ((ZPAction, Map<String, String>) -> Unit)? = null,
    val componentFetcher: Any? = null,
) {
    fun onAction(action: ZPAction, uniqueId: String?, inputs: Map<String, String>) =
        itemListener?.invoke(action, inputs) ?: actionHandler(action, uniqueId, inputs)
}

object PatternViewUtils {
    fun leaves(item: ZPItem): List<ZPItem> = if (item.type == ZPItem.ZPItemType.group) item.items.flatMap { leaves(it) } else listOf(item)

    fun pattern(segment: ZPSegment?, patternKey: String?): ZPItem? =
        segment?.patternsList?.let { list -> list.firstOrNull { it.key == patternKey } ?: list.firstOrNull() }

    /** Builds the views of [item]; every view is tagged with its key, and actions report to [cl]. */
    fun build(context: Context, item: ZPItem, uniqueId: String, cl: ComponentListener): View {
        val view: View = when (item.type) {
            ZPItem.ZPItemType.group -> LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                item.items.forEach { addView(build(context, it, uniqueId, cl)) }
            }
            ZPItem.ZPItemType.text -> TextView(context)
            ZPItem.ZPItemType.image -> ImageView(context).apply { minimumWidth = 48; minimumHeight = 48 }
            ZPItem.ZPItemType.button -> Button(context).apply { text = item.key }
            ZPItem.ZPItemType.input -> EditText(context).apply { hint = item.key }
        }
        view.tag = ItemViewTag(item.key, uniqueId, cl) { data -> apply(view, data) }
        val click = item.actionsList.firstOrNull { it.uiActionType == ZPAction.ZPActionType.click }
            ?: ZPAction(item.key).takeIf { item.type == ZPItem.ZPItemType.button }
        click?.let { action -> view.setOnClickListener { v -> report(v, action) } }
        item.actionsList.firstOrNull { it.uiActionType == ZPAction.ZPActionType.onTextChange }?.let { action ->
            (view as? EditText)?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) = report(view, action)
            })
        }
        return view
    }

    private fun report(v: View, action: ZPAction) {
        val tag = v.tag as ItemViewTag
        tag.componentListener.onAction(action, tag.uniqueId, inputs(v.rootView))
    }

    /** Texts of every input on screen, by key. */
    fun inputs(root: View): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        fun walk(v: View) {
            if (v is EditText) (v.tag as? ItemViewTag)?.viewKey?.let { out[it] = v.text.toString() }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun apply(view: View, data: ZPlatformViewData) {
        view.visibility = if (data.isHide) View.GONE else View.VISIBLE
        when (view) {
            is EditText -> data.data?.let { view.setText(it) }
            is Button -> data.data?.let { view.text = it }
            is TextView -> view.text = data.data ?: ""
            is ImageView -> view.setImageDrawable(data.drawable)
        }
        data.contentDescription?.let { view.contentDescription = it }
    }

    fun viewData(item: ZPItem): ArrayList<ZPlatformViewData> = ArrayList(leaves(item).map { ZPlatformViewData(it.key) })

    /** Renders [item] into [container] and binds what [source] fills. */
    fun render(container: ViewGroup, item: ZPItem, uniqueId: String, source: ViewDataSource?, cl: ComponentListener): View {
        val view = build(container.context, item, uniqueId, cl)
        container.addView(view)
        source?.fill(viewData(item))?.let { updateViews(arrayOf(view as? ViewGroup ?: container), it) }
        return view
    }

    fun findItem(segment: ZPSegment, binderProvider: Any?, key: Any?): ZPItem? = pattern(segment, key as? String)
    fun collectViewData(item: ZPItem, binderProvider: Any?): ArrayList<ZPlatformViewData> = viewData(item)
    fun renderItem(item: ZPItem, root: View, uniqueId: String, source: ViewDataSource, cl: ComponentListener) {
        val container: ViewGroup = root.findViewById(R.id.z_platform_container_wrapper) ?: root as ViewGroup
        val view = build(container.context, item, uniqueId, cl)
        container.addView(view, 0)
        source.fill(viewData(item))?.let { updateViews(arrayOf(view as? ViewGroup ?: container), it) }
    }

    fun updateViews(groups: Array<out ViewGroup?>, list: List<*>) = list.filterIsInstance<ZPlatformViewData>().forEach { data ->
        groups.firstNotNullOfOrNull { it?.let { g -> findViewByKey(g, data.key) } }?.let { (it.tag as ItemViewTag).bindItem?.invoke(data) }
    }

    fun findViewByKey(key: String, vararg groups: ViewGroup?): View? = groups.firstNotNullOfOrNull { it?.let { g -> findViewByKey(g, key) } }
    @JvmName("findViewByKeyIn")
    fun findViewByKey(key: String, groups: Array<ViewGroup?>): View? = findViewByKey(key, *groups)
    fun findViewByKey(group: ViewGroup, key: String): View? {
        if ((group.tag as? ItemViewTag)?.viewKey == key) return group
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            if ((child.tag as? ItemViewTag)?.viewKey == key) return child
            if (child is ViewGroup) findViewByKey(child, key)?.let { return it }
        }
        return null
    }

    fun getItems(pattern: ZPItem, dataProvider: Any?): Collection<Any?> = viewData(pattern)
    fun bind(pattern: ZPItem, frame: FrameLayout, uniqueId: String, source: ViewDataSource, cl: ComponentListener) {
        frame.removeAllViews()
        render(frame, pattern, uniqueId, source, cl)
    }
    fun bindData(groups: Array<out ViewGroup?>, cards: List<com.zoho.desk.platform.sdk.ui.fragments.CardDataContainer>) = cards.forEach { updateViews(groups, it.items) }
    fun updateViewData(vararg groups: ViewGroup?, viewDataList: List<*>) = updateViews(groups, viewDataList)
    /** Every keyed view of the pattern, groups included, so a reused row re-tags the view that carries its action. */
    fun getBindingViews(segment: ZPSegment?, screenKey: String, patternKey: String?): ArrayList<ZPlatformViewData> =
        pattern(segment, patternKey)?.let { ArrayList(keyed(it).map { item -> ZPlatformViewData(item.key) }) } ?: ArrayList()
    private fun keyed(item: ZPItem): List<ZPItem> = listOf(item) + item.items.flatMap { keyed(it) }
}


object ItemStyleUtils {
    fun applyStyle(view: View, cl: ComponentListener, style: ZPItemStyle, extra: Any?, radius: Int) = view.applyStyle(cl, style)
    fun apply(view: View, cl: ComponentListener, style: ZPItemStyle, extra: Any?, radius: Int) = view.applyStyle(cl, style)
    fun View.applyStyle(cl: ComponentListener, style: ZPItemStyle) {
        cl.platformProvider.colorProvider.getColor(style.bgColorId, null)?.let { setBackgroundColor(it.toInt()) }
    }
}

object SizeApplier {
    private fun height(size: ZPSizeAttribute?) = size?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
    fun applySize(view: View, size: ZPSizeAttribute) = applyViewSize(view, size)
    fun applyViewSize(view: View, size: ZPSizeAttribute) { view.layoutParams?.let { it.height = height(size); view.layoutParams = it } }
    /** Full and auto sheets fill the screen; expandable ones wrap their content. */
    fun applyDetent(view: View, state: ZPDetentState) {
        view.layoutParams?.let { it.height = if (state == ZPDetentState.full) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT; view.layoutParams = it }
    }
    fun applyDetentState(view: View, state: ZPDetentState) = applyDetent(view, state)
    fun resolveHeight(context: Context, size: ZPSizeAttribute?): Int? = size?.height?.takeIf { it > 0 }
    @JvmName("layoutParamsOf")
    fun createLayoutParams(view: View, size: ZPSizeAttribute, extra: Any?): ViewGroup.LayoutParams = view.createLayoutParams(size, extra)
    fun View.createLayoutParams(size: ZPSizeAttribute, extra: Any?): ViewGroup.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height(size))
}

object ViewActions {
    fun perform(view: View) = view.performClick()
    fun focus(view: View) = view.requestFocus()
    fun scrollToView(view: View) = view.requestRectangleOnScreen(android.graphics.Rect(0, 0, view.width, view.height))
}

object ScreenInflater {
    fun inflate(fragment: Fragment, inflater: LayoutInflater, container: ViewGroup?, screen: ZPScreen, saved: Bundle?): View =
        inflater.inflate(R.layout.zplatform_screen, container, false)
}
