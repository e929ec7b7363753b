/*
 * Clickable text span for RoamingCheckDialog that opens Settings and then cancels the dialog.
 */
package com.bravirio.de.gui.dialogs;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.bravirio.de.gui.fragments.activities.Settings;

class RoamingSettingsSpan extends ClickableSpan {
    final RoamingCheckDialog owner;

    RoamingSettingsSpan(RoamingCheckDialog owner) {
        this.owner = owner;
    }

    public void onClick(View view) {
        this.owner.activity.startActivity(new Intent(this.owner.context, Settings.class));
        // Cancelling runs the dialog's onCancel, which saves the checkbox and may finish the
        // activity after Settings was started.
        this.owner.cancel();
    }
}
