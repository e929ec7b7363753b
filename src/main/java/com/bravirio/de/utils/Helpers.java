package com.bravirio.de.utils;

import android.app.Activity;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.errors.ApiException;
import com.bravirio.de.gui.tasks.LogoutTask;
import com.bravirio.de.json.entities.GetAccountData;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melvinia.beacon.core.base.KoinApplicationHolder;

import java.io.IOException;
import java.util.Collection;

import org.koin.core.Koin;
import org.koin.core.KoinComponent;

/**
 * The app's small static helpers: checks on strings, lists and numbers, dp to px, the handling of
 * API errors that ends the session or locks the account, analytics events and task start.
 */
public final class Helpers {

    /** HTTP status with which the API ends the session. */
    private static final int HTTP_FORBIDDEN = 403;
    /** HTTP status with which the API reports a locked account. */
    private static final int HTTP_LOCKED = 423;
    /** The lock screen, named rather than imported so that this helper does not depend on the screens. */
    private static final String LOCK_SCREEN = "com.bravirio.de.gui.fragments.activities.AccountLocked";

    private Helpers() {
    }

    // ---- empty checks and equality ----

    /** True when the text is null or has no characters. */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** True when the text has at least one character. */
    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /** True when the field text is null or only blanks. */
    public static boolean isBlank(CharSequence text) {
        return text == null || text.toString().trim().length() == 0;
    }

    /** True when the list has at least one element. */
    public static boolean isNotEmptyList(Collection<?> list) {
        return list != null && !list.isEmpty();
    }

    /** True when the list is null or has no elements. */
    public static boolean isEmptyList(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    /** Null-safe equality. */
    public static boolean equal(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /** True when the value is there: a credit of 0 or below still counts (updateCredit acts on it). */
    public static boolean isPresent(Object value) {
        return value != null;
    }

    /** True for a code, id or character that is not negative. */
    public static boolean isNonNegative(int value) {
        return value >= 0;
    }

    /** True for a code that is set and not negative. */
    public static boolean isNonNegative(Integer value) {
        return value != null && isNonNegative(value.intValue());
    }

    /** Converts density-independent pixels to pixels. */
    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** The bitmap cut to a circle of its smaller side. */
    public static Bitmap cropToCircle(Bitmap bitmap) {
        if (bitmap == null) return null;
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    /** API path of the billing address of an account. */
    public static String billingAddressPath(String customerId) {
        return "/account/%id/billing_address".replace("%id", customerId);
    }

    // ---- API errors ----

    /** True when the error is an API answer (it carries an HTTP status). */
    public static boolean isApiError(Exception error) {
        return error instanceof ApiException;
    }

    /** True when the server could not be reached. */
    public static boolean isNetworkError(Exception error) {
        return error instanceof IOException;
    }

    private static int statusOf(Exception error) {
        if (!isApiError(error) || ((ApiException) error).getCode() == null) return -1;
        return ((ApiException) error).getCode();
    }

    /**
     * For loaders: a locked account is stored as locked, and a locked account or an ended session
     * stops the loading (true).
     */
    public static boolean stopsLoading(Exception error, Context context) {
        int status = statusOf(error);
        if (status == HTTP_LOCKED) {
            AppPreferences.setAccountLocked(context, true);
            return true;
        }
        return status == HTTP_FORBIDDEN;
    }

    /**
     * Handles the errors that end the session (403: the user is logged out) or lock the account
     * (423: stored as locked and, with showScreen, the lock screen opens). True when handled, so the
     * caller shows no error of its own.
     */
    public static boolean handleSessionError(Context context, Exception error, boolean showScreen) {
        int status = statusOf(error);
        if (status == HTTP_LOCKED) {
            AppPreferences.setAccountLocked(context, true);
            if (showScreen) {
                context.startActivity(new Intent().setClassName(context, LOCK_SCREEN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return true;
        }
        if (status == HTTP_FORBIDDEN && AppPreferences.isRegistered()) {
            logout(context);
            return true;
        }
        return false;
    }

    /**
     * As handleSessionError for a screen: on 423 the lock screen opens unless the screen is paused, and with
     * finish the screen closes.
     */
    public static boolean handleSessionErrorOnScreen(Exception error, Activity activity, boolean paused, boolean finish) {
        if (activity == null) return false;
        boolean handled = handleSessionError(activity.getApplicationContext(), error, false);
        if (handled && statusOf(error) == HTTP_LOCKED && !paused) {
            activity.startActivity(new Intent().setClassName(activity, LOCK_SCREEN));
        }
        if (handled && finish) {
            activity.finish();
        }
        return handled;
    }

    /** Ends the session: the saved account data is removed and the screen closes. */
    public static void logoutAndFinish(Activity activity) {
        if (activity == null) return;
        logout(activity.getApplicationContext());
        activity.finish();
    }

    private static void logout(Context context) {
        new LogoutTask(context, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // ---- analytics ----

    /** Firebase Analytics of the app, once the tracker has been set up with its context. */
    private static FirebaseAnalytics analytics() {
        AnalyticsTracker tracker = AnalyticsTracker.current();
        return tracker == null ? null : FirebaseAnalytics.getInstance(tracker.getContext());
    }

    /** Logs an analytics event. */
    public static void logEvent(String event, Bundle params) {
        FirebaseAnalytics analytics = analytics();
        if (analytics != null) analytics.logEvent(event, params);
    }

    /** Logs the screen the user opened. */
    public static void logScreenView(String screenName) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    /** Ties the analytics data to the loaded account. */
    public static void setAnalyticsUser(Context context, GetAccountData account) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        if (account != null) analytics.setUserId(account.getId());
    }

    /** Sends the queued analytics events now. */
    public static void flushAnalytics() {
        AnalyticsTracker tracker = AnalyticsTracker.current();
        if (tracker != null && tracker.getMixpanel() != null) tracker.flush();
    }

    // ---- tasks ----

    /** Runs the task on the thread pool when the device is online. */
    public static void executeIfOnline(Context context, AsyncTask<Void, ?, ?> task, Void... params) {
        if (AppUtils.isNetworkConnected(context)) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

    /** Runs the task on the thread pool. */
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    // ---- help-desk helpers ----

    /** The intent, opening its screen in a new task on top of its own earlier copy. */
    public static Intent newTaskClearTop(Intent intent) {
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /** The help desk's own Koin, not the global one. */
    public static Koin beaconKoin(KoinComponent component) {
        return KoinApplicationHolder.Companion.getKoin().getKoin();
    }

    /** The text typed into a notification's reply field, or null. */
    public static CharSequence replyText(Intent intent, String key) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        return results == null ? null : results.getCharSequence(key);
    }

    /** True while the soft keyboard covers part of the activity's window. */
    public static boolean isKeyboardShown(Activity activity) {
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (content == null) return false;
        Rect visible = new Rect();
        content.getWindowVisibleDisplayFrame(visible);
        int screenHeight = content.getRootView().getHeight();
        return screenHeight - visible.height() > screenHeight * 0.15;
    }

    /** True for a well-formed e-mail address. */
    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
