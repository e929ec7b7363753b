/*
 * Shows a localized HTML info page. On view creation it inflates the layout, sets up the toolbar,
 * picks a raw HTML resource by the device's default language, reads it whole into a string and
 * loads it into a WebView. The activity is cached in onCreate and used in onCreateView, so
 * onCreate must run first, as the fragment lifecycle ensures.
 */
package com.bravirio.de.gui.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class AppInfoFragment extends Fragment {

	private Activity activity;
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for onCreateView, which needs it for resources and the toolbar.
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_bravirio_info, container, false);
		
		// Actionbar
		ActivityUtils.setupToolbar(activity, R.string.settings_app_info, rootView, null);

		WebView wvDisplay = (WebView) rootView.findViewById(R.id.wvDisplay);

		try {
			Resources res = activity.getResources();
			int resource;

            String countryCode;
            try {
                // Only the language part of the default locale is compared, so a German device in
                // Austria (de_AT) still gets the German page. Any language not listed, such as
                // Hungarian, falls back to English.
                countryCode = Locale.getDefault().getLanguage();
                if ("de".equalsIgnoreCase(countryCode)) {
                    resource = R.raw.bravirio_info_de;
                } else if ("es".equalsIgnoreCase(countryCode)) {
					resource = R.raw.bravirio_info_es;
                } else if ("fr".equalsIgnoreCase(countryCode)) {
					resource = R.raw.bravirio_info_fr;
                } else if ("it".equalsIgnoreCase(countryCode)) {
					resource = R.raw.bravirio_info_it;
                } else if ("nl".equalsIgnoreCase(countryCode)) {
					resource = R.raw.bravirio_info_nl;
                } else if ("pl".equalsIgnoreCase(countryCode)) {
					resource = R.raw.bravirio_info_pl;
                } else {
                    resource = R.raw.bravirio_info_en;
                }
            } catch (Exception e) {
                // If reading the locale throws, the English page is used so a resource is always
                // chosen.
                resource = R.raw.bravirio_info_en;
            }

			// The whole page is read into one buffer sized from the stream's available() count,
			// then decoded into a String.
			InputStream inputStream = res.openRawResource(resource);
			byte[] b = new byte[inputStream.available()];
			inputStream.read(b);
			inputStream.close();
			// loadData receives the page as HTML text rather than as a URL.
			wvDisplay.loadData(new String(b), "text/html", "UTF-8");
		}  catch (IOException e) {
			// A read failure is only logged, and the view is still returned with an empty WebView.
			e.printStackTrace();
		}
		
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}	

}
