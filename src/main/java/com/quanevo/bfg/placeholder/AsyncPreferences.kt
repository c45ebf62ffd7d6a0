/*
 * Wraps one Android SharedPreferences file so its values can be read and written away from the
 * calling thread, either through suspend functions or through callback methods that launch
 * coroutines. Construction starts loading the file on an IO coroutine and publishes it through a
 * CompletableDeferred. Every suspend accessor first awaits that deferred, then holds a per-key
 * Mutex around its single get or put. Callback methods launch on the class's own scope, call the
 * matching suspend function and hand the result to the callback on the main or IO dispatcher,
 * while the batch methods fan out one coroutine per key and call back once all of them have
 * finished. Cancelling the scope in onDestroy stops pending work except the commit section of
 * putIntAndCommit.
 */
package com.quanevo.bfg.placeholder

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.quanevo.bfg.placeholder.billing.ActivityObserver
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Overrides onDestroy from ActivityObserver to shut down its coroutine scope; prefsMode is passed
 * unchanged to the platform call, and a null prefsName lets init pick the file from the context
 * type.
 */
class AsyncPreferences(context: Context, private val prefsName: String? = null, private val prefsMode: Int = Context.MODE_PRIVATE) : ActivityObserver() {

    /**
     * SupervisorJob lets a failed child coroutine end without cancelling its siblings or the
     * scope, and Dispatchers.IO keeps the preference calls off the main thread; every launch in
     * this class goes through this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Deferred, um auf den Abschluss von getSharedPreference zu warten
    private val initDeferred = CompletableDeferred<SharedPreferences>()

    // Konkurrierende HashMap für Mutexe pro Schlüssel
    private val mutexMap = ConcurrentHashMap<String, Mutex>()

    /**
     * Opening the preferences happens on an IO coroutine because it may touch disk; until
     * complete(prefs) runs, every suspend accessor waits in awaitReady.
     */
    init {
        // Launch eine Coroutine, um SharedPreferences asynchron zu initialisieren
        scope.launch {
            Log.d(TAG, "getSharedPreference start: $prefsName $prefsMode")
            val prefs = if (prefsName == null) {
                // With no name, an Activity context yields its own per-activity preferences via
                // getPreferences, any other context falls back to the fixed name
                // default_preferences, and a given name is used as is.
                if (context is Activity) context.getPreferences(prefsMode)
                else context.getSharedPreferences("default_preferences", prefsMode)
            } else context.getSharedPreferences(prefsName, prefsMode)
            // Completing the deferred releases all callers suspended in awaitReady at once; later
            // awaits return the same instance immediately.
            initDeferred.complete(prefs)
            Log.d(TAG, "getSharedPreference finished: $prefsName $prefsMode")
        }
    }

    // **Bereinigung der Scope bei Zerstörung**
    override fun onDestroy() {
        super.onDestroy()
        // After cancel, running coroutines stop at their next suspension point with a
        // CancellationException that safeLaunch logs, so their callbacks do not run, and anything
        // launched later through this scope starts cancelled.
        scope.cancel()
        // Clearing drops only the map's references; a later direct call to a suspend accessor
        // creates a fresh mutex for its key.
        mutexMap.clear()
    }

    // Warten bis SharedPreferences verfügbar sind
    private suspend fun awaitReady(): SharedPreferences {
        // Suspends until init has loaded the preferences, with no timeout, so a caller waits as
        // long as loading takes.
        return initDeferred.await()
    }

    // Holen oder Erstellen eines Mutexes für den Schlüssel
    private fun getMutexForKey(key: String): Mutex {
        // Kotlin's getOrPut on a ConcurrentMap inserts with putIfAbsent, so two coroutines racing
        // on a new key share the one Mutex that made it into the map. Entries are removed only by
        // onDestroy, so the map holds one mutex per distinct key used.
        return mutexMap.getOrPut(key) { Mutex() }
    }

    // Hilfsfunktion für Dispatcher-Auswahl
    private fun dispatcher(callbackOnMain: Boolean) = if (callbackOnMain) Dispatchers.Main else Dispatchers.IO

