/*
 * Clickable span that setLinkedText places over request-login-data anchors. A tap closes the help
 * overlay. If the AppUtils network check passes, it then opens PasswordRecoveryRegistration with
 * the form's email as an extra.
 */
package com.bravirio.de.gui.fragments.views;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.gui.fragments.activities.PasswordRecoveryRegistration;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;

class PasswordRecoverySpan extends ClickableSpan {
    final AnimatedMenuItem owner;

    PasswordRecoverySpan(AnimatedMenuItem owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        this.owner.hideHelp();
        // When the check fails nothing is opened, though the overlay is already closing.
        if (AppUtils.checkNetworkConnected(owner.activity,
                R.string.network_message)) {
            Intent intent = new Intent(this.owner.activity,
                    PasswordRecoveryRegistration.class);
            intent.putExtra(IntentExtra.PASSWORD_RECOVERY_EMAIL
                    .toString(), owner.fragment.views.getEmail());

            owner.activity.startActivity(intent);
        }
    }
}
