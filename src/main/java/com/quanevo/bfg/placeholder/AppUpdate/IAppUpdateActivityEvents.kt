/*
 * Activity lifecycle hooks an update backend may override; each default does nothing.
 */
package com.quanevo.bfg.placeholder.AppUpdate

import android.content.Intent

interface IAppUpdateActivityEvents {

    fun onStart() {}
    fun onResume() {}
    fun onDestroy() {}
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
}
