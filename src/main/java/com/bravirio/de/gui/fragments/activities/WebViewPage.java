/*
 * Records which deep-link page WebViewActivity opened; only FAQ changes behaviour, by triggering a
 * screen-view log.
 */
package com.bravirio.de.gui.fragments.activities;

enum WebViewPage {
    FAQ, Purchase
}
