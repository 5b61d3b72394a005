/*
 * Callbacks for one DownloadTask run: startDownload, rising update percents, then downloadSuccess,
 * or getLinkFailed with true when saving failed.
 */
package com.belledor.tikget.api

import com.belledor.tikget.data.VideoDownload

interface ProgressListener {
    fun update(url: String, fileName: String, progress: Int)
    fun cancelDownload()
    fun getLinkFailed(isSaveError: Boolean)
    fun startDownload(downloadVideo: VideoDownload)
    fun downloadSuccess(downloadVideo: VideoDownload)
}
