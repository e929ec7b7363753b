package com.bravirio.de.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.bravirio.de.sip.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helper Static class for showing dialog for app updates.
 */
public class UpdateDialogs {

    private static final String UPDATE_DIALOG_SHOWN = "UPDATE_DIALOG_SHOWN";
    private static final String SHOULD_FORCE_UPDATE_FLAG = "SHOULD_FORCE_UPDATE_FLAG";

    /** a cached reference to the current message dialog */
    public static AlertDialog currentDialog;

    /**
     * Cached SDK version used by isSdkAtLeast
     */
    private static int cachedSdkVersion;

    /**
     * This method shows a dialog regarding an app update.
     *
     * @param activity the activity you would like it shown on
     * @param force should there be the option to move away from the dialog
     */
    public static void showUpdateDialog(Activity activity, final boolean force) {
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.update_dialog_title));
        builder.setMessage(activity.getString(R.string.update_dialog_message));
        builder.setCancelable(true);
        // force is passed to the cancel listener. With force set, no negative button is added, so
        // cancelling or updating are the only ways out.
        builder.setOnCancelListener(new FinishOnCancelListener(force, activity));
        builder.setPositiveButton(activity.getString(R.string.update_dialog_positive_button), new UpdateClickListener(activity));
        if (!force) {
            builder.setNegativeButton(activity.getString(R.string.update_dialog_negative_button), new CancelDialogListener());
        }

        // Kept static so isUpdateDialogShowing can check the last created dialog.
        UpdateDialogs.currentDialog = builder.create();
        try {
            UpdateDialogs.currentDialog.show();
            // The flag is written only after show() succeeds. On BadTokenException it stays unset,
            // so shouldForceUpdate keeps returning true.
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(UPDATE_DIALOG_SHOWN, true).apply();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the lowercase hex MD5 (32 chars) of the string's default-charset bytes, or the input
     * unchanged if MD5 is unavailable.
     */
    public static String md5(String pass){
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(pass.getBytes());
            byte[] bytes = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i] & 0xff;
                // Pads one-digit bytes, so 0x0a becomes "0a" and not "a".
                if (b < 0x10) sb.append('0');
                sb.append(Integer.toHexString(b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return pass;
    }

    /**
     * SDK_INT is read by reflection once and cached. A failure caches 0, which is retried on the
     * next call and meanwhile fails every positive version check.
     */
    public static boolean isSdkAtLeast(int version) {
        int cVersion = cachedSdkVersion;
        if (cVersion <= 0) {
            try {
                cVersion = (int) Build.VERSION.class.getDeclaredField("SDK_INT").get(null);
            }catch(Exception e){
                cVersion=0;
            }
            cachedSdkVersion = cVersion;
        }
        return cVersion >= version;
    }

    /**
     * Used check if the shown dialog is still shown.
     *
     * @return is the dialog currently shown
     */
    public static boolean isUpdateDialogShowing() {
        return UpdateDialogs.currentDialog != null && UpdateDialogs.currentDialog.isShowing();
    }

    /**
     * Determines if the update flow still has to be shown.
     *
     * @param context the calling context or activity
     * @return true if an update is forced or the update dialog was not shown yet
     */
    public static boolean shouldForceUpdate(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // True if the force flag is set or the dialog was never shown successfully.
        return prefs.getBoolean(SHOULD_FORCE_UPDATE_FLAG, false) || !prefs.getBoolean(UPDATE_DIALOG_SHOWN, false);
    }

}
