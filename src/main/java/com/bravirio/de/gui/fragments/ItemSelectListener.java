package com.bravirio.de.gui.fragments;

import android.view.View;
import android.widget.AdapterView;

import com.bravirio.billing.ContactRegistry;
import com.bravirio.billing.PurchaseHistory;
import com.bravirio.de.model.PhoneNumber;

import static com.bravirio.de.utils.Helpers.isNotEmpty;

/**
 * Selects a suggested contact as the message recipient.
 */
class ItemSelectListener implements AdapterView.OnItemClickListener {
	final MessageDetailFragment parent;
	ItemSelectListener(MessageDetailFragment input1) {
		parent = input1;
	}
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {

		PhoneNumber phone = parent.contactsAdapter.getItem(position);

		if (phone != null && phone.rawNumber != null) {

			// The recipient and contact are set for any row with a raw number, even when isNotEmpty
			// rejects the normalised number.
			parent.toContacts.setText(phone.rawNumber);
			parent.setContact(phone);

			// The history and contact info are loaded only for a number that isNotEmpty accepts.
			if (isNotEmpty(phone.number)) {
				parent.contact = phone;
				parent.messageAdapter.setItems(PurchaseHistory.getInstance()
						.getEntries(phone.number));

				parent.selectedContactInfo = ContactRegistry.getInstance()
						.findContactByNumber(phone.number);
				parent.messageAdapter
						.setDetailContact(parent.selectedContactInfo);
				parent.messageAdapter.notifyDataSetChanged();

				// The send button is refreshed only when the chat field has text.
				if (parent.chatText.getText() != null) {
					parent.updateSendButton();
				}
			}
		}

	}
}
