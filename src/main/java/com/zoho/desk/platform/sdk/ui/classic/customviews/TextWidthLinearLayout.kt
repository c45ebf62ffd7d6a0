/*
 * Lays out children in a LinearLayout while shrinking marked TextView children so that, together
 * with the unmarked ones, they fit the available width. setChildWeight records which positions are
 * weighted and what their weight is. Each onMeasure clears earlier caps and measures every child
 * along with its single-line text width. When the total is wider than the parent, it splits the
 * width left by unweighted children among the weighted ones by content share and weight.
 * distributeExtraWidth hands back any unused width, setMaxWidths turns the shared maxWidths array
 * into TextView.maxWidth caps, and super.onMeasure finally measures with those caps in place.
 */
package com.zoho.desk.platform.sdk.ui.classic.customviews

import android.content.Context
import android.graphics.Rect
import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.util.remove
import androidx.core.view.children

internal class TextWidthLinearLayout(context: Context) : LinearLayout(context) {

    /**
     * Positions marked weighted; stays null until the first weighted call, and while it is null
     * onMeasure never shrinks anything.
     */
    private var weightedIndices: SparseBooleanArray? = null
    /**
     * Weight per child, kept in list order; its sum over all entries, weighted or not, is the
     * divisor for weight shares.
     */
    private val weights: ArrayList<Int> = arrayListOf()
    /**
     * Per-child target width, rebuilt by each onMeasure and then read and rewritten by
     * distributeExtraWidth and setMaxWidths.
     */
    private var maxWidths: IntArray? = null

    /**
     * A true flag is never cleared by a later false call. A weight is appended when its position
     * is past the list end, so positions must be set in order from 0: a first call with position 2
     * stores its weight at index 0.
     */
    fun setChildWeight(position: Int, isWeighted: Boolean, weight: Int) {
        if (isWeighted) {
            if (weightedIndices == null) {
                weightedIndices = SparseBooleanArray()
            }
            weightedIndices?.put(position, true)
        }

        if (weights.getOrNull(position) != null) {
            weights[position] = weight
        } else {
            weights.add(weight)
        }
    }

    /**
     * Caps each weighted TextView at the smaller of its stored target and its text width, except
     * that a text width not above minWidth is kept as is. For example, target 120 with text width
     * 200 gives maxWidth 120, and target 250 gives 200. Keys with no child or a non-TextView child
     * are skipped.
     */
    private fun setMaxWidths(widthMeasureSpec: Int) {
        weightedIndices?.let { wi ->
            maxWidths?.let { maxWidth->
                if (wi.size() > 0) {
                    var index = 0
                    do {
                        val key = wi.keyAt(index)
                        val isWeighted = wi.valueAt(index)
                        val child = getChildAt(key)
                        var childMaxWidth = 0

                        if (child is TextView) {
                            val params = child.layoutParams as LayoutParams

                            val isTextView = child is TextView
                            // Negative targets are clamped to 0.
                            maxWidth[key] = if (maxWidth[key] < 0) 0 else maxWidth[key]

                            // A height spec of 0 is an unspecified spec with size 0.
                            child.measure(widthMeasureSpec,0)
                            childMaxWidth = if (isTextView) {
                                val bounds = Rect()
                                val textPaint = child.paint
                                textPaint.getTextBounds(
                                    child.text.toString(),
                                    0,
                                    child.text.length,
                                    bounds
                                )

                                bounds.width() + child.paddingStart + child.paddingEnd
                            } else {
                                child.measuredWidth
                            }

                            if (maxWidth[key] < childMaxWidth && childMaxWidth > child.minWidth) {
                                childMaxWidth = maxWidth[key]
                            }

                            child.maxWidth = childMaxWidth
                        }

                        ++index
                    } while (index < wi.size())
                }
            }
        }

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // Caps left by the previous pass are lifted first so they don't limit this pass's
        // measuring.
        children.forEach { child ->
            if (child is TextView) {
                child.maxWidth = Integer.MAX_VALUE
            }
        }
        maxWidths = null

        val count = childCount
        val childWidths = IntArray(count){0}

        for (i in 0 until count) {

            val child = getChildAt(i)
            val isTextView = child is TextView

            if (child != null && child.visibility != GONE) {
                val params =
                    child.layoutParams as LayoutParams

                // A fixed width is measured exactly, wrap content is measured against the parent
                // spec with no used space, and match parent gets spec 0, which is unspecified with
                // size 0.
                val childWidthMeasureSpec = when(params.width){
                    ViewGroup.LayoutParams.WRAP_CONTENT -> {
                       getChildMeasureSpec(
                           widthMeasureSpec,
                           0,
                           params.width
                       )
                    }
                    ViewGroup.LayoutParams.MATCH_PARENT -> {
                        0
                    }
                    else -> {
                        View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY)
                    }
                }

                val childHeightMeasureSpec =  when(params.height){
                    ViewGroup.LayoutParams.WRAP_CONTENT -> {
                        getChildMeasureSpec(
                            heightMeasureSpec,
                            0,
                            params.height
                        )
                    }
                    ViewGroup.LayoutParams.MATCH_PARENT -> {
                        0
                    }
                    else -> {
                        View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
                    }
                }

                // Weighted children are measured with the parent's own specs instead.
                if(weightedIndices?.get(i,false) == true){
                    child.measure(widthMeasureSpec, heightMeasureSpec)
                }else{
                    child.measure(childWidthMeasureSpec, childHeightMeasureSpec)
                }

                // For a TextView the width is the bounds of its whole text drawn on one line plus
                // horizontal padding, so it does not depend on how the text currently wraps.
                val childMeasuredWidth = if(isTextView){
                    val bounds = Rect()
                    val textPaint = (child as TextView).paint
                    textPaint.getTextBounds(
                        child.text.toString(),
                        0,
                        child.text.length,
                        bounds
                    )

                    bounds.width() + child.paddingStart + child.paddingEnd
                }else{
                    child.measuredWidth
                }

                // Margins count toward each width, and gone children count as 0.
                childWidths[i] =
                    (childMeasuredWidth+ params.leftMargin +params.rightMargin)

            }else {
                childWidths[i] = 0
            }

        }

