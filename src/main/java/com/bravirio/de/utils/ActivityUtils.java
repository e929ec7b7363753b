package com.bravirio.de.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.MenuAction;
import com.bravirio.de.gui.fragments.activities.InviteFriendsActivity;
import com.bravirio.de.sip.R;
import com.bravirio.de.tasks2.InviteListTask;

import java.util.Locale;

/**
 * Set-up shared by the app's screens: theme and language before onCreate, the toolbar of a
 * fragment's layout, and the menu items every screen handles alike.
 */
public class ActivityUtils {

    /**
     * Called before super.onCreate: the theme is set before the window is built, and the stored
     * app language is applied when it differs from the current one.
     */
    public static void setupActivity(Activity activity) {
        activity.setTheme(R.style.AppTheme);
        String language = AppPreferences.getAppLanguageCode();
        if (com.bravirio.de.utils.Helpers.isNotEmpty(language)
                && !language.equalsIgnoreCase(Locale.getDefault().getLanguage())) {
            AppUtils.setLanguage(activity, language);
        }
    }

    /**
     * Makes the layout's toolbar the action bar and shows the title in its actionBarTitle view.
     * A tap on the title goes to listener, or without one goes back.
     */
    public static void setupToolbar(final Activity activity, String title, View rootView, View.OnClickListener listener) {
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        if (toolbar != null && activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        TextView titleView = rootView.findViewById(R.id.actionBarTitle);
        if (titleView != null) {
            titleView.setText(title);
            titleView.setOnClickListener(listener != null ? listener : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
        } else if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    public static void setupToolbar(Activity activity, int titleRes, View rootView, View.OnClickListener listener) {
        setupToolbar(activity, activity.getString(titleRes), rootView, listener);
    }

    /**
     * For a screen's click listener that also gets the toolbar title's taps: such a tap goes back
     * and true is returned, so the listener does nothing more with it.
     */
    public static boolean handleToolbarClick(Activity activity, View v) {
        if (v.getId() == R.id.actionBarTitle) {
            activity.onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Menu items shared by the screens: up goes back, invite opens the invitation screen. Other
     * items return false and are left to the screen's fragments.
     */
    public static boolean handleMenuItem(AppCompatActivity activity, MenuItem item) {
        switch (MenuAction.fromMenuId(item.getItemId())) {
            case BACK_BUTTON:
                activity.onBackPressed();
                return true;
            case INVITE_FRIENDS:
                inviteFriends(activity);
                return true;
            default:
                return false;
        }
    }

    /**
     * Opens the invitation screen once the account's invitation list is loaded: the screen reads
     * the bonus and its history from AppPreferences.pendingNumber ("" when the list can't be had).
     * The context may be the application's, hence NEW_TASK.
     */
    public static void inviteFriends(final Context context) {
        new InviteListTask(context) {
            @Override
            protected void onPostExecute(String list) {
                AppPreferences.pendingNumber = list;
                Intent intent = new Intent(context, InviteFriendsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
