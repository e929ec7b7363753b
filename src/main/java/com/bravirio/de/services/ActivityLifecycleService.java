/*
 * Specializes the base lifecycle service so that its lifetime stop also posts a Notice on the
 * default EventBus. On create it clears the stored speed statistics, runs a SpeedTestTask with the
 * argument 128 on the shared thread pool, and starts SipService unless the account is locked.
 */
package com.bravirio.de.services;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Message;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.events.Notice;
import com.bravirio.de.services.base.BaseLifecycleService;
import com.bravirio.de.tasks.SpeedTestTask;

import org.greenrobot.eventbus.EventBus;

public class ActivityLifecycleService extends BaseLifecycleService {

    static class StopHandler extends ServiceHandler {
        public StopHandler(ActivityLifecycleService service) {
            super(service);
        }

        @Override
        public void handleMessage(Message msg) {
            service.get().stopSelf();
            EventBus.getDefault().post(new Notice());
        }

    }

    @Override
    public void onCreate() {
        // This must come before super.onCreate(), because the base onCreate schedules the lifetime
        // stop message on whatever `handler` holds at that moment. If it were assigned afterwards,
        // the pending message would go to the base handler, which stops the service without
        // posting Notice.
        handler = new StopHandler(this);
        super.onCreate();

        AppPreferences.resetSpeedStats(this.getApplicationContext());
            (new SpeedTestTask(this, 128)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (!AppPreferences.isAccountLocked()) {
            // The base onCreate makes the same locked-account check before it loads data, so a
            // locked account gets neither the data load nor the SIP service.
            this.startService(new Intent(this, SipService.class));
        }
    }

}
