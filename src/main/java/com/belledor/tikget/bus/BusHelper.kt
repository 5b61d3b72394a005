/*
 * Holds four process-wide PublishSubjects that download code and screens post to and observe; a
 * subscriber only gets events sent after it subscribed, since nothing is replayed. subscribe files
 * each Disposable under its owner, and unsubscribe disposes them all at once, so an owner that
 * never unsubscribes stays in the map and keeps receiving events.
 */
package com.belledor.tikget.bus

import com.belledor.tikget.data.VideoDownload
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

/** App-wide download and ad events; a subscriber unsubscribes with the owner it subscribed with. */
object BusHelper {
    /**
     * Pairs of file name and percent, as sent by updateProgress.
     */
    val progressEvents: PublishSubject<Pair<String, Int>> = PublishSubject.create()
    val downloadingEvents: PublishSubject<VideoDownload> = PublishSubject.create()
    val downloadSuccessEvents: PublishSubject<VideoDownload> = PublishSubject.create()
    val showAdsEvents: PublishSubject<Boolean> = PublishSubject.create()
    private val subscriptions = HashMap<Any, CompositeDisposable>()

    fun updateProgress(fileName: String, progress: Int) = progressEvents.onNext(fileName to progress)

    fun addDownloading(downloadVideo: VideoDownload) = downloadingEvents.onNext(downloadVideo)

    fun downloadSuccess(downloadVideo: VideoDownload) = downloadSuccessEvents.onNext(downloadVideo)

    // true after a download, false when the user asks to watch a video.
    fun showAds(isAfterDownload: Boolean) = showAdsEvents.onNext(isAfterDownload)

    fun <T> subscribe(owner: Any, events: Observable<T>, onNext: Consumer<T>) {
        // Repeated calls with one owner add to the same CompositeDisposable.
        subscriptions.getOrPut(owner) { CompositeDisposable() }.add(events.subscribe(onNext))
    }

    fun unsubscribe(owner: Any) {
        subscriptions.remove(owner)?.dispose()
    }
}
