/*
 * Click listener that calls listener through presenter.throttle, so the throttle decides whether
 * each click reaches it.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import android.view.View
import com.melvinia.beacon.internal.presentation.common.Throttler

internal class ViewClickListener(
    private val view: View,
    private val presenter: Throttler,
    private val listener: (View) -> Unit
) : View.OnClickListener {

    override fun onClick(view: View?) {
        presenter.throttle {
            // Passes the constructor's view, not the clicked one.
            listener(this.view)
        }
    }
}
