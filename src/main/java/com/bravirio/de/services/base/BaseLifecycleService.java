/*
 * Runs an unbound, sticky service whose lifetime is capped by a delayed message, and counts
 * launches for a rating prompt. On create it registers with the EventBus and schedules message 0
 * on `handler` for 30 minutes later; when that message arrives, the handler stops the service.
 * LifecycleEvent stages move that deadline, and onDestroy cancels it, unregisters and flushes the
 * log. Subclasses can replace `handler` before calling super.onCreate() to change what happens at
 * stop time.
 */
package com.bravirio.de.services.base;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import com.bravirio.billing.PaymentCatalog;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.events.LifecycleEvent;
import com.bravirio.de.gui.tasks.LoadDataManager;
import com.bravirio.de.gui.tasks.LogoutManager;
import com.bravirio.de.utils.Logger;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BaseLifecycleService extends Service {

    public static class ServiceHandler extends Handler {
        /**
         * The service is held weakly, so a queued delayed message does not keep a strong reference
         * to it.
         */
        public WeakReference<BaseLifecycleService> service;

        public ServiceHandler(BaseLifecycleService service) {
            this.service = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            service.get().stopSelf();
        }

    }

    private static final String TAG = BaseLifecycleService.class.getName();

    /**
     * Converted where used as 1000 * 60 * 30 = 1,800,000 ms.
     */
    private static final int LIFETIME_MINUTES = 30;
    private static final String DATE_FIRST_LAUNCH = "DATE_FIRST_LAUNCH";
    private static final String LAUNCHES_SINCE_FIRST_START = "LAUNCHES_SINCE_FIRST_START";
    private static final String DIALOG_RATING_SHOWN = "DIALOG_RATING_SHOWN";
    private static final String DIALOG_RATING_DISPLAY = "DIALOG_RATING_DISPLAY";

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * This is set during construction, so it already exists before onCreate; a subclass may swap
     * it for its own handler.
     */
    public ServiceHandler handler = new ServiceHandler(this);

    @Override
    public void onCreate() {

        Logger.log("ActivityLifecycleServiceBase", "START APP", Logger.LogLevel.OK);

        super.onCreate();

        EventBus.getDefault().register(this);

        // Message code 0 is the only one used, which lets onDestroy and onEvent cancel the pending
        // stop with removeMessages(0).
        handler.sendMessageDelayed(handler.obtainMessage(0), 1000 * 60 * LIFETIME_MINUTES);

        if (!AppPreferences.isAccountLocked()) {
            LoadDataManager.getInstance().startLoadData(this.getApplicationContext());
            LogoutManager.getInstance().startLogout(this.getApplicationContext());

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // -1 marks that no first-launch time has been stored yet, so this is the very first
            // launch.
            final long firstLaunch = prefs.getLong(DATE_FIRST_LAUNCH, -1);
            if (firstLaunch == -1) {
                // On the first launch only the date is stored and no count is written; the count's
                // default of 1 stands for this launch.
                prefs.edit().putLong(DATE_FIRST_LAUNCH, System.currentTimeMillis()).apply();
            } else {
                // Example: the second launch reads the default 1 and stores 2, so the fifth launch
                // is the first to reach the threshold of 5.
                int launches = prefs.getInt(LAUNCHES_SINCE_FIRST_START, 1);
                launches += 1;
                prefs.edit().putInt(LAUNCHES_SINCE_FIRST_START, launches).apply();

                final boolean ratingDialogShown = prefs.getBoolean(DIALOG_RATING_SHOWN, false);

                if (!ratingDialogShown && launches >= 5) {
                    // 86,400,000 ms is one day, so the flag is set only once at least 259,200,000
                    // ms have passed since the first launch. This code only sets
                    // DIALOG_RATING_DISPLAY; it never sets DIALOG_RATING_SHOWN.
                    if (System.currentTimeMillis() >= firstLaunch + (86400000L) * 3 /* 3 days */) {
                        prefs.edit().putBoolean(DIALOG_RATING_DISPLAY, true).apply();
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate again and so counts another launch.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Drops the pending stop message so it cannot reach the handler after the service is gone.
        handler.removeMessages(0);

        EventBus.getDefault().unregister(this);

        // Marks the payment options as not loaded when the service ends.
        PaymentCatalog.getInstance().setOptionsLoaded(false);
        Logger.log("ActivityLifecycleServiceBase", "END APP", Logger.LogLevel.OK);
        Logger.flush(getApplicationContext());
    }

    @Subscribe
    public void onEvent(LifecycleEvent event) {
        // stages 0-2 restart the lifetime timer, stage 3 stops the service after one second
        switch (event.stage.ordinal()) {
            case 0:
            case 1:
            case 2:
                // Removing first keeps only one pending stop. For example, a stage-1 event at
                // minute 20 moves the stop to minute 50.
                handler.removeMessages(0);
                handler.sendMessageDelayed(handler.obtainMessage(0), 1000 * 60 * LIFETIME_MINUTES);
                break;
            case 3:
                handler.removeMessages(0);
                // A 1000 ms delay, so stop happens shortly after stage 3 instead of at the end of
                // the lifetime.
                handler.sendMessageDelayed(handler.obtainMessage(0), 1000);
                break;

            // Stages with ordinals above 3 leave the timer unchanged.
            default:
                break;

        }
    }

}
