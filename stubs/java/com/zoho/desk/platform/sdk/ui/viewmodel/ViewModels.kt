// Stand-in for the support SDK's classic view models (com.zoho.desk.platform.sdk.ui.viewmodel): each holds a screen's
// list (paged through its binder bridge) and the signals its fragment observes.
package com.zoho.desk.platform.sdk.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zoho.desk.platform.binder.core.ZPHandler
import com.zoho.desk.platform.binder.core.ZPlatformDiffUtil
import com.zoho.desk.platform.binder.core.ZPlatformListDataBridge
import com.zoho.desk.platform.binder.core.data.ZPlatformContentPatternData
import com.zoho.desk.platform.binder.core.data.ZPlatformViewData
import com.zoho.desk.platform.sdk.ui.fragments.CardDataContainer

open class PagedListViewModel : ViewModel() {
    protected var bridge: ZPlatformListDataBridge? = null
    val items = ArrayList<ZPlatformContentPatternData>()
    var hasMore = true
    val loadMoreOffset: Int get() = bridge?.loadMoreOffset ?: 0
    val diffUtil: ZPlatformDiffUtil? get() = bridge?.diffUtil
    val listData = MutableLiveData<List<ZPlatformContentPatternData>>()
    val listLoading = MutableLiveData<Boolean>()
    val listError = MutableLiveData<String?>()

    protected fun attach(b: ZPlatformListDataBridge?) {
        bridge = b
        b?.onHandler(ZPHandler { kind, value -> if (kind == "refresh") load(false, { onPage(it, false) }, ::onError) else message.postValue(value?.toString()) })
    }
    val message = MutableLiveData<String?>()

    protected fun load(loadMore: Boolean, onSuccess: (List<ZPlatformContentPatternData>) -> Unit, onFail: (Exception) -> Unit) {
        val b = bridge ?: return
        listLoading.value = true
        b.getZPlatformListData(if (loadMore) items.lastOrNull() else null, onSuccess, onFail)
    }

    /** A page arrived: the first page replaces the list, a later one is appended; an empty page ends paging. */
    fun onPage(page: List<ZPlatformContentPatternData>, loadMore: Boolean) {
        if (!loadMore) items.clear()
        items.addAll(page)
        hasMore = page.isNotEmpty()
        listLoading.value = false
        listError.value = null
        listData.value = ArrayList(items)
    }

    fun onError(e: Exception) { listLoading.value = false; listError.value = e.message ?: e.toString() }

    fun bindItems(data: ZPlatformContentPatternData, items: ArrayList<ZPlatformViewData>): List<ZPlatformViewData> = bridge?.bindItems(data, items) ?: items
}

class ListScreenViewModel : PagedListViewModel() {
    var listDataBridge: ZPlatformListDataBridge? = null
    val listEmpty = MutableLiveData<Boolean>()
    val listHeaderData = MutableLiveData<List<ZPlatformViewData>>()
    val listDataCount = MutableLiveData<Int>()
    val errorLive = MutableLiveData<String?>()
    val progressLive = MutableLiveData<Boolean>()
    val scrollLive = MutableLiveData<String>()
    val emptyLive = MutableLiveData<Boolean>()
    fun setupBridge(bridge: ZPlatformListDataBridge?) { attach(bridge) }
    fun getZPlatformListData(onSuccess: ListDataLoadCallback, onFail: ListDataErrorCallback, from: Any?, loadMore: Boolean) = load(loadMore, onSuccess, onFail)
    /** False: the binder gives no header data, so the screen shows its header pattern as is. */
    fun getZPlatformListHeaderData(onSuccess: ListHeaderLoadCallback, onFail: ListHeaderErrorCallback): Boolean = false
}

class BottomSheetViewModel : PagedListViewModel() {
    var bottomSheetDataBridge: ZPlatformListDataBridge? = null
    val headerData = MutableLiveData<List<CardDataContainer>>()
    val topNavigationData = MutableLiveData<List<CardDataContainer>>()
    val bottomNavigationData = MutableLiveData<List<CardDataContainer>>()
    val expandedData = MutableLiveData<Boolean>()
    val peekData = MutableLiveData<Int>()
    val focusData = MutableLiveData<String>()
    val errorData = MutableLiveData<String?>()
    val messageData = MutableLiveData<String>()
    val dismissData = MutableLiveData<Boolean>()
    val refreshData = MutableLiveData<Boolean>()
    val listReloadData = MutableLiveData<Boolean>()
    fun initDataBridge(bridge: ZPlatformListDataBridge?) { attach(bridge) }
    fun onExpanded() { expandedData.value = true }
    fun getZPlatformListData(onSuccess: ListDataRequest, onFail: ListDataCallback, loadMore: Boolean) = load(loadMore, onSuccess, onFail)
}

class EditListViewModel : PagedListViewModel() {
    var editListDataBridge: ZPlatformListDataBridge? = null
    val listState = MutableLiveData<Int>()
    val headerData = MutableLiveData<List<ZPlatformViewData>>()
    val bottomData = MutableLiveData<List<ZPlatformViewData>>()
    val progressData = MutableLiveData<Boolean>()
    val flag = MutableLiveData<Boolean>()
    fun bindDataBridge(bridge: ZPlatformListDataBridge?) { attach(bridge) }
    fun getZPlatformListHeaderData(onSuccess: ListHeaderDataSuccessCallback, onFail: ListHeaderDataFailureCallback): Boolean? = false
    fun getZPlatformEditListData(onSuccess: EditListDataSuccessCallback, onFail: EditListDataFailureCallback) {
        progressData.value = true
        load(false, { onSuccess(it); progressData.value = false }, { onFail(it); progressData.value = false })
    }
    /** Drops a removed row from the kept list. */
    fun removeItem(data: ZPlatformContentPatternData) { items.removeAll { it.uniqueId == data.uniqueId } }
}

class PlatformViewModel : ViewModel()

open class PageCallback(private val vm: PagedListViewModel, private val loadMore: Boolean) : (List<ZPlatformContentPatternData>) -> Unit {
    override fun invoke(page: List<ZPlatformContentPatternData>) = vm.onPage(page, loadMore)
}
open class ErrorCallback(private val vm: PagedListViewModel) : (Exception) -> Unit {
    override fun invoke(e: Exception) = vm.onError(e)
}
class ListDataLoadCallback(vm: PagedListViewModel, loadMore: Boolean) : PageCallback(vm, loadMore)
class ListDataErrorCallback(vm: PagedListViewModel, loadMore: Boolean) : ErrorCallback(vm)
class ListDataRequest(vm: PagedListViewModel, loadMore: Boolean) : PageCallback(vm, loadMore)
class ListDataCallback(vm: PagedListViewModel, loadMore: Boolean) : ErrorCallback(vm)
class EditListDataSuccessCallback(vm: PagedListViewModel) : PageCallback(vm, false)
class EditListDataFailureCallback(vm: PagedListViewModel) : ErrorCallback(vm)
class ListHeaderLoadCallback(vm: PagedListViewModel)
class ListHeaderErrorCallback(vm: PagedListViewModel)
class ListHeaderDataSuccessCallback(vm: PagedListViewModel)
class ListHeaderDataFailureCallback(vm: PagedListViewModel)
