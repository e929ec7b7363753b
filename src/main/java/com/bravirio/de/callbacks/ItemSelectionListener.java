/*
 * Single-method listener handed a Contact together with an int count.
 */
package com.bravirio.de.callbacks;

import com.bravirio.de.model.Contact;

public interface ItemSelectionListener {
	public void onItemSelected(Contact contact, int availableCount);
}
