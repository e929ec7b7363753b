package com.bravirio.de.utils;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Finishes activity on cancel.
 */
final class FinishOnCancelListener implements DialogInterface.OnCancelListener {
    final boolean finishOnCancel;
    final Activity activity;

    /**
     * @param finishOnCancel true, when activity should be finished after close dialog
     * @param activity Activity to be finished
     */
    FinishOnCancelListener(boolean finishOnCancel, Activity activity) {
        this.finishOnCancel = finishOnCancel;
        this.activity = activity;
    }

    /**
     * Finishes activity, when closing dialog
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Any exception, including one from a null activity, is swallowed so cancelling the dialog
        // never throws.
        try {
            if (finishOnCancel) {
                // Set before finish so the caller receives RESULT_FIRST_USER rather than a plain
                // cancel.
                activity.setResult(Activity.RESULT_FIRST_USER);
                activity.finish();
            }
        } catch (Exception e) {
            // ignored
        }
    }

}
