/*
 * Handles the Graph API reply that follows a Facebook login and decides the next registration
 * step. It stores the reply's "id" in RegistrationState.lastDialCode and the login's access token
 * in savedDialCode, and shows an error if either is empty. When the reply carries an e-mail and
 * the number state is VALIDATED_VALID_NOT_USED, it may stop to show FacebookEmailDialog with that
 * e-mail. Otherwise it hands over to RegistrationFragment.decideFacebookFlow. Any exception
 * re-enables the form buttons and shows the same error as a missing id or token.
 */
package com.bravirio.de.gui.fragments;

import com.bravirio.de.utils.Helpers;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.bravirio.de.gui.dialogs.ErrorDialog;
import com.bravirio.de.gui.dialogs.FacebookEmailDialog;
import com.bravirio.de.gui.fragments.views.RegistrationFormView;
import com.bravirio.de.sip.R;

import org.json.JSONObject;

class FacebookLoginCallback implements GraphRequest.GraphJSONObjectCallback {

	private final LoginResult loginResult;
	private final RegistrationFragment.RegistrationListener parent;

	FacebookLoginCallback(RegistrationFragment.RegistrationListener parent, LoginResult loginResult) {
		this.parent = parent;
		this.loginResult = loginResult;
	}

	@Override
	public void onCompleted(JSONObject object, GraphResponse response) {
		try {
			RegistrationFormView.RegistrationState.lastDialCode = object.optString("id");
			RegistrationFormView.RegistrationState.savedDialCode = loginResult.getAccessToken().getToken();

			// Both values are needed for the Facebook flow, so an empty one re-enables the
			// buttons, shows registration_error_30 and stops here.
			if (Helpers.isEmpty(RegistrationFormView.RegistrationState.lastDialCode) || Helpers.isEmpty(RegistrationFormView.RegistrationState.savedDialCode)) {

				parent.fragment.views.setButtonsEnabled(true);
				ErrorDialog dialog = new ErrorDialog(parent.fragment.activity, R.string.registration_error_30);
				dialog.buildDialog();
				dialog.show();
				return;
			}
			// When the reply has no "email" field, or the number is in any other validation state,
			// control skips the dialog and goes straight to decideFacebookFlow.
			if (object.has("email")
					&& RegistrationFormView.RegistrationState.numberState == RegistrationFormView.RegistrationState.ValidationState.VALIDATED_VALID_NOT_USED) {

				// In the test below && binds tighter than ||. It reads: the form e-mail is empty,
				// OR (the Facebook e-mail is non-empty AND (the account list is non-empty and
				// lacks it, OR it differs from the form e-mail ignoring case)).
				RegistrationFormView.RegistrationState.savedNumber = object.getString("email");

				// Ask for the e-mail when the form has none or the Facebook one differs
				if (Helpers.isEmpty(parent.fragment.views.getEmail())
						|| Helpers.isNotEmpty(RegistrationFormView.RegistrationState.savedNumber)
						&& (Helpers.isNotEmptyList(RegistrationFormView.RegistrationState.accountList)
								&& !RegistrationFormView.RegistrationState.accountList.contains(RegistrationFormView.RegistrationState.savedNumber)
								|| !RegistrationFormView.RegistrationState.savedNumber.equalsIgnoreCase(parent.fragment.views.getEmail()))) {

					// The flag is set before the dialog opens, and the dialog gets the fragment's
					// handler, so this callback ends without calling decideFacebookFlow.
					parent.fragment.pendingFlow = true;

					FacebookEmailDialog dialog = new FacebookEmailDialog(parent.fragment.activity, parent.fragment.handler,
							RegistrationFormView.RegistrationState.savedNumber);
					dialog.build();
					dialog.show();
					return;
				}
			}
			RegistrationFragment.decideFacebookFlow(parent.fragment);

		} catch (Exception e) {
			// A null reply object or a failing getString lands here, and the user sees
			// registration_error_30.
			e.printStackTrace();
			parent.fragment.views.setButtonsEnabled(true);
			ErrorDialog dialog = new ErrorDialog(parent.fragment.activity, R.string.registration_error_30);
			dialog.buildDialog();
			dialog.show();
		}
	}
}
