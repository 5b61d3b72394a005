/*
 * Feeds a RecyclerView with feed items mixed with native ad slots, where a null entry in listFeed
 * stands for an ad. showData keeps at most 18 items from each batch and inserts up to three ad
 * slots when nativeAds is non-empty. It then either appends the batch or replaces the whole list.
 * Download progress comes in through updateProgress, which finds the item by URL, stores the value
 * on it and refreshes the visible row. bindData reads the stored value back when a row is rebound,
 * and taps on a row are forwarded to listener.
 */
package com.belledor.tikget.ui.search

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.belledor.tikget.R
import com.belledor.tikget.data.linken.ItemLinkenInfo
import com.belledor.tikget.extension.setDebouncedOnClickListener
import com.belledor.tikget.extension.setImage
import com.belledor.tikget.util.getDownloadUrl
import com.belledor.tikget.util.getPlayUrl

import java.util.Random
import kotlin.math.min

class UserFeedAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TYPE_ITEM = 0
        const val TYPE_AD = 1
    }

    interface FeedListener {
        fun onPlayVideo(url: String)
        fun onClickMore(view: View, info: ItemLinkenInfo?)
    }

    /**
     * While this is null, taps on a row or on its more button do nothing.
     */
    var listener: FeedListener? = null

    /**
     * This list must be filled before showData runs, or no ad slots are inserted. AdViewHolder
     * also picks from it each time it binds.
     */
    var nativeAds: MutableList<NativeAd> = ArrayList()

    // A null entry marks an ad slot
    private val listFeed = arrayListOf<ItemLinkenInfo?>()

    override fun onCreateViewHolder(
        container: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        // Any view type other than TYPE_ITEM gets an ad holder.
        return if (viewType == TYPE_ITEM) {
            UserFeedViewHolder(
                LayoutInflater.from(container.context).inflate(R.layout.item_search, container, false)
            )
        } else {
            AdViewHolder(
                LayoutInflater.from(container.context).inflate(R.layout.item_search_ad, container, false)
            )
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = listFeed[position]
        return if (item == null) TYPE_AD else TYPE_ITEM
    }

    override fun getItemCount(): Int = listFeed.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is UserFeedViewHolder) {
            holder.bindData(listFeed[position])
        } else if (holder is AdViewHolder) {
            holder.bindData()
        }
    }

    fun showData(data: List<ItemLinkenInfo>, isLoadMore: Boolean) {
        val listFeed = arrayListOf<ItemLinkenInfo?>()
        // Only the first 18 items of each batch are kept, whatever the size of data.
        listFeed.addAll(data.subList(0, min(data.size, 18)))

        if (nativeAds.isNotEmpty()) {
            // One ad slot at a random position within each block of six items, last block first
            var block = 3
            // Example with 10 items: block 3 picks a position in 12..17, which is past the end, so
            // nothing is added. Block 2 picks in 6..11, say 8, and a null goes in at 8. Block 1
            // picks in 0..5, say 3, which leaves 12 entries. Going from the last block down means
            // an insertion never shifts the items that an earlier block's range points at.
            while (block >= 1) {
                val begin = (block - 1) * 6
                val end = block * 6 - 1
                val position = Random().nextInt(end - begin + 1) + begin
                block--
                if (listFeed.size > position) {
                    Log.d("UserFeedAdapter", "add ads $position")
                    listFeed.add(position, null)
                }
            }
        }

        if (isLoadMore) {
            // New rows start right after the old last index. For example, with 21 old entries and
            // 12 new ones, 12 rows are inserted at 21.
            val start = this.listFeed.size
            this.listFeed.addAll(listFeed)
            notifyItemRangeInserted(start, listFeed.size)
        } else {
            this.listFeed.clear()
            this.listFeed.addAll(listFeed)
            notifyDataSetChanged()
        }
    }

    fun updateProgress(rcv: RecyclerView, downloadUrl: String, progress: Int) {
        // Matches an item either by its raw playAddr or by the URL that getDownloadUrl builds from
        // its id and playAddr. Gives -1 when no item matches.
        val position = listFeed.indexOfFirst {
            it?.video?.playAddr == downloadUrl || getDownloadUrl(
                it?.video?.id,
                it?.video?.playAddr
            ) == downloadUrl
        }
        val holder = rcv.findViewHolderForAdapterPosition(position)

        // This check skips the -1 case. The stored value lets bindData restore the bar after the
        // row has been recycled.
        if (position in listFeed.indices) {
            listFeed[position]?.progress = progress
        }
        if (holder != null) {
            (holder as? UserFeedViewHolder)?.updateProgress(progress)
        }
    }

    inner class UserFeedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindData(data: ItemLinkenInfo?) {
            itemView.findViewById<AppCompatImageView>(R.id.ivCover)
                .setImage(data?.video?.cover)

            // Shows the progress the adapter has stored, so a rebound row keeps its bar state.
            updateProgress(data?.progress ?: 0)

            // The click handlers are set again on every bind, so they always use the data from the
            // latest bind.
            itemView.setDebouncedOnClickListener {
                val url = getPlayUrl(data?.video)
                listener?.onPlayVideo(url)
            }

            itemView.findViewById<AppCompatImageView>(R.id.ivMore).setDebouncedOnClickListener {
                listener?.onClickMore(it, data)
            }
        }

        fun updateProgress(progress: Int) {
            // The bar shows only for values from 1 to 99. Progress of 0, 100, or anything outside
            // that range hides it.
            if (progress in 1..99) {
                itemView.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                itemView.findViewById<ProgressBar>(R.id.progress).progress = progress
            } else {
                itemView.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            }
        }
    }

    inner class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindData() {
            val root = itemView.findViewById<FrameLayout>(R.id.layoutRoot)
            val inflater = root.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // A fresh ad layout is inflated on every bind and replaces whatever the slot held
            // before.
            val view = inflater.inflate(R.layout.native_ads_view, null)
            val nativeAdView = view.findViewById<NativeAdView>(R.id.nativeAdView)
            root.removeAllViews()
            // With no ads loaded, the slot is left empty.
            if (nativeAds.isEmpty()) return

            // A random ad is picked on every bind, so the same slot can show a different ad after
            // scrolling back to it.
            val nativeAd = nativeAds.random()
            view.findViewById<AppCompatImageView>(R.id.ivCover).setImage(nativeAd.images.firstOrNull()?.uri?.toString())
            // Tapping the cover image counts as the ad's call to action. It is registered before
            // the ad is set, so the ad tracks it.
            nativeAdView.callToActionView = view.findViewById(R.id.ivCover)
            nativeAdView.setNativeAd(nativeAd)
            root.addView(view)
        }
    }

}
