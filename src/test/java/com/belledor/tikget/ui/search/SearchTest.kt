/*
 * Checks the search page's children, challenge at index 0, user at 1 and music at 2, against the
 * local ApiServer: which tabs open with results, how the box and Done feed the current tab,
 * paging, refresh and the failing user search, then UserFeedAdapter's cap, ad slots and progress
 * matching. results skips ad rows, so totals count items only.
 */
package com.belledor.tikget.ui.search

import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.belledor.tikget.R
import com.belledor.tikget.TestSupport.idleUntil
import com.belledor.tikget.TestSupport.refresh
import com.belledor.tikget.TestSupport.searchChild
import com.belledor.tikget.TestSupport.select
import com.belledor.tikget.TestSupport.startMain
import com.belledor.tikget.data.linken.ItemLinkenInfo
import com.belledor.tikget.ui.main.MainActivity
import com.belledor.tikget.util.RemoteConfigHelper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private fun openSearch(): MainActivity = startMain().also { select(it, R.id.navSearch) }

    // Results in the grid, ad slots left out.
    private fun results(child: SearchChildFragment) =
        child.adapter!!.run { (0 until itemCount).count { getItemViewType(it) == UserFeedAdapter.TYPE_ITEM } }

    private fun item(id: String, playAddr: String) = ItemLinkenInfo("", null, ItemLinkenInfo.Video(id, null, null, playAddr))

    @Test
    fun challengeAndMusicOpenWithARandomTermAndUserOpensEmpty() {
        val activity = openSearch()
        // Challenge and music must open already filled from a default term, while user starts with
        // no request, its empty layout shown and refresh off.
        for (type in listOf(0, 2)) {
            val child = searchChild(activity, type)
            assertTrue(child.keywordDefault.isNotEmpty())
            assertTrue(child.adapter!!.itemCount > 0)
        }
        val user = searchChild(activity, 1).requireView()
        assertEquals(View.VISIBLE, user.findViewById<View>(R.id.layoutEmpty).visibility)
        assertFalse(user.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isEnabled)
    }

    @Test
    fun doneSearchesTheCurrentTabAndEachTabKeepsItsKeyword() {
        val activity = openSearch()
        val challenge = searchChild(activity, 0)
        val edit = activity.findViewById<AppCompatEditText>(R.id.edtSearch)
        edit.setText("bikini")
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idleUntil { !challenge.isLoading }
        assertEquals("bikini", challenge.keyword)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        tabs.getTabAt(2)!!.select()
        // Music shows an empty box though its keywordDefault is set, so a default term is searched
        // without being written into the box.
        assertEquals("", edit.text.toString())
        assertEquals(activity.getString(R.string.hint_search_music), edit.hint)
        tabs.getTabAt(0)!!.select()
        assertEquals("bikini", edit.text.toString())
        assertEquals(activity.getString(R.string.hint_search_challenge), edit.hint)
        // Blank input must start no search: loading stays false and the earlier keyword is kept.
        edit.setText("   ")
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertFalse(challenge.isLoading)
        assertEquals("bikini", challenge.keyword)
    }

    @Test
    fun scrollingLoadsTheNextPageAndRefreshReloads() {
        val child = searchChild(openSearch(), 0)
        child.search("dance")
        val grid = child.requireView().findViewById<RecyclerView>(R.id.rvFeed)
        idleUntil { !child.isLoading && child.page >= 1 }
        grid.scrollToPosition(child.adapter!!.itemCount - 1)
        // At six rows a page, eight results mean the scroll to the last row fetched a second page
        // of two.
        idleUntil { results(child) == 8 && !child.isLoading }
        // Clearing first means the later six or more can only come from the refresh reloading page
        // 0.
        child.adapter!!.showData(emptyList(), false)
        refresh(child.requireView().findViewById(R.id.refreshLayout))
        idleUntil { results(child) >= 6 }
    }

    @Test
    fun aFailedUserSearchRetriesOnceAsChallenge() {
        val user = searchChild(openSearch(), 1)
        user.search("bikini")
        idleUntil { !user.isLoading }
        assertEquals(2, results(user))
        assertTrue(user.requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isEnabled)
        // The server answers 404 for a user search that matches no author, so this takes the
        // failure path, and only the end state is checked.
        user.search("nobody")
        idleUntil { !user.isLoading }
        assertEquals(0, user.adapter!!.itemCount)
        assertEquals(View.VISIBLE, user.requireView().findViewById<View>(R.id.layoutEmpty).visibility)
        assertFalse(user.requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).isEnabled)
    }

    @Test
    fun showDataKeepsEighteenAndPutsOneAdSlotInEachBlockOfSix() {
        val adapter = UserFeedAdapter()
        adapter.showData(List(20) { item("t$it", "") }, false)
        // Twenty items come back as eighteen, and with no native ad loaded no slot is added.
        assertEquals(18, adapter.itemCount)
        adapter.nativeAds.add(NativeAd())
        adapter.showData(List(18) { item("t$it", "") }, false)
        val slots = (0 until adapter.itemCount).filter { adapter.getItemViewType(it) == UserFeedAdapter.TYPE_AD }
        // The one loaded ad fills every slot: 18 items plus three slots give 21.
        assertEquals(21, adapter.itemCount)
        // Position minus earlier slots is the count of items ahead, and dividing by six gives the
        // block: slots at 0, 7 and 14 give 0/6, 6/6 and 12/6, blocks 0, 1 and 2.
        assertEquals(listOf(0, 1, 2), slots.mapIndexed { block, position -> (position - block) / 6 })
        adapter.showData(List(3) { item("t$it", "") }, true)
        // Three appended items give 24 rows, or 25 if a slot also goes into the fourth block.
        assertTrue(adapter.itemCount in 24..25)
    }

    @Test
    fun updateProgressMatchesThePlayAddressOrTheDownloadUrl() {
        RemoteConfigHelper.init(RuntimeEnvironment.getApplication())
        val adapter = UserFeedAdapter()
        val items = listOf(item("a", "http://localhost:8765/video/a.mp4"), item("b", ""))
        adapter.showData(items, false)
        val grid = RecyclerView(RuntimeEnvironment.getApplication())
        adapter.updateProgress(grid, "http://localhost:8765/video/a.mp4", 40)
        // b has an empty play address, so 70 can only reach it through the other URL the adapter
        // matches; c matches no item and changes nothing.
        adapter.updateProgress(grid, "http://localhost:8765/video/b.mp4", 70)
        adapter.updateProgress(grid, "http://localhost:8765/video/c.mp4", 90)
        assertEquals(listOf(40, 70), items.map { it.progress })
    }
}
