// Stand-in for the support SDK's UI helpers (com.zoho.desk.platform.sdk.ui.util).
package com.zoho.desk.platform.sdk.ui.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.AppBarLayout
import com.zoho.desk.platform.sdk.ui.fragments.BaseScreenFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun Int?.enforceNotNull(): Int = this ?: 0
val Int?.toIntOrZero: Int get() = this ?: 0
fun Boolean?.orFalse(): Boolean = this ?: false

/** The screen fragment in front: the last added one that is shown. */
fun FragmentManager.findScreenFragment(): BaseScreenFragment? = findAllScreenFragments().lastOrNull()
fun FragmentManager.findAllScreenFragments(): List<BaseScreenFragment> = fragments.filterIsInstance<BaseScreenFragment>().filter { it.isAdded && !it.isHidden }

fun View.hideKeyboard(clearFocus: Boolean) {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
    if (clearFocus) findFocus()?.clearFocus()
}

fun Fragment.launchCoroutine(block: suspend CoroutineScope.() -> Unit) { lifecycleScope.launch(block = block) }

object BooleanUtils {
    fun View.setEnabledState(enabled: Boolean) { isEnabled = enabled }
    fun showKeyboard(editText: EditText) {
        (editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(editText, 0)
    }
    fun isExpanded(appBarLayout: AppBarLayout): Boolean = appBarLayout.top == 0
    fun orFalse(value: Boolean?): Boolean = value ?: false
    fun orZero(value: Number?): Number = value ?: 0
    fun setVisible(view: View, visible: Boolean) { view.visibility = if (visible) View.VISIBLE else View.GONE }
    fun launchOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }
    fun setKeyboardVisibility(view: View, visible: Boolean) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (visible) imm.showSoftInput(view, 0) else imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
