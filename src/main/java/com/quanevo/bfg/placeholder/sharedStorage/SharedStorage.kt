/*
 * Keeps key-to-value records, each with an update time in seconds, and shares them with other apps
 * signed with the same certificate through their content providers. The first call to any static
 * entry point creates the single instance and starts an IO job. That job reads this app's provider
 * first, then every matching provider, keeps the newest record per key, and writes the merged map
 * back to all of them. setValue changes the map at once and inserts into this app's provider under
 * the same mutex as that write-back. getValue and hasKey read only the map, so values from other
 * providers appear only after the merge finishes.
 */
package com.quanevo.bfg.placeholder.sharedStorage

import android.app.Activity
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope

class SharedStorage(activity: android.app.Activity) {

    companion object staticMethods {
        val TAG = SharedStorage::class.simpleName
        /**
         * Volatile so the unlocked fast-path read in getInstance sees an instance that another
         * thread assigned inside the synchronized block.
         */
        @Volatile private var m_instance: SharedStorage? = null
        /**
         * Held by each setValue insert and by the startup upload, so those provider writes run one
         * at a time.
         */
        private val mutex = kotlinx.coroutines.sync.Mutex()

        /**
         * Double-checked creation: only the thread that assigns m_instance launches the merge job,
         * and it returns before that job ends. The getInstance call inside the job hits the fast
         * path, because m_instance is assigned before the launch.
         */
        private fun getInstance(activity: android.app.Activity): SharedStorage{
            m_instance?.let {
                return it
            } ?: return synchronized(SharedStorage::class) {
                if(m_instance == null){
                    m_instance = SharedStorage(activity)
                    CoroutineScope(Dispatchers.IO).launch {
                        // merge the records of every shared storage provider, then push the result back
                        val storage = getInstance(activity)
                        getSharedStorageContentProviders(activity).forEach {
                            storage.parseProviderRecords(activity, Uri.parse(it))
                        }
                        // under setValue's mutex, so an older snapshot is not written over a newer insert
                        mutex.withLock { storage.upload(activity) }
                    }
                }
                m_instance!!
            }
        }

        @JvmStatic
        fun getValue(activity: android.app.Activity, _key: String): String{
            // A missing key gives an empty string, so hasKey is the only way to tell an absent key
            // from a stored empty value.
            return getInstance(activity).m_allSharedStorageRecords[_key]?.m_value ?: ""
        }

        @JvmStatic
        fun setValue(activity: android.app.Activity, _key: String, _value: String) {
            // Whole seconds, so 1700000000999 ms is stored as "1700000000"; two writes in the same
            // second carry equal stamps.
            val updated = (System.currentTimeMillis() / 1000)
            val sharedStorageRecord = SharedStorageRecord()
            sharedStorageRecord.m_value = _value
            sharedStorageRecord.m_updated = updated.toString()

            // The map is updated before the async insert, so a getValue right after this call
            // already returns the new value.
            getInstance(activity).m_allSharedStorageRecords[_key] = sharedStorageRecord
            CoroutineScope(Dispatchers.IO).launch {
                // released again when the job completes
                mutex.lock()
                val values = ContentValues().apply {
                    put("key", _key)
                    put("value", _value)
                    put("updated", updated.toString())
                }
                // Only this app's provider gets the insert here; other apps pick it up when their
                // startup merge reads this provider.
                activity.contentResolver.insert(Uri.parse(SharedStorageProvider.staticFields.CONTENT_STR), values)
            }.invokeOnCompletion { throwable: Throwable? ->
                mutex.unlock()
                throwable?.let { Log.d("SharedStorage", "Insert was cancelled ${it.message}") } ?: run { Log.d("SharedStorage", "Insert completed successfully") }
            }
        }

        @JvmStatic
        fun hasKey(activity: android.app.Activity, _key: String): Boolean{
            return getInstance(activity).m_allSharedStorageRecords.containsKey(_key)
        }

        /**
         * Columns are read by index: 0 is value, 1 is updated, 2 is key. A null cursor gives an
         * empty map, and when rows repeat a key the later row wins.
         */
        private suspend fun getAllDBRecords(activity: Activity, contentUri: Uri): MutableMap<String, SharedStorage.SharedStorageRecord> {
            return withContext(Dispatchers.IO){
                val result: MutableMap<String, SharedStorageRecord> = mutableMapOf()
                val cursor: Cursor? = activity.contentResolver.query(contentUri, null, null, null, null)
                if(cursor == null) return@withContext result

                // On an empty cursor moveToFirst leaves it after the last row, so the loop body
                // never runs.
                cursor.moveToFirst()
                while (!cursor.isAfterLast()) {
                    val sharedStorageRecord = SharedStorage.SharedStorageRecord()

                    result[cursor.getString(2)] = sharedStorageRecord.apply {
                        m_value = cursor.getString(0)
                        m_updated = cursor.getString(1)
                    }
                    cursor.moveToNext()
                }
                cursor.close()
                return@withContext result
            }
        }

        //reference the SharedStorageProvider only to get the static members
        fun getSharedStorageContentProviders(activity: Activity): ArrayList<String>{
            // A provider counts only if its package starts with "com.quanevo.", its signature
            // matches this app's, and its authority differs from this app's and contains a match
            // of the regex.
            var found = ArrayList<String>()
            val ourAuthority = SharedStorageProvider.staticFields.AUTHORITY
            val SHARED_STORAGE_PROVIDER_REGEX = Regex("com\\.quanevo\\..*" + SharedStorageProvider::class.simpleName)

            val packages = activity.packageManager.getInstalledPackages(0)
            packages.forEach {
                if (it.packageName.startsWith("com.quanevo.")) {
                    if (activity.packageManager.checkSignatures(activity.packageName, it.packageName) != PackageManager.SIGNATURE_MATCH) return@forEach
                    val packageInfo = activity.packageManager.getPackageInfo(it.packageName, PackageManager.GET_PROVIDERS)
                    if (packageInfo.providers == null) return@forEach

                    packageInfo.providers.forEach {
                        if (it == null) return@forEach

                        if (it.authority != null) {
                            if (it.authority != ourAuthority && it.authority.contains(SHARED_STORAGE_PROVIDER_REGEX)) {
                                found.add(SharedStorageProvider.staticFields.fullContentPathFromAuthority(it.authority))
                            }
                        }
                    }
                }
            }

            // This app's own URI goes first, so its records seed the map and later providers
            // replace them only with strictly newer stamps.
            found.add(0, SharedStorageProvider.staticFields.CONTENT_STR)
            return found
        }

        external fun finish()
    }

