/*
 * Downloads one video on a fresh thread through HttpURLConnection and saves it as <id>.mp4,
 * reporting to a ProgressListener. The listener sees getLinkFailed(false) if connecting fails.
 * Otherwise it sees startDownload and rising update percents, then either update(-1) with
 * getLinkFailed(true) or update(100) with downloadSuccess. Every call but downloadSuccess comes on
 * the worker thread, so a listener that touches views has to post to the main thread itself.
 */
package com.belledor.tikget.task

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.belledor.tikget.api.ProgressListener
import com.belledor.tikget.data.VideoDownload
import com.belledor.tikget.data.VideoInfo
import com.belledor.tikget.util.getDownloadUrl
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class DownloadTask(context: Context) {

    /**
     * Fetches the video off the main thread and saves it in the public Downloads folder, reporting
     * progress in percent. downloadSuccess comes on the main thread.
     */
    fun downloadVideo(id: String, url: String, playAddr: String, info: VideoInfo, listener: ProgressListener) {
        // An empty url falls back to the play address, then to the host's file for the id.
        val downloadUrl = url.ifEmpty { getDownloadUrl(id, playAddr) }
        thread {
            // Declared before the try so they are definitely assigned once the catch has returned.
            val connection: HttpURLConnection
            val input: InputStream
            try {
                connection = URL(downloadUrl).openConnection() as HttpURLConnection
                // A non-200 answer such as 404 joins the connect-failure path, as does an empty or
                // malformed URL, whose MalformedURLException is an IOException.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${connection.responseCode}")
                input = connection.inputStream
            } catch (ex: IOException) {
                listener.getLinkFailed(false)
                return@thread
            }
            val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "$id.mp4")
            val video = VideoDownload(file.name, file.path, info)
            listener.startDownload(video)
            try {
                file.parentFile?.mkdirs()
                // This is -1 when the server sends no length; progress then stays 0, and only the
                // final 100 is reported.
                val total = connection.contentLengthLong
                var saved = 0L
                var lastProgress = 0
                input.use { source ->
                    file.outputStream().use { target ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val count = source.read(buffer)
                            if (count < 0) break
                            target.write(buffer, 0, count)
                            saved += count
                            // With a 65536-byte file and full 8192-byte reads, this gives 12, 25,
                            // 37, 50, 62, 75 and 87, then 100.
                            val progress = if (total > 0) (saved * 100 / total).toInt() else 0
                            // Only rising values from 1 to 99 are sent; 100 waits until both
                            // streams are closed.
                            if (progress in (lastProgress + 1)..99) {
                                lastProgress = progress
                                listener.update(downloadUrl, video.name, progress)
                            }
                        }
                    }
                }
            } catch (ex: IOException) {
                // Also reached when the output file cannot be opened, for example when a directory
                // already has its name.
                listener.update(downloadUrl, video.name, -1)
                listener.getLinkFailed(true)
                return@thread
            }
            listener.update(downloadUrl, video.name, 100)
            Handler(Looper.getMainLooper()).post { listener.downloadSuccess(video) }
        }
    }
}
