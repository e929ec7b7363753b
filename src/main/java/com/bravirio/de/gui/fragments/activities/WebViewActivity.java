/*
 * Hosts a single WebViewFragment that fills the activity's content area, and chooses the
 * fragment's arguments on first creation. For a deep link, the host picks a page (purchase or
 * help) and a bundle is built with a URL, login POST parameters and a title resource. A plain
 * launch passes the intent's extras on unchanged, and with neither the activity closes. After
 * recreation the fragment manager restores the fragment, and the activity only looks it up again.
 * Back presses go to the fragment, menu items map through MenuAction, and onStart logs a Help
 * screen view when the FAQ page was opened.
 */
package com.bravirio.de.gui.fragments.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.core.MenuAction;
import com.bravirio.de.core.ServerConfig;
import com.bravirio.de.credit.CreditUrls;
import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.WebViewFragment;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;

public class WebViewActivity extends BaseActivity {
    private WebViewPage currentPage;
    private WebViewFragment webViewFragment;

    /**
     * Back is handed entirely to the fragment and super is not called, so the activity closes only
     * if the fragment does it. When the fragment is missing or not yet added, back does nothing.
     */
    @Override
    public void onBackPressed() {
        if (webViewFragment != null && webViewFragment.isAdded()) {
            webViewFragment.handleBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The deep-link bundle uses these extras' toString values as keys, so a launch with extras
        // and a deep link give the fragment arguments under the same names.
        IntentExtra webViewTitle, webViewPost, webViewUrl;
        webViewTitle = com.bravirio.de.core.IntentExtra.WEBVIEW_TITLE;
        webViewPost = com.bravirio.de.core.IntentExtra.WEBVIEW_POST;
        webViewUrl = com.bravirio.de.core.IntentExtra.WEBVIEW_URL;

        ActivityUtils.setupActivity(this);
        super.onCreate(savedInstanceState);

        // Arguments are built and the fragment added only on first creation. On recreation the
        // fragment manager has already restored it, and adding another would put a second fragment
        // in android.R.id.content.
        if (savedInstanceState == null) {
            // Launch with extras
            Bundle extras = getIntent().getExtras();

            // Launch from deep link
            Uri intentData = getIntent().getData();
            webViewFragment = new WebViewFragment();
            // A deep link takes priority over extras when both are present.
            if (intentData != null) {
                try {
                    String path = intentData.getPath();
                    path = path.replaceFirst("/WebViewInApp/", "");
                    String target = intentData.getHost();

                    Bundle bundle = new Bundle();
                    // The host selects the page. Any other host leaves the bundle empty and
                    // currentPage unset, but the fragment is still added. A null host makes this
                    // string switch throw, and the catch below then finishes the activity.
                    switch (target) {
                        case "purchase":
                            currentPage = WebViewPage.Purchase;
                            bundle.putString(webViewUrl.toString(), CreditUrls.getAddCreditUrl());
                            bundle.putString(webViewPost.toString(), CreditUrls.buildLoginParams(getApplicationContext()));
                            bundle.putInt(webViewTitle.toString(), R.string.ab_purchase);
                            break;

                        case "help":
                            currentPage = WebViewPage.FAQ;
                            String faqUrl = CreditUrls.getTollFreeFaqs();
                            bundle.putString(webViewUrl.toString(), faqUrl);
                            bundle.putString(webViewPost.toString(), CreditUrls.buildLoginParams(getApplicationContext()));
                            bundle.putInt(webViewTitle.toString(), R.string.settings_faq);
                            break;

                    }
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    webViewFragment.setArguments(bundle);
                    transaction.add(android.R.id.content, webViewFragment);
                    transaction.commit();
                    // Clearing the data means later reads of getIntent().getData() no longer see
                    // this deep link.
                    getIntent().setData(null);
                } catch (Exception e) {
                    // Any exception while reading the link or committing the fragment prints the
                    // trace and closes the activity.
                    e.printStackTrace();
                    this.finish();
                }
            }
            // Launch with extras
            else if (extras != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // The extras bundle becomes the fragment's arguments as it is. currentPage stays
                // null, so this path never logs a Help screen view.
                webViewFragment.setArguments(extras);
                transaction.add(android.R.id.content, webViewFragment);
                transaction.commit();
            }
            // Neither data nor extras supplied
            else {
                this.finish();
            }
        } else {
            // currentPage is not restored here, so after recreation it stays null and onStart
            // skips the Help log.
            webViewFragment = (WebViewFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that map to no handled action return false, so the framework or fragments can
        // handle them.
        MenuAction actionId = MenuAction.fromMenuId(item.getItemId());
        switch (actionId) {
            case MESSAGE_DETAILS:
                Intent messageDetail = new Intent(this, MessageDetail.class);
                startActivity(messageDetail);
                return true;

            case BACK_BUTTON:
                finish();
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so the Help view is logged each time the FAQ page becomes
        // visible again, not only once.
        if (currentPage == WebViewPage.FAQ) {
            com.bravirio.de.utils.Helpers.logScreenView("Help");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
