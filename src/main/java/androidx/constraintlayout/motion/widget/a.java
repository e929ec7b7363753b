package androidx.constraintlayout.motion.widget;

import android.app.Activity;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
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
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.errors.ApiException;
import com.bravirio.de.gui.tasks.LogoutTask;
import com.bravirio.de.json.entities.GetAccountData;
import com.bravirio.de.utils.AnalyticsTracker;
import com.bravirio.de.utils.AppUtils;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melvinia.beacon.contactform.config.AgentsUi;
import com.melvinia.beacon.core.base.KoinApplicationHolder;
import com.melvinia.beacon.internal.domain.model.BeaconAgent;
import com.melvinia.beacon.internal.domain.model.BeaconAgentKt;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import org.koin.core.Koin;
import org.koin.core.KoinComponent;

/**
 * The app's small static helpers: checks on strings, lists and numbers, dp to px, the handling of
 * API errors that ends the session or locks the account, analytics events and task start.
 */
public final class a {

    /** HTTP status with which the API ends the session. */
    private static final int HTTP_FORBIDDEN = 403;
    /** HTTP status with which the API reports a locked account. */
    private static final int HTTP_LOCKED = 423;
    /** The lock screen, named rather than imported so that this helper does not depend on the screens. */
    private static final String LOCK_SCREEN = "com.bravirio.de.gui.fragments.activities.AccountLocked";

    private a() {
    }

    // ---- empty checks and equality ----

