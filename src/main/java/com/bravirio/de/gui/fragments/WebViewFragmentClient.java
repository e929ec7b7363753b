package com.bravirio.de.gui.fragments;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the links a page opens inside the fragment's web view.
 */
class WebViewFragmentClient extends WebViewClient {

    WebViewFragmentClient(WebViewFragment fragment) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
