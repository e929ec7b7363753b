/*
 * Backs a paged article list with a plain mutable list plus at most one trailing extra row, either
 * a loading spinner or a cant-find row, chosen by two flags. getItemCount, getItemViewType and
 * onBindViewHolder all read those flags, and layout resource ids serve as view types, so the extra
 * row is the last position. Callers append pages with addResults and toggle the trailing row with
 * showLoadingMore, showCantFind or setCantFind. Each of these sets a flag and then sends the
 * matching change notification.
 */
package com.melvinia.beacon.internal.presentation.common.paging

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.internal.presentation.common.BeaconColors
import com.melvinia.beacon.internal.presentation.extensions.views.applyBeaconProgressColor
import com.melvinia.beacon.internal.presentation.ui.home.ArticleAdapter
import com.melvinia.beacon.ui.R
import org.koin.core.inject

internal abstract class LoadMoreAdapter<T>(
        private val itemClick: (item: T) -> Unit = {},
        flag: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), BaseContract {

    val items = mutableListOf<T>()
    private var loadingMore = false
    private var cantFind = false

    private fun lastIndex() = itemCount - 1

    private val lastAddedItemIndex: Int
        get() = itemCount - 1

    private val colors: BeaconColors by inject()

    // At most one extra row is counted even when both flags are set, so 10 items with the spinner
    // showing gives a count of 11.
    override fun getItemCount(): Int {
        // the loading row takes the place of the cant-find row
        return items.size + (if (loadingMore) 1 else if (cantFind) 1 else 0)
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Loading is checked first, so when both flags are true the last row is the spinner.
            loadingMore && position == lastIndex() -> R.layout.hs_beacon_item_list_loading_more
            cantFind && position == lastIndex() -> R.layout.hs_beacon_item_article_cant_find
            else -> R.layout.hs_beacon_item_article
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemViewType = getItemViewType(position)
        if (itemViewType == R.layout.hs_beacon_item_article) {
            // Only article rows index into items, and their positions stay below items.size
            // because any extra row takes the last position.
            val item = items[position]
            (holder as ItemViewHolder<T>).bind(item, itemClick)
        } else if (itemViewType == R.layout.hs_beacon_item_article_cant_find) {
            (holder as CantFindViewHolder).bind()
        } else {
            (holder as LoadingViewHolder).bind()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            R.layout.hs_beacon_item_article -> ArticleAdapter
                .ArticleViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.hs_beacon_item_article, parent, false))
            R.layout.hs_beacon_item_article_cant_find -> createCantFindViewHolder(parent)
            else -> LoadingViewHolder(
                    inflater.inflate(R.layout.hs_beacon_item_list_loading_more, parent, false),
                    colors
            )
        }
    }

    protected abstract fun createCantFindViewHolder(parent: ViewGroup): CantFindViewHolder

    fun clear() {
        items.clear()
        cantFind = false
        loadingMore = false
        notifyDataSetChanged()
    }

    fun addResults(moreResults: List<T>) {
        // This is read before the append: with 10 items and no extra row it is 9, so the new rows
        // are reported as inserted from position 10.
        val frontPosition = lastAddedItemIndex
        items.addAll(moreResults)
        // When the list held at most one row before, the whole list is redrawn instead of getting
        // a range insert.
        if (frontPosition < 1) {
            notifyDataSetChanged()
        } else {
            notifyItemRangeInserted(frontPosition + 1, moreResults.size)
        }
    }

    fun setCantFind(show: Boolean) {
        val lastPosition = lastIndex()
        if (show) {
            cantFind = true
            loadingMore = false
            // When the spinner was showing, the row count stays the same, so its slot is reported
            // as changed rather than inserted.
            notifyItemChanged(lastPosition)
        } else {
            cantFind = false
            loadingMore = false
            notifyItemRemoved(lastPosition)
        }
    }

    fun showCantFind() {
        cantFind = true
        // The flag is set first so that lastIndex already points at the new trailing row.
        notifyItemInserted(lastIndex())
    }

    fun showLoadingMore() {
        loadingMore = true
        notifyItemInserted(lastIndex())
    }

    internal open class CantFindViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        open fun bind() {}
    }

    internal class LoadingViewHolder(
            view: View,
            private val beaconColors: BeaconColors
    ) : RecyclerView.ViewHolder(view) {
        private val progressBar: ProgressBar = view.findViewById(R.id.beacon_list_loading)

        fun bind() {
            progressBar.isIndeterminate = true
            progressBar.applyBeaconProgressColor(beaconColors)
        }
    }

    internal abstract class ItemViewHolder<U>(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        abstract fun bind(
                item: U,
                onClick: (item: U) -> Unit
        )
    }
}
