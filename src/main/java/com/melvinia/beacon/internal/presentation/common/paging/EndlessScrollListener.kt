/*
 * Requests the next page when a RecyclerView with a linear layout is scrolled near its end.
 * onScrolled passes three gates, then increments the page counter and calls the subclass's
 * onLoadMore. The loading flag then blocks further requests until the caller calls resetLoading.
 * disable stops all requests, and reset turns them back on and sets the page to startingPage.
 */
package com.melvinia.beacon.internal.presentation.common.paging

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal abstract class EndlessScrollListener
constructor(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    private var page: Int = 0
    private var loading: Boolean = false
    private var autoLoad = true

    private val visibleThreshold = 3
    private var enabled = true
    private val startingPage = 1

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        if (!enabled) {
            return
        }

        if (!autoLoad) {
            return
        }

        if (loading) {
            return
        }

        val shouldLoadMore = view.adapter?.let {
            val numItemsLoaded = it.itemCount
            val itemsCount = layoutManager.itemCount
            val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
            // Near the end means the last visible position plus visibleThreshold passes the item
            // count: with 20 items and a threshold of 3, position 18 or later triggers, since 18 +
            // 3 > 20 but 17 + 3 is not.
            val scrolledToBottom = lastVisibleItem + visibleThreshold > itemsCount
            val hasPossibleLoadableItems = numItemsLoaded > visibleThreshold
            return@let scrolledToBottom && hasPossibleLoadableItems
        } ?: false

        if (shouldLoadMore) {
            page++
            onLoadMore(page, layoutManager.itemCount, view)
            loading = true
        }
    }

    fun resetLoading() {
        loading = false
    }

    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)

    fun setAutoLoad(autoLoad: Boolean) {
        this.autoLoad = autoLoad
    }

    fun disable() {
        enabled = false
        loading = false
        autoLoad = false
    }

    fun reset() {
        page = startingPage
        enabled = true
        loading = false
        autoLoad = true
    }
}
