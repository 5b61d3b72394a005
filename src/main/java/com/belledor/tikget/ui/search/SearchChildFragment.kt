/*
 * Shows search results for a keyword in a three-column grid, loads further pages as the user
 * scrolls, and lets the user download a result from a popup menu. search passes AppInteractor
 * results to UserFeedAdapter, and the first load, pull-to-refresh and the scroll listener all
 * share the isLoading, page and keyword state. A download goes from onClickMore through
 * checkPermissionGallery or onRequestPermissionsResult to the private downloadVideo, which checks
 * coins and starts DownloadTask. DownloadTask then reports through the ProgressListener callbacks,
 * which pass progress on to BusHelper and the adapter. onAttach must run first, since it creates
 * the interactor, preference helper and download task that the rest of the code uses.
 */
package com.belledor.tikget.ui.search

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.firebase.auth.FirebaseAuth
import com.belledor.tikget.R
import com.belledor.tikget.api.ProgressListener
import com.belledor.tikget.api.helper.PreferenceHelper
import com.belledor.tikget.bus.BusHelper
import com.belledor.tikget.data.VideoDownload
import com.belledor.tikget.data.VideoInfo
import com.belledor.tikget.data.linken.ItemLinkenInfo
import com.belledor.tikget.extension.result
import com.belledor.tikget.interactor.AppInteractor
import com.belledor.tikget.task.DownloadTask
import com.belledor.tikget.ui.main.MainActivity
import com.belledor.tikget.ui.store.StoreActivity
import com.belledor.tikget.util.EndlessRecyclerViewScrollListener
import com.belledor.tikget.util.FirebaseHelper
import com.belledor.tikget.util.PermissionUtil
import com.belledor.tikget.util.RemoteConfigHelper

import kotlin.math.max

