/*
 * End-to-end Robolectric tests of downloading from Trending and Search. They cover the coin
 * dialog, the storage permission request, progress display and the 300-coin charge, and the ad
 * after a download. They also cover the one-at-a-time rule and its VIP exception, failures,
 * leaving mid-download, Firebase coin writes for a signed-in user, and the store. Each test starts
 * MainActivity with chosen coins, VIP state and permission and records ad bus events in ads. It
 * waits with idleUntil because files are written on a worker thread and reports arrive on the main
 * looper.
 */
package com.belledor.tikget.task

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belledor.tikget.R
import com.belledor.tikget.TestSupport.currentHolder
import com.belledor.tikget.TestSupport.idleUntil
import com.belledor.tikget.TestSupport.items
import com.belledor.tikget.TestSupport.searchChild
import com.belledor.tikget.TestSupport.select
import com.belledor.tikget.TestSupport.startMain
import com.belledor.tikget.TestSupport.trending
import com.belledor.tikget.TestSupport.trendingAdapter
import com.belledor.tikget.api.helper.PreferenceHelper
import com.belledor.tikget.bus.BusHelper
import com.belledor.tikget.data.User
import com.belledor.tikget.data.VideoDownload
import com.belledor.tikget.data.linken.ItemLinkenInfo
import com.belledor.tikget.ui.main.MainActivity
import com.belledor.tikget.ui.store.StoreActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.mikhaellopez.circularprogressbar.CircularProgressBar
import io.reactivex.functions.Consumer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private lateinit var activity: MainActivity
    private lateinit var preferences: PreferenceHelper
    /**
     * Each ad event's flag, in order; an empty list means no ad was asked for.
     */
    private val ads = mutableListOf<Boolean>()
    // An item whose video the host does not have.
    private val missing = ItemLinkenInfo("", null, ItemLinkenInfo.Video("x", null, null, "http://localhost:8765/missing"))

    /**
     * BusHelper is process-wide, so without this a finished test's consumers would keep receiving
     * later tests' events.
     */
    @After
    fun unsubscribe() = BusHelper.unsubscribe(this)

    private fun start(coin: Int, isVip: Boolean = false, granted: Boolean = true, controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)) {
        activity = startMain(controller)
        if (granted) shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // Set after startMain and before any tap, so the download flow reads these values.
        preferences = PreferenceHelper(activity).apply { setCoin(coin); setVip(isVip) }
        BusHelper.subscribe(this, BusHelper.showAdsEvents, Consumer { ads += it })
    }

    // Taps Trending's download button, past the debounce of an earlier tap.
    private fun download() {
        // Moves looper time, and with it SystemClock.elapsedRealtime, 1 s ahead so the 500 ms
        // debounce lets this tap through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        currentHolder(activity).itemView.findViewById<View>(R.id.btnDownload).performClick()
    }

    // Downloads the first challenge result through its popup menu, as a user does.
    private fun downloadFromSearch(): RecyclerView {
        select(activity, R.id.navSearch)
        // Tab 0 is challenge; its feed grid is rvFeed.
        val grid = searchChild(activity, 0).requireView().findViewById<RecyclerView>(R.id.rvFeed)
        idleUntil { items(grid).isNotEmpty() }
        // The more button opens a popup whose download item is then clicked through the popup's
        // listener.
        items(grid)[0].itemView.findViewById<View>(R.id.ivMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.popup_download))
        return grid
    }

    /**
     * The same path DownloadTask writes to.
     */
    private fun file(id: String) = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "$id.mp4")

    private fun press(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        // One looper round lets the button's effects land.
        idleUntil { true }
    }

    private fun message() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun aNewUserGetsTheCoinDialog() {
        start(0)
        // With 0 coins, the tap shows the not-enough-coin dialog instead of downloading.
        download()
        assertEquals(activity.getString(R.string.not_enough_coin), message())
        // Positive asks for a video ad, seen as one false ad event.
        press(BUTTON_POSITIVE)
        assertEquals(listOf(false), ads)
        download()
        // Neutral opens the store for coins, with is_sub false; no file was written.
        press(BUTTON_NEUTRAL)
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(StoreActivity::class.java.name, store.component?.className)
        assertFalse(store.getBooleanExtra("is_sub", true))
        assertFalse(file("t01").exists())
    }

    @Test
    fun withoutPermissionDownloadAsksAndGoesOnOnceGranted() {
        start(0, granted = false)
        // Without the permission, the tap only requests it.
        download()
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // The grant is delivered to Trending by hand; the flow then reaches the coin check, and 0
        // coins shows the dialog.
        trending(activity).onRequestPermissionsResult(1999, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(activity.getString(R.string.not_enough_coin), message())
    }

    @Test
    fun searchSavesTheVideoWithProgressAndCharges300Coins() {
        start(450)
        // Its reports wait on the main looper, which runs again in idleUntil.
        val bar = items(downloadFromSearch())[0].itemView.findViewById<ProgressBar>(R.id.progress)
        val barSeen = mutableListOf<Int>()
        val saved = mutableListOf<VideoDownload>()
        // Each progress event sees the bar as the update before it left it.
        BusHelper.subscribe(this, BusHelper.progressEvents, Consumer { barSeen += if (bar.isShown) bar.progress else 0 })
        BusHelper.subscribe(this, BusHelper.downloadSuccessEvents, Consumer { saved += it })
        idleUntil { saved.isNotEmpty() }
        // The test server sends 64 KiB; with full 8192-byte reads, the bar would pass 12, 25 and
        // so on up to 87.
        assertEquals(64 * 1024L, File(saved[0].path).length())
        assertTrue(barSeen.any { it in 1..99 })
        // The bar is hidden once the download ends.
        assertFalse(bar.isShown)
        // 450 less one 300-coin charge leaves 150.
        assertEquals(User(150, false), preferences.user)
        assertEquals(1, preferences.numberDownload)
        assertFalse(activity.isDownloading)
        // One download fires no ad event.
        assertEquals(listOf<Boolean>(), ads)
    }

    @Test
    fun trendingShowsThePercentAndTheThirdDownloadShowsAnAd() {
        start(300)
        // Two earlier downloads are counted, so this one is the third.
        repeat(2) { preferences.increaseNumberDownload() }
        download()
        preferences.setCoin(100)
        val overlay = activity.findViewById<View>(R.id.layoutProgress)
        idleUntil { !activity.isDownloading && overlay.visibility == View.GONE }
        // The overlay's last text and ring both show the final 100.
        assertEquals("100%", activity.findViewById<TextView>(R.id.tvProgress).text.toString())
        assertEquals(100f, activity.findViewById<CircularProgressBar>(R.id.progressView).progress)
        assertTrue(file("t01").exists())
        assertEquals(0, preferences.user.coin)
        // The third download fires one ad event, flagged as after a download.
        assertEquals(listOf(true), ads)
    }

    @Test
    fun anIntervalOf0ShowsNoAd() {
        start(600)
        // Writes "0" for the interval key into the Remote Config instance's private defaults map,
        // so the app reads an interval of 0.
        val defaults = FirebaseRemoteConfig::class.java.getDeclaredField("defaults").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (defaults.get(FirebaseRemoteConfig.getInstance()) as HashMap<String, String>)["android_tikget_interval_download"] = "0"
        download()
        // Waiting for the count lets the first download finish, so the one-at-a-time rule does not
        // block the second.
        idleUntil { preferences.numberDownload == 1 }
        downloadFromSearch()
        idleUntil { preferences.numberDownload == 2 }
        // Two downloads, and neither is followed by an ad.
        assertEquals(listOf<Boolean>(), ads)
    }

    @Test
    fun leavingWhileDownloadsReportKeepsTheCountOfTheOneSaved() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // VIP with 0 coins, so both downloads below start despite the empty balance and each
        // other.
        start(0, isVip = true, controller = controller)
        downloadFromSearch()
        // Starts a failing Trending download alongside Search's.
        trending(activity).onDownload(missing)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Search's progress and Trending's failure are posted but not yet shown when the app is left.
        repeat(500) { if (downloads.listFiles()?.any { it.length() == 64 * 1024L } != true) Thread.sleep(20) }
        // Gives the worker time to post its last reports.
        Thread.sleep(100)
        // The activity is torn down with those reports still queued; the saved download must still
        // be counted once.
        controller.pause().stop().destroy()
        idleUntil { preferences.numberDownload == 1 }
    }

    @Test
    fun oneDownloadAtATimeUnlessVip() {
        start(600)
        // Marks a download as running without starting one.
        activity.isDownloading = true
        download()
        // A second download while one runs shows the in-progress dialog.
        assertEquals(activity.getString(R.string.error_download_in_progress), message())
        press(BUTTON_POSITIVE)
        // Its positive button opens the store on the VIP offer, with is_sub true.
        assertTrue(shadowOf(activity).nextStartedActivity.getBooleanExtra("is_sub", false))
        preferences.setCoin(0)
        preferences.setVip(true)
        // Now VIP with 0 coins and the flag still set, the download goes ahead.
        download()
        idleUntil { !activity.isDownloading }
        assertTrue(file("t01").exists())
        // The VIP download charged nothing.
        assertEquals(User(0, true), preferences.user)
    }

    @Test
    fun failuresToastAndFreeTheSlot() {
        start(600)
        // Connecting to missing's address fails.
        trending(activity).onDownload(missing)
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_get_video_fail) }
        // A failure clears the flag.
        assertFalse(activity.isDownloading)
        // A directory at t02.mp4's path makes opening the output file fail, which takes the
        // save-error path.
        file("t02").mkdirs()
        // The second trending item, whose id gives t02.mp4.
        trending(activity).onDownload(trendingAdapter(activity).listTrending[1])
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_save_video_fail) }
        assertFalse(activity.isDownloading)
        // Neither failure took coins.
        assertEquals(600, preferences.user.coin)
    }

    @Test
    fun aSignedInUsersCoinsGoThroughFirebase() {
        start(600)
        // With u1 signed in, the charge goes to the database instead of the local preferences.
        FirebaseAuth.getInstance().currentUser = FirebaseUser("u1")
        try {
            download()
            // 600 less 300 lands at users/u1/coin.
            idleUntil { FirebaseDatabase.getInstance().values["/users/u1/coin"] == 300 }
            assertEquals(600, preferences.user.coin)
        } finally {
            // Signs out so that later tests see no user.
            FirebaseAuth.getInstance().currentUser = null
        }
    }

    @Test
    fun theStoreAnswersUnpaid() {
        val intent = Intent().putExtra("is_sub", true)
        // Started directly with is_sub true.
        val store = Robolectric.buildActivity(StoreActivity::class.java, intent).setup().get()
        assertEquals(store.getString(R.string.store_vip), store.findViewById<TextView>(R.id.tvOffer).text.toString())
        store.findViewById<View>(R.id.btnBuy).performClick()
        assertEquals(store.getString(R.string.purchase_unpaid), ShadowToast.getTextOfLatestToast())
        // Still the defaults, because the unpaid purchase wrote nothing.
        assertEquals(User(0, false), PreferenceHelper(store).user)
    }
}
