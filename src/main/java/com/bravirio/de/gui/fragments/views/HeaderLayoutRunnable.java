package com.bravirio.de.gui.fragments.views;

/**
 * Runs after a layout pass, so the heights of the phone and log sections are measured.
 */
class HeaderLayoutRunnable implements Runnable {

    final ContactDetailHeader header;

    HeaderLayoutRunnable(ContactDetailHeader header) {
        this.header = header;
    }

    /**
     * Sizes the footer so that the content fills the visible screen, then
     * scrolls the phone numbers into view.
     */
    @Override
    public void run() {
        int auxHeight = header.phoneNumbersLayout.getHeight();
        int logViewHeight = header.logContainer.getVisibility() == android.view.View.VISIBLE ? header.logContainer.getHeight() : 0;
        // The footer takes the space the content leaves free. With 1920 - 75 - 200 - 600 - 300,
        // that gives 745 px of footer.
        int footerHeight = header.screenHeight - header.statusBarHeight - header.extraOffset - auxHeight - logViewHeight;
        if (footerHeight > 0) {
            android.widget.LinearLayout.LayoutParams lParams = new android.widget.LinearLayout.LayoutParams
                    (android.widget.LinearLayout.LayoutParams.FILL_PARENT, footerHeight);
            header.footerView.setLayoutParams(lParams);
            header.footerView.setMinimumHeight(footerHeight);
        } else {
            // No space left, so the footer gets no height
            android.widget.LinearLayout.LayoutParams lParams = new android.widget.LinearLayout.LayoutParams
                    (android.widget.LinearLayout.LayoutParams.FILL_PARENT, 0);
            header.footerView.setLayoutParams(lParams);
            header.footerView.setMinimumHeight(0);
        }

        //Scroll the phone numbers into view
        final int scrollTarget = header.maxScroll - header.screenHeight + header.extraOffset + auxHeight + header.statusBarHeight;
        // Posted so the scroll runs after the footer's new layout params are applied.
        header.scrollView.post(new Runnable() {
            @Override
            public void run() {
                header.scrollView.smoothScrollTo(0, scrollTarget);
            }
        });
    }
}