    /** True when the text is null or has no characters. */
    public static boolean e2(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** True when the text has at least one character. */
    public static boolean y2(CharSequence text) {
        return !e2(text);
    }

    /** True when the text has at least one character (a field that holds text). */
    public static boolean x2(CharSequence text) {
        return !TextUtils.isEmpty(text);
    }

    /** True when the field text is null or only blanks. */
    public static boolean d2(CharSequence text) {
        return text == null || text.toString().trim().length() == 0;
    }

    /** True when the list has at least one element. */
    public static boolean z2(Collection<?> list) {
        return list != null && !list.isEmpty();
    }

    /** True when the list is null or has no elements. */
    public static boolean f2(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    /** Null-safe equality. */
    public static boolean n0(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /** True when both texts hold the same characters (null equals only null). */
    public static boolean m0(CharSequence first, CharSequence second) {
        return TextUtils.equals(first, second);
    }

    public static boolean l0(int first, int second) {
        return first == second;
    }

    public static boolean k0(float first, float second) {
        return Float.compare(first, second) == 0;
    }

    /** True when the value is there: a credit of 0 or below still counts (updateCredit acts on it). */
    public static boolean v2(Object value) {
        return value != null;
    }

    /** True for a code, id or character that is not negative. */
    public static boolean w2(int value) {
        return value >= 0;
    }

    /** True for a code that is set and not negative. */
    public static boolean w2(Integer value) {
        return value != null && w2(value.intValue());
    }

    /** Converts density-independent pixels to pixels. */
    public static float a0(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** The bitmap cut to a circle of its smaller side. */
    public static Bitmap o1(Bitmap bitmap) {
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
    public static String S0(String customerId) {
        return "/account/%id/billing_address".replace("%id", customerId);
    }

    // ---- API errors ----

    /** True when the error is an API answer (it carries an HTTP status). */
    public static boolean K1(Exception error) {
        return error instanceof ApiException;
    }

    /** True when the error is an API answer (it carries an HTTP status). */
    public static boolean L1(Exception error) {
        return error instanceof ApiException;
    }

    /** True when the server could not be reached. */
    public static boolean a2(Exception error) {
        return error instanceof IOException;
    }

    private static int statusOf(Exception error) {
        if (!K1(error) || ((ApiException) error).getCode() == null) return -1;
        return ((ApiException) error).getCode();
    }

    /**
     * For loaders: a locked account is stored as locked, and a locked account or an ended session
     * stops the loading (true).
     */
    public static boolean J1(Exception error, Context context) {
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
    public static boolean z1(Context context, Exception error, boolean showScreen) {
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
     * As z1 for a screen: on 423 the lock screen opens unless the screen is paused, and with
     * finish the screen closes.
     */
    public static boolean K2(Exception error, Activity activity, boolean paused, boolean finish) {
        if (activity == null) return false;
        boolean handled = z1(activity.getApplicationContext(), error, false);
        if (handled && statusOf(error) == HTTP_LOCKED && !paused) {
            activity.startActivity(new Intent().setClassName(activity, LOCK_SCREEN));
        }
        if (handled && finish) {
            activity.finish();
        }
        return handled;
    }

    /** Ends the session: the saved account data is removed and the screen closes. */
    public static void H2(Activity activity) {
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
    public static void e3(String event, Bundle params) {
        FirebaseAnalytics analytics = analytics();
        if (analytics != null) analytics.logEvent(event, params);
    }

    /** Logs the screen the user opened. */
    public static void h3(String screenName) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
        e3(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    /** Ties the analytics data to the loaded account. */
    public static void i3(Context context, GetAccountData account) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        if (account != null) analytics.setUserId(account.getId());
    }

    /** Sends the queued analytics events now. */
    public static void d3() {
        AnalyticsTracker tracker = AnalyticsTracker.current();
        if (tracker != null && tracker.getMixpanel() != null) tracker.flush();
    }

    // ---- tasks ----

    /** Runs the task on the thread pool when the device is online. */
    public static void o0(Context context, AsyncTask<Void, ?, ?> task, Void... params) {
        if (AppUtils.isNetworkConnected(context)) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

    /** Runs the task on the thread pool. */
    @SafeVarargs
    public static <P> void p0(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    // ---- argument checks ----

    /** The text, or IllegalArgumentException when it is null or empty. */
    public static String M(String text) {
        if (TextUtils.isEmpty(text)) throw new IllegalArgumentException("Given String is empty or null");
        return text;
    }

    /** The text, or IllegalArgumentException with the message when it is null or empty. */
    public static String L(String text, Object message) {
        if (TextUtils.isEmpty(text)) throw new IllegalArgumentException(String.valueOf(message));
        return text;
    }

    /** The value, or NullPointerException with the message when it is null. */
    public static <T> T P(T value, Object message) {
        if (value == null) throw new NullPointerException(String.valueOf(message));
        return value;
    }

    /** The name of a Play services status code. */
    public static String q1(int statusCode) {
        return CommonStatusCodes.getStatusCodeString(statusCode);
    }

    // ---- help-desk helpers ----

    /** A coroutine scope over the context. */
    public static CoroutineScope a(CoroutineContext context) {
        return CoroutineScopeKt.CoroutineScope(context);
    }

    /** The intent, opening its screen in a new task on top of its own earlier copy. */
    public static Intent b(Intent intent) {
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /** The agents as the screens show them. */
    public static AgentsUi c(List<BeaconAgent> agents) {
        return BeaconAgentKt.toAgentsUi(agents);
    }

    /** The help desk's own Koin, not the global one. */
    public static Koin h(KoinComponent component) {
        return KoinApplicationHolder.Companion.getKoin().getKoin();
    }

    /** The text typed into a notification's reply field, or null. */
    public static CharSequence d(Intent intent, String key) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        return results == null ? null : results.getCharSequence(key);
    }

    public static void j3(ImageView view, ColorStateList tint) {
        ImageViewCompat.setImageTintList(view, tint);
    }

    /** True while the soft keyboard covers part of the activity's window. */
    public static boolean k(Activity activity) {
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (content == null) return false;
        Rect visible = new Rect();
        content.getWindowVisibleDisplayFrame(visible);
        int screenHeight = content.getRootView().getHeight();
        return screenHeight - visible.height() > screenHeight * 0.15;
    }

    /** True for a well-formed e-mail address. */
    public static boolean m(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
