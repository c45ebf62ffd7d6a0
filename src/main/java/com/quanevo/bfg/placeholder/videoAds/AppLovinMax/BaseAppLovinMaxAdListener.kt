/*
 * Base listener for AppLovin MAX ads that keeps one ad instance for the current unit in
 * `adUnitIds` and reloads it on a background coroutine. When a load fails it rotates to the next
 * unit and retries with exponential backoff. Hiding an ad, or failing to display one, triggers an
 * immediate reload. Subclasses supply how an ad is created, loaded, shown and checked, plus the
 * `notify*` hooks. Each ad event also sends an analytics event, and `pushMessage` feeds strings
 * through an actor to the native message processor in send order. The first load starts in `init`,
 * and `close` stops all pending work.
 */
package com.quanevo.bfg.placeholder.videoAds.AppLovinMax

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.quanevo.analytics.AdViewEvent
import com.quanevo.analytics.AnalyticsWrapper
import com.quanevo.bfg.placeholder.GameActivity
import com.quanevo.bfg.placeholder.Util
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.actor

abstract class BaseAppLovinMaxAdListener<TAd>(
    protected val adUnitIds: List<String>,
    protected val rotateAfterShow: Boolean = false,
) : MaxAdListener, MaxAdRevenueListener {

    val adViewEventListener = AdViewEventListener()

    /**
     * Index into `adUnitIds`; it stays in `[0, size)` because `moveToNextIndex` wraps with modulo.
     */
    private var currentIndex: Int = 0
    /**
     * Holds the latest scheduled load; `loadAdAsync` cancels it first, so only the most recent
     * request is still pending.
     */
    private var retryJob: Job? = null
    /**
     * Counts consecutive load failures to drive the backoff; `onAdLoaded` resets it to zero.
     */
    private var retryAttempt: Int = 0

    protected var adInstance: TAd? = null

    /**
     * With `SupervisorJob`, one failing child coroutine does not cancel the load jobs or the actor
     * that share this scope.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Forwards queued messages to the native message processor, in the order they were pushed
    private val messageQueue = coroutineScope.actor<String>(capacity = Channel.UNLIMITED) {
        // The channel has unlimited capacity, so `trySend` in `pushMessage` never has to wait for
        // space while the channel is open.
        for (msg in channel) {
            GameActivity.getGameActivity()?.m_GameNativeMsgProcessor
                ?.pushMessage(8000, msg)
        }
    }

    init {
        // Throws `IllegalArgumentException` on an empty list, which keeps index 0 valid for
        // `getCurrentAdUnitId`.
        require(adUnitIds.isNotEmpty()) { "adUnitIds must not be empty" }
        Util.debugLog(getLogTag(), "Initialized with AD Units: $adUnitIds, rotateAfterShow=$rotateAfterShow")
        loadAdAsync(0)
    }

    /**
     * Cancelling the scope stops any pending delayed load and the actor; after that, `pushMessage`
     * drops messages.
     */
    fun close() {
        coroutineScope.cancel()
        messageQueue.close()
    }

    protected fun pushMessage(type: String) {
        messageQueue.trySend(type)
    }

    protected abstract fun getLogTag(): String

    protected abstract fun createAdInstance(adUnitId: String): TAd?

    protected abstract fun loadAdInternal(ad: TAd)

    protected abstract fun showAdInstance(ad: TAd)

    protected abstract fun isAdReady(ad: TAd): Boolean

    protected abstract fun getAdUnitId(ad: TAd): String?

    protected open fun onAfterDisplayed(ad: MaxAd) {}

    protected open fun onRewarded(ad: MaxAd) {}

    protected open fun onAdRevenuePaidInternal(ad: MaxAd) {}

    /**
     * Returns without calling any `notify*` hook when there is no game activity.
     */
    fun showAd() {
        Util.debugLog(getLogTag(), "showAd() called")
        GameActivity.getGameActivity() ?: return
        val ad = adInstance
        if (ad != null && isAdReady(ad)) {
            AnalyticsWrapper.sendAdViewEvent(
                GameActivity.getGameActivity(),
                adViewEventListener.getAdData(null, AdViewEvent.EventType.SHOW_AD)
            )
            showAdInstance(ad)
            notifyOpened()
        } else {
            Util.debugLog(getLogTag(), "showAd: ad not ready")
            notifyDisplayFailed()
        }
    }


    protected abstract fun notifyOpened()
    protected abstract fun notifyClosed()
    protected abstract fun notifyReady()
    protected abstract fun notifyLoadFailed()
    protected abstract fun notifyDisplayFailed()

    protected fun getCurrentAdUnitId(): String {
        return adUnitIds[currentIndex]
    }

    protected fun loadAdAsync(delayMillis: Long = 0L) {
        retryJob?.cancel()
        retryJob = coroutineScope.launch {
            if (delayMillis > 0) delay(delayMillis)
            val adUnitId = getCurrentAdUnitId()
            Util.debugLog(getLogTag(), "loadAd for unit: $adUnitId")

            // Recreate ad instance if it doesn't exist or has different unit id
            val existing = adInstance
            // A matching instance is reused; after a rotation the unit id differs, so a new
            // instance is created.
            if (existing == null || getAdUnitId(existing) != adUnitId) {
                adInstance = createAdInstance(adUnitId)
                if (adInstance == null) {
                    Util.debugLog(getLogTag(), "Failed to create ad instance for $adUnitId")
                    notifyLoadFailed()
                    return@launch
                }
            }
            // Reached only when `adInstance` was already set or was just created as non-null.
            loadAdInternal(adInstance!!)
        }
    }

    protected fun moveToNextIndex() {
        // With a single unit, the index stays 0 and every retry targets that same unit.
        if (adUnitIds.size <= 1) return
        // For example, with 3 units, index 2 wraps to 0.
        currentIndex = (currentIndex + 1) % adUnitIds.size
        Util.debugLog(getLogTag(), "Switched to next ad unit: index=$currentIndex, id=${getCurrentAdUnitId()}")
    }

    protected fun resetRetryAttempt() {
        retryAttempt = 0
    }

    protected fun increaseRetryAttempt() {
        retryAttempt++
    }

    protected fun getRetryDelayMillis(): Long {
        // The delay is 2^min(6, attempt) seconds: attempt 1 gives 2 s, attempt 3 gives 8 s, and
        // attempt 6 or higher is capped at 64 s.
        return TimeUnit.SECONDS.toMillis(2.0.pow(min(6, retryAttempt).toDouble()).toLong())
    }

    override fun onAdLoaded(ad: MaxAd) {
        Util.debugLog(getLogTag(), "onAdLoaded for unit ${ad.adUnitId}")
        resetRetryAttempt()
        notifyReady()
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        Util.debugLog(getLogTag(), "onAdLoadFailed for $adUnitId: $error")
        notifyLoadFailed()
        // Rotating before scheduling makes the retry target the next unit; the attempt count grows
        // first, so the first retry waits 2 s.
        moveToNextIndex()
        increaseRetryAttempt()
        loadAdAsync(getRetryDelayMillis())
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        Util.debugLog(getLogTag(), "onAdDisplayFailed for ${ad.adUnitId}: $error")
        notifyDisplayFailed()
        AnalyticsWrapper.sendAdViewEvent(
            GameActivity.getGameActivity(),
            adViewEventListener.getAdData(ad, AdViewEvent.EventType.DISPLAY_AD_FAILED)
        )

        // A display failure reloads the next unit with no delay and leaves `retryAttempt`
        // unchanged.
        moveToNextIndex()
        loadAdAsync(0)

        AnalyticsWrapper.sendAdViewEvent(
            GameActivity.getGameActivity(),
            adViewEventListener.getAdData(null, AdViewEvent.EventType.SHOW_AD)
        )
    }

    override fun onAdHidden(ad: MaxAd) {
        Util.debugLog(getLogTag(), "onAdHidden for ${ad.adUnitId}")
        AnalyticsWrapper.sendAdViewEvent(
            GameActivity.getGameActivity(),
            adViewEventListener.getAdData(ad, AdViewEvent.EventType.AD_HIDDEN)
        )
        notifyClosed()
        // Only when `rotateAfterShow` is set does the next load use a different unit; otherwise
        // the same unit is reloaded.
        if (rotateAfterShow) {
            moveToNextIndex()
        }
        loadAdAsync(0)
    }

    override fun onAdDisplayed(ad: MaxAd) {
        Util.debugLog(getLogTag(), "onAdDisplayed for ${ad.adUnitId}")
        AnalyticsWrapper.sendAdViewEvent(
            GameActivity.getGameActivity(),
            adViewEventListener.getAdData(ad, AdViewEvent.EventType.AD_DISPLAYED)
        )
        onAfterDisplayed(ad)
    }

    override fun onAdClicked(ad: MaxAd) {
        Util.debugLog(getLogTag(), "onAdClicked for ${ad.adUnitId}")
    }

    /**
     * Runs the subclass revenue hook before sending the `AD_REVENUE_PAID` analytics event.
     */
    fun onAdRevenuePaired(ad: MaxAd) {
        onAdRevenuePaidInternal(ad)
        AnalyticsWrapper.sendAdViewEvent(
            GameActivity.getGameActivity(),
            adViewEventListener.getAdData(ad, AdViewEvent.EventType.AD_REVENUE_PAID)
        )
    }
}
