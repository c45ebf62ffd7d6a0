// Stand-in for Google's User Messaging Platform consent SDK (not served).
// The consent status is stored in the shared preferences file "ump_stand_in" ("status"). The
// consent server's answer on whether this user needs a form is the boolean "in_eea" there
// (absent = not in the EEA). A loaded form shows once; showing it again reports a form error.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    private static Store s_store;

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        Context app = context.getApplicationContext();
        if (s_store == null || s_store.context != app) s_store = new Store(app);
        return s_store;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        Store store = (Store) getConsentInformation(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            int status = store.getConsentStatus();
            if (status == ConsentInformation.ConsentStatus.REQUIRED || status == ConsentInformation.ConsentStatus.OBTAINED) {
                boolean[] shown = {false};
                onSuccess.onConsentFormLoadSuccess((activity, listener) -> {
                    if (shown[0]) listener.onConsentFormDismissed(new FormError(FormError.INVALID_OPERATION, "Form already shown"));
                    else store.show(activity, listener);
                    shown[0] = true;
                });
            } else {
                onFailure.onConsentFormLoadFailure(new FormError(FormError.INVALID_OPERATION, "No available form"));
            }
        });
    }

    private static final class Store implements ConsentInformation {
        final Context context;
        private final SharedPreferences prefs;

        Store(Context context) {
            this.context = context;
            this.prefs = context.getSharedPreferences("ump_stand_in", Context.MODE_PRIVATE);
        }

        @Override
        public int getConsentStatus() {
            return prefs.getInt("status", ConsentStatus.UNKNOWN);
        }

        @Override
        public boolean canRequestAds() {
            int status = getConsentStatus();
            return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            // The params argument is ignored, unlike in the real SDK.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (getConsentStatus() != ConsentStatus.OBTAINED) {
                    boolean inEea = prefs.getBoolean("in_eea", false);
                    prefs.edit().putInt("status", inEea ? ConsentStatus.REQUIRED : ConsentStatus.NOT_REQUIRED).apply();
                }
                // Success is always reported: onFailure is never called here, whereas the real SDK
                // calls it when the update fails, for example without a network connection.
                onSuccess.onConsentInfoUpdateSuccess();
            });
        }

        /** The form: either answer records the user's choice, so the status becomes OBTAINED. */
        void show(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
            android.content.DialogInterface.OnClickListener choose = (dialog, which) -> {
                prefs.edit().putInt("status", ConsentStatus.OBTAINED).apply();
                listener.onConsentFormDismissed(null);
            };
            // The form is a fixed two-button dialog rather than the message the real SDK loads for
            // the app, and both buttons store the same OBTAINED status without keeping which one
            // was pressed.
            new AlertDialog.Builder(activity)
                    .setTitle("Your privacy")
                    .setMessage("We and our partners use data to show personalised ads.")
                    .setPositiveButton("Consent", choose)
                    .setNegativeButton("Do not consent", choose)
                    .setCancelable(false)
                    .show();
        }
    }
}
