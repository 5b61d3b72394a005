/*
 * Turns a Single into one subscription that works on io threads and calls back on the main thread,
 * configured through a ResultBuilder block; the returned Disposable stops the request, after which
 * no callback runs.
 */
package com.belledor.tikget.extension

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/** Collects the callbacks of one request; doHideLoading runs after success and after an error. */
class ResultBuilder<T> {
    /**
     * Each defaults to a no-op, so a block may set any subset of the three.
     */
    internal var onSuccess: (T) -> Unit = {}
    internal var onError: (Throwable) -> Unit = {}
    internal var onHideLoading: () -> Unit = {}

    /**
     * Calling it again replaces the earlier block rather than adding to it.
     */
    fun doOnSuccess(block: (T) -> Unit) {
        onSuccess = block
    }

    fun doOnError(block: (Throwable) -> Unit) {
        onError = block
    }

    fun doHideLoading(block: () -> Unit) {
        onHideLoading = block
    }
}

// Runs the request on io and calls back on the main thread.
fun <T> Single<T>.result(block: ResultBuilder<T>.() -> Unit): Disposable {
    val builder = ResultBuilder<T>().apply(block)
    return subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
            builder.onSuccess(it)
            builder.onHideLoading()
        }, {
            builder.onError(it)
            builder.onHideLoading()
        })
}

/**
 * Renamed on the JVM because this function and the extension above would both compile to a static
 * result(Single, Function1).
 */
@JvmName("resultOf")
fun <T> result(single: Single<T>, block: ResultBuilder<T>.() -> Unit): Disposable = single.result(block)
