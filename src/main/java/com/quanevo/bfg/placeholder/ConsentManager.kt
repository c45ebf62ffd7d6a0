package com.quanevo.bfg.placeholder

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Manager that handles GDPR / EU user consent using Google UMP (User Messaging Platform).
 *
 * This class implements a singleton pattern and provides asynchronous consent request handling,
 * loading, and presentation.
 *
 * @constructor Initializes the consentInformationDeferred using the given context.
 */
class ConsentManager private constructor(context: Context) {

    companion object {
        private const val TAG = "ConsentManager"

        @Volatile
        private var instance: ConsentManager? = null

        /**
         * Double-checked locking. Once an instance exists, the context passed to later calls is
         * ignored.
         */
        fun getInstance(context: Context): ConsentManager = instance ?: synchronized(this) {
            instance ?: ConsentManager(context).also { instance = it }
        }

        fun shutdown() {
            // The instance itself is kept, so a later getInstance returns this same object with
            // its jobs cancelled and no form loaded.
            instance?.cancel()
        }
    }

    /** Holds the ConsentInformation, obtained in the background */
    private val consentInformationDeferred: Deferred<ConsentInformation> = CoroutineScope(Dispatchers.IO).async {
        // Runs once, off the main thread. Every request and show awaits this same result.
        UserMessagingPlatform.getConsentInformation(context)
    }

    /** The loaded consent form (if any) used for consent dialog presentation */
    private var consentForm: ConsentForm? = null

    /** Coroutine job reference for consent info request */
    private var requestConsentJob: Job? = null

    /** Coroutine job reference for consent form show */
    private var showConsentFormJob: Job? = null

    /**
     * Initiates a consent info request and starts the consent form loading if required.
     *
     * Will invoke `onComplete(null, consentInformation)` once the consent status has been handled.
     * Will invoke `onComplete(formError, null)` if the consent request fails.
     *
     * @param activity The current Activity context for UI interaction and scoping.
     * @param onComplete Called with the FormError on failure or with the ConsentInformation on success.
     */
    fun requestConsent(activity: Activity, onComplete: (FormError?, ConsentInformation?) -> Unit) {
        requestConsentJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                val consentInfo: ConsentInformation = consentInformationDeferred.await()

                // Bridges the UMP callbacks into the coroutine. The error callback throws
                // FormException, which the catch below turns into onComplete(formError, null).
                suspendCoroutine<Unit> { cont ->
                    consentInfo.requestConsentInfoUpdate(
                        activity,
                        ConsentRequestParameters.Builder().build(),
                        { cont.resume(Unit) },
                        { formError: FormError ->
                            cont.resumeWithException(FormException(formError))
                        }
                    )
                }

                // Read only after the update succeeded, so this reflects the fresh server
                // response.
                val status = consentInfo.consentStatus
                Log.d(TAG, "Current GDPR consent status: $status")

                when (status) {
                    ConsentInformation.ConsentStatus.NOT_REQUIRED -> {
                        Log.d(TAG, "Consent is not required.")
                    }
                    ConsentInformation.ConsentStatus.REQUIRED -> {
                        Log.d(TAG, "Consent is required but not obtained.")
                        if (!isActivityValid(activity)) {
                            Log.w(TAG, "Activity is not valid, skipping consent callback.")
                            // Leaves without calling onComplete, so the caller gets no callback in
                            // this case.
                            return@launch
                        }
                        // Load the consent form to be shown later
                        withContext(Dispatchers.Main) {
                            // The form is loaded on the main thread. A load error throws
                            // FormException, so onComplete then receives that error instead of the
                            // consent info.
                            loadConsentFormInternal(activity)
                        }
                    }
                    ConsentInformation.ConsentStatus.OBTAINED -> {
                        Log.d(TAG, "Consent already obtained.")
                    }
                    else -> {
                        Log.d(TAG, "Unknown consent status.")
                    }
                }

                // Reached for every status other than an invalid activity in the REQUIRED case.
                // The callback always runs on the main thread.
                withContext(Dispatchers.Main) {
                    onComplete(null, consentInfo)
                }
            } catch (e: FormException) {
                Log.e(TAG, e.message.toString(), e)
                withContext(Dispatchers.Main) {
                    onComplete(e.formError, null)
                }
            } catch (e: CancellationException) {
                // A cancelled request ends silently, and onComplete is not called.
                Log.d(TAG, "Request coroutine was cancelled, stopping operation.")
            }
        }
    }

    /**
     * Loads the consent form and stores it internally.
     *
     * @param activity The current Activity context needed to load the consent form.
     */
    private suspend fun loadConsentFormInternal(activity: Activity) {
        suspendCancellableCoroutine<Unit> { cont ->
            UserMessagingPlatform.loadConsentForm(
                activity,
                { form ->
                    consentForm = form
                    Log.d(TAG, "GDPR form loaded")
                    cont.resume(Unit)
                },
                { formError ->
                    cont.resumeWithException(FormException(formError))
                }
            )
            // Cancelling does not stop the UMP load. If its callback still fires, the form is
            // stored, but the resume is ignored.
            cont.invokeOnCancellation { }
        }
    }

    /**
     * Shows the loaded consent form if available.
     *
     * @param activity The current Activity context for displaying the dialog.
     * @param onFormDismissed Called after the form is dismissed.
     * @param onComplete Called after the show operation is complete or fails.
     */
    fun showConsentFormIfAvailable(
        activity: Activity,
        onFormDismissed: (ConsentInformation) -> Unit,
        onComplete: (String?) -> Unit
    ) {
        // Uses the main scope so form.show runs on the UI thread. Only the await moves to IO.
        showConsentFormJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val consentInfo: ConsentInformation = withContext(Dispatchers.IO) {
                    consentInformationDeferred.await()
                }

                if (!isActivityValid(activity)) {
                    Log.w(TAG, "Activity is not valid, skipping consent callback.")
                    // As in requestConsent, returns without invoking either callback.
                    return@launch
                }

                // Non-null only after requestConsent saw REQUIRED and loaded the form
                // successfully.
                val form = consentForm
                if (form != null) {
                    // On dismissal, onFormDismissed runs before onComplete(null). The status is
                    // read at dismissal time, not before showing. A form error skips
                    // onFormDismissed and goes to onComplete as its message.
                    form.show(activity) { formError ->
                        Log.d(TAG, "GDPR status after form dismissal: ${consentInfo.consentStatus}")
                        if (formError == null) onFormDismissed(consentInfo)
                        onComplete(formError?.message)
                    }
                } else {
                    Log.w(TAG, "GDPR form not loaded")
                    onComplete("GDPR form not loaded")
                }
            } catch (e: Exception) {
                // Cancellation also lands here, since CancellationException is an Exception.
                onComplete(e.message)
            }
        }
    }

    /**
     * Returns `true` if the provided activity is in a valid state for UI operations.
     *
     * @param activity The activity to check.
     * @return `true` if not finishing and not destroyed, otherwise `false`.
     */
    private fun isActivityValid(activity: Activity): Boolean {
        return !(activity.isFinishing || activity.isDestroyed)
    }

    /**
     * Cancels any ongoing consent info request or form show operations
     * and clears the cached consent form.
     */
    private fun cancel() {
        requestConsentJob?.cancel()
        showConsentFormJob?.cancel()
        consentForm = null
    }

    /**
     * Exception wrapper for UMP form errors.
     * Encapsulates UMP FormError and provides clear messages.
     */
    class FormException(val formError: FormError) :
        Exception("FormError occurred: ${formError.message}")
}