    // **Sichere Launcher-Methode**
    private fun safeLaunch(
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        return scope.launch {
            // Only CancellationException is caught and logged, so cancellation from onDestroy ends
            // quietly; any other exception leaves the coroutine, and the SupervisorJob keeps it
            // from cancelling other work. The returned Job lets a caller cancel or join this one
            // operation.
            try {
                block()
            } catch (e: CancellationException) {
                Log.d(TAG, "Coroutine cancelled", e)
            }
        }
    }

    // Suspend-Funktion zum Holen eines Int-Wertes
    suspend fun getIntSuspend(key: String, defaultValue: Int): Int {
        Log.d(TAG, "getInt start ($prefsName $prefsMode): $key")
        // Waiting for the file before taking the lock means no key's mutex is held while loading
        // is still in progress.
        val prefs = awaitReady()
        val mutex = getMutexForKey(key)
        // The lock orders only accesses made through this instance with the same key; other keys,
        // and other code using the same file, are not blocked.
        val value = mutex.withLock {
            prefs.getInt(key, defaultValue)
        }
        Log.d(TAG, "getInt finished ($prefsName $prefsMode): $key $value")
        return value
    }

    // Suspend-Funktion zum Setzen eines Int-Wertes
    suspend fun putIntSuspend(key: String, value: Int) {
        Log.d(TAG, "putInt start ($prefsName $prefsMode): $key $value")
        val prefs = awaitReady()
        val mutex = getMutexForKey(key)
        mutex.withLock {
            // apply() updates the in-memory map before returning and schedules the disk write in
            // the background, so a read that takes this key's lock afterwards already sees the new
            // value.
            prefs.edit().putInt(key, value).apply()
        }
        Log.d(TAG, "putInt finished ($prefsName $prefsMode): $key $value")
    }

    // Suspend-Funktion zum Holen eines Boolean-Wertes
    suspend fun getBooleanSuspend(key: String, defaultValue: Boolean): Boolean {
        Log.d(TAG, "getBoolean start ($prefsName $prefsMode): $key")
        val prefs = awaitReady()
        val mutex = getMutexForKey(key)
        val value = mutex.withLock {
            prefs.getBoolean(key, defaultValue)
        }
        Log.d(TAG, "getBoolean finished ($prefsName $prefsMode): $key $value")
        return value
    }

    // Suspend-Funktion zum Setzen eines Boolean-Wertes
    suspend fun putBooleanSuspend(key: String, value: Boolean) {
        Log.d(TAG, "putBoolean start ($prefsName $prefsMode): $key $value")
        val prefs = awaitReady()
        val mutex = getMutexForKey(key)
        mutex.withLock {
            prefs.edit().putBoolean(key, value).apply()
        }
        Log.d(TAG, "putBoolean finished ($prefsName $prefsMode): $key $value")
    }

    // Suspend-Funktion zum Holen eines String-Wertes
    suspend fun getStringSuspend(key: String, defaultValue: String?): String? {
        Log.d(TAG, "getString start ($prefsName $prefsMode): $key")
        val prefs = awaitReady()
        val mutex = getMutexForKey(key)
        val value = mutex.withLock {
            // getString returns the default for a missing key; a key stored with another type
            // makes the platform throw ClassCastException, which safeLaunch does not catch.
            prefs.getString(key, defaultValue)
        }
        Log.d(TAG, "getStringSuspend finished ($prefsName $prefsMode): $key $value")
        return value
    }

    // Suspend-Funktion zum Setzen eines String-Wertes
    suspend fun putStringSuspend(key: String, value: String?) {
        Log.d(TAG, "putString start ($prefsName $prefsMode): $key $value")
        val prefs = awaitReady()
        val mutex = getMutexForKey(key)
        mutex.withLock {
            // Passing null to putString removes the key, so a later getString returns the caller's
            // default.
            prefs.edit().putString(key, value).apply()
        }
        Log.d(TAG, "putString finished ($prefsName $prefsMode): $key $value")
    }

