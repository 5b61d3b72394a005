package com.belledor.tikget.ui.main

import androidx.viewpager2.widget.ViewPager2
import com.belledor.tikget.R
import com.belledor.tikget.TestSupport.idleUntil
import com.belledor.tikget.TestSupport.startMain
import com.belledor.tikget.ui.trending.TrendingAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun start() {
        val activity = startMain()
        val adapter = activity.findViewById<ViewPager2>(R.id.vpTrending).adapter as TrendingAdapter
        idleUntil { adapter.itemCount > 0 }
        println("Trending: " + adapter.listTrending.joinToString { "${it?.author?.uniqueId}: ${it?.desc}" })
        assertEquals(6, adapter.itemCount)
    }
}
