/*
 * Adapts a one-argument function into a focus listener, passing it the new focus state on each
 * change; the view itself is ignored.
 */
package com.melvinia.beacon.internal.presentation.extensions.views;

import android.view.View;

import kotlin.jvm.functions.Function1;

final class FocusChangeWrapper implements View.OnFocusChangeListener {
    final Function1 listener;

    FocusChangeWrapper(Function1 listener) {
        this.listener = listener;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        this.listener.invoke(hasFocus);
    }
}
