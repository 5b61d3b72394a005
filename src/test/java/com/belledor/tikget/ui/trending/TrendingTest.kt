/*
 * Drives the trending feed under Robolectric against the local ApiServer: which card plays, paging
 * near the end and refresh, reloading after a cover link expires, sharing, and the ad dialog on
 * forward swipes. swipe turns pages through a fake drag, swipeTo jumps without animation, and
 * videoState reads the current card's VideoView from its Robolectric shadow.
 */
package com.belledor.tikget.ui.trending

import android.content.Intent
import android.view.View
import android.widget.VideoView
import com.belledor.tikget.R
import com.belledor.tikget.TestSupport.currentHolder
import com.belledor.tikget.TestSupport.idleUntil
import com.belledor.tikget.TestSupport.refresh
import com.belledor.tikget.TestSupport.select
import com.belledor.tikget.TestSupport.startMain
import com.belledor.tikget.TestSupport.trendingAdapter
import com.belledor.tikget.TestSupport.viewPager
import com.belledor.tikget.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class TrendingTest {
    private fun videoState(activity: MainActivity) =
        shadowOf(currentHolder(activity).itemView.findViewById<VideoView>(R.id.videoView)).currentVideoState

    // A drag past half a page, as a finger does.
    private fun swipe(activity: MainActivity, forward: Boolean) {
        val pager = viewPager(activity)
        val target = pager.currentItem + if (forward) 1 else -1
        pager.beginFakeDrag()
        // Negative offsets move forward, and the wait then holds until the page has changed and
        // the scroll state is 0, idle, so the settle animation is over.
        pager.fakeDragBy((if (forward) -0.6f else 0.6f) * pager.height)
        pager.endFakeDrag()
        idleUntil { pager.currentItem == target && pager.scrollState == 0 }
    }

    private fun swipeTo(activity: MainActivity, position: Int) {
        viewPager(activity).setCurrentItem(position, false)
        idleUntil { true }
    }

    @Test
    fun theCurrentItemPlays() {
        val activity = startMain()
        val video = currentHolder(activity).itemView.findViewById<VideoView>(R.id.videoView)
        assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
        assertEquals("http://localhost:8765/video/t01.mp4", shadowOf(video).videoPath)
        swipe(activity, true)
        assertEquals(ShadowVideoView.START, videoState(activity))
    }

    @Test
    fun theSecondToLastItemLoadsTheNextPageAndRefreshReloadsPageZero() {
        val activity = startMain()
        val adapter = trendingAdapter(activity)
        // Position 3 of six loads nothing more, while position 4, the second-to-last, does, and
        // the server's second page of six brings the count to 12 with t12 last.
        swipeTo(activity, 3)
        assertEquals(6, adapter.itemCount)
        swipeTo(activity, 4)
        idleUntil { adapter.itemCount == 12 }
        assertEquals("t12", adapter.listTrending[11]?.video?.id)
        refresh(activity.findViewById(R.id.refreshLayout))
        // Refresh must replace both pages with page 0 alone, back to six.
        idleUntil { adapter.itemCount == 6 }
    }

    @Test
    fun anExpiredCoverReloadsTheFeedWhenItComesBack() {
        val activity = startMain()
        val adapter = trendingAdapter(activity)
        val item = adapter.listTrending[0]!!
        // The server stamps covers with x-expires in seconds an hour ahead of now, so 1000 in that
        // unit is long past and this cover counts as expired.
        val expired = item.copy(video = item.video!!.copy(originCover = "http://localhost:8765/cover/t01.png?x-expires=1000"))
        adapter.listTrending[0] = expired
        select(activity, R.id.navSearch)
        select(activity, R.id.navTrending)
        // Leaving and returning must fetch again, and the check is by identity because the
        // reloaded first item keeps the same id.
        idleUntil { adapter.listTrending[0] !== expired }
        assertEquals("t01", adapter.listTrending[0]?.video?.id)
    }

    @Test
    fun shareOpensAChooserWithTheItemUrl() {
        val activity = startMain()
        currentHolder(activity).itemView.findViewById<View>(R.id.btnShare).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps a send intent whose text is the item's play address.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("http://localhost:8765/video/t01.mp4", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun everyThirdForwardSwipeShowsTheAdDialogAndCloseResumes() {
        val activity = startMain()
        swipe(activity, true)
        swipe(activity, false)
        swipe(activity, true)
        // Three swipes so far but only two forward, so no dialog yet, and the backward one is
        // expected not to count.
        assertNull(ShadowDialog.getLatestDialog())
        swipe(activity, true)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(ShadowVideoView.PAUSE, videoState(activity))
        dialog.findViewById<View>(R.id.btnClose).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(ShadowVideoView.START, videoState(activity))
    }
}
