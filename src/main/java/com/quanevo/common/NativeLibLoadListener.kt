package com.quanevo.common

/** Told on the main thread when the engine library has loaded or failed to load. */
interface NativeLibLoadListener {
    fun onLibraryLoaded()
    fun onLibraryError(error: UnsatisfiedLinkError)
}
