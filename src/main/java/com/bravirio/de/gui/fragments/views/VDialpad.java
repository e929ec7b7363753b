/*
 * A dialpad view that inflates its key layout and writes each key press into the number field at
 * the cursor. It also opens the call log, add-contact and messaging screens. Every text change
 * sends the whole input to the controller as a query and shows or hides the delete and add-contact
 * buttons. A dial tap starts a contact lookup on a thread pool; DialpadHandler gets the result and
 * gives the main activity a CallHelper. setController and setMainActivity must be called before
 * the text is edited or any button that uses them is tapped.
 */
package com.bravirio.de.gui.fragments.views;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.bravirio.de.callbacks.ListItem;
import com.bravirio.de.callbacks.Listable;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.gui.Main;
import com.bravirio.de.gui.dialogs.RegistrationDialog;
import com.bravirio.de.gui.fragments.DialpadFragment;
import com.bravirio.de.gui.fragments.activities.AddContact;
import com.bravirio.de.gui.fragments.activities.CallList;
import com.bravirio.de.gui.fragments.activities.MessageActivity;
import com.bravirio.de.gui.tasks.LoadContactTask;
import com.bravirio.de.model.Contact;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.CallHelper;
import com.bravirio.de.utils.NumberEditText;
import com.bravirio.de.utils.AppUtils;

import app.text.TextHelpers;

import java.lang.ref.WeakReference;

