/*
 * Shows or hides optional top and bottom shadow views as content scrolls, for either a
 * RecyclerView with a LinearLayoutManager or a NestedScrollView.
 */
package com.melvinia.beacon.internal.presentation.common.paging

import android.graphics.Rect
import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.presentation.extensions.views.setShown

internal class ScrollShadowListener(
    private val topShadow: View? = null,
    private val bottomShadow: View? = null
): RecyclerView.OnScrollListener(), NestedScrollView.OnScrollChangeListener {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        // The top shadow shows unless item 0 is fully visible, which includes the -1 result when
        // no item is fully visible.
        val isTopShowing = layoutManager.findFirstCompletelyVisibleItemPosition() != 0
        topShadow?.setShown(isTopShowing)
        // canScrollVertically(1) is true whenever the content can still scroll down.
        val canScrollVertically = recyclerView.canScrollVertically(1)
        bottomShadow?.setShown(canScrollVertically)
    }

    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        val child = v.getChildAt(0)
        child?.let {
            val childHeight = child.height
            val rect = Rect()
            v.getDrawingRect(rect)

            // The drawing rect is the visible window in the child's coordinates. A top of 0 means
            // scrolled to the top, and a bottom equal to the child height means scrolled to the
            // end.
            topShadow?.setShown(rect.top != 0)
            bottomShadow?.setShown(rect.bottom != childHeight)
        }
    }
}
