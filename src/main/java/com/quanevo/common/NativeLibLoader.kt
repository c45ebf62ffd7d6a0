package com.quanevo.common

import android.os.Handler
import android.os.Looper
import java.io.File
import kotlin.concurrent.thread

/**
 * Loads the engine library "game" once, on a background thread, and tells the listeners on the
 * main thread. Listeners that come after the load are told at once.
 */
object NativeLibLoader {

    private const val LIBRARY = "game"

    @Volatile
    var isLoaded = false
        private set

    private var error: UnsatisfiedLinkError? = null
    private var started = false
    private val listeners = ArrayList<NativeLibLoadListener>()

    @Synchronized
    fun load() {
        if (started) return
        started = true
        thread(name = "NativeLibLoader") {
            val failure = try {
                loadLibrary()
                null
            } catch (e: UnsatisfiedLinkError) {
                e
            }
            val waiting = synchronized(this) {
                error = failure
                isLoaded = failure == null
                ArrayList(listeners).also { listeners.clear() }
            }
            Handler(Looper.getMainLooper()).post { waiting.forEach { deliver(it) } }
        }
    }

    fun runOnLibraryReady(listener: NativeLibLoadListener) {
        synchronized(this) {
            if (!isLoaded && error == null) {
                listeners.add(listener)
                load()
                return
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) deliver(listener)
        else Handler(Looper.getMainLooper()).post { deliver(listener) }
    }

    private fun deliver(listener: NativeLibLoadListener) {
        val e = error
        if (e == null) listener.onLibraryLoaded() else listener.onLibraryError(e)
    }

    private fun loadLibrary() {
        try {
            System.loadLibrary(LIBRARY)
        } catch (e: UnsatisfiedLinkError) {
            // A JVM host that gives each sandbox its own class loader refuses a second load of the
            // same file; a private copy of the file can still be loaded.
            if (e.message?.contains("another classloader") != true) throw e
            val name = System.mapLibraryName(LIBRARY)
            val source = System.getProperty("java.library.path").orEmpty().split(File.pathSeparator)
                .map { File(it, name) }.firstOrNull { it.isFile } ?: throw e
            val copy = File.createTempFile(LIBRARY, name)
            copy.deleteOnExit()
            source.copyTo(copy, overwrite = true)
            System.load(copy.absolutePath)
        }
    }
}
