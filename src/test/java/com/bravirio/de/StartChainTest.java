package com.bravirio.de;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.gui.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Intent started(StartActivity start) {
        return shadowOf(start).getNextStartedActivity();
    }

    @Test
    public void newUserStartOpensIntro() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(IntroActivity.class.getName(), started(start).getComponent().getClassName());
    }

    @Test
    public void registeredUserStartOpensMain() {
        AppPreferences.setRegistered(context, true);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(Main.class.getName(), started(start).getComponent().getClassName());
    }

    @Test
    public void introEndedWithoutRegisteringOpensMain() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent intro = started(start);
        // What LocationChooserDialog does once the chosen country's dial codes are in.
        AppPreferences.setSkipRegistration(context, true);
        shadowOf(start).receiveResult(intro, 10, null);
        assertEquals(Main.class.getName(), started(start).getComponent().getClassName());
    }
}
