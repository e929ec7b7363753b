/*
 * Shows the roaming message as a one-button notice without a checkbox, with its links turned into
 * spans that open Settings. build() formats the text with both LinkTarget names. It replaces each
 * URLSpan whose URL contains one of them with a RoamingInfoSettingsSpan over the same range and
 * flags, then builds the layout. Any click on a wired view cancels the dialog.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.sip.R;

public class RoamingInfoDialog extends MaterialDialog implements View.OnClickListener {
    /**
     * Package-visible so RoamingInfoSettingsSpan can reach the activity and context.
     */
    final Activity activity;
    final Context context;

    public enum LinkTarget {
        TOOVOIP_MARKET,
        SETTINGS
    }

    public RoamingInfoDialog(Activity activity) {
        super(activity, R.style.NewDialog);
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    /**
     * Only one button is wired, so every click cancels.
     */
    public void onClick(View view) {
        cancel();
    }

    public Dialog build() {
        LinkTarget toovoipMarket = LinkTarget.TOOVOIP_MARKET;
        LinkTarget settings = LinkTarget.SETTINGS;
        configure(null, true, true);
        Context appContext = this.context;
        // The enum names fill the format placeholders and are matched again in the link URLs
        // below.
        Spanned htmlString = Html.fromHtml(String.format(appContext.getResources().getString(R.string.roaming_message), new Object[]{toovoipMarket.toString(), settings.toString()}));
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(htmlString);
        URLSpan[] urls = strBuilder.getSpans(0, htmlString.length(), URLSpan.class);
        int i = 0;
        // replace the link placeholders in the message with in-app click handlers
        while (i < urls.length) {
            URLSpan span = urls[i];
            // Links with an empty URL keep their default behavior.
            if (com.bravirio.de.utils.Helpers.isNotEmpty(span.getURL())) {
                // Both branches create the same span, so a URL containing either name leads to
                // Settings.
                if (span.getURL().contains(toovoipMarket.toString())) {
                    int start = strBuilder.getSpanStart(span);
                    int end = strBuilder.getSpanEnd(span);
                    int flags = strBuilder.getSpanFlags(span);
                    ClickableSpan clickable = new RoamingInfoSettingsSpan(this);
                    // The span keeps the original start, end and flags. The URLSpan is removed
                    // next so only the in-app handler reacts to a tap.
                    strBuilder.setSpan(clickable, start, end, flags);
                    strBuilder.removeSpan(span);
                } else if (span.getURL().contains(settings.toString())) {
                    int start2 = strBuilder.getSpanStart(span);
                    int end2 = strBuilder.getSpanEnd(span);
                    int flags2 = strBuilder.getSpanFlags(span);
                    ClickableSpan clickable2 = new RoamingInfoSettingsSpan(this);
                    strBuilder.setSpan(clickable2, start2, end2, flags2);
                    strBuilder.removeSpan(span);
                }
            }
            i++;
        }
        buildOneButtonLinkDialog(this.context, R.string.roaming_btn_ok, strBuilder, false, this);
        return this;
    }
}
