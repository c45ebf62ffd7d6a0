// Stand-in for com.google.android.vending.licensing.LicenseChecker (Play licensing library). The
// licensing server it asks is a stand-in that always answers NOT_LICENSED, whatever the key; the
// policy then decides, and the answer arrives on the main thread.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Policy policy;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        this.policy = policy;
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            policy.processServerResponse(Policy.NOT_LICENSED);
            if (policy.allowAccess()) callback.allow(Policy.LICENSED);
            else callback.dontAllow(Policy.NOT_LICENSED);
        });
    }
}