    suspend fun parseProviderRecords(activity: Activity, crtUri: Uri) {
        val allDBRecords = getAllDBRecords(activity, crtUri)
        allDBRecords.forEach {
            // Keys not yet known are taken; a record that setValue puts between the check and the write is kept.
            if (!m_allSharedStorageRecords.containsKey(it.key)) {
                this.m_allSharedStorageRecords.putIfAbsent(it.key, it.value)
            } else {
                val record = this.m_allSharedStorageRecords[it.key]
                // The stamps compare as strings, which matches numeric order for equal-length
                // second counts, for example "1700000000" < "1700000005". replace succeeds only if
                // the entry is still this same record object, so a concurrent setValue is not
                // overwritten.
                if (record != null && record.m_updated < it.value.m_updated) {
                    this.m_allSharedStorageRecords.replace(it.key, record, it.value)
                }
            }
        }
    }

    // Concurrent: setValue writes it on the caller's thread while the startup IO job merges and uploads it.
    private var m_allSharedStorageRecords: MutableMap<String, SharedStorageRecord> = java.util.concurrent.ConcurrentHashMap() //The record holds both the value and the updated field

    class SharedStorageRecord {
        var m_value = ""
        var m_updated = ""
    }

    suspend fun upload(activity: Activity) {
        coroutineScope {
            // write every known record to each shared storage provider
            val uris = getSharedStorageContentProviders(activity).map { Uri.parse(it) }
            // toList takes a snapshot, so setValue calls during the upload do not change what is
            // iterated. Each record goes to every provider, including this app's own.
            this@SharedStorage.m_allSharedStorageRecords.toList().forEach { (key, record) ->
                val values = ContentValues().apply {
                    put("key", key)
                    put("value", record.m_value)
                    put("updated", record.m_updated)
                }
                uris.forEach { activity.contentResolver.insert(it, values) }
            }
        }
    }
}
