package com.melvinia.beacon.internal.presentation.ui.chat.item

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.presentation.extensions.views.pxToDp
import com.melvinia.beacon.internal.presentation.extensions.views.setMargin

/**
 * Base holder that provides the shared grouping margin helper.
 */
internal abstract class ChatViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {

    open fun bind(item: T) = bindEvent(item)

    open fun bindEvent(event: T) {}

    /**
     * Set the margin of the container of the view holder depending if the item if grouped or not
     *
     * If the item is grouped, the top margin will be small, if it isn't, it'll be larger.
     * You can call any method for grouped and not grouped items by passing a function as the
     * callback functions. For example, for hide an avatar under a grouped item or show it
     * for not grouped items.
     * You can pass the callback functions onGrouped or onNotGrouped to change the visibility
     * of view or anything that needs to be done.
     *
     * @param container the container view which we want to set the margin
     * @param isGrouped the boolean that tells if the item is grouped or not
     * @param onGrouped lambda function that will be called if isGrouped is true
     * @param onNotGrouped lambda function that will be called if isGrouped is false
     */
    fun setContainerMargin(
        container: ViewGroup,
        isGrouped: Boolean,
        onGrouped: (() -> Unit)? = null,
        onNotGrouped: (() -> Unit)? = null
    ) {
        // Exactly one of the two callbacks runs; a null callback is skipped.
        if (isGrouped) {
            container.setMargin(top = smallMargin)
            onGrouped?.invoke()
        } else {
            container.setMargin(top = largeMargin)
            onNotGrouped?.invoke()
        }
    }

    /**
     * The same with the callbacks named for agent and customer rows.
     */
    @JvmName("setContainerMarginBySection")
    fun setContainerMargin(
        container: ViewGroup,
        isGrouped: Boolean,
        agentSection: () -> Unit,
        customerSection: () -> Unit
    ) = setContainerMargin(container, isGrouped, onGrouped = agentSection, onNotGrouped = customerSection)

    /**
     * The same, called on the container.
     */
    @JvmName("setMarginOf")
    fun ViewGroup.setContainerMargin(
        isGrouped: Boolean,
        onGrouped: (() -> Unit)? = null,
        onNotGrouped: (() -> Unit)? = null
    ) = setContainerMargin(this, isGrouped, onGrouped, onNotGrouped)

    companion object {
        /**
         * Computed once and shared by all holders: 6 for grouped items, 16 otherwise, both
         * converted through pxToDp.
         */
        private val largeMargin = 16.pxToDp()
        private val smallMargin = 6.pxToDp()
    }
}
