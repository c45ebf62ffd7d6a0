// Stand-in for the support SDK's helpers (com.zoho.desk.platform.sdk.util): logging, view-model creation, observing.
package com.zoho.desk.platform.sdk.util

import android.util.Log
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import kotlin.reflect.KClass

fun logError(appId: String, msg: String) { Log.e("ZPlatform", "$appId: $msg") }

fun createViewModel(kClass: KClass<out ViewModel>, store: () -> ViewModelStore, factory: () -> ViewModelProvider.Factory): Any =
    ViewModelProvider(store(), factory())[kClass.java]

fun <T> observeData(data: LiveData<T>, owner: LifecycleOwner, observer: Observer<in T>) = data.observe(owner, observer)

class FragmentHolder(val fragment: Fragment)

class ViewModelStoreProducer(private val holder: FragmentHolder) : () -> ViewModelStore {
    override fun invoke() = holder.fragment.viewModelStore
}

class ViewModelFactory(val holder: FragmentHolder)

object LiveDataUtils {
    fun logError(zPlatform: Any?, msg: String): Unit = com.zoho.desk.platform.sdk.util.logError((zPlatform as? com.zoho.desk.platform.sdk.ZPlatformSDK)?.appId ?: "", msg)
    fun createViewModel(kClass: KClass<out ViewModel>, store: () -> ViewModelStore, factory: () -> ViewModelProvider.Factory): Any =
        com.zoho.desk.platform.sdk.util.createViewModel(kClass, store, factory)
    fun <T : ViewModel> createViewModel(kClass: KClass<T>, factory: ViewModelFactory, initializer: (T) -> Unit): T =
        ViewModelProvider(factory.holder.fragment.viewModelStore, ViewModelProvider.NewInstanceFactory())[kClass.java].also(initializer)
    fun <T> observe(data: LiveData<T>, owner: LifecycleOwner, observer: Observer<in T>) = data.observe(owner, observer)
    fun <T> observeLiveData(data: LiveData<T>, owner: LifecycleOwner, observer: Observer<in T>) = data.observe(owner, observer)
}
