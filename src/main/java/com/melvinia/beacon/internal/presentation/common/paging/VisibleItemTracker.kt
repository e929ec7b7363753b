package com.melvinia.beacon.internal.presentation.common.paging

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Detects which items are "viewed" in a RecyclerView.
 * Items are considered viewed when they are visible on the screen.
 */
internal abstract class VisibleItemTracker(
    private val layoutManager: LinearLayoutManager
) : RecyclerView.OnScrollListener()  {

    // Keys of the items already reported as viewed
    private val seenItems = mutableSetOf<String>()

    /**
     * Used as the identifier to track the item.
     */
    abstract fun getItemKey(position: Int): String

    /**
     * Callback with the newly viewed item's position & key.
     */
    abstract fun onItemViewed(position: Int, key: String)

    /**
     * Custom logic to determine if we should skip an item based on its position.
     */
    abstract fun shouldTrack(position: Int): Boolean

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val itemCount = layoutManager.itemCount

        // Returns early on an empty list, so lastItem is never -1 below.
        if (itemCount == 0) return

        val start = layoutManager.findFirstCompletelyVisibleItemPosition()
        val end = layoutManager.findLastCompletelyVisibleItemPosition()

        // Index of the last item, which is never tracked
        val lastItem = layoutManager.itemCount - 1

        for (i in start..end) {
            // -1 is RecyclerView.NO_POSITION. The last item is always skipped, and so is any
            // position for which shouldTrack returns true.
            if (i == -1 || i >= lastItem || shouldTrack(i)) {
                continue
            }

            val key = getItemKey(i)

            // Blank keys are never recorded or reported.
            if (key.isBlank()) continue

            // add() returns false for a key already present, so each key is reported at most once;
            // the set is never cleared here.
            val didAdd = seenItems.add(key)

            if (didAdd) {
                onItemViewed(i, key)
            }
        }
    }
}
