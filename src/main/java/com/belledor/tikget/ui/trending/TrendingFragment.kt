/*
 * Shows a vertically paged feed of trending videos, fetching more as the user nears the end, and
 * lets the user share a video, open its author or download it. Pages come from
 * AppInteractor.getTrending through the result callbacks into TrendingAdapter, with page and
 * isLoading shared by the first load, pull-to-refresh, the expiry reload and load-more. A download
 * passes a permission check and a coin and VIP gate before DownloadTask runs it; DownloadTask then
 * reports back through the ProgressListener methods, which drive the progress overlay, BusHelper
 * and MainActivity's downloading flag. A native ad loaded with the view is shown full screen after
 * a remote-config number of forward swipes, with players released while it is open.
 */
package com.belledor.tikget.ui.trending

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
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
import android.widget.ImageView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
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
import com.belledor.tikget.ui.template.NativeTemplateStyle
import com.belledor.tikget.ui.template.TemplateView
import com.belledor.tikget.util.FirebaseHelper
import com.belledor.tikget.util.PermissionUtil
import com.belledor.tikget.util.RemoteConfigHelper
import kotlinx.android.synthetic.main.fragment_trending.*
import kotlin.math.max

class TrendingFragment : Fragment(), TrendingAdapter.TrendingListener, ProgressListener {
    private lateinit var adapter: TrendingAdapter
    private lateinit var appInteractor: AppInteractor
    private lateinit var preferenceHelper: PreferenceHelper
    /**
     * Blocks overlapping getTrending calls; only fresh loads set it, and the doHideLoading block
     * clears it.
     */
    var isLoading = false
    /**
     * Index of the next page to request: reset to 0 by fresh loads and incremented after each
     * successful response.
     */
    var page = 0
    private var dialogNativeAds: Dialog? = null
    /**
     * Last selected page, so that only forward swipes count toward an ad.
     */
    private var currentPosition = 0
    private var countNativeAds = 0
    /**
     * Replaced from remote config in onViewCreated; 0 turns the swipe ad off.
     */
    private var intervalNativeAds = 5
    /**
     * Filled in by the ad loader once an ad arrives; the ad dialog is never shown while it is
     * null.
     */
    private var nativeAd: NativeAd? = null
    /**
     * Kept across the permission request so downloadVideo can still read the chosen item after
     * onRequestPermissionsResult.
     */
    private var infoDownload: ItemLinkenInfo? = null
    /**
     * Progress for any other file name only goes to BusHelper and leaves the overlay alone.
     */
    private var lastVideoDownloading: VideoDownload? = null
    private var downloadTask: DownloadTask? = null
    private val firebaseAuth = FirebaseAuth.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_trending, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        appInteractor = AppInteractor(context)
        preferenceHelper = PreferenceHelper(context)
        downloadTask = DownloadTask(context)
        // The first fetch starts at attach time with isInit set, before the view is inflated; the
        // loading view is reached only through safe calls.
        getTrending(true, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        intervalNativeAds = RemoteConfigHelper.getValueInt("android_tikget_trend_native_ads")
        adapter = TrendingAdapter()
        adapter.setListener(this)
        vpTrending.orientation = ViewPager2.ORIENTATION_VERTICAL
        vpTrending.adapter = adapter
        vpTrending.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                adapter.initPlayer(vpTrending)
                // Loads more at the second-to-last page: with 10 items that is position 8, and
                // with fewer than 3 items max gives 3 - 2 = 1.
                if (position == max(adapter.itemCount, 3) - 2) {
                    getTrending(false, true)
                }
                // With an interval of 5, the 5th, 10th and 15th forward swipe open the ad, if one
                // has loaded.
                if (position > currentPosition) {
                    countNativeAds++
                    if (countNativeAds != 0 && intervalNativeAds != 0 && countNativeAds % intervalNativeAds == 0 && nativeAd != null) {
                        showDialogNativeAds()
                    }
                }
                currentPosition = position
            }
        })
        refreshLayout.setOnRefreshListener {
            // The swipe spinner is hidden at once because getTrending shows its own loading
            // animation; (false, false) makes showVideo treat the result as a reload.
            refreshLayout.isRefreshing = false
            getTrending(false, false)
        }
        layoutProgress.setOnClickListener { layoutProgress?.visibility = View.GONE }
        initNativeAds()
    }

    private fun initNativeAds() {
        // Only stores the loaded ad; showing it is left to the page callback.
        val adLoader = AdLoader.Builder(
            requireContext(),
            "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        ).forNativeAd { nativeAd = it }
            .withNativeAdOptions(NativeAdOptions.Builder().build()).build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    private fun showDialogNativeAds() {
        activity?.let {
            // One dialog is reused, but its content view and ad are set again on every show.
            if (dialogNativeAds == null) {
                dialogNativeAds = Dialog(it, R.style.FullScreenDialog)
            }
            // Not cancelable, so the close button is the only way out, and that is also where the
            // player is restarted.
            dialogNativeAds?.setCancelable(false)
            dialogNativeAds?.setContentView(R.layout.layout_native_ads_trend)
            val styles = NativeTemplateStyle.Builder().build()
            val templateView = dialogNativeAds?.findViewById<TemplateView>(R.id.templateView)
            templateView?.setStyles(styles)
            templateView?.setNativeAd(nativeAd)
            dialogNativeAds?.findViewById<ImageView>(R.id.btnClose)?.setOnClickListener {
                dialogNativeAds?.dismiss()
                adapter.initPlayer(vpTrending)
            }
            // Players are released before the dialog opens so that no video plays behind the ad.
            adapter.releaseAllPlayer(vpTrending)
            dialogNativeAds?.show()
        }
    }

    private fun getTrending(isInit: Boolean, isLoadMore: Boolean) {
        if (isLoading) {
            return
        }
        // Fresh loads restart from page 0; load-more keeps the current page.
        if (!isLoadMore) {
            showLoading()
            isLoading = true
            page = 0
        }
        // Flags reach showVideo as follows: the first load gives reload false, refresh or expiry
        // gives reload true, and load-more gives append.
        result(appInteractor.getTrending(page, isInit, isLoadMore)) {
            doOnSuccess { data ->
                page++
                showVideo(data, !isInit && !isLoadMore, isLoadMore)
            }
            doHideLoading {
                isLoading = false
                hideLoading()
            }
        }
    }

    fun showVideo(data: List<ItemLinkenInfo>, isReload: Boolean, isLoadMore: Boolean) {
        // Appending keeps the running players; replacing the list releases them first.
        if (!isLoadMore) {
            adapter.releaseAllPlayer(vpTrending)
        }
        adapter.showData(data, isReload, isLoadMore)
    }

    private fun showLoading() {
        loading?.playAnimation()
        loading?.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loading?.cancelAnimation()
        loading?.visibility = View.GONE
    }

    override fun onShare(url: String) {
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
        }

        val shareIntent = Intent.createChooser(sendIntent, "Share via")
        startActivity(shareIntent)
    }

    /**
     * The download starts either right away or after the permission result, reading infoDownload
     * in both cases.
     */
    override fun onDownload(info: ItemLinkenInfo?) {
        infoDownload = info
        checkPermissionGallery()
    }

    override fun onClickUser(uniqueId: String) {
        (activity as? MainActivity)?.navigateSearchUser(uniqueId)
    }

    override fun onResume() {
        super.onResume()
        // Reading the lateinit adapter before it is assigned throws
        // UninitializedPropertyAccessException, which is caught so resume carries on.
        try {
            adapter.initPlayer(vpTrending)
            checkExpire()
        } catch (ex: UninitializedPropertyAccessException) {
            ex.printStackTrace()
        }
    }

    // Reloads the list when the cover URL of the current item has expired
    private fun checkExpire() {
        // x-expires is read as epoch seconds and compared to currentTimeMillis / 1000; for
        // example, x-expires=1000 checked at 1001 s reloads the feed. A value that does not parse
        // ends in the NumberFormatException catch.
        try {
            val size = adapter.listTrending.size
            // An index outside the list, such as when the list is empty, skips the check.
            if (vpTrending.currentItem < 0 || vpTrending.currentItem >= size) {
                return
            }
            val videoInfo = adapter.listTrending[vpTrending.currentItem]
            videoInfo?.video?.originCover?.let {
                val validUntil = Uri.parse(it).getQueryParameter("x-expires")?.toInt()
                if (validUntil != null && validUntil < System.currentTimeMillis() / 1000) {
                    getTrending(false, false)
                }
            }
        } catch (ex: NumberFormatException) {
            ex.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        // Players are released on both pause and stop, and onResume restarts the current one.
        adapter.releaseAllPlayer(vpTrending)
    }

    override fun onStop() {
        super.onStop()
        adapter.releaseAllPlayer(vpTrending)
    }

    override fun update(url: String, fileName: String, progress: Int) {
        // Runs on the UI thread because it touches views, which are reached through safe calls in
        // case they are gone.
        activity?.runOnUiThread {
            Log.d("progress", "$progress")
            BusHelper.updateProgress(fileName, progress)
            if (fileName == lastVideoDownloading?.name) {
                progressView?.progress = progress.toFloat()
                tvProgress?.text = "$progress%"
            }
            // Progress -1 and 100 both end the download, clearing MainActivity's flag so another
            // download may start.
            if (progress == -1 || progress == 100) {
                (activity as? MainActivity)?.setDownloading(false)
            }
        }
    }

    override fun cancelDownload() {
        activity?.runOnUiThread {
            (activity as? MainActivity)?.setDownloading(false)
            hideLoading()
            layoutProgress?.visibility = View.GONE
        }
    }

    override fun getLinkFailed(isSaveError: Boolean) {
        activity?.runOnUiThread {
            // cancelDownload posts its own UI work and resets the overlay and the downloading flag
            // before the toast.
            cancelDownload()
            // Once the app is left there is no screen for the toast.
            Toast.makeText(
                activity ?: return@runOnUiThread,
                if (isSaveError) R.string.error_save_video_fail else R.string.error_get_video_fail,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun startDownload(downloadVideo: VideoDownload) {
        activity?.runOnUiThread {
            lastVideoDownloading = downloadVideo
            layoutProgress?.visibility = View.VISIBLE
            // Resets the overlay to 0% for the new file and hides the spinner that downloadVideo
            // started.
            progressView?.progress = 0f
            tvProgress?.text = "0%"
            hideLoading()
            BusHelper.addDownloading(downloadVideo)
        }
    }

    override fun downloadSuccess(downloadVideo: VideoDownload) {
        if (downloadVideo.name == lastVideoDownloading?.name) {
            layoutProgress?.visibility = View.GONE
        }
        BusHelper.downloadSuccess(downloadVideo)
        // The count is raised before the ad check below, so the modulo includes this download.
        preferenceHelper.increaseNumberDownload()
        decreaseCoin()
        val interval = RemoteConfigHelper.getValueInt("android_tikget_interval_download")
        // Non-VIP users see an ad on every interval-th download. With an interval of 3, that is
        // downloads 3, 6 and 9. An interval of 0 shows none.
        if (interval != 0 && (preferenceHelper.numberDownload % interval) == 0 && !preferenceHelper.user.isVip) {
            BusHelper.showAds(true)
        }
    }

    private fun downloadVideo() {
        val user = preferenceHelper.user
        // A non-VIP download needs at least 300 coins, the same amount decreaseCoin takes on
        // success.
        if (!user.isVip && user.coin < 300) {
            showCoinOut()
            return
        }
        // Non-VIP users may run one download at a time; the dialog offers the subscription store.
        if ((activity as? MainActivity)?.isDownloading == true && !user.isVip) {
            showMessage(getString(R.string.error_download_in_progress), R.string.buy_vip) { _, _ ->
                showStore(true)
            }
            return
        }
        val video = infoDownload?.video
        showLoading()
        (activity as? MainActivity)?.setDownloading(true)
        // Missing fields become empty strings, so VideoInfo gets no nulls.
        val infoVideo = VideoInfo(
            description = infoDownload?.desc ?: "",
            cover = video?.cover ?: "",
            avatarThumb = infoDownload?.author?.avatarThumb ?: "",
            uniqueId = infoDownload?.author?.uniqueId ?: ""
        )
        downloadTask?.downloadVideo(
            video?.id ?: "",
            "",
            video?.playAddr ?: "",
            infoVideo,
            this@TrendingFragment
        )
    }

    private fun showStore(isSub: Boolean = false) {
        // is_sub tells StoreActivity whether to open on the subscription offer; showCoinOut passes
        // the default false.
        val intent = Intent(context, StoreActivity::class.java)
        intent.putExtra("is_sub", isSub)
        startActivity(intent)
    }

    private fun decreaseCoin() {
        val user = preferenceHelper.user
        if (!user.isVip) {
            val firebaseUser = firebaseAuth.currentUser
            // Clamped at zero: 450 coins become 150, and 200 would become 0 rather than -100.
            val finalCoin = max(user.coin - 300, 0)
            // Signed-in users have the balance written through FirebaseHelper; anyone else has it
            // written to local preferences.
            if (firebaseUser != null) {
                FirebaseHelper.setCoin(firebaseUser.uid, finalCoin)
            } else {
                preferenceHelper.setCoin(finalCoin)
            }
        }
    }

    private fun showCoinOut() {
        AlertDialog.Builder(activity).setTitle(R.string.app_name)
            .setMessage(R.string.not_enough_coin)
            .setPositiveButton(R.string.watch_video) { _, _ -> BusHelper.showAds(false) }
            .setNeutralButton(R.string.buy_coin) { _, _ -> showStore() }
            .setIcon(R.mipmap.ic_launcher)
            .show()
    }

    private fun showMessage(
        message: String,
        resOk: Int = R.string.ok,
        listener: DialogInterface.OnClickListener? = null
    ) {
        // Not cancelable, so only Cancel or the positive button closes it; the positive listener
        // defaults to none.
        AlertDialog.Builder(activity)
            .setTitle(R.string.app_name)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(resOk, listener)
            .setNegativeButton(R.string.cancel, null)
            .setIcon(R.mipmap.ic_launcher)
            .show()
    }

    private fun checkPermissionGallery() {
        if (PermissionUtil.hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            downloadVideo()
        } else {
            // Request code 1999 is what onRequestPermissionsResult matches to restart the
            // download.
            PermissionUtil.requestPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                1999
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        for (permission in permissions) {
            // When a rationale should be shown, the permission is only logged.
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), permission)) {
                Log.e("denied", permission)
            } else {
                if (ActivityCompat.checkSelfPermission(
                        requireContext(),
                        permission
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // A granted permission with request code 1999 resumes the download chosen in
                    // onDownload.
                    when (requestCode) {
                        1999 -> {
                            downloadVideo()
                        }
                    }
                    Log.e("allowed", permission)
                } else {
                    downloadVideo()
                }
            }
        }
    }

    fun setDidInit() {
        // Does nothing before onViewCreated assigns the adapter or while the fragment is not
        // added.
        if (::adapter.isInitialized && isAdded) {
            adapter.setInit(false)
        }
    }
}
