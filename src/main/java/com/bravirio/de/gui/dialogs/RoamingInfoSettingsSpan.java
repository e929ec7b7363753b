/*
 * Clickable text span for RoamingInfoDialog: a tap opens the Settings activity through the
 * dialog's activity and then cancels the dialog.
 */
package com.bravirio.de.gui.dialogs;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.bravirio.de.gui.fragments.activities.Settings;

class RoamingInfoSettingsSpan extends ClickableSpan {
    final RoamingInfoDialog owner;

    RoamingInfoSettingsSpan(RoamingInfoDialog owner) {
        this.owner = owner;
    }

    public void onClick(View view) {
        // The intent is started from the activity, so no new-task flag is needed even though it is
        // built with the application context.
        this.owner.activity.startActivity(new Intent(this.owner.context, Settings.class));
        this.owner.cancel();
    }
}
