// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which needs Google's ad servers:
// a loader hands one blank native ad to its listener, and an interstitial shows nothing and grants nothing.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdLoader private constructor(private val listener: (NativeAd) -> Unit) {
    /**
     * Calls the listener at once; the real AdLoader calls it only after a successful network load.
     */
    fun loadAd(request: AdRequest) = listener(NativeAd())

    class Builder(context: Context, adUnitId: String) {
        private var listener: (NativeAd) -> Unit = {}

        fun forNativeAd(listener: (NativeAd) -> Unit) = apply { this.listener = listener }

        fun withNativeAdOptions(options: NativeAdOptions) = this

        fun build() = AdLoader(listener)
    }
}

class InterstitialAd(context: Context) {
    var timesShown = 0
        private set

    fun show() {
        timesShown++
    }
}
