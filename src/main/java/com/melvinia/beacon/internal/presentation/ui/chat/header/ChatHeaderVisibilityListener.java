/*
 * Listens for keyboard visibility changes and, each time the keyboard becomes visible, dispatches
 * ChatHeaderAction.ViewCreated to the header view's store; hiding the keyboard does nothing.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

final class ChatHeaderVisibilityListener implements KeyboardVisibilityEventListener {
    final ChatHeaderView headerView;

    ChatHeaderVisibilityListener(ChatHeaderView headerView) {
        this.headerView = headerView;
    }

    @Override
    public final void onVisibilityChanged(boolean visible) {
        if (visible) {
            this.headerView.getStore().dispatchAction(ChatHeaderAction.ViewCreated.INSTANCE);
        }
    }
}
