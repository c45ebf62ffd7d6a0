/*
 * Feeds a Filterable popup list from dataList: getCount, getItem and getView all read that one
 * list, and getFilter hands out a single filter built with a reference to this adapter. getView
 * creates each vertical, clickable row once, keeps its ItemViewHolder in the view tag and rebinds
 * recycled rows, while removeData deletes entries by uniqueId.
 */
package com.zoho.desk.platform.sdk.ui.classic.autocomplete.adapter

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import com.zoho.desk.platform.binder.core.ZPlatformDiffUtil
import com.zoho.desk.platform.binder.core.ZPlatformListDataBridge
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.proto.ZPlatformUIProto
import com.zoho.desk.platform.sdk.ui.classic.ComponentListener

class AutoSuggestionPopUpAdapter(
    context: Context,
    val itemData: ZPlatformUIProto.ZPItem,
    val zPlatformListDataBridge: ZPlatformListDataBridge,
    val diffUtil: ZPlatformDiffUtil?,
    val componentListener: ComponentListener
) : BaseAdapter(), Filterable {
    /**
     * Positions from getView, getItem and getItemId index straight into this list, and removeData
     * edits it without notifying observers.
     */
    val dataList: ArrayList<Any> = ArrayList()

    private val filter: Filter = AutoSuggestionFilter(this)

    override fun getCount(): Int {
        return dataList.size
    }

    override fun getFilter(): Filter {
        return filter
    }

    override fun getItem(position: Int): Any = dataList[position]

    /**
     * The id is the item's hashCode, so every entry must be a ZPlatformContentPatternData or the
     * cast throws; items with equal hashes share an id.
     */
    override fun getItemId(position: Int): Long = (dataList[position] as ZPlatformContentPatternData).hashCode().toLong()

    fun handleClick(view: View) {

    }
    override fun getView(pos: Int, convertView: View?, parentView: ViewGroup): View {
        val view: View
        val holder: ItemViewHolder
        when (convertView) {
            null -> {
                view = LinearLayout(parentView.context).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.NO_GRAVITY
                    }
                    // The listener is attached only when a row is first created; recycled rows
                    // keep the one they already have.
                    makeClickable(this)
                }
                holder = ItemViewHolder(this, view = view)
                // Storing the holder in the tag lets the recycle branch fetch it back without
                // rebuilding the row.
                view.tag = holder
            }
            else -> {
                view = convertView
                holder = view.tag as ItemViewHolder
            }
        }
        val item = dataList[pos]
        if(item is ZPlatformContentPatternData){
            holder.bind(item)
        }
        return view
    }

    private fun makeClickable(layout: LinearLayout) {
        layout.isClickable = true
        layout.setOnClickListener { handleClick(it) }
    }

    /**
     * For each source item only the first entry with the same uniqueId is removed, and unmatched
     * items are skipped; with ids a, b, a and source [a], the list becomes b, a.
     */
    fun removeData(sourceList: List<ZPlatformContentPatternData>) {
        sourceList.forEach { data ->
            val index = dataList.indexOfFirst {
                (it as ZPlatformContentPatternData).uniqueId == data.uniqueId
            }.takeIf {
                it != -1
            }

            index?.let { removeIndex ->
                dataList.removeAt(removeIndex)
            }

        }
    }

}
