/*
 * Shows the owning WebViewFragment's progress bar while a page loads and hides it once progress
 * reaches 100.
 */
package com.bravirio.de.gui.fragments;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class WebProgressClient extends WebChromeClient {

    final WebViewFragment fragment;

    WebProgressClient(WebViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // Any value other than exactly 100 counts as loading, so 0 through 99 all show the bar.
        if (newProgress != 100) {
            fragment.progressBar.setVisibility(View.VISIBLE);
        } else {
            fragment.progressBar.setVisibility(View.GONE);
        }
    }
}
