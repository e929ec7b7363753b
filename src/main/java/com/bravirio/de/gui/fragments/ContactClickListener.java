/*
 * Handles a contact being chosen in the dialpad's contact list. It opens that contact in the
 * owning DialpadFragment's overlay header, but only when the contact has a sort name and at least
 * one phone. It reads the fragment's dialpadAdapter and overlayView directly, so it must not fire
 * before the fragment's onCreateView has set them.
 */
package com.bravirio.de.gui.fragments;

import com.bravirio.de.callbacks.ItemSelectionListener;
import com.bravirio.de.model.Contact;
import com.bravirio.de.utils.MaterialColors;

class ContactClickListener implements ItemSelectionListener {

    final DialpadFragment dialpadFragment;

    ContactClickListener(DialpadFragment paramDialpadFragment) {
        dialpadFragment = paramDialpadFragment;
    }

    @Override
    public void onItemSelected(Contact contact, int n) {
        if (contact != null && com.bravirio.de.utils.Helpers.isNotEmpty(contact.sortName)
                && com.bravirio.de.utils.Helpers.isNotEmptyList(contact.phones)) {
            dialpadFragment.overlayView.setHeaderState(true);
            // The tint comes from the adapter's placeholder color at the same position n, taken at
            // shade 500, so the header matches the row's placeholder.
            int shadeColor = MaterialColors.getShadeColor(dialpadFragment.dialpadAdapter.getPlaceholderColor(n), 500);
            dialpadFragment.overlayView.bindContact(contact, shadeColor);
        }
    }
}
