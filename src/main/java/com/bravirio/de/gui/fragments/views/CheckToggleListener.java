/*
 * Click listener that flips the newsletter checkbox of the RegistrationFormView it holds, swapping
 * the check-mark drawable together with the checked state so the icon matches the state.
 */
package com.bravirio.de.gui.fragments.views;

import android.view.View;

import com.bravirio.de.sip.R;

class CheckToggleListener implements View.OnClickListener{


    final RegistrationFormView holder;

    CheckToggleListener(RegistrationFormView holder){
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The current state is read before anything changes, so each click inverts it exactly
        // once.
        if(holder.newsletterCheckbox.isChecked()){
            holder.newsletterCheckbox.setCheckMarkDrawable(R.drawable.checkmark_off_clickable);
            holder.newsletterCheckbox.setChecked(false);
        } else {
            holder.newsletterCheckbox.setCheckMarkDrawable(R.drawable.checkmark_clickable);
            holder.newsletterCheckbox.setChecked(true);
        }
    }
}