        if(maxWidths == null || maxWidths?.size != count){
            maxWidths = IntArray(count)
        }

        maxWidths?.let {
            System.arraycopy(
                childWidths,
                0,
                it,
                0,
                count
            )
        }

        // Shrinking happens only when some position is weighted and the summed widths exceed the
        // parent's spec size minus horizontal padding.
        if(weightedIndices!=null){
            maxWidths?.let {
                if(it.sum() > View.MeasureSpec.getSize(widthMeasureSpec) - paddingStart - paddingEnd){

                    val actualWidth = it.sum()
                    val totalParentWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingStart - paddingEnd

                    if(totalParentWidth < actualWidth && weightedIndices !=null){
                        var remWidth = totalParentWidth
                        var totWidth = 0
                        val weightWidths = IntArray(count)
                        val weightedIndexClone = weightedIndices?.clone()

                        // remWidth ends as the width left after the unweighted children, and
                        // totWidth as the sum of the weighted widths. Example with TextView
                        // children: parent 300, widths 100 unweighted, 150 and 250 weighted give
                        // remWidth 200 and totWidth 400.
                        for (j in 0 until childCount){
                            if(weightedIndices?.get(j,false) == false){
                                remWidth -= it[j]
                            }else{
                                totWidth += it[j]
                            }
                        }

                        var minIndex = -1
                        var minValue = Integer.MAX_VALUE

                        weightedIndexClone?.let { wi->
                            if(wi.size() > 0){
                                var i = 0
                                do{
                                    val key = wi.keyAt(i)
                                    val isWeighted = wi.valueAt(i)

                                    if(isWeighted){
                                        // Each weighted child gets its floored percentage of the
                                        // weighted total, raised to 1 when flooring gives 0,
                                        // applied to remWidth: 150 of 400 is 37.5, floored to 37,
                                        // so 74 of 200; 250 gives 62 and 124.
                                        val percentage =
                                            (it[key].toFloat()/totWidth.toFloat()) * 100
                                        var newWidthPercentage = Math.floor(
                                           percentage.toDouble()
                                        ).toFloat().toInt()
                                        if(newWidthPercentage == 0){
                                            newWidthPercentage = Math.ceil(
                                                percentage.toDouble()
                                            ).toFloat().toInt()
                                        }

                                        // Every weighted position needs a stored weight. The share
                                        // divides by the sum of all stored weights; with weights
                                        // 0, 1 and 1 and remWidth 200, each weighted child's share
                                        // is 100.
                                        weightWidths[key] =
                                            ((weights[key].toFloat()/weights.sum().toFloat())
                                                    * remWidth).toInt()

                                        val newWidth = (newWidthPercentage * remWidth) / 100

                                        it[key] = newWidth

                                        if(it[key] < minValue){
                                            minValue = it[key]
                                            minIndex = key
                                        }

                                    }
                                    ++i
                                }while (i < wi.size())
                            }
                        }

                        // The narrowest weighted child absorbs the rounding remainder
                        if(minIndex != -1){
                            // In the example the sum is 100 + 74 + 124 = 298, so the 74-wide child
                            // becomes 300 - 298 + 74 = 76 and the row totals exactly 300.
                            it[minIndex] = totalParentWidth - it.sum() + minValue
                        }

                        var childWidth : Int
                        // A separate copy, so marking a child false here leaves weightedIndices
                        // untouched.
                        val weightedIndexesToBeProcessAgain = weightedIndexClone?.clone()

                        // A weighted TextView given less than its content falls back to its weight
                        // share when that share is also short of its content; otherwise it gets
                        // its full content width and leaves further sharing. In the example 76 and
                        // 124 both become 100, since both weight shares are below 150 and 250.
                        for ((index,child) in children.withIndex()){
                            if((weightedIndexesToBeProcessAgain?.get(index) == true)){
                                childWidth = it[index]

                                if(child is TextView){
                                    if(childWidth < childWidths[index]){
                                        if(weightWidths[index] < childWidths[index]){
                                            it[index] = weightWidths[index]
                                        }else{
                                            it[index] = childWidths[index]
                                            weightedIndexesToBeProcessAgain?.put(index, false)
                                        }

                                    }
                                }
                            }

                        }

                        // Caps are applied here and again after distribution, each time from the
                        // current maxWidths.
                        setMaxWidths(widthMeasureSpec)

                        // remove(i, false) drops only entries mapped to false, leaving just the
                        // children still short of their content.
                        for(i in 0 until childCount){
                            weightedIndexesToBeProcessAgain?.remove(i, false)
                        }

                        distributeExtraWidth(totalParentWidth,childWidths, weightedIndexesToBeProcessAgain)
                        setMaxWidths(widthMeasureSpec)
                    }

                }
            }
        }

