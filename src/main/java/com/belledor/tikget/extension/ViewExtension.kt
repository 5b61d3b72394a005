/*
 * View helpers: Glide image loading that clears the view for a null or empty URL, and a click
 * listener that drops rapid repeat taps.
 */
package com.belledor.tikget.extension

import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide

fun ImageView.setImage(url: String?) {
    if (url.isNullOrEmpty()) {
        setImageDrawable(null)
    } else {
        Glide.with(this).load(url).into(this)
    }
}

// A tap within 500 ms of the last one that went through is dropped.
fun View.setDebouncedOnClickListener(listener: (View) -> Unit) {
    // Each listener has its own clock: taps at 1000, 1400 and 1500 ms pass, drop and pass.
    var nextAllowed = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now >= nextAllowed) {
            nextAllowed = now + 500
            listener(it)
        }
    }
}
