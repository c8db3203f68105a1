// Stand-in for the ad service, which is not rebuilt here: initialising it reaches no network.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    /**
     * Ignores both arguments; the real call starts the ads SDK.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
