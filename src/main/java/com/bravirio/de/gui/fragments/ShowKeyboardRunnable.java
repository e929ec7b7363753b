/*
 * Shows the soft keyboard for the given EditText through the input method service, obtained from
 * MessageDetailFragment's application context with SHOW_FORCED; as a Runnable it can be posted to
 * run later.
 */
package com.bravirio.de.gui.fragments;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class ShowKeyboardRunnable implements Runnable {
	final MessageDetailFragment parent;
	final EditText searchField;
	ShowKeyboardRunnable(MessageDetailFragment input1,EditText input2)	{
		parent = input1;
		searchField = input2;
		}
	@Override
	public void run() {
		InputMethodManager imm = (InputMethodManager) parent.appContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchField, InputMethodManager.SHOW_FORCED);
	}
}
