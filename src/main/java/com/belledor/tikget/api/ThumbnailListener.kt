/*
 * Callback that receives an optional VideoInfo and play URL, both defaulting to null.
 */
package com.belledor.tikget.api

import com.belledor.tikget.data.VideoInfo

interface ThumbnailListener {
    fun returnThumbnail(itemInfo: VideoInfo? = null, playUrl: String? = null)
}
