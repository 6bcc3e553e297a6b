// A stand-in for the Play licensing library's LicenseChecker, which is not served here. It stands
// for a licence server that always refuses: no licensing service answers on this machine, so once
// its wait for an answer runs out, checkAccess calls the callback's dontAllow on the main thread.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    /** How long the check waits for a licensing service before it gives up (ms). */
    public static final long TIMEOUT_MS = 10000;
    /** The reason passed to dontAllow: no licensing service answered. */
    public static final int NO_SERVICE_RESPONSE = 0;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(NO_SERVICE_RESPONSE);
            }
        }, TIMEOUT_MS);
    }
}
