package com.quanevo.bfg.placeholder.billing

import android.content.Intent

/** Receives GameActivity's lifecycle through ActivityObservable; every method defaults to nothing. */
open class ActivityObserver {
    open fun onCreate() {}
    open fun onStart() {}
    open fun onResume() {}
    open fun onPause() {}
    open fun onStop() {}
    open fun onDestroy() {}
    open fun onNewIntent(intent: Intent?) {}
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    /** True when the observer handled Back. */
    open fun onBackPressed(): Boolean = false
}
