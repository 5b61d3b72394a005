/*
 * Test helpers shared by the Robolectric suites: they start MainActivity, poll the main looper
 * until a condition holds, and reach the pager, adapters, holders and Search tabs the tests drive.
 * Loads and downloads finish on other threads and report through the main looper, so helpers that
 * read views wait with idleUntil first.
 */
package com.belledor.tikget

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.belledor.tikget.ui.main.MainActivity
import com.belledor.tikget.ui.search.SearchChildFragment
import com.belledor.tikget.ui.search.SearchAdapter
import com.belledor.tikget.ui.search.UserFeedAdapter
import com.belledor.tikget.ui.trending.TrendingAdapter
import com.belledor.tikget.ui.trending.TrendingFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.ApiServer
import java.net.BindException
import java.time.Duration

// Starts the API replacement once, on the port of the host setting, and MainActivity under Robolectric.
object TestSupport {
    /**
     * Runs on first use of TestSupport, so a test touches it before any request reaches the port.
     */
    init {
        try {
            ApiServer.start(8765)
        } catch (ex: BindException) {
            // Already serving, from an earlier sandbox.
        }
    }

    // MainActivity with the first Trending page loaded.
    fun startMain(controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)): MainActivity =
        controller.setup().get().also {
            // setup has run create, start and resume; the first page still has to arrive.
            idleUntil { trendingAdapter(it).itemCount > 0 }
        }

    /**
     * Only positions with a laid-out holder are returned, so items off screen are skipped;
     * adapter!! throws if the grid has no adapter.
     */
    fun items(grid: RecyclerView) = (0 until grid.adapter!!.itemCount).mapNotNull {
        grid.findViewHolderForAdapterPosition(it) as? UserFeedAdapter.UserFeedViewHolder
    }

    // Runs the main looper, its clock moving on, until the condition holds.
    fun idleUntil(condition: () -> Boolean) {
        // At most 500 rounds: each moves looper time 20 ms and sleeps 20 ms of real time for
        // worker threads, about 10 s of each in all.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Checked after each round, so a condition already true passes after one round;
            // idleUntil { true } is used to run exactly that.
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met")
    }

    fun select(activity: MainActivity, itemId: Int) {
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = itemId
        idleUntil { true }
    }

    /**
     * [0] throws when no TrendingFragment is attached.
     */
    fun trending(activity: MainActivity) = activity.supportFragmentManager.fragments.filterIsInstance<TrendingFragment>()[0]

    fun viewPager(activity: MainActivity): ViewPager2 = activity.findViewById(R.id.vpTrending)

    fun trendingAdapter(activity: MainActivity) = viewPager(activity).adapter as TrendingAdapter

    fun currentHolder(activity: MainActivity): TrendingAdapter.TrendingViewHolder {
        val recyclerView = viewPager(activity).getChildAt(0) as RecyclerView
        // The holder for the current page may not be laid out yet after a page change.
        idleUntil { recyclerView.findViewHolderForAdapterPosition(viewPager(activity).currentItem) != null }
        return recyclerView.findViewHolderForAdapterPosition(viewPager(activity).currentItem) as TrendingAdapter.TrendingViewHolder
    }

    // A Search tab, as SearchFragment reaches it, once its view is made and its first search done.
    fun searchChild(activity: MainActivity, type: Int): SearchChildFragment {
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        // getItem returns the adapter's held instance, so this is the tab the pager shows rather
        // than a new fragment.
        val child = (pager.adapter as SearchAdapter).getItem(type) as SearchChildFragment
        idleUntil { child.view != null && !child.isLoading }
        return child
    }

    fun refresh(layout: SwipeRefreshLayout) {
        // Reads the layout's private listener and calls it directly, skipping the swipe gesture.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }
}