    // Callback-Funktion zum Holen eines Int-Wertes
    fun getInt(
        key: String,
        defaultValue: Int = 0,
        callbackOnMain: Boolean = true,
        callback: (result: Int) -> Unit
    ): Job {
        return safeLaunch {
            val result = getIntSuspend(key, defaultValue)
            // Only the callback moves to the chosen dispatcher, so the read itself stays on IO;
            // with callbackOnMain true the callback runs on Dispatchers.Main.
            withContext(dispatcher(callbackOnMain)) {
                callback(result)
            }
        }
    }

    // Callback-Funktion zum Setzen eines Int-Wertes
    fun putInt(
        key: String,
        value: Int,
        callbackOnMain: Boolean = true,
        callback: (() -> Unit)? = null
    ): Job {
        return safeLaunch {
            putIntSuspend(key, value)
            // The thread switch is made whether or not a callback was given.
            withContext(dispatcher(callbackOnMain)) {
                callback?.invoke()
            }
        }
    }

    // Callback-Funktion zum Setzen eines Int-Wertes und sofortigen Persistierung
    fun putIntAndCommit(
        key: String,
        value: Int,
        callbackOnMain: Boolean = true,
        callback: (() -> Unit)? = null
    ) {
        // This returns nothing, so the caller cannot cancel or join the write the way it can with
        // putInt.
        Log.d(TAG, "putInt start ($prefsName $prefsMode) : $key $value")
        val callbackDispatcher: CoroutineDispatcher = dispatcher(callbackOnMain)

        safeLaunch {
            // Im NonCancellable-Kontext ausführen, damit der Commit nicht abgebrochen wird
            withContext(NonCancellable) {
                // Awaiting the preferences, the lock and the commit all run to the end even if
                // onDestroy cancels the scope meanwhile; commit() writes to disk synchronously on
                // the IO thread and its boolean result is not checked.
                val mutex = getMutexForKey(key)
                val prefs = awaitReady()
                mutex.withLock {
                    prefs.edit().putInt(key, value).commit()
                }
            }

            // If the job was cancelled during the commit, withContext throws CancellationException
            // on return, so this log and the callback are skipped while the value is still saved.
            Log.d(TAG, "putInt finished ($prefsName $prefsMode) : $key $value")

            // When no callback was passed, the dispatcher switch is skipped entirely.
            callback?.let {
                // Zurück zum verlangtem Thread wechseln
                withContext(callbackDispatcher) {
                    callback.invoke()
                }
            }
        }
    }

    // Callback-Funktion zum Holen eines Boolean-Wertes
    fun getBoolean(
        key: String,
        defaultValue: Boolean = false,
        callbackOnMain: Boolean = true,
        callback: (result: Boolean) -> Unit
    ): Job {
        return safeLaunch {
            val result = getBooleanSuspend(key, defaultValue)
            withContext(dispatcher(callbackOnMain)) {
                callback(result)
            }
        }
    }

    // Callback-Funktion zum Setzen eines Boolean-Wertes
    fun putBoolean(
        key: String,
        value: Boolean,
        callbackOnMain: Boolean = true,
        callback: (() -> Unit)? = null
    ): Job {
        return safeLaunch {
            putBooleanSuspend(key, value)
            withContext(dispatcher(callbackOnMain)) {
                callback?.invoke()
            }
        }
    }

    // Callback-Funktion zum Holen eines String-Wertes
    fun getString(
        key: String,
        defaultValue: String? = null,
        callbackOnMain: Boolean = true,
        callback: (result: String?) -> Unit
    ): Job {
        return safeLaunch {
            val result = getStringSuspend(key, defaultValue)
            withContext(dispatcher(callbackOnMain)) {
                callback(result)
            }
        }
    }

    // Callback-Funktion zum Setzen eines String-Wertes
    fun putString(
        key: String,
        value: String?,
        callbackOnMain: Boolean = true,
        callback: (() -> Unit)? = null
    ): Job {
        return safeLaunch {
            putStringSuspend(key, value)
            withContext(dispatcher(callbackOnMain)) {
                callback?.invoke()
            }
        }
    }

    // **Generische Methoden für das Verarbeiten von Listen und Maps**

