package com.quanevo.bfg.placeholder.billing

import android.app.Activity
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

/** Fans the activity's lifecycle out to its observers, in the order they were added. */
class ActivityObservable(val activity: Activity) {

    private val observers = CopyOnWriteArrayList<ActivityObserver>()

    fun addObserver(observer: ActivityObserver) {
        observers.add(observer)
    }

    fun onCreate() = observers.forEach { it.onCreate() }
    fun onStart() = observers.forEach { it.onStart() }
    fun onResume() = observers.forEach { it.onResume() }
    fun onPause() = observers.forEach { it.onPause() }
    fun onStop() = observers.forEach { it.onStop() }
    fun onDestroy() = observers.forEach { it.onDestroy() }
    fun onNewIntent(intent: Intent?) = observers.forEach { it.onNewIntent(intent) }
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        observers.forEach { it.onActivityResult(requestCode, resultCode, data) }

    /** Stops at the first observer that handles Back. */
    fun onBackPressed(): Boolean = observers.any { it.onBackPressed() }
}
