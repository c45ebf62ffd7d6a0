/*
 * Tracks asset packs by name as AssetObject entries in a hash map. Entries arrive through add or
 * plus and are then refreshed in place from AssetPackState updates. Because the map is a HashMap,
 * its iteration order is unspecified, and both list and firstUndownloadedAsList follow that order.
 * The derived properties recompute progress and completion from the current entries each time they
 * are read.
 */
package com.quanevo.bfg.placeholder.resources.playAssetDelivery

import com.google.android.play.core.assetpacks.AssetPackState

internal class DownloadAssetsList {

    val assetList: MutableMap<String, AssetObject> = hashMapOf()
    val data: Map<String, AssetObject>  get() = assetList
    val list: List<String> get() = assetList.keys.toList()

    /**
     * Returns a single-name list for some asset not yet obtained, or an empty list when none
     * remain.
     */
    val firstUndownloadedAsList: List<String>  get()
    {
        for(entry in assetList.entries)
        {
            val name = entry.key

            if(entry.value.isNotObtained())
                return listOf(name)
        }

        return mutableListOf()
    }

    val downloadedSizePercentage: Double get()
    {
        var downloadedSize = 0L
        var totalSize = 0L

        for(entry in assetList.entries)
        {
            val assetObject = entry.value
            downloadedSize += assetObject.downloadedSize
            totalSize += assetObject.totalSize
        }

        // For example, 30 of 120 bytes gives 25.0. When totalSize sums to zero, including on an
        // empty map, the result is NaN.
        return (100.0 * downloadedSize / totalSize)
    }

    val downloadComplete: Boolean get()
    {
        var downloadedAssets = 0

        for(entry in assetList.entries)
        {
            if(entry.value.isObtained())
                ++downloadedAssets
        }

        // An empty map counts as complete, because 0 equals size 0.
        return (downloadedAssets == assetList.size)
    }

    fun isEmpty(): Boolean
    {
        return assetList.isEmpty()
    }

    fun isNotEmpty(): Boolean
    {
        return assetList.isNotEmpty()
    }

    fun get(name: String): AssetObject?
    {
        return assetList[name]
    }

    fun updateState(state: AssetPackState)
    {
        // States for names not already in the map are ignored, so updates never add entries.
        assetList[state.name()]?.updateState(state)
    }

    fun updateStates(assetPackStates: Map<String, AssetPackState>)
    {
        for(entry in assetPackStates.entries)
        {
            val name = entry.key

            assetList[name]?.run {
                this.updateState(entry.value)
            }
        }
    }

    fun onDownloadComplete(state: AssetPackState)
    {
        assetList[state.name()]?.onDownloadComplete(state)
    }

    fun add(assetObject: AssetObject)
    {
        // Already-obtained assets are neither inserted nor used to update an existing entry.
        if(assetObject.isNotObtained() == false)
            return

        with(assetList[assetObject.name])
        {
            if(this != null)
            {
                // The existing instance is kept and its fields are overwritten, so holders of that
                // object see the new values.
                status = assetObject.status
                downloadedSize = assetObject.downloadedSize
                totalSize = assetObject.totalSize
            }
            else
            {
                assetList[assetObject.name] = assetObject
            }
        }
    }

    operator fun plus(list: DownloadAssetsList)
    {
        // Changes this list instead of returning a new one. Same-named entries are replaced
        // without the obtained check that add applies.
        assetList.putAll(list.data)
    }
}
