package com.bravirio.de;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.appsflyer.AppsFlyerLib;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.ServerConfig;
import com.bravirio.de.gui.dialogs.ApiType;
import com.bravirio.de.services.ActivityLifecycleService;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AnalyticsTracker;
import com.bravirio.de.utils.AppUtils;
import com.facebook.FacebookSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up once per process what the screens, tasks and services take as given: the stored
 * preferences, analytics, the image loader, the Facebook and AppsFlyer SDKs, the call notification
 * channel, the network callback and the lifecycle service.
 */
public class BravirioApplication extends Application {

    private static FirebaseAnalytics analytics;

    public static FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppPreferences.loadPreferences(this);
        applyStoredApiType();

        analytics = FirebaseAnalytics.getInstance(this);
        AnalyticsTracker tracker = AnalyticsTracker.getInstance(this);
        tracker.initMixpanel();
        tracker.start();

        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // App id and client token come from the manifest's meta-data.
        FacebookSdk.sdkInitialize(this);
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, this);
        AppsFlyerLib.getInstance().start(this);

        // SipService posts its call notification on this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("bravirioSip",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        AppUtils.registerNetworkCallback(this);

        // A process started in the background (a push message, a broadcast) may not start a
        // service on Android 8 and later; the first screen's onResume (BaseActivity) starts it then.
        try {
            startService(new Intent(this, ActivityLifecycleService.class));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The API type chosen in ApiSettingsDialog is stored, while its hosts are set only in memory:
     * they are set again here. With nothing stored the hosts of ServerConfig stay.
     */
    private void applyStoredApiType() {
        String stored = PreferenceManager.getDefaultSharedPreferences(this).getString("APIType", null);
        if (stored == null) {
            return;
        }
        switch (ApiType.valueOf(stored)) {
            case debug:
                ServerConfig.apiHost = "api3.backend.example";
                ServerConfig.myHost = "my3.backend.example";
                break;
            case staging:
                ServerConfig.apiHost = "api4.backend.example";
                ServerConfig.myHost = "my4.backend.example";
                break;
            case production:
                ServerConfig.apiHost = "api.backend.example";
                ServerConfig.myHost = "my.backend.example";
                break;
        }
    }
}