        // The base measure then runs with the new caps in place, so capped TextViews wrap within
        // them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    // Shares the unused width among the weighted children that are still narrower than their content
    private fun distributeExtraWidth(
        totalParentWidth: Int,
        childWidths: IntArray,
        weightedIndexesToBeProcessAgain: SparseBooleanArray?
    ) {
        maxWidths?.let { mw->
            if(mw.sum() < totalParentWidth){
                // Only width that the targets leave unused is shared; nothing is taken back when
                // they already fill the parent.
                val extraSpace = totalParentWidth - mw.sum()

                var remWeightCount = 1

                weightedIndexesToBeProcessAgain?.let { wi->
                    remWeightCount = 0
                    if(wi.size() > 0){
                        var i = 0

                        do {
                            val key = wi.keyAt(i)
                            val isWeighted = wi.valueAt(i)
                            if(isWeighted){
                                ++remWeightCount
                            }
                            ++i
                        }while (i < wi.size())
                    }
                }

                // Integer division, so a remainder stays unshared: 95 over three children gives 31
                // each.
                var everyExtraSpace = extraSpace / remWeightCount

                weightedIndexesToBeProcessAgain?.let {
                    if(it.size() > 0){
                        var i = 0
                        var isChange = false
                        var deductSpace = 0
                        var laterCount = remWeightCount

                        do {
                            val key = it.keyAt(i)
                            val isWeighted = it.valueAt(i)

                            if(isWeighted){
                                // laterCount is how many weighted children remain after this one,
                                // and those are the ones a surplus is spread over.
                                --laterCount
                                // When the equal share would exceed a child's content width, the
                                // child is capped at its content width and the surplus is split
                                // among the children after it. For example, with 90 extra width
                                // over three children, each share is 30. If the first child needs
                                // only 10, the next two shares become 40.
                                val expectedWidth = mw[key] + everyExtraSpace

                                if(expectedWidth < childWidths[key]){
                                    mw[key] = expectedWidth
                                }else {
                                    deductSpace =  expectedWidth - childWidths[key]
                                    mw[key] = childWidths[key]
                                    it.put(key, false)
                                    isChange = true
                                    // The surplus is also split with integer division.
                                    if (laterCount > 0) everyExtraSpace += deductSpace / laterCount
                                }
                            }

                            ++i
                        }while (i < it.size())

                        // Any capped child triggers another pass over the children still marked
                        // true, using whatever width is then unused. Passes stop when one caps
                        // nobody or no width is left.
                        if(isChange){
                            distributeExtraWidth(
                                totalParentWidth,
                                childWidths,
                                weightedIndexesToBeProcessAgain
                            )
                        }
                    }
                }
            }
        }
    }

}