public class VDialpad extends RelativeLayout implements View.OnClickListener,
		View.OnLongClickListener, View.OnTouchListener, TextWatcher, ListItem {

	public ImageButton fabDial;
	private View rootView;
	public ImageButton fabSms;
	public NumberEditText numberField;
	public ImageView button1;
	public ImageView button2;
	public ImageView button3;
	public ImageView button4;
	public ImageView button5;
	public ImageView button6;
	public ImageView button7;
	public ImageView button8;
	public ImageView button9;
	public ImageView button0;
	public ImageView buttonStar;
	public ImageView buttonPound;
	public ImageView btnDelete;
	public ImageView buttonCallLog;
	private ImageView btnAddContact;
	/**
	 * Holds the constructor's context, already cast to Activity, and is used to start the call log
	 * and add-contact screens.
	 */
	private Context activity;
	/**
	 * Stays null until setMainActivity is called, and is used for the registration dialog, the SMS
	 * screen and the contact lookup.
	 */
	private Main mainActivity;
	/**
	 * Each dialpad gets its own handler, which is passed to LoadContactTask so the lookup result
	 * comes back here.
	 */
	DialpadHandler handler = new DialpadHandler(this);
	private Listable controller;
	/**
	 * While this is true, further dial taps start no new lookup.
	 */
	public boolean dialing = false;
	/**
	 * Saved at dial time, so the handler uses the number as it was when dial was tapped, even if
	 * the field changes later.
	 */
	private String dialedNumber;
	private static final String TAG = VDialpad.class.getSimpleName();

	public VDialpad(Context context, AttributeSet attrs) {

		super(context, attrs);

		// Throws ClassCastException if the view is inflated with a context that is not an
		// Activity.
		activity = (Activity) context;
		LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and attached by addView at the end of the constructor, full
		// width and wrap-content height.
		rootView = inf.inflate(R.layout.activity_dialpad, null);
		rootView.setVisibility(View.VISIBLE);

		//Number input field
		numberField = (NumberEditText) rootView.findViewById(R.id.number);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

		numberField.setTextIsSelectable(true);
		numberField.addTextChangedListener(this);
		numberField.addItem(this);
		numberField.requestFocus();

		//Add digit function click listeners
		button1 = (ImageView) rootView.findViewById(R.id.button1);
		button2 = (ImageView) rootView.findViewById(R.id.button2);
		button3 = (ImageView) rootView.findViewById(R.id.button3);
		button4 = (ImageView) rootView.findViewById(R.id.button4);
		button5 = (ImageView) rootView.findViewById(R.id.button5);
		button6 = (ImageView) rootView.findViewById(R.id.button6);
		button7 = (ImageView) rootView.findViewById(R.id.button7);
		button8 = (ImageView) rootView.findViewById(R.id.button8);
		button9 = (ImageView) rootView.findViewById(R.id.button9);
		button0 = (ImageView) rootView.findViewById(R.id.button0);
		buttonStar = (ImageView) rootView.findViewById(R.id.buttonStar);
		buttonPound = (ImageView) rootView.findViewById(R.id.buttonPound);
		btnDelete = (ImageView) rootView.findViewById(R.id.btnDelete);
		buttonCallLog = (ImageView) rootView.findViewById(R.id.buttonCallLog);
		btnAddContact = (ImageView) rootView.findViewById(R.id.btnAddContact);
		fabDial = (ImageButton) rootView.findViewById(R.id.fabDial);
		fabDial.setColorFilter(Color.WHITE);
		fabSms = (ImageButton) rootView.findViewById(R.id.fabSms);
		TableLayout dialpadView = (TableLayout) rootView.findViewById(R.id.tlDialpad);
		// One listener serves every key, and onClick picks the action from the view id.
		AppUtils.setClickListeners(this, button1, button2, button3, button4, button5, button6, button7,
				button8, button9, button0, buttonStar, buttonPound, btnDelete, buttonCallLog,
				btnAddContact, numberField, fabDial, fabSms);

		//Set long listeners
		for (View v: new View[]{button0, btnDelete}) if (v != null) {
			v.setOnLongClickListener(this);
		}
		numberField.addTextChangedListener(this);

		addView(rootView,
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Input a string into the number field at the current cursor position
	 * @param toInputString the string to input
	 */
	private void insertText(String toInputString) {
		// Splices the input in at the cursor. For example, text "123" with the cursor at 1 and
		// input "9" gives "1923" with the cursor moved to 2. The +1 on the cursor assumes a single
		// character, which is what every caller passes.
		int cursorPos = numberField.getSelectionStart();
		String numberFieldString = numberField.getText().toString();
		String numberFieldStringFinal = "";
		if (cursorPos < numberFieldString.length()) {
			numberFieldStringFinal = numberFieldString.substring(0, cursorPos) + toInputString
					+ numberFieldString.substring(cursorPos, numberFieldString.length());
		} else if (cursorPos == numberFieldString.length()) {
			// When the cursor is at the end, the input is appended instead of spliced.
			numberFieldStringFinal = TextHelpers.concatTwo(numberFieldString, toInputString);
		}
		numberField.setText(numberFieldStringFinal);
		numberField.setSelection(cursorPos + 1);
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs after every edit, including edits made by insertText and delete, so the
		// controller's query always matches the field.
		String input = numberField.getText().toString();
		((DialpadFragment) controller).setQuery(input);
		if (com.bravirio.de.utils.Helpers.isNotEmpty(numberField.getText())) {
			btnDelete.setVisibility(View.VISIBLE);
			btnAddContact.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE, not GONE, so the buttons keep their space and the layout does not shift
			// when the field empties.
			btnDelete.setVisibility(View.INVISIBLE);
			btnAddContact.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Any error shown on the field is cleared as soon as editing starts.
		numberField.setError(null);
	}

	/**
	 * Set a reference to the main activity
	 *
	 * @param mainActivity the main activity reference
	 */
	public void setMainActivity(Main mainActivity) {
		this.mainActivity = mainActivity;
	}

	public void setController(Listable controller) {
		this.controller = controller;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.button0: {
				insertText("0");
				break;
			}

			case R.id.button1: {
				insertText("1");
				break;
			}

			case R.id.button2: {
				insertText("2");
				break;
			}

			case R.id.button3: {
				insertText("3");
				break;
			}

			case R.id.button4: {
				insertText("4");
				break;
			}

			case R.id.button5: {
				insertText("5");
				break;
			}

			case R.id.button6: {
				insertText("6");
				break;
			}

			case R.id.button7: {
				insertText("7");
				break;
			}

			case R.id.button8: {
				insertText("8");
				break;
			}

			case R.id.button9: {
				insertText("9");
				break;
			}

			case R.id.buttonPound: {
				insertText("#");
				break;
			}

			case R.id.buttonStar: {
				insertText("*");
				break;
			}

			case R.id.number: {
				numberField.setError(null);
				break;
			}

			case R.id.buttonCallLog: {
				// Until registration is done, the registration dialog appears and break skips
				// opening the call list.
				if (AppPreferences.needsRegistration()) {
					RegistrationDialog dialog = new RegistrationDialog(mainActivity);
					dialog.build();
					dialog.show();
					break;
				}
				Intent callHistoryIntent = new Intent(activity, CallList.class);
				activity.startActivity(callHistoryIntent);
				break;
			}

			case R.id.btnDelete: {
				if (com.bravirio.de.utils.Helpers.isNotEmpty(numberField.getText())) {
					// Deletes the character before the cursor. For example, "1234" with the cursor
					// at 2 becomes "134" with the cursor at 1. With the cursor at 0, nothing is
					// removed.
					int cursorPos = numberField.getSelectionStart();
					if (cursorPos > 0) {
						String numberFieldString = numberField.getText().toString();
						String numberFieldStringFinal = "";
						if (cursorPos < numberFieldString.length()) {
							// With the cursor inside the text, the parts before and after the
							// removed character are joined.
							numberFieldStringFinal = numberFieldString.substring(0, cursorPos - 1)
									+ numberFieldString
									.substring(cursorPos, numberFieldString.length());
						} else if (cursorPos == numberFieldString.length()) {
							numberFieldStringFinal = numberFieldString
									.substring(0, cursorPos - 1);
						}
						numberField.setText(numberFieldStringFinal);
						numberField.setSelection(cursorPos - 1);
					}
				}
				break;
			}

			case R.id.btnAddContact: {
				Intent addNumberToContactsIntent = new Intent(activity, AddContact.class);
				// The current field text is passed to the add-contact screen under the
				// ADD_CONTACT_PHONE_NUMBER extra key.
				addNumberToContactsIntent.putExtra(IntentExtra
						.ADD_CONTACT_PHONE_NUMBER.toString(), numberField.getText().toString());
				activity.startActivity(addNumberToContactsIntent);
				break;
			}

			case R.id.fabSms: {
				Intent sms = new Intent(mainActivity, MessageActivity.class);
				mainActivity.startActivity(sms);
				break;
			}

			case R.id.fabDial: {
				// Registration is checked first, so an unregistered user gets the dialog and no
				// lookup.
				if (AppPreferences.needsRegistration()) {
					RegistrationDialog dialog = new RegistrationDialog(mainActivity);
					dialog.build();
					dialog.show();
				} else if (!dialing) {
					CharSequence number = numberField.getText();
					if (com.bravirio.de.utils.Helpers.isNotEmpty(number)) {
						// The flag is set before the async task starts, so a quick second tap does
						// not start a second lookup.
						dialing = true;
						dialedNumber = number.toString();
						// THREAD_POOL_EXECUTOR lets this lookup run alongside other AsyncTasks
						// instead of waiting in the serial queue.
						new LoadContactTask(mainActivity, dialedNumber, handler).executeOnExecutor
								(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
				// The white tint is reapplied on every dial tap, whichever branch ran.
				fabDial.setColorFilter(Color.WHITE);
				break;
			}

			default:
				break;
		}
	}

	@Override
	public boolean onLongClick(View v) {

		switch (v.getId()) {

			case R.id.button0: {
				// A long press on 0 enters "+" instead of a digit.
				insertText("+");
				break;
			}

			case R.id.btnDelete: {
				// A long press on delete clears the whole field and puts the cursor at the start.
				numberField.setText("");
				numberField.setSelection(0);
				break;
			}

			default:
				break;
		}


		// Returning true consumes the long press for every view.
		return true;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return true;
	}


	public static class DialpadHandler extends Handler {

		WeakReference<VDialpad> dialpadRef;

		DialpadHandler(VDialpad reference) {
			// Holds the dialpad only weakly, so messages still queued do not keep the view alive.
			dialpadRef = new WeakReference<>(reference);
		}

		@Override
		public void handleMessage(Message msg) {
			VDialpad dialpad = this.dialpadRef.get();
			// Ignores negative codes and messages that arrive after the dialpad has been
			// collected.
			if (com.bravirio.de.utils.Helpers.isNonNegative(msg.what) && dialpad != null) {
				EventCode code = EventCode.fromCode(msg.what);
				String logMessage = "HANDLER MESSAGE RECEIVED: " + code;
				// the contact lookup for the dialed number finished
				if (code.ordinal() == 40) {
					// For this event, msg.obj carries the Contact found for the number.
					Contact contact = (Contact) msg.obj;
					// Uses the contact's sort name when it has one, and the dialed number
					// otherwise, as the query passed to CallHelper.
					String query =
							com.bravirio.de.utils.Helpers.isNotEmpty(contact.sortName)
							? contact.sortName
							: dialpad.dialedNumber;
					if (dialpad.activity != null) {
						// The CallHelper is built with the query, the saved number and false, then
						// handed to the main activity through setPermissionHandler.
						dialpad.mainActivity.setPermissionHandler(new CallHelper
								(dialpad.mainActivity, query, dialpad.dialedNumber, false));
					}
				}
			}
		}
	}
}
