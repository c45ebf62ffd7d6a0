/*
 * Delivers a result bundle under a request key to the BaseScreenFragment that a given fragment
 * manager holds in a given container id.
 */
package com.zoho.desk.platform.sdk

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import com.zoho.desk.platform.sdk.ui.fragments.BaseScreenFragment

class FragmentResultSetter(private val requestKey: String?, private val result: Bundle?): Function2<FragmentManager, Int, Unit?> {
    override fun invoke(fragmentManager: FragmentManager, id: Int): Unit? {
        // Returns null when the container holds no fragment or a fragment that is not a
        // BaseScreenFragment; otherwise it returns Unit, even when nothing was sent.
        return (fragmentManager.findFragmentById(id) as? BaseScreenFragment)?.let { it ->
            if (requestKey != null && result != null) {
                it.setFragmentResult(requestKey, result)
            }
        }
    }
}
