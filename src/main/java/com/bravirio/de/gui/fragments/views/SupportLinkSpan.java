/*
 * Clickable span that setLinkedText places over support anchors. A tap closes the help overlay and
 * starts SupportAccountLocked. The intent extras name the registration flow as the source and
 * carry the form's normalized number, email and debug info. They also carry the local IP address
 * from AppUtils.
 */
package com.bravirio.de.gui.fragments.views;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.bravirio.de.core.FeedbackReason;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.gui.fragments.activities.SupportAccountLocked;
import com.bravirio.de.utils.AppUtils;

class SupportLinkSpan extends ClickableSpan {
    final AnimatedMenuItem owner;

    SupportLinkSpan(AnimatedMenuItem owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.hideHelp();
        // Unlike the password recovery span, there is no network check here, and the intent is
        // built from the application context.
        Intent supportIntent = new Intent(owner.activity.getApplicationContext(),
                SupportAccountLocked.class);
        // Every extra key is the toString of an IntentExtra constant, so the receiving screen must
        // read it by the same string.
        supportIntent.putExtra(
                IntentExtra.SUPPORT_OPENED_FROM
                        .toString(),
                FeedbackReason.REGISTRATION
                        .toString());
        supportIntent
                .putExtra(
                        IntentExtra.SUPPORT_CLI
                                .toString(),
                        owner.fragment.views.getNormalizedNumber());
        supportIntent
                .putExtra(
                        IntentExtra.SUPPORT_EMAIL
                                .toString(),
                        owner.fragment.views.getEmail());
        supportIntent
                .putExtra(
                        IntentExtra.ERROR_TEXT
                                .toString(),
                        owner.fragment.views.getDebugInfo());
        supportIntent.putExtra(
                IntentExtra.ERROR_IP_ADDRESS
                        .toString(), AppUtils.getLocalIpAddress());
        owner.activity.startActivity(supportIntent);

    }
}
