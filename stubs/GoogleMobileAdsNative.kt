// Stand-in for the native ads of the Google Mobile Ads SDK: a blank ad with no images, and a plain
// view that holds it.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAd {
    val images: List<Image> = emptyList()

    class Image(val uri: Uri?)
}

class NativeAdOptions private constructor() {
    class Builder {
        fun build() = NativeAdOptions()
    }
}

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var nativeAd: NativeAd? = null
    var callToActionView: View? = null

    fun setNativeAd(ad: NativeAd) {
        // Only stored; the real NativeAdView also registers the ad for impressions and clicks.
        nativeAd = ad
    }
}
