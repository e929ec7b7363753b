/*
 * Hosts a WebView that opens a URL passed in the fragment arguments, either as a plain load or as
 * a POST with a body, under a toolbar titled from a string resource. onCreate reads the url,
 * postData and titleRes values and finishes the activity when no usable url exists. onCreateView
 * sets up the toolbar and finds the web view and the progress bar. onActivityCreated configures
 * the web view, starts the load and attaches WebProgressClient and WebViewFragmentClient.
 * handleBack steps back through the web history and finishes the activity once there is none left.
 */
package com.bravirio.de.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.sip.R;

import org.apache.http.util.EncodingUtils;

public class WebViewFragment extends Fragment {

    private static final String TAG = WebViewFragment.class.getSimpleName();

    private AppCompatActivity activity;

    private String url;
    private String postData;
    private int titleRes;

    private View rootView;
    private WebView webView;

    /**
     * Package-private so that WebProgressClient can show and hide it.
     */
    ProgressBar progressBar;

    /**
     * Goes back one page while the web view has history; on the first page it stops loading and
     * finishes the activity instead.
     */
    public void handleBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            webView.clearView();
            webView.stopLoading();
            activity.finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // With LOAD_NO_CACHE every load goes to the network instead of the WebView cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Runs after onCreateView has assigned webView. When Helpers.isNotEmpty accepts postData, the URL is
        // posted with that body; otherwise it is loaded plainly.
        if (com.bravirio.de.utils.Helpers.isNotEmpty(postData)) {
            webView.postUrl(url, EncodingUtils.getBytes(postData,"BASE64"));
        } else {
            webView.loadUrl(url);
        }
        webView.setWebChromeClient(new WebProgressClient(this));
        webView.setWebViewClient(new WebViewFragmentClient(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (AppCompatActivity) getActivity();

        boolean finishActivity = true;

        Bundle extras = getArguments();
        if (extras != null) {
            url = extras.getString(IntentExtra.WEBVIEW_URL.toString());
            postData = extras.getString(IntentExtra.WEBVIEW_POST.toString());
            // getInt yields 0 when the title key is missing.
            titleRes = extras.getInt(IntentExtra.WEBVIEW_TITLE.toString());

            // Without arguments, or when Helpers.isEmpty holds for the url, the host activity is finished.
            if (!com.bravirio.de.utils.Helpers.isEmpty(this.url)) {
                finishActivity = false;
            }
        }

        if (finishActivity) {
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_webview, container, false);

        // Add ActionBar
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);

        // If the layout has no actionBarTitle text view, the lookup fails, the exception is
        // caught, and the title goes on the toolbar itself.
        try {
            ((TextView) rootView.findViewById(R.id.actionBarTitle)).setText(titleRes);
        } catch (Exception e) {
            e.printStackTrace();
            toolbar.setTitle(titleRes);
        }

        // Reset default title
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.ab_previous_item_new);

        // Find the payment web view
        webView = (WebView) rootView.findViewById(R.id.paymentWebViewBox);

        // Find progress bar and hide it for now
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Stays hidden until WebProgressClient receives a progress value below 100.
        progressBar.setVisibility(View.GONE);

        return rootView;
    }

}
