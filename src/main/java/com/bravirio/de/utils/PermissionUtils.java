package com.bravirio.de.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.ActivityCompat;

import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.PermissionType;
import com.bravirio.de.events.FinishReasonEvent;
import com.bravirio.de.gui.dialogs.PermissionDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class for redundant permission requesting.
 */
public class PermissionUtils {
    /**
     * This state is shared by all callers. Each requestPermissions call overwrites the activity,
     * handler and finishOnDenied flag set by the previous call.
     */
    private static Handler resultHandler = null;

    private static boolean finishOnDenied = false;

    private static Activity activity;

    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that first loads this class; that thread must have a Looper.
     */
    private static PermissionHandler permissionHandler = new PermissionHandler();

    private static class PermissionHandler extends Handler {

        /**
         * Every message is forwarded to the optional result handler before the event is handled
         * here.
         */
        @Override
        public void handleMessage(Message msg) {

            // Get the event code
            EventCode eventCode = EventCode.fromCode(msg.what);

            if (resultHandler != null) {
                // A fresh Message is needed because msg is still being dispatched by this handler
                // and cannot be sent again.
                Message replyMessage = new Message();
                replyMessage.copyFrom(msg);
                resultHandler.sendMessage(replyMessage);
            }

            switch (eventCode) {
                // We received a request for permission from the dialog, so we
                // ask the android framework
                case PERMISSION_DIALOG_OK:
                    // Expects msg.obj to be a String[] and msg.arg1 to be the request code. The
                    // activity used is the one from the last requestPermissions call.
                    ActivityCompat.requestPermissions(activity, (String[]) msg.obj, msg.arg1);
                    break;
                // We got negative feedback from the dialog, so we might have to end the activity
                case PERMISSION_DIALOG_NOK:
                    if (finishOnDenied && activity != null) {
                        activity.finish();
                    }

                    String[] permissions = (String[]) msg.obj;
                    if (permissions != null) {
                        List<String> result = Arrays.asList(permissions);
                        // The finish reason is passed on only for RECORD_AUDIO or CALL_PHONE,
                        // whether or not finishOnDenied is set.
                        if (result.contains(Manifest.permission.RECORD_AUDIO) || result.contains(Manifest.permission.CALL_PHONE)) {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new FinishReasonEvent(FinishReasonEvent.Reason.FINISH_MISSING_PERMISSION));
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Tracks whether the permissions of a functional group are granted.
     *
     * @param context         the context to check the permissions in
     * @param functionalGroup the group of the permissions we track
     */
    public static void requestPermissionsForGroup(Context context, int functionalGroup) {

        // Below API 23 nothing is tracked.
        if (!UpdateDialogs.isSdkAtLeast(Build.VERSION_CODES.M)) {
            return;
        }

        PermissionType functionalGroupType = PermissionType.fromIndex(functionalGroup);

        switch (functionalGroupType) {
            case MAKE_CALL_MICRO:
                // A permission counts as granted only when the check returns PERMISSION_GRANTED.
                trackPermission(Manifest.permission.RECORD_AUDIO,
                        androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
                break;
            case MAKE_CALL:
                // MAKE_CALL also records WRITE_CONTACTS along with CALL_PHONE.
                trackPermission(Manifest.permission.CALL_PHONE,
                        androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
                trackPermission(Manifest.permission.WRITE_CONTACTS,
                        androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED);
                break;
            case CONTACTS:
                trackPermission(Manifest.permission.READ_CONTACTS,
                        androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
                break;
            case ADD_CONTACT:
                trackPermission(Manifest.permission.WRITE_CONTACTS,
                        androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED);
                break;
            case WRITE_EXTERNAL_STORAGE:
                trackPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                break;
            case REGISTRATION:
                trackPermission(Manifest.permission.READ_PHONE_STATE,
                        androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
                trackPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                        androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                break;
            default:
                break;
        }
    }

    /**
     * Request permission
     *
     * @param activity           the activity which the permission is requested for
     * @param resultHandler      optional result handler for permission request answers
     * @param permissions        the permissions which are to be requested
     * @param dialogMessage      the string ID for the dialog message to be displayed
     * @param permissionRequestCode the request code of the permission request
     * @param finishOnDenied     when the permissions are denied, finish activity or not
     * @param alwaysShow         show permission dialog even if a denied permission should not show a rationale
     * @return true if permissions were requested, otherwise false
     */
    public static boolean requestPermissions(Activity activity, Handler resultHandler, String[] permissions, int dialogMessage, int permissionRequestCode, boolean finishOnDenied, boolean alwaysShow) {
        // Below API 23 the stored state is left untouched and false is returned.
        if (!UpdateDialogs.isSdkAtLeast(Build.VERSION_CODES.M)) {
            return false;
        }
        PermissionUtils.activity = activity;
        PermissionUtils.finishOnDenied = finishOnDenied;
        PermissionUtils.resultHandler = resultHandler;
        boolean neverAskAgain = true;
        List<String> deniedPermissions = new ArrayList<>();

        // A null array throws NullPointerException. An empty array leaves nothing denied.
        for (int i = 0; i < permissions.length; i++) {
            // Collect all permissions that are not granted
            if (!hasPermission(activity, permissions[i])) {
                deniedPermissions.add(permissions[i]);
                // stays true only while every denied permission should show a rationale;
                // otherwise the framework is asked directly unless alwaysShow is set
                neverAskAgain = neverAskAgain && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]);
            }
        }
        if (com.bravirio.de.utils.Helpers.isNotEmptyList(deniedPermissions)) {
            // The dialog is shown when alwaysShow is set or every denied permission should show a
            // rationale; otherwise the framework is asked directly. Both paths return true.
            if (alwaysShow || neverAskAgain) {
                PermissionDialog dialog = new PermissionDialog(activity, dialogMessage, permissionHandler, deniedPermissions.toArray(new String[deniedPermissions.size()]), permissionRequestCode);
                dialog.buildDialog();
                dialog.show();
            } else {
                ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(new String[deniedPermissions.size()]), permissionRequestCode);
            }
            return true;
        }
        return false;
    }

    /**
     * Check if app has permission to access a resource.
     *
     * @param context    the context to check the permissions in
     * @param permission the permissions which must be given
     * @return true if permissions are already granted, otherwise false
     */
    public static boolean hasPermission(Context context, String permission) {

        // Below API 23 permissions are granted at install time, so the answer is always true.
        if (!UpdateDialogs.isSdkAtLeast(Build.VERSION_CODES.M)) {
            return true;
        }
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check if app has requested permissions to access to resources.
     *
     * @param context     the context to check the permissions in
     * @param permissions the permissions which must be given
     * @return true if permissions are already granted, otherwise false
     */
    public static boolean hasAllPermissions(Context context, String[] permissions) {

        if (!UpdateDialogs.isSdkAtLeast(Build.VERSION_CODES.M)) {
            return true;
        }
        // An empty array returns true.
        for (int i = 0; i < permissions.length; i++) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tracks the user response to the android permission dialog
     *
     * @param permission name of the permission (ie Manifest.permission.WRITE_CONTACTS)
     * @param yesOrNo    user response
     */
    private static void trackPermission(String permission, boolean yesOrNo) {


        Bundle bundle = new Bundle();
        // The bundle holds a single entry keyed by the permission name, with the value "yes" or
        // "no".
        bundle.putString(permission, yesOrNo ? "yes" : "no");
        com.bravirio.de.utils.Helpers.logEvent("Permission", bundle);
    }

    /**
     * Tracks the user response to the bravirio 'need permissions' dialog
     *
     * @param permissionGroup description of permission as defined in the PermissionType enum
     * @param yesOrNo         user response
     */
    public static void trackPermissionDialog(int permissionGroup, boolean yesOrNo) {

        PermissionType permissionType = PermissionType.fromIndex(permissionGroup);
        Bundle bundle = new Bundle();
        // The key is the PermissionType name of the group, not the permission string.
        bundle.putString(permissionType.toString(), yesOrNo ? "yes" : "no");
        com.bravirio.de.utils.Helpers.logEvent("Permission Dialog", bundle);
    }

}
