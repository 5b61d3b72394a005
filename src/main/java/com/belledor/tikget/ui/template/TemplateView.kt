/*
 * A FrameLayout whose only child, added at construction, is a NativeAdView that shows the ad
 * passed to setNativeAd; NativeTemplateStyle can only be made through its Builder because its
 * constructor is private.
 */
package com.belledor.tikget.ui.template

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/** The look of a TemplateView; the defaults are all there is so far. */
class NativeTemplateStyle private constructor() {
    class Builder {
        fun build() = NativeTemplateStyle()
    }
}

/** Shows a native ad in a NativeAdView. */
class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val nativeAdView = NativeAdView(context).also { addView(it) }
    private var styles: NativeTemplateStyle? = null

    fun setStyles(styles: NativeTemplateStyle) {
        this.styles = styles
    }

    fun setNativeAd(nativeAd: NativeAd?) {
        // A null ad changes nothing, so any ad already shown stays.
        nativeAd?.let { nativeAdView.setNativeAd(it) }
    }
}
