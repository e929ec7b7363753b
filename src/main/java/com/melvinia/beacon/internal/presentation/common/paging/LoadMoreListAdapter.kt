/*
 * Paged list adapter built on ListAdapter: regular items live in the list submitted to its differ,
 * and the loadingMore and footerVisible flags add trailing rows outside that list. The spinner
 * uses a layout id as its view type and the footer uses -100. Regular rows use getItemType, which
 * subclasses may override and must then handle in createItemViewHolder. addResults submits a copy
 * of the current list with the new page appended, so the differ works out the insertions.
 */
package com.melvinia.beacon.internal.presentation.common.paging

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.core.base.BaseContract
import com.melvinia.beacon.internal.presentation.common.BeaconColors
import com.melvinia.beacon.internal.presentation.extensions.views.applyBeaconProgressColor
import com.melvinia.beacon.ui.R
import org.koin.core.inject

internal abstract class LoadMoreListAdapter<T>(
        diffCallback: DiffUtil.ItemCallback<T>,
        private val itemClick: (item: T) -> Unit = {}
) : ListAdapter<T, RecyclerView.ViewHolder>(diffCallback), BaseContract {

    private var loadingMore = false

    private var footerVisible = false

    private fun lastIndex() = itemCount - 1

    private val colors: BeaconColors by inject()

    override fun getItemViewType(position: Int): Int {
        return when {
            // The spinner is checked before the footer, and each of them claims only the last
            // position.
            loadingMore && position == lastIndex() -> R.layout.hs_beacon_item_list_loading_more
            // the footer position has its own view type
            (footerVisible && (position == lastIndex())) -> -100
            else -> getItemType(position)
        }
    }

    /**
     * View type of a regular item at [position].
     */
    protected open fun getItemType(position: Int): Int = -200

    abstract fun createItemViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder<T>

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            -100 -> {
                (holder as FooterViewHolder)
            }
            R.layout.hs_beacon_item_list_loading_more -> {
                (holder as LoadingViewHolder).bind()
            }
            else -> {
                (holder as ItemViewHolder<T>).bind(getItem(position), itemClick)
            }
        }
    }

    override fun getItemCount(): Int {
        val countLoadMore = if (loadingMore) 1 else 0
        val footerCount = if (footerVisible) 1 else 0
        // Extra rows are added on top of the submitted list: 5 items plus the spinner gives 6, and
        // the spinner sits at position 5.
        return currentList.size + countLoadMore + footerCount
    }

    fun getItemOrNull(position: Int) : T?{
        // Returns null for any position outside the submitted list, such as a spinner or footer
        // row.
        return if (position >= 0 && position < currentList.size) currentList[position] else null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            -100 -> {
                FooterViewHolder(LayoutInflater.from(parent.context).inflate(-100, parent, false))
            }
            R.layout.hs_beacon_item_list_loading_more -> {
                LoadingViewHolder(
                        inflater.inflate(viewType, parent, false),
                        colors
                )
            }
            else -> createItemViewHolder(parent, viewType)
        }
    }

    fun clear() {
        // Submitting null empties the differ's list; the flags are then cleared without a separate
        // notification.
        submitList(null)
        footerVisible = false
        loadingMore = false
    }

    fun addResults(moreResults: List<T>) {
        val currentList = currentList
        // ListAdapter exposes currentList as read-only, so a mutable copy is built, and submitList
        // then diffs it against the old list.
        val updatedList = currentList.toMutableList().apply {
            addAll(moreResults)
        }
        submitList(updatedList)
    }

    fun showLoadingMore() {
        loadingMore = true
        // The flag is set first so that lastIndex points at the new spinner row.
        notifyItemInserted(lastIndex())
    }

    fun setFooterVisible(visible: Boolean) {
        // This is captured before the flags change. When the spinner was visible, showing the
        // footer reports the spinner's slot as changed.
        val lastPosition = lastIndex()
        if (visible) {
            footerVisible = true
            loadingMore = false
            notifyItemChanged(lastPosition)
        } else {
            footerVisible = false
            loadingMore = false
            notifyItemRemoved(lastPosition)
        }
    }

    internal open class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view)

    internal abstract class ItemViewHolder<U>(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(
                item: U?,
                onClick: (item: U) -> Unit
        )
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
}
