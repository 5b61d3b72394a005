/*
 * Starts the main activity under Robolectric and follows hand-offs between screens: the trending
 * feed's first page, the bottom bar opening search, an author tap becoming a user search, a result
 * tap opening its video, and a bus call reaching the interstitial. Expected ids and URLs are what
 * the local ApiServer serves on localhost:8765.
 */
package com.belledor.tikget.ui.main

import android.content.Intent
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.belledor.tikget.R
import com.belledor.tikget.TestSupport.currentHolder
import com.belledor.tikget.TestSupport.idleUntil
import com.belledor.tikget.TestSupport.items
import com.belledor.tikget.TestSupport.searchChild
import com.belledor.tikget.TestSupport.select
import com.belledor.tikget.TestSupport.startMain
import com.belledor.tikget.TestSupport.trending
import com.belledor.tikget.TestSupport.trendingAdapter
import com.belledor.tikget.bus.BusHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun start() {
        val activity = startMain()
        val items = trendingAdapter(activity).listTrending
        println("Trending: " + items.joinToString { "${it?.author?.uniqueId}: ${it?.desc}" })
        // For the trending type the server returns every catalogue row, six a page, so page 0 is
        // these six ids in file order.
        assertEquals(listOf("t01", "t02", "t03", "t04", "t05", "t06"), items.map { it?.video?.id })
        assertTrue(trending(activity).isVisible)
    }

    @Test
    fun barShowsSearchWithChallengeResults() {
        val activity = startMain()
        select(activity, R.id.navSearch)
        val challenge = searchChild(activity, 0)
        idleUntil { (challenge.adapter?.itemCount ?: 0) > 0 }
        assertTrue(challenge.requireView().isShown)
    }

    @Test
    fun authorTapSearchesThatUser() {
        val activity = startMain()
        currentHolder(activity).itemView.findViewById<View>(R.id.tvAuthor).performClick()
        val user = searchChild(activity, 1)
        idleUntil { (user.adapter?.itemCount ?: 0) > 0 }
        // The tap must switch the pager to position 1 and put the tapped author's name into the
        // search box, as well as fill the user child.
        assertEquals(1, activity.findViewById<ViewPager>(R.id.viewPager).currentItem)
        assertEquals("mia.moves", activity.findViewById<AppCompatEditText>(R.id.edtSearch).text.toString())
        assertTrue(user.requireView().isShown)
    }

    @Test
    fun searchItemTapPlaysItsVideo() {
        val activity = startMain()
        select(activity, R.id.navSearch)
        val challenge = searchChild(activity, 0)
        challenge.search("bikini")
        val grid = challenge.requireView().findViewById<RecyclerView>(R.id.rvFeed)
        // Challenge searches match the keyword inside each row's description on the server, and
        // this term must match two rows, t04 first.
        idleUntil { !challenge.isLoading && items(grid).size == 2 }
        items(grid)[0].itemView.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://localhost:8765/video/t04.mp4", intent.data.toString())
    }

    @Test
    fun showAdsReachesTheAdsStandIn() {
        val activity = startMain()
        BusHelper.showAds(false)
        // timesShown comes from the InterstitialAd under stubs, which counts show calls, so one
        // means the bus call reached the activity's interstitial once.
        assertEquals(1, activity.interstitialAd.timesShown)
    }
}
