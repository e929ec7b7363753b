/*
 * Warns about roaming with an HTML message whose links are replaced by in-app spans that open
 * Settings, and may show a checkbox whose state is kept in preferences. build() formats the
 * message with both LinkTarget names and swaps each matching URLSpan for a RoamingSettingsSpan. It
 * then builds the layout and restores the checkbox from "DIALOG_ROAMING_CHECKED". Both buttons and
 * the link spans end in cancel(), so they reach onCancel. That saves the checkbox, dismisses, and
 * finishes the activity when finishOnCancel is set. The negative button first passes target to
 * AppUtils.makeCall.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;

public class RoamingCheckDialog extends MaterialDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * Package-visible so RoamingSettingsSpan can start Settings from the activity and cancel this
     * dialog.
     */
    final Activity activity;
    final Context context;
    private final boolean checkable;
    private final boolean finishOnCancel;
    private final SharedPreferences preferences;
    /**
     * Used only by the negative button, as the argument to AppUtils.makeCall.
     */
    private final String target;

    public enum LinkTarget {
        TOOVOIP_MARKET,
        SETTINGS
    }

    public RoamingCheckDialog(Activity activity, String target, boolean checkable, boolean finishOnCancel) {
        super(activity, R.style.NewDialog);
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.target = target;
        this.checkable = checkable;
        this.finishOnCancel = finishOnCancel;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * Back, an outside touch and every cancel() call end here, so the checkbox state is saved on
     * each of these closes.
     */
    public void onCancel(DialogInterface dialog) {
        this.preferences.edit().putBoolean("DIALOG_ROAMING_CHECKED", isCheckBoxChecked()).commit();
        dismiss();
        if (this.finishOnCancel) {
            this.activity.finish();
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btNOk:
                // makeCall runs before the dialog closes; cancel() then saves the checkbox and may
                // finish the activity.
                AppUtils.makeCall(this.context, this.target);
                cancel();
                return;
            case R.id.btOk:
                cancel();
                return;
            default:
                return;
        }
    }

    public Dialog build() {
        LinkTarget toovoipMarket = LinkTarget.TOOVOIP_MARKET;
        LinkTarget settings = LinkTarget.SETTINGS;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(this);
        // The two enum names fill the string's format placeholders; the loop below finds them
        // again inside the link URLs.
        Spanned htmlString = Html.fromHtml(String.format(this.context.getResources().getString(R.string.roaming_message), new Object[]{toovoipMarket.toString(), settings.toString()}));
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(htmlString);
        URLSpan[] urls = strBuilder.getSpans(0, htmlString.length(), URLSpan.class);
        int i = 0;
        // replace the link placeholders in the message with in-app click handlers
        while (i < urls.length) {
            URLSpan span = urls[i];
            // Spans with an empty URL are left as they are.
            if (com.bravirio.de.utils.Helpers.isNotEmpty(span.getURL())) {
                // Matching uses contains, so the name may sit anywhere in the URL. Both branches
                // install the same RoamingSettingsSpan, so either link opens Settings.
                if (span.getURL().contains(toovoipMarket.toString())) {
                    int start = strBuilder.getSpanStart(span);
                    int end = strBuilder.getSpanEnd(span);
                    int flags = strBuilder.getSpanFlags(span);
                    ClickableSpan clickable = new RoamingSettingsSpan(this);
                    // The new span reuses the old range and flags, e.g. a link over characters 10
                    // to 18 stays clickable over exactly 10 to 18. Removing the URLSpan afterwards
                    // leaves only the in-app handler on that text.
                    strBuilder.setSpan(clickable, start, end, flags);
                    strBuilder.removeSpan(span);
                } else if (span.getURL().contains(settings.toString())) {
                    int start2 = strBuilder.getSpanStart(span);
                    int end2 = strBuilder.getSpanEnd(span);
                    int flags2 = strBuilder.getSpanFlags(span);
                    ClickableSpan clickable2 = new RoamingSettingsSpan(this);
                    strBuilder.setSpan(clickable2, start2, end2, flags2);
                    strBuilder.removeSpan(span);
                }
            }
            i++;
        }
        buildLinkDialog(this.context, R.string.roaming_btn_ok, R.string.roaming_btn_nok, strBuilder, this.checkable, this);
        // Must come after buildLinkDialog, which creates the checkbox. The default false leaves it
        // unchecked until a value has been saved.
        setCheckBoxChecked(this.preferences.getBoolean("DIALOG_ROAMING_CHECKED", false));
        return this;
    }
}
