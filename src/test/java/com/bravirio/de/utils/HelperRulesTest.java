/*
 * Unit tests for Helpers: the null and empty checks, and how API errors are sorted into those that
 * stop loading, lock the account or end the session. A 423 answer locks the account in
 * AppPreferences and in the default shared preferences, and it opens the lock screen. A 403 ends
 * only a session that is registered. Each test first clears the default preferences and reloads
 * AppPreferences, so the lock and registration flags start unset.
 */
package com.bravirio.de.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.errors.ApiException;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The rules of the helper class that the app's jobs rest on: empty checks, and API errors that
 * lock the account or end the session.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

    /**
     * Compared by name, because the test only reads the started intent's component.
     */
    private static final String LOCK_SCREEN = "com.bravirio.de.gui.fragments.activities.AccountLocked";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Reloading after the clear keeps AppPreferences in step with the empty store.
        AppPreferences.loadPreferences(app);
    }

    @Test
    public void emptyChecks() {
        assertTrue(Helpers.isEmpty(null));
        assertTrue(Helpers.isEmpty(""));
        // A single space is not empty, but isBlank below treats text of only whitespace as blank.
        assertFalse(Helpers.isEmpty(" "));
        assertTrue(Helpers.isNotEmpty("x"));
        assertFalse(Helpers.isNotEmpty(null));
        assertTrue(Helpers.isBlank("  "));
        assertFalse(Helpers.isBlank(" 1 "));
        assertTrue(Helpers.isEmptyList(null));
        assertTrue(Helpers.isEmptyList(new ArrayList<String>()));
        assertTrue(Helpers.isNotEmptyList(Collections.singletonList("x")));
        assertFalse(Helpers.isNotEmptyList(null));
        // Null counts as not non-negative, and 0 is the lowest value that passes.
        assertFalse(Helpers.isNonNegative((Integer) null));
        assertFalse(Helpers.isNonNegative(-1));
        assertTrue(Helpers.isNonNegative(0));
    }

    @Test
    public void lockedAccountIsStoredAndStopsLoading() {
        // A 423 stops loading and also stores the lock flag under ACCOUNT_LOCKED.
        assertTrue(Helpers.stopsLoading(new ApiException(423), app));
        assertTrue(AppPreferences.isAccountLocked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ACCOUNT_LOCKED", false));
        // Other answers neither lock nor stop the loaders.
        AppPreferences.setAccountLocked(app, false);
        // A 500 or a network failure neither stops the loaders nor sets the lock.
        assertFalse(Helpers.stopsLoading(new ApiException(500), app));
        assertFalse(Helpers.stopsLoading(new ConnectException(), app));
        assertFalse(AppPreferences.isAccountLocked());
    }

    @Test
    public void lockedAccountOpensTheLockScreen() {
        // When handed the application, the handler starts the lock screen from it.
        assertTrue(Helpers.handleSessionError(app, new ApiException(423), true));
        Intent started = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(LOCK_SCREEN, started.getComponent().getClassName());

        // A paused screen is locked but left alone; an active one opens the lock screen and closes.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // With the third argument true the error counts as handled but no screen starts; with it
        // false the screen starts the lock screen and finishes.
        assertTrue(Helpers.handleSessionErrorOnScreen(new ApiException(423), screen, true, true));
        assertNull(Shadows.shadowOf(screen).getNextStartedActivity());
        Activity active = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(Helpers.handleSessionErrorOnScreen(new ApiException(423), active, false, true));
        assertEquals(LOCK_SCREEN, Shadows.shadowOf(active).getNextStartedActivity().getComponent().getClassName());
        assertTrue(active.isFinishing());
        assertTrue(AppPreferences.isAccountLocked());
    }

    @Test
    public void forbiddenEndsOnlyARegisteredSession() throws Exception {
        // Without a registered session a 403 is the caller's to show.
        assertFalse(Helpers.handleSessionError(app, new ApiException(403), true));
        // A 409 and a network failure are left to the caller too; a ConnectException counts as a
        // network error, not an API error.
        assertFalse(Helpers.handleSessionError(app, new ApiException(409), true));
        assertFalse(Helpers.handleSessionError(app, new ConnectException(), true));
        assertTrue(Helpers.isNetworkError(new ConnectException()));
        assertFalse(Helpers.isApiError(new ConnectException()));
        assertTrue(Helpers.isApiError(new ApiException(403)));
        // A 403 still stops loading, even though it is not handled here.
        assertTrue(Helpers.stopsLoading(new ApiException(403), app));

        // For a registered user it is handled: the stored session is removed in the background.
        // The logout also signs out of Facebook and resets Mixpanel, which the application sets up.
        com.facebook.FacebookSdk.setApplicationId("0");
        com.facebook.FacebookSdk.setClientToken("0");
        com.facebook.FacebookSdk.sdkInitialize(app);
        com.bravirio.de.utils.AnalyticsTracker.getInstance(app).initMixpanel();
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Writes the registered flag and a token straight into the store, then reloads
        // AppPreferences so it sees a registered session.
        prefs.edit().putBoolean("REGISTERED", true).putString("AUTH_TOKEN", "token").commit();
        AppPreferences.loadPreferences(app);
        assertTrue(Helpers.handleSessionError(app, new ApiException(403), true));
        // Polls up to 100 times at 50 ms each, about five seconds, for the removal in the
        // background, and stops as soon as the token is gone.
        for (int i = 0; i < 100 && prefs.contains("AUTH_TOKEN"); i++) {
            Thread.sleep(50);
        }
        assertFalse(prefs.contains("AUTH_TOKEN"));
        assertFalse(prefs.getBoolean("REGISTERED", false));
    }
}
