/*
 * Article list for the Answers side, built on LoadMoreAdapter. It supplies the cant-find row,
 * which runs cantFindClick, and a holder that shows an article's title and preview and passes taps
 * to the item click.
 */
package com.melvinia.beacon.internal.presentation.ui.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvinia.beacon.internal.domain.model.ArticleUI
import com.melvinia.beacon.internal.presentation.common.paging.LoadMoreAdapter
import com.melvinia.beacon.ui.R

/**
 * The article list of the Answers tab; the cant-find row leads to asking.
 */
internal class ArticleAdapter(
    itemClick: (ArticleUI) -> Unit,
    private val cantFindClick: () -> Unit = {}
) : LoadMoreAdapter<ArticleUI>(itemClick, false) {

    // The click goes on the whole row. With the default cantFindClick a tap does nothing.
    override fun createCantFindViewHolder(parent: ViewGroup): CantFindViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.hs_beacon_item_article_cant_find, parent, false)
        view.setOnClickListener { cantFindClick() }
        return CantFindViewHolder(view)
    }

    // Binds one article. The listener is set again on every bind, so a recycled row reports the
    // article it now shows.
    class ArticleViewHolder(view: View) : ItemViewHolder<ArticleUI>(view) {
        private val title: TextView = view.findViewById(R.id.hs_beacon_article_title)
        private val preview: TextView = view.findViewById(R.id.hs_beacon_article_preview)

        override fun bind(item: ArticleUI, onClick: (item: ArticleUI) -> Unit) {
            title.text = item.title
            preview.text = item.preview
            // A null or blank preview hides its view, so the row shows only the title.
            preview.visibility = if (item.preview.isNullOrBlank()) View.GONE else View.VISIBLE
            itemView.setOnClickListener { onClick(item) }
        }
    }
}
