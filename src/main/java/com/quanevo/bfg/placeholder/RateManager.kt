package com.quanevo.bfg.placeholder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts how often the rate dialog was shown and how often "never" was chosen. The counts live in
 * memory, loaded from and written to [prefs] in the background, so the answers are immediate.
 */
class RateManager(private val prefs: AsyncPreferences) {

    // One write at a time, each storing the count as it is then, so the last write is the latest.
    private val writer = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    private inner class Count(val key: String) {
        val value = AtomicInteger()
        @Volatile var loaded = false

        init {
            prefs.getInt(key, 0, false) { stored ->
                synchronized(this) {
                    // Showings counted before the load finished are added to the stored count.
                    val early = value.getAndAdd(stored)
                    loaded = true
                    if (early > 0) save()
                }
            }
        }

        fun increase() = synchronized(this) {
            value.incrementAndGet()
            if (loaded) save()
        }

        private fun save() = writer.launch { prefs.putIntSuspend(key, value.get()) }
    }

    private val shown = Count(KEY_SHOWN)
    private val never = Count(KEY_NEVER)

    /** Rated, as far as asking goes: "never" was chosen, or the dialog was shown [MAX_SHOWN] times. */
    fun isAppRated(): Boolean = never.value.get() > 0 || shown.value.get() >= MAX_SHOWN

    fun getRateCount(): Int = shown.value.get()

    fun increaseRateCount() {
        shown.increase()
    }

    fun increaseNeverRateDialogCount() {
        never.increase()
    }

    companion object {
        const val KEY_SHOWN = "rate_dialog_count"
        const val KEY_NEVER = "rate_dialog_never_count"
        const val MAX_SHOWN = 3
    }
}
