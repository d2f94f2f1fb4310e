/* Stand-in for Google Mobile Ads' AdListener: the callbacks the game overrides. */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }
}
