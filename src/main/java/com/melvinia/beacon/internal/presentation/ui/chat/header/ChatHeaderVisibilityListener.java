package com.melvinia.beacon.internal.presentation.ui.chat.header;

final class ChatHeaderVisibilityListener implements j.a.a.a.d_2 {
    final ChatHeaderView headerView;

    ChatHeaderVisibilityListener(ChatHeaderView headerView) {
        this.headerView = headerView;
    }

    /**
     * Only becoming visible dispatches ViewCreated; hiding is ignored, and each show dispatches
     * again.
     */
    @Override
    public final void a(boolean visible) {
        if (visible) {
            this.headerView.getStore().dispatch(ChatHeaderAction.ViewCreated.INSTANCE);
        }
    }
}