    // Callback-Funktion zum Holen mehrerer Int-Werte
    fun getIntValues(
        keys: List<String>,
        defaultValue: Int = 0,
        callbackOnMain: Boolean = true,
        callback: (result: Map<String, Int>) -> Unit
    ) {
        // Passing ::getIntSuspend lets the generic getValues read each key with the typed
        // accessor, and all keys share the one default.
        getValues(keys, defaultValue, ::getIntSuspend, callbackOnMain, callback)
    }

    // Callback-Funktion zum Holen mehrerer Boolean-Werte
    fun getBooleanValues(
        keys: List<String>,
        defaultValue: Boolean = false,
        callbackOnMain: Boolean = true,
        callback: (result: Map<String, Boolean>) -> Unit
    ) {
        getValues(keys, defaultValue, ::getBooleanSuspend, callbackOnMain, callback)
    }

    // Callback-Funktion zum Holen mehrerer String-Werte
    fun getStringValues(
        keys: List<String>,
        defaultValue: String = "",
        callbackOnMain: Boolean = true,
        callback: (result: Map<String, String?>) -> Unit
    ) {
        // The default here is the empty string, unlike getString whose default is null, so a
        // missing key maps to "" rather than null.
        getValues(keys, defaultValue, ::getStringSuspend, callbackOnMain, callback)
    }

    // Callback-Funktion zum Setzen mehrerer Int-Werte
    fun putIntValues(
        map: Map<String, Int>,
        callbackOnMain: Boolean = true,
        callback: (() -> Unit)? = null
    ) {
        putValues(map, ::putIntSuspend, callbackOnMain, callback)
    }

    // Callback-Funktion zum Setzen mehrerer Boolean-Werte
    fun putBooleanValues(
        map: Map<String, Boolean>,
        callbackOnMain: Boolean = true,
        callback: (() -> Unit)? = null
    ) {
        putValues(map, ::putBooleanSuspend, callbackOnMain, callback)
    }

    // Callback-Funktion zum Setzen mehrerer String-Werte
    fun putStringValues(
        map: Map<String, String>,
        callbackOnMain: Boolean = true,
        callback: (() -> Unit)? = null
    ) {
        putValues(map, ::putStringSuspend, callbackOnMain, callback)
    }


    // Generische Methode für das Holen mehrerer Werte
    private fun <T> getValues(
        keys: List<String>,
        defaultValue: T,
        getValueSuspend: suspend (String, T) -> T,
        callbackOnMain: Boolean,
        callback: (result: Map<String, T>) -> Unit
    ) {
        val callbackDispatcher: CoroutineDispatcher = dispatcher(callbackOnMain)
        // Each per-key coroutine writes into this synchronized wrapper, and the same wrapper
        // object is handed to the callback once every job has finished.
        val result = Collections.synchronizedMap(mutableMapOf<String, T>())
        val jobs = mutableListOf<Job>()

        // For keys ["a", "b"] this launches two reader jobs plus one collector; an empty list
        // launches none, so joinAll returns at once and the callback gets an empty map.
        for (key in keys) {
            // One coroutine per key runs in parallel, so keys are read in no fixed order and the
            // map is synchronized. Duplicate keys in the list end up as a single map entry.
            val job = safeLaunch {
                result[key] = getValueSuspend(key, defaultValue)
            }
            jobs.add(job)
        }

        // Sammeln der abgeschlossenen Jobs
        safeLaunch {
            // join does not rethrow a job's failure, so if one read throws, the callback still
            // runs with that key absent from the map; only cancellation of this collector skips
            // the callback.
            jobs.joinAll()
            withContext(callbackDispatcher) {
                callback(result)
            }
        }
    }

    // Generische Methode für das Setzen mehrerer Werte
    private fun <T> putValues(
        map: Map<String, T>,
        putValueSuspend: suspend (String, T) -> Unit,
        callbackOnMain: Boolean,
        callback: (() -> Unit)?
    ) {
        val callbackDispatcher: CoroutineDispatcher = dispatcher(callbackOnMain)
        val jobs = mutableListOf<Job>()

        // Each entry is written by its own coroutine, so entries are stored in no fixed order; the
        // per-key mutexes serialize only writes to the same key.
        for ((key, value) in map) {
            val job = safeLaunch {
                putValueSuspend(key, value)
            }
            jobs.add(job)
        }

        // Callback ausführen nach Abschluß aller Jobs
        safeLaunch {
            // Because the put functions use apply(), the callback runs once all values are in
            // memory, possibly before they reach disk.
            jobs.joinAll()
            withContext(callbackDispatcher) {
                callback?.invoke()
            }
        }
    }

