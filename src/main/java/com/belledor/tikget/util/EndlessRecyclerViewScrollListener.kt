/*
 * A paging trigger for a linear list: subclasses implement onLoadMore, and reset returns the state
 * to the start, so the next request is page 1 again.
 */
package com.belledor.tikget.util

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls onLoadMore once when the last visible item comes within visibleThreshold of the end,
 * and again only after the list has grown.
 */
abstract class EndlessRecyclerViewScrollListener(private val layoutManager: LinearLayoutManager) :
    RecyclerView.OnScrollListener() {
    private val visibleThreshold = 6
    private var currentPage = 0
    private var previousTotalItemCount = 0
    /**
     * Starts true, so nothing fires until the first items arrive and the count rises above 0.
     */
    private var loading = true

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val totalItemCount = layoutManager.itemCount
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false
            previousTotalItemCount = totalItemCount
        }
        // With 20 items and the threshold 6, last visible position 14 gives 20, which asks for
        // page 1; no further call comes until the count passes 20, so an empty page ends paging
        // until reset.
        if (!loading && layoutManager.findLastVisibleItemPosition() + visibleThreshold >= totalItemCount) {
            currentPage++
            loading = true
            onLoadMore(currentPage, totalItemCount)
        }
    }

    fun reset() {
        currentPage = 0
        previousTotalItemCount = 0
        loading = true
    }

    abstract fun onLoadMore(page: Int, totalItemsCount: Int)
}
