package com.bravirio.de.gui.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bravirio.de.events.LifecycleEvent;
import com.bravirio.de.services.ActivityLifecycleService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;

/**
 * Base of the app's screens. Each lifecycle step is posted as a LifecycleEvent, which keeps
 * ActivityLifecycleService alive while a screen is in front. Subclasses with @Subscribe methods
 * are on the bus from onCreate to onDestroy.
 */
public class BaseActivity extends AppCompatActivity {

    private boolean paused = false;

    /**
     * True between onPause and the next onResume.
     */
    public boolean isPaused() {
        return paused;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            // The screen has no @Subscribe methods.
        }
        EventBus.getDefault().post(new LifecycleEvent(LifecycleEvent.Stage.CREATE));
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().post(new LifecycleEvent(LifecycleEvent.Stage.START));
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // The service stops itself a second after the last screen pauses; a screen coming back
        // starts it again.
        startService(new Intent(this, ActivityLifecycleService.class));
        EventBus.getDefault().post(new LifecycleEvent(LifecycleEvent.Stage.RESUME));
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        EventBus.getDefault().post(new LifecycleEvent(LifecycleEvent.Stage.PAUSE));
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().post(new LifecycleEvent(LifecycleEvent.Stage.STOP));
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        EventBus.getDefault().post(new LifecycleEvent(LifecycleEvent.Stage.USER_LEAVE_HINT));
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        EventBus.getDefault().post(new LifecycleEvent(LifecycleEvent.Stage.DESTROY));
        super.onDestroy();
    }
}
