/*
 * Binds trending items to full-page holders in a ViewPager2, each a VideoView under a cover image,
 * and forwards share, download and author taps to a TrendingListener. Playback is driven from
 * outside: initPlayer and releaseAllPlayer walk the holders the pager has attached, and on bind
 * only the isInit flag starts page 0. play hides the cover and starts the video; stop pauses it
 * and shows the cover again.
 */
package com.belledor.tikget.ui.trending

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.belledor.tikget.R
import com.belledor.tikget.data.linken.ItemLinkenInfo
import com.belledor.tikget.extension.setDebouncedOnClickListener
import com.belledor.tikget.extension.setImage
import com.belledor.tikget.util.getPlayUrl

class TrendingAdapter : RecyclerView.Adapter<TrendingAdapter.TrendingViewHolder>() {

    interface TrendingListener {
        fun onShare(url: String)
        fun onDownload(info: ItemLinkenInfo?)
        fun onClickUser(uniqueId: String)
    }

    /**
     * Null until setListener runs; taps before that do nothing.
     */
    private var listener: TrendingListener? = null
    /**
     * Entries may be null; a null item binds with no author text, a cleared cover and an empty
     * play address.
     */
    val listTrending = arrayListOf<ItemLinkenInfo?>()

    // While true, the first page plays once it is bound, since no page has been selected yet.
    private var isInit = true

    fun setListener(listener: TrendingListener) {
        this.listener = listener
    }

    fun setInit(isInit: Boolean) {
        this.isInit = isInit
    }

    // A load-more appends; otherwise the list is replaced, and a reload plays its first page again.
    fun showData(data: List<ItemLinkenInfo>, isReload: Boolean, isLoadMore: Boolean) {
        // Example: page 1 with isLoadMore false clears the list; page 2 with isLoadMore true is
        // appended; a reload clears the list and plays page 0 again when it binds.
        if (!isLoadMore) {
            listTrending.clear()
            if (isReload) isInit = true
        }
        listTrending.addAll(data)
        notifyDataSetChanged()
    }

    // Plays the current page and stops the others.
    fun initPlayer(viewPager2: ViewPager2) {
        holders(viewPager2).forEach {
            // A holder being removed has adapterPosition -1, so it is stopped.
            if (it.adapterPosition == viewPager2.currentItem) it.play() else it.stop()
        }
    }

    fun releaseAllPlayer(viewPager2: ViewPager2) {
        holders(viewPager2).forEach { it.stop() }
    }

    private fun holders(viewPager2: ViewPager2): List<TrendingViewHolder> {
        // The pager's first child is its inner RecyclerView; only holders attached to it are
        // found, so pages not laid out are left as they are.
        val recyclerView = viewPager2.getChildAt(0) as RecyclerView
        return (0 until recyclerView.childCount).map {
            recyclerView.getChildViewHolder(recyclerView.getChildAt(it)) as TrendingViewHolder
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TrendingViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_trending, parent, false)
    )

    override fun getItemCount() = listTrending.size

    override fun onBindViewHolder(holder: TrendingViewHolder, position: Int) {
        holder.bindData(listTrending[position])
        // Any bind of position 0 while isInit is true starts it, including a rebind after
        // notifyDataSetChanged.
        if (isInit && position == 0) holder.play()
    }

    inner class TrendingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val videoView = itemView.findViewById<VideoView>(R.id.videoView)
        private val ivCover = itemView.findViewById<ImageView>(R.id.ivCover)

        fun bindData(data: ItemLinkenInfo?) {
            // A reused holder may still be playing its previous item.
            stop()
            ivCover.setImage(data?.video?.cover)
            videoView.setVideoPath(getPlayUrl(data?.video))
            itemView.findViewById<TextView>(R.id.tvAuthor).run {
                text = data?.author?.uniqueId
                // A missing author sends an empty id.
                setDebouncedOnClickListener { listener?.onClickUser(data?.author?.uniqueId ?: "") }
            }
            itemView.findViewById<View>(R.id.btnShare).setDebouncedOnClickListener {
                listener?.onShare(getPlayUrl(data?.video))
            }
            itemView.findViewById<View>(R.id.btnDownload).setDebouncedOnClickListener {
                listener?.onDownload(data)
            }
        }

        /**
         * VideoView keeps a start made before the video is prepared and plays once it is.
         */
        fun play() {
            ivCover.visibility = View.GONE
            videoView.start()
        }

        fun stop() {
            videoView.pause()
            ivCover.visibility = View.VISIBLE
        }
    }
}
