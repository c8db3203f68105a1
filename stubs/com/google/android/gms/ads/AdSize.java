// Stand-in for the ad service, which is not rebuilt here: the banner size is only handed on.
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * Has no width or height, unlike the real one.
     */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