    // **Weitere Methoden (Überladung und zusätzliche Funktionen)**

    // Callback-Funktion zum Holen eines Boolean-Wertes mit Standardwert
    fun getBoolean(key: String, callback: (Boolean) -> Unit) = getBoolean(key, false, true, callback)
    /**
     * Each shorthand here and below forwards to the full method with callbackOnMain true unless it
     * is passed, and the put forms pass no callback; none of them adds behavior.
     */
    fun getBoolean(key: String, defaultValue: Boolean, callback: (Boolean) -> Unit) = getBoolean(key, defaultValue, true, callback)
    fun getBooleanValues(keys: List<String>, callback: (Map<String, Boolean>) -> Unit) = getBooleanValues(keys, false, true, callback)
    fun getBooleanValues(keys: List<String>, defaultValue: Boolean, callback: (Map<String, Boolean>) -> Unit) = getBooleanValues(keys, defaultValue, true, callback)

    // Callback-Funktion zum Holen eines Int-Wertes mit Standardwert
    fun getInt(key: String, defaultValue: Int, callback: (Int) -> Unit) = getInt(key, defaultValue, true, callback)
    // Callback-Funktion zum Holen eines Int-Wertes
    fun getInt(key: String, callback: (Int) -> Unit) = getInt(key, 0, true, callback)

    // Callback-Funktion zum Holen eines String-Wertes mit Standardwert
    fun getString(key: String, defaultValue: String?, callback: (String?) -> Unit) = getString(key, defaultValue, true, callback)
    fun getString(key: String, callback: (String?) -> Unit) = getString(key, null, true, callback)
    fun getStringValues(keys: List<String>, defaultValue: String, callback: (Map<String, String?>) -> Unit) = getStringValues(keys, defaultValue, true, callback)
    fun getStringValues(keys: List<String>, callback: (Map<String, String?>) -> Unit) = getStringValues(keys, "", true, callback)

    // Überladene Funktionen für das Setzen von Werten ohne Callback
    fun putBoolean(key: String, value: Boolean) = putBoolean(key, value, true, null)
    fun putBoolean(key: String, value: Boolean, callbackOnMain: Boolean) = putBoolean(key, value, callbackOnMain, null)
    fun putBooleanValues(map: Map<String, Boolean>) = putBooleanValues(map, true, null)
    fun putBooleanValues(map: Map<String, Boolean>, callbackOnMain: Boolean) = putBooleanValues(map, callbackOnMain, null)

    fun putInt(key: String, value: Int) = putInt(key, value, true, null)
    fun putInt(key: String, value: Int, callbackOnMain: Boolean) = putInt(key, value, callbackOnMain, null)
    /**
     * These forward to putIntAndCommit and, like it, return Unit rather than a Job.
     */
    fun putIntAndCommit(key: String, value: Int) = putIntAndCommit(key, value, true, null)
    fun putIntAndCommit(key: String, value: Int, callbackOnMain: Boolean) = putIntAndCommit(key, value, callbackOnMain, null)
    fun putIntValues(map: Map<String, Int>) = putIntValues(map, true, null)
    fun putIntValues(map: Map<String, Int>, callbackOnMain: Boolean) = putIntValues(map, callbackOnMain, null)

    fun putString(key: String, value: String?) = putString(key, value, true, null)
    fun putString(key: String, value: String?, callbackOnMain: Boolean) = putString(key, value, callbackOnMain, null)
    fun putStringValues(map: Map<String, String>) = putStringValues(map, true, null)
    fun putStringValues(map: Map<String, String>, callbackOnMain: Boolean) = putStringValues(map, callbackOnMain, null)

    companion object {
        private const val TAG = "AsyncPreferences"
    }
}
