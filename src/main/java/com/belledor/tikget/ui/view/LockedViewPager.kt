/*
 * Returning false from both hooks leaves every touch to the page views and never starts a drag or
 * fling.
 */
package com.belledor.tikget.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/** A ViewPager that ignores swipes; its pages are switched by code, such as its tabs. */
class LockedViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {
    override fun onInterceptTouchEvent(ev: MotionEvent?) = false

    override fun onTouchEvent(ev: MotionEvent?) = false
}