class SearchChildFragment : Fragment(), UserFeedAdapter.FeedListener, ProgressListener {
    private var appInteractor: AppInteractor? = null
    var adapter: UserFeedAdapter? = null
    /**
     * Created in onViewCreated and reset on every fresh search, so page counting starts again for
     * each new keyword.
     */
    private var scrollListener: EndlessRecyclerViewScrollListener ?= null
    /**
     * Holds the last non-empty keyword of a fresh search. Load-more and pull-to-refresh reuse it,
     * and when it is null search picks a random keyword.
     */
    var keyword : String? = null
    /**
     * Holds the random keyword picked when search gets no keyword, so load-more keeps paging that
     * same keyword when keyword is null.
     */
    var keywordDefault = ""
    /**
     * Zero-based page passed to getSearch. A fresh search resets it to 0, and each successful
     * response adds 1.
     */
    var page: Int = 0
    private lateinit var preferenceHelper: PreferenceHelper
    /**
     * Holds the item chosen in the popup while a permission request is pending, so the
     * parameterless downloadVideo can read it after onRequestPermissionsResult.
     */
    private var infoDownload : ItemLinkenInfo? = null
    /**
     * Read from the "type_search" argument. A value of 0 takes random keywords from the challenge
     * list and any other value from the music list. A value of 1 starts with an empty screen and
     * refresh disabled.
     */
    var typeSearch = 0
    private val listRandomChallenge = listOf("dance", "hot girl", "cute", "bikini", "fun", "tiktok", "challenge","best video")
    private val listRandomMusic = listOf("music", "dancing", "edm", "youtube", "instrument", "sing")
    private var downloadTask: DownloadTask? = null
    private val firebaseAuth = FirebaseAuth.getInstance()
    /**
     * Lets only one getSearch request run at a time. Both the success and error paths clear it.
     */
    var isLoading = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_child, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = UserFeedAdapter()
        adapter?.listener = this
        val gridLayoutManager = GridLayoutManager(context, 3)
        view.findViewById<RecyclerView>(R.id.rvFeed)?.layoutManager = gridLayoutManager
        view.findViewById<RecyclerView>(R.id.rvFeed)?.adapter = adapter
        // The page argument of onLoadMore is ignored; search uses the fragment's own page counter.
        scrollListener = object : EndlessRecyclerViewScrollListener(gridLayoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                search(keyword ?: keywordDefault, true)
            }
        }
        view.findViewById<RecyclerView>(R.id.rvFeed)?.addOnScrollListener(scrollListener!!)
        // Read before the first search because search and the empty-state logic depend on
        // typeSearch.
        arguments?.let {
            typeSearch = it.getInt("type_search")
        }
        initNativeAds()
        // Type 1 waits for a keyword from outside; every other type loads a random keyword right
        // away.
        if (typeSearch != 1) {
                search(null)
        } else {
            view.findViewById<LinearLayout>(R.id.layoutEmpty)?.run {
                visibility = View.VISIBLE
            }
        }

        if (typeSearch == 1) {
            view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.run {
                isEnabled = false
            }
        }

        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.setOnRefreshListener {
            // The swipe indicator is hidden at once because search shows its own Lottie loading
            // view.
            view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.isRefreshing = false
            search(keyword)
        }
    }

    override fun onDestroy() {
        BusHelper.unsubscribe(this)
        super.onDestroy()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Created here so they exist before onViewCreated starts a search or the user starts a
        // download.
        appInteractor = AppInteractor(context)
        preferenceHelper = PreferenceHelper(context)
        downloadTask = DownloadTask(context)
    }

    /**
     * Each of the four loaders adds its ad to the adapter's nativeAds list when it loads. The
     * adapter must already exist, which onViewCreated ensures by creating it before this call.
     */
    private fun initNativeAds() {
        val adOptions = NativeAdOptions.Builder().build()

        AdLoader.Builder(requireContext(), "YOUR_NATIVE_AD_UNIT_ID_1")
            .forNativeAd { ad ->
                adapter?.nativeAds?.add(ad)
            }
            .withNativeAdOptions(adOptions)
            .build()
            .loadAd(AdRequest.Builder().build())

        AdLoader.Builder(requireContext(), "YOUR_NATIVE_AD_UNIT_ID_2")
            .forNativeAd { ad ->
                adapter?.nativeAds?.add(ad)
            }
            .withNativeAdOptions(adOptions)
            .build()
            .loadAd(AdRequest.Builder().build())

        AdLoader.Builder(requireContext(), "YOUR_NATIVE_AD_UNIT_ID_3")
            .forNativeAd { ad ->
                adapter?.nativeAds?.add(ad)
            }
            .withNativeAdOptions(adOptions)
            .build()
            .loadAd(AdRequest.Builder().build())

        AdLoader.Builder(requireContext(), "YOUR_NATIVE_AD_UNIT_ID_4")
            .forNativeAd { ad ->
                adapter?.nativeAds?.add(ad)
            }
            .withNativeAdOptions(adOptions)
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    /**
     * An empty key is replaced by a random one and stored in keywordDefault. A non-empty key on a
     * fresh search is stored in keyword, even if the request is then dropped by the isLoading
     * guard. The type argument picks the endpoint, but the random-keyword list always follows
     * typeSearch.
     */
    fun search(searchKey: String?, isLoadMore: Boolean = false, type: Int = typeSearch) {
        var key = searchKey
        if (key.isNullOrEmpty()) {
            key = if (typeSearch == 0) listRandomChallenge.random() else listRandomMusic.random()
            keywordDefault = key
        } else if (!isLoadMore) {
            keyword = key
        }
        // A call made while a request is running is dropped, not queued.
        if (isLoading) return
        isLoading = true
        // A fresh search clears the paging state and shows the loading view. Load-more skips both,
        // so the loading view stays hidden while more items are fetched.
        if (!isLoadMore) {
            page = 0
            scrollListener?.reset()
            showLoading()
        }
        appInteractor?.getSearch(type, key, page)?.result {
            doOnSuccess {
                isLoading = false
                hideLoading()
                adapter?.showData(it, isLoadMore)
                if (typeSearch == 1) {
                    view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.run {
                        // For type 1, refresh is allowed only while the grid has items.
                        isEnabled = !(adapter?.itemCount==0)
                    }
                }

                // Only a fresh search scrolls to the top and toggles the empty layout, so an empty
                // extra page leaves the current list visible.
                if (!isLoadMore) {
                    view?.findViewById<RecyclerView>(R.id.rvFeed)?.scrollToPosition(0)
                    view?.findViewById<LinearLayout>(R.id.layoutEmpty)?.run {
                        visibility = if (it.isNotEmpty()) View.GONE else View.VISIBLE
                    }
                }
                // The page advances only on success, so a failed load-more asks for the same page
                // the next time.
                page += 1
            }
            doOnError {
                // Cleared before the retry below, otherwise the isLoading guard would drop the
                // retry. The retry runs with type 0, so there is at most one retry.
                isLoading = false
                if (type==1) {
                    // Retry the same keyword with search type 0
                    search(key, isLoadMore, 0)
                } else {
                    // Example: with typeSearch 1, a type 1 failure retries as type 0. If that also
                    // fails, this branch empties the grid, disables refresh and shows the empty
                    // layout.
                    if (!isLoadMore && typeSearch == 1) {
                        adapter?.showData(ArrayList(), false)
                        view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)?.run {
                            isEnabled = false
                        }
                        view?.findViewById<LinearLayout>(R.id.layoutEmpty)?.run {
                            visibility = View.VISIBLE
                        }
                    }
                    hideLoading()
                }
            }
        }
    }

    private fun showLoading() {
        view?.findViewById<LottieAnimationView>(R.id.loading)?.run{
            playAnimation()
            visibility = View.VISIBLE
        }
    }

    internal fun hideLoading() {
        view?.findViewById<LottieAnimationView>(R.id.loading)?.run{
            cancelAnimation()
            visibility = View.GONE
        }
    }

    override fun onPlayVideo(url: String) {
        (activity as? MainActivity)?.playVideo(Uri.parse(url))
    }

    /**
     * The listener returns true for any item, but only the download item does anything.
     */
    override fun onClickMore(view: View, info: ItemLinkenInfo?) {
        val popupMenu = PopupMenu(context, view)
        popupMenu.inflate(R.menu.popup_menu_search)
        popupMenu.setOnMenuItemClickListener { item ->
            if (item?.itemId == R.id.popup_download) {
                downloadVideo(info)
            }
            true
        }
        popupMenu.show()
    }

    private fun downloadVideo(info: ItemLinkenInfo?) {
        infoDownload = info
        checkPermissionGallery()
    }

    /**
     * Posted to the UI thread so the activity's isDownloading flag is only changed there.
     */
    override fun cancelDownload() {
        activity?.runOnUiThread {
            (activity as? MainActivity)?.isDownloading = false
        }
    }

    /**
     * A progress of -1 or 100 ends the download, so the flag clears and a non-VIP user can start
     * another one.
     */
    override fun update(url: String, fileName: String, progress: Int) {
        activity?.runOnUiThread {
            Log.d("progress", progress.toString())
            BusHelper.updateProgress(fileName, progress)
            // The grid is gone once the view is destroyed; the download goes on.
            view?.findViewById<RecyclerView>(R.id.rvFeed)?.let { adapter?.updateProgress(it, url, progress) }
            if (progress == -1 || progress == 100) {
                (activity as? MainActivity)?.isDownloading = false
            }
        }
    }

    override fun getLinkFailed(isSaveError: Boolean) {
        activity?.runOnUiThread {
            // The flag is cleared before the toast, even if the toast is skipped.
            cancelDownload()
            // Once the app is left there is no screen for the toast.
            Toast.makeText(activity ?: return@runOnUiThread, if (isSaveError) R.string.error_save_video_fail else R.string.error_get_video_fail, Toast.LENGTH_SHORT).show()
        }
    }

    override fun startDownload(downloadVideo: VideoDownload) {
        activity?.runOnUiThread {
            BusHelper.addDownloading(downloadVideo)
        }
    }

    override fun downloadSuccess(downloadVideo: VideoDownload) {
        BusHelper.downloadSuccess(downloadVideo)
        // Incremented before the interval check, so the first download counts as 1.
        preferenceHelper.increaseNumberDownload()
        // Coins are taken only after a download succeeds; the check in downloadVideo only requires
        // that there are enough.
        decreaseCoin()
        val interval = RemoteConfigHelper.getValueInt("android_tikget_interval_download")
        // An interval of 0 shows no ad. With interval 5, a non-VIP user
        // gets an ad after the 5th, 10th, and later multiples.
        if (interval != 0 && preferenceHelper.numberDownload % interval == 0) {
            if (!preferenceHelper.getUser().isVip) {
                BusHelper.showAds(true)
            }
        }
    }


    /**
     * A non-VIP user needs at least 300 coins; for example, with 299 coins only the coin-out
     * dialog appears. While a download is running, a non-VIP user gets the buy-VIP dialog, but a
     * VIP user can start another download.
     */
    private fun downloadVideo() {
        val user = preferenceHelper.getUser()
        if (!user.isVip) {
            if (user.coin < 300) {
                showCoinOut()
                return
            }
        }

        // The elvis operator binds tighter than &&, so with no MainActivity the check counts as
        // not downloading.
        if ((activity as? MainActivity)?.isDownloading ?: false && !user.isVip) {
            showMessage(
                getString(R.string.error_download_in_progress),
                R.string.buy_vip,
                DialogInterface.OnClickListener { _, _ -> showStore(true) }
            )
            return
        }
        // Set before the task starts. The update callback at -1 or 100, cancelDownload and
        // getLinkFailed clear it again.
        val video = infoDownload?.video
        (activity as? MainActivity)?.isDownloading = true
        val info = VideoInfo(
            infoDownload?.desc ?: "",
            video?.cover ?: "",
            infoDownload?.author?.avatarThumb ?: "",
            infoDownload?.author?.uniqueId ?: ""
        )
        // Missing id or play address fields are sent as empty strings, not null.
        downloadTask?.downloadVideo(video?.id ?: "",
            "",
            video?.playAddr ?: "", info, this)
    }

    /**
     * Sent as the "is_sub" extra; it is true only from the download-in-progress dialog.
     */
    private fun showStore(isSub: Boolean = false) {
        val intent = Intent(context, StoreActivity::class.java)
        intent.putExtra("is_sub", isSub)
        startActivity(intent)
    }

    /**
     * Takes 300 coins but never goes below zero: 450 becomes 150, and 200 becomes 0. A signed-in
     * user's balance is written through FirebaseHelper, otherwise it is saved in preferences.
     */
    private fun decreaseCoin() {
        val user = preferenceHelper.getUser()
        if (!user.isVip) {
            val currentUser = firebaseAuth.currentUser
            val coin = max(user.coin - 300, 0)

            if (currentUser != null) {
                FirebaseHelper.setCoin(currentUser.uid, coin)
            } else {
                preferenceHelper.setCoin(coin)
            }
        }
    }

    /**
     * Watching a video asks BusHelper for an ad with false, the value downloadSuccess passes as
     * true. Buying coins opens the store without the "is_sub" flag.
     */
    private fun showCoinOut() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.app_name)
            .setMessage(R.string.not_enough_coin)
            .setPositiveButton(R.string.watch_video) { _, _ ->
                BusHelper.showAds(false)
            }
            .setNeutralButton(R.string.buy_coin) { _, _ ->
                showStore()
            }
            .setIcon(R.mipmap.ic_launcher)
            .show()
    }

    /**
     * Not cancelable, so the user must choose a button; the negative button only closes the
     * dialog.
     */
    private fun showMessage(message: String, resOk: Int = R.string.ok, listener: DialogInterface.OnClickListener? = null) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.app_name)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(resOk, listener)
            .setNegativeButton(R.string.cancel, null)
            .setIcon(R.mipmap.ic_launcher)
            .show()
    }

    /**
     * Request code 1999 is what onRequestPermissionsResult matches before it starts the download.
     */
    private fun checkPermissionGallery() {
        if (PermissionUtil.hasPermissions(WRITE_EXTERNAL_STORAGE)) {
            downloadVideo()
        } else {
            PermissionUtil.requestPermission(this, WRITE_EXTERNAL_STORAGE, 1999)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs once for each permission in the result; only one permission is requested here.
        for (permission in permissions) {
            // If the system says to show a rationale, the user has denied the permission, and the
            // code only logs it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    permission
                )
            ) {
                //denied
                Log.e("denied", permission)
            } else {
                if (ActivityCompat.checkSelfPermission(
                        requireContext(),
                        permission
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    if (requestCode == 1999) {
                        downloadVideo()
                    }
                    //allowed
                    Log.e("allowed", permission)
                } else {
                    //set to never ask again
                    downloadVideo()
                }
            }
        }
    }
}
