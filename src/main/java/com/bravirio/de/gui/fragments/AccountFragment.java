/*
 * Shows and edits account settings: the billing view, email address, password, caller number with
 * SMS code verification, and the auto top-up switch. onClick validates input and starts a
 * background task on the thread pool, always passing the shared AccountHandler. Each task reports
 * back through a Message whose what value maps to an EventCode, and handleMessage updates the
 * views in FragmentViewHolder and the stored preferences. A number change runs as a chain:
 * availability check, then the verify dialog or an account data reload, then adding the number,
 * then a SIP credentials fetch that restarts SipService. The handler holds the fragment through a
 * weak reference and ignores messages once the fragment or its activity is gone.
 */
package com.bravirio.de.gui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bravirio.de.utils.Helpers;
import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;
import com.bravirio.de.api.request.AccountAvailabilityBuilder;
import com.bravirio.de.api.request.AddPhoneNumberBuilder;
import com.bravirio.de.api.request.ChangeEmailBuilder;
import com.bravirio.de.api.request.ChangePasswordBuilder;
import com.bravirio.de.api.request.GetAccountDataRequest;
import com.bravirio.de.api.request.GetAutotopupStatusRequest;
import com.bravirio.de.api.request.GetSipCredentialsRequest;
import com.bravirio.de.api.request.UpdateAutotopupStatusBuilder;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.FeedbackReason;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.core.LoginType;
import com.bravirio.de.errors.ApiException;
import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.dialogs.ErrorDialog;
import com.bravirio.de.gui.dialogs.SupportDialog;
import com.bravirio.de.gui.dialogs.VerifyNumberDialog;
import com.bravirio.de.gui.fragments.activities.PasswordRecovery;
import com.bravirio.de.gui.fragments.views.FragmentViewHolder;
import com.bravirio.de.json.entities.AccountAvailable;
import com.bravirio.de.json.entities.GetAccountData;
import com.bravirio.de.json.entities.GetAutotopupStatus;
import com.bravirio.de.json.entities.PhoneNumberEntry;
import com.bravirio.de.services.SipService;
import com.bravirio.de.sip.R;
import com.bravirio.de.tasks2.AccountAvailabilityTask;
import com.bravirio.de.tasks2.AccountDataTask;
import com.bravirio.de.tasks2.AutotopupStatusTask;
import com.bravirio.de.tasks2.ChangeEmailTask;
import com.bravirio.de.tasks2.ChangePasswordTask;
import com.bravirio.de.tasks2.CliAddTask;
import com.bravirio.de.tasks2.SipCredentialsTask;
import com.bravirio.de.tasks2.UpdateAutotopupTask;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.PhoneNumberUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Fragment to edit account details.
 */
public class AccountFragment extends Fragment implements View.OnClickListener {

	public final static String TAG = AccountFragment.class.getName();
	/**
	 * Host activity, cast to BaseActivity in onCreate. onClick and onCreateView use it directly,
	 * and tasks receive its application context; handleMessage treats a null value as a reason to
	 * drop the message.
	 */
	private BaseActivity activity;
    private View rootView;

	/**
	 * Created in onCreateView. onClick, smsReceiver and handleMessage all reach the views through
	 * it.
	 */
	public FragmentViewHolder ui;
	/**
	 * Null until GET_AUTOTOPUP_STATUS_OK delivers a status. Replaced after each successful
	 * update.
	 */
	private GetAutotopupStatus autotopupStatus = null;
	/**
	 * Set true when an update task starts, and cleared by both UPDATE_AUTOTOPUP_STATUS results.
	 * While it is true, further taps on the auto top-up textbox start no second update.
	 */
	private boolean autotopupInProgress = false;

	/**
	 * Registered only by the SEND_SMS_OK message and unregistered in onDestroy. When an incoming
	 * SMS contains the code stored for the current country code, it fills the four code fields and
	 * presses the verify button. The code needs at least four characters. With a shorter one,
	 * charAt throws, the empty catch swallows it, and nothing is filled.
	 */
	final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
					Bundle bundle = intent.getExtras();
					SmsMessage[] msgs = null;
					// The expected code is looked up by the country code digits the UI shows when
					// the SMS arrives, not when the SMS was requested. If the user has since
					// changed the country code, a different code or none is found.
					String verificationNumber = AppPreferences.getValidationNumbers().get(ui.getCountryCodeDigits());
					if(bundle != null && Helpers.isNotEmpty(verificationNumber)) {
						// The pdus extra holds one raw PDU per SMS part, and each is turned into
						// an SmsMessage before its body is searched.
						Object[] pdus = (Object[]) bundle.get("pdus");
						msgs = new SmsMessage[pdus.length];
						for (int i=0; i<pdus.length; i++){
							msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
						}
						// Parts are checked one at a time, and the first body that contains the
						// code triggers the fill. The return makes sure verify is pressed at most
						// once per broadcast.
						for (SmsMessage smsMessage : msgs) {
							if (Helpers.isNotEmpty(smsMessage.getMessageBody())
									&& smsMessage.getMessageBody().contains(verificationNumber)) {
								ui.cliCodeDigit1.setText(String.valueOf(verificationNumber.charAt(0)));
								ui.cliCodeDigit2.setText(String.valueOf(verificationNumber.charAt(1)));
								ui.cliCodeDigit3.setText(String.valueOf(verificationNumber.charAt(2)));
								ui.cliCodeDigit4.setText(String.valueOf(verificationNumber.charAt(3)));
								// performClick runs the btCliVerify branch of onClick, so the
								// fields must be filled before this call.
								ui.cliVerifyButton.performClick();
								return;
							}
						}
					}
				}
			}catch(Exception e){
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View v) {
		// The soft keyboard is hidden before every click, whatever the view.
		if(activity.getCurrentFocus() != null) {
			AppUtils.hideKeyboard(activity.getApplication(), activity.getCurrentFocus());
		}
		switch (v.getId()) {
		case R.id.rlBilling:
			ui.showContainerForId(R.id.llBillingContainer);

			break;
		case R.id.rlEmail:
			ui.showContainerForId(R.id.rlEmailContainer);

			break;
		case R.id.rlPassword:
			ui.showContainerForId(R.id.llPasswordContainer);

			break;
		case R.id.rlCli:
			// When the number is valid and at least three validation codes are stored for the
			// current country code, the code entry screen opens directly instead of the number
			// entry screen. For example, three stored codes for "49" skip straight to
			// verification.
			if (ui.validateNumber()) {
				if (AppPreferences.getValidationNumberMap().containsKey(ui.getCountryCodeDigits()) &&
						AppPreferences.getValidationNumberMap().get(ui.getCountryCodeDigits()).size() >= 3) {
					ui.showContainerForId(R.id.llCliVerifyContainer);
					break;
				}
			}
			ui.showContainerForId(R.id.rlCliContainer);

			break;
		case R.id.ivCliEdit:
			// Leaves the verify screen so that the number can be edited again.
			ui.hideCliVerifyContainer(R.id.llCliVerifyContainer);

			break;
		case R.id.btCli:
			// With &&, validateNumber runs only when the network check passes, so no number error
			// is shown while offline.
			if (AppUtils.checkNetworkConnected(activity, R.string.network_message) && ui.validateNumber()) {
				if (AppPreferences.getValidationNumberMap().containsKey(ui.getCountryCodeDigits()) &&
						AppPreferences.getValidationNumberMap().get(ui.getCountryCodeDigits()).size() >= 3) {
					ui.showContainerForId(R.id.llCliVerifyContainer);
					break;
				}
				else {
					// The buttons stay disabled until handleMessage re-enables them on the task's
					// result message.
					ui.setButtonsEnabled(false);
					// The full number is checked as a phone login. The answer arrives as
					// ACCOUNT_AVAILABLE_CHECK_OK or _NOK.
					AccountAvailabilityTask avc = new AccountAvailabilityTask(activity.getApplicationContext(), handler, new AccountAvailabilityBuilder(LoginType.phone, ui.getFullNumber()));
					avc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}

			break;
		case R.id.tvPasswordRecovery:
			if (AppUtils.checkNetworkConnected(activity, R.string.network_message)){
				Intent intent = new Intent(activity, PasswordRecovery.class);
				// The stored account email is passed as an extra to the recovery screen.
				intent.putExtra(IntentExtra.PASSWORD_RECOVERY_EMAIL.toString(), AppPreferences.getEmail());
				activity.startActivity(intent);
			}

			break;
		case R.id.ivPasswordShow:
			// The cursor positions are saved before the input types change and restored below, so
			// each field keeps its caret where it was.
			final int oldPosition = ui.oldPassword.getCursorPosition();
			final int newPosition = ui.newPassword.getCursorPosition();
			final int confirmPosition = ui.confirmPassword.getCursorPosition();
			// The tag records the current state. "show" means the passwords are visible, so a tap
			// masks them and sets "hide"; any other tag unmasks them and sets "show".
			if(ui.passwordShowIcon.getTag().equals("show")) {
				ui.passwordShowIcon.setTag("hide");
				ui.passwordShowIcon.setImageResource(R.drawable.eye_open_48);
				ui.oldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				ui.newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				ui.confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else {
				ui.passwordShowIcon.setTag("show");
				ui.passwordShowIcon.setImageResource(R.drawable.eye_48);
				ui.oldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				ui.newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				ui.confirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			ui.oldPassword.setSelection(oldPosition);
			ui.newPassword.setSelection(newPosition);
			ui.confirmPassword.setSelection(confirmPosition);

			break;
		case R.id.btEmail:
			if (AppUtils.checkNetworkConnected(activity, R.string.network_message) && ui.validateEmail()) {
				ui.setButtonsEnabled(false);
				ui.waitContainer.setVisibility(View.VISIBLE);
				// Sends the typed email address. The result comes back as
				// CHANGE_EMAIL_ADDRESS_REQUEST_OK or _NOK.
				ChangeEmailTask cemt = new ChangeEmailTask(activity.getApplicationContext(), handler,
						new ChangeEmailBuilder(activity.getApplicationContext(), ui.emailInput.getText().toString()));
				cemt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			break;
		case R.id.btPassword:
			if (AppUtils.checkNetworkConnected(activity, R.string.network_message) && ui.validatePasswords()) {
				ui.waitContainer.setVisibility(View.VISIBLE);
				ui.setButtonsEnabled(false);
				// Only the confirmation field's text is sent as the new password; the old password
				// field is not part of this request.
				ChangePasswordTask cpt = new ChangePasswordTask(activity.getApplicationContext(), handler,
						new ChangePasswordBuilder(activity.getApplicationContext(), ui.confirmPassword.getText().toString()));
				cpt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			break;
		case R.id.btCliVerify:
			// Adds the number marked as validated. The result arrives as CLI_ADD_OK or
			// CLI_ADD_NOK.
			if (Helpers.isNotEmpty(ui.getCliCode()) && ui.validateCliCode()) {
				ui.setButtonsEnabled(false);
				ui.waitContainer.setVisibility(View.VISIBLE);
				AddPhoneNumberBuilder apnb = new AddPhoneNumberBuilder(activity.getApplicationContext());
				apnb.number = ui.getFullNumber();
				apnb.validated = true;
				CliAddTask cvc = new CliAddTask(activity.getApplicationContext(), handler, apnb);
				cvc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				// On a missing or invalid code, the stored codes are wiped once the check counter
				// reaches 15, and the counter is reset. For example, a count of 15 clears the map
				// and sets 0. This branch never increments the counter.
				if (AppPreferences.getValidationCheckCount() >= 15) {
					AppPreferences.clearValidationNumberMap(activity.getApplicationContext());
					AppPreferences.setValidationCheckCount(activity.getApplicationContext(), 0);
				}
			}

			break;
		case R.id.rlAutotopupTextbox:
			// The same condition that makes the container visible in GET_AUTOTOPUP_STATUS_OK. A
			// tap before the status loads, or while an update is running, does nothing.
			if (autotopupStatus != null
					&& !autotopupInProgress
					&& autotopupStatus.getPaymentMethod() != null
					&& autotopupStatus.getPaymentMethod().getId() > 0) {
				autotopupInProgress = true;
				ui.waitContainer.setVisibility(View.VISIBLE);
				// The builder carries the current status. The new status returns in the builder
				// through UPDATE_AUTOTOPUP_STATUS_OK.
				UpdateAutotopupTask uat = new UpdateAutotopupTask(handler,
						new UpdateAutotopupStatusBuilder(activity.getApplicationContext(), autotopupStatus),
						activity.getApplicationContext());
				uat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
		default:
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must come first: onCreateView, onClick and the task below all read activity. The cast
        // throws if the host is not a BaseActivity.
        activity = (BaseActivity) this.getActivity();
        // The returned preferences are discarded.
        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());

		// The result arrives as GET_AUTOTOPUP_STATUS_OK or _NOK and decides whether the
		// autotopup container is shown.
		AutotopupStatusTask ast = new AutotopupStatusTask(handler,
				new GetAutotopupStatusRequest(activity.getApplicationContext()),
				activity.getApplicationContext());
		ast.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container.
		rootView = inflater.inflate(R.layout.activity_account, container, false);
		ActivityUtils.setupToolbar(activity, R.string.ab_account, rootView, null);
		// Passing this as the listener sends the holder's clicks to onClick.
		ui = new FragmentViewHolder(rootView, activity, this);
		return this.rootView;
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		try {
			// The receiver is registered only after SEND_SMS_OK. Unregistering one that was
			// never registered throws IllegalArgumentException, which is ignored here.
			activity.unregisterReceiver(smsReceiver);
		} catch (Exception e) {
			// ignore
		}
		// Reloads account data when the screen closes. The null handler means no result message
		// comes back to this fragment.
		AccountDataTask adt = new AccountDataTask(null, new GetAccountDataRequest(activity.getApplicationContext()), activity.getApplicationContext(), false, false, false);
		adt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Handler to handle messages from tasks.
	 */
	AccountHandler handler = new AccountHandler(this);

	/**
	 * Static, with a weak reference, so queued messages do not keep a destroyed fragment
	 * reachable.
	 */
	static class AccountHandler extends Handler {

		WeakReference<AccountFragment> fragmentRef;

		AccountHandler(AccountFragment fragment) {
			this.fragmentRef = new WeakReference<>(fragment);
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			// Messages with a negative what value are ignored entirely.
			if (Helpers.isNonNegative(msg.what)) {
				AccountFragment fragment = fragmentRef.get();
				if (fragment == null || fragment.activity == null) {
					return;
				}
				EventCode code = EventCode.fromCode(msg.what);
				Context ctx = fragment.activity.getApplicationContext();
				Exception exception;
				// Every handled message first hides the wait overlay and re-enables the buttons.
				// This is what undoes setButtonsEnabled(false) in onClick. A branch that must keep
				// waiting, like SEND_SMS_OK, shows the overlay again afterwards.
				fragment.ui.waitContainer.setVisibility(View.GONE);
				fragment.ui.setButtonsEnabled(true);
				switch (code) {
				case SIP_CREDENTIALS_READ_OK:
					// restart the SIP service so it picks up the new credentials
					AppPreferences.resetSipStatus();
					AppPreferences.resetSipAccount();
					// Uses getActivity(), or the application context once detached. The order matters: SIP
					// status and account are reset, the service is stopped, settings are
					// re-initialised, then the service is started so it reads them fresh.
					Context hostContext = fragment.getActivity() != null ? fragment.getActivity() : ctx;
					hostContext.stopService(new Intent(hostContext, SipService.class));
					AppPreferences.initSipSettings(hostContext);
					hostContext.startService(new Intent(hostContext, SipService.class));

					break;
				case DIALOG_VERIFY_NUMBER_NOK:
					// The user declined the verify dialog, so the number screen is closed.
					fragment.ui.hideActiveContainer();

					break;
				case ACCOUNT_AVAILABLE_CHECK_NOK:
					// Network errors get the connection dialog. Anything else first goes to the
					// session error handler, and the generic dialog appears only if that handler
					// did not deal with it. Dialogs appear only while the activity is not paused.
					exception = (Exception) msg.obj;
					if (Helpers.isNetworkError(exception)) {
						if (fragment.activity != null && !fragment.activity.isPaused()) {
							final ErrorDialog dialog = new ErrorDialog(fragment.activity, R.string.registration_error_13);
							dialog.buildDialog();
							dialog.show();
						}
					} else if (!Helpers.handleSessionErrorOnScreen(exception, fragment.activity, fragment.activity == null || fragment.activity.isPaused(), true)) {
						if (fragment.activity != null && !fragment.activity.isPaused()) {
							final ErrorDialog dialog = new ErrorDialog(fragment.activity, R.string.paypal_error);
							dialog.buildDialog();
							dialog.show();
						}
					}

					break;
				case SIP_CREDENTIALS_READ_NOK:
					// Errors follow the same order as ACCOUNT_AVAILABLE_CHECK_NOK: connection
					// dialog, then the session handler, then the generic dialog.
					exception = (Exception) msg.obj;
					if (Helpers.isNetworkError(exception)) {
						// connection exception
						if (fragment.activity != null && !fragment.activity.isPaused()) {
							final ErrorDialog dialog = new ErrorDialog(fragment.activity, R.string.registration_error_13);
							dialog.buildDialog();
							dialog.show();
						}
					} else if (!Helpers.handleSessionErrorOnScreen(exception, fragment.activity, fragment.activity == null || fragment.activity.isPaused(), true)) {
						if (fragment.activity != null && !fragment.activity.isPaused()) {
							final ErrorDialog dialog = new ErrorDialog(fragment.activity, R.string.paypal_error);
							dialog.buildDialog();
							dialog.show();
						}
					}

					break;
				case ACCOUNT_AVAILABLE_CHECK_OK:
					// Each builder without a callback and with a response is checked for
					// availability. An available number opens the verify dialog; for example,
					// "+49170..." is passed as "49170...". An unavailable one reloads account data
					// with this handler, which leads to GET_ACCOUNT_DATA_OK. A builder with a
					// callback or no response sets the number error.
					ArrayList<AccountAvailabilityBuilder> availabilityCheckStorage = (ArrayList<AccountAvailabilityBuilder>) msg.obj;
					for (AccountAvailabilityBuilder accountAvailabilityBuilder : availabilityCheckStorage) {
						String login = accountAvailabilityBuilder.checkValue;
						if (accountAvailabilityBuilder.callback == null) {
							AccountAvailable response = accountAvailabilityBuilder.response;
							if (response != null) {
								if (response.isAvailable()) {
									// The dialog gets this handler, so the user's choice comes
									// back as DIALOG_VERIFY_NUMBER_OK or _NOK.
									VerifyNumberDialog dialog = new VerifyNumberDialog(fragment.activity, this, login.replace("+", ""));
									dialog.buildDialog();
									dialog.show();
									continue;
								}
								if (fragment.activity != null && !fragment.activity.isPaused()) {
									final AccountDataTask adt = new AccountDataTask(this, new GetAccountDataRequest(ctx), ctx, false, true, false);
									adt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								}
								continue;
							}
						}
						fragment.ui.numberError.setText(fragment.activity.getString(R.string.registration_error_6));
					}

					break;
				case GET_ACCOUNT_DATA_OK:
					GetAccountData gad = (GetAccountData) msg.obj;
					// The entered number is rebuilt as country code digits plus number. For
					// example, "+49 " and "1701234567" give "491701234567". It is then compared
					// with each account number in its default format. A match stores the number,
					// prefix and validated flag, and fetches SIP credentials.
					if (gad != null && Helpers.isNotEmptyList(gad.getPhoneNumbers())) {
						String newCli = fragment.ui.numberInput.getText().toString();
						String newCcc = fragment.ui.countryCode.getText().toString().replace("+", "").trim();
						String newNumber = newCcc + newCli;

						for (PhoneNumberEntry phoneData : gad.getPhoneNumbers()) {
							if (Helpers.isNotEmpty(phoneData.getNumber())
									&& Helpers.equal(newNumber, PhoneNumberUtils.formatNumberDefault(phoneData.getNumber()))) {
								AppPreferences.setCli(ctx, newCli);
								AppPreferences.setCliPrefix(ctx, newCcc);
								AppPreferences.setCliValidated(phoneData.isValidated());
								Toast.makeText(fragment.activity.getApplicationContext(), R.string.account_change_cli_change_success, Toast.LENGTH_LONG)
								.show();
								fragment.ui.hideActiveContainer();
								GetSipCredentialsRequest sipRequest = new GetSipCredentialsRequest(FacebookSdk.getApplicationContext());
								// The SIP number is "+" followed by the stored prefix and number,
								// for example "+491701234567". These are read back from
								// preferences, so they must be stored first.
								sipRequest.number = new StringBuilder("+").append(AppPreferences.getCliPrefix()).append(AppPreferences.getCli()).toString();
								// The cast works because the application context is an
								// Application, which extends ContextWrapper.
								SipCredentialsTask sct = new SipCredentialsTask((ContextWrapper) ctx, this, sipRequest);
								sct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								// The return skips the support dialog below, which appears when
								// the list is empty or no number matches.
								return;
							}
						}
					}

					SupportDialog supportDialog = new SupportDialog(fragment.activity, R.string.account_change_cli_error2, AppPreferences.getUser(), "-",
							"Try to add new cli. The new cli is already registered.", FeedbackReason.ACCOUNT_CHANGED.toString());
					supportDialog.buildDialog();
					supportDialog.show();

					break;
				case CLI_ADD_NOK:
					// Network errors get the connection dialog. API errors with a non-negative
					// code open a support dialog with that code. API errors with a negative code
					// show nothing, and all other errors get the generic dialog.
					exception = (Exception) msg.obj;
					if (Helpers.isNetworkError(exception)) {
						// connection exception
						final ErrorDialog dialog = new ErrorDialog(fragment.activity, R.string.registration_error_13);
						dialog.buildDialog();
						dialog.show();
					} else if (Helpers.isApiError(exception)) {
						ApiException apiEx = (ApiException) exception;
						if (Helpers.isNonNegative(apiEx.getCode())) {
							SupportDialog eDialog = new SupportDialog(fragment.activity, fragment.activity.getResources().getString(R.string.registration_error_21),
									AppPreferences.getUser(), String.valueOf(apiEx.getCode()), "CLI_ADD_NOK", FeedbackReason.ACCOUNT_CHANGED.toString());
							eDialog.buildDialog();
							eDialog.show();
						}
					} else {
						final ErrorDialog dialog = new ErrorDialog(fragment.activity, R.string.paypal_error);
						dialog.buildDialog();
						dialog.show();
					}

					break;
				case CLI_ADD_OK:
					// The number is read again from the input fields, so they must still hold what
					// was submitted. Unlike GET_ACCOUNT_DATA_OK, the validated flag is not set
					// here.
					AppPreferences.setCli(fragment.activity.getApplicationContext(), fragment.ui.numberInput.getText().toString());
					AppPreferences.setCliPrefix(fragment.activity.getApplicationContext(), fragment.ui.countryCode.getText().toString().replace("+", "").trim());
					Toast.makeText(fragment.activity.getApplicationContext(), R.string.account_change_cli_success, Toast.LENGTH_LONG)
					.show();
					fragment.ui.hideActiveContainer();
					GetSipCredentialsRequest credentialsRequest = new GetSipCredentialsRequest(FacebookSdk.getApplicationContext());
					credentialsRequest.number = new StringBuilder("+").append(AppPreferences.getCliPrefix()).append(AppPreferences.getCli()).toString();
					SipCredentialsTask sct = new SipCredentialsTask((ContextWrapper) ctx, this, credentialsRequest);
					sct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					break;
				case DIALOG_VERIFY_NUMBER_OK:
					// The user confirmed the number, so the code entry screen is shown.
					fragment.ui.showContainerForId(R.id.llCliVerifyContainer);

					break;
				case SEND_SMS_NOK:
					exception = (Exception) msg.obj;
					// The error dialog appears only if the session error handler did not handle
					// the exception.
					if (!Helpers.handleSessionError(fragment.activity.getApplicationContext(), exception, true)) {
						final ErrorDialog dialog = new ErrorDialog(fragment.activity, R.string.registration_error_28);
						dialog.buildDialog();
						dialog.show();
					}

					break;
				case SEND_SMS_OK:
					// Shows the overlay again right after the common step hid it. It stays until
					// the next message, and the receiver is registered to catch the code SMS.
					fragment.ui.waitContainer.setVisibility(View.VISIBLE);
			        try {
			            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
			            fragment.activity.registerReceiver(fragment.smsReceiver, filter);
			        } catch(Exception e) {}

					break;
				case CHANGE_PASSWORD_REQUEST_OK:
					// Only the new and confirmation fields are cleared; the old password field
					// keeps its text.
					Toast.makeText(ctx, R.string.account_change_password_success, Toast.LENGTH_LONG).show();
					fragment.ui.confirmPassword.setText("");
					fragment.ui.newPassword.setText("");
					fragment.ui.hideActiveContainer();

					break;
				case CHANGE_PASSWORD_REQUEST_NOK:
					// Every failure shows the same dialog, whatever exception the message carries.
					ErrorDialog dialog = new ErrorDialog(fragment.activity, R.string.account_change_password_error);
					dialog.buildDialog();
					dialog.show();

					break;
				case CHANGE_EMAIL_ADDRESS_REQUEST_NOK:
					exception = (Exception) msg.obj;
					// Only API errors with codes 500, 409, 404 or 422 show a dialog. Any other
					// failure just leaves the re-enabled buttons.
					if (Helpers.isApiError(exception)) {
						ApiException apiException = (ApiException) exception;
						if (Helpers.isNonNegative(apiException.getCode())){
							switch (apiException.getCode()) {
							case 500:
								if (fragment.activity != null && !fragment.activity.isPaused()) {
									final ErrorDialog eDialog = new ErrorDialog(fragment.activity, R.string.update_rest_api_server_error);
									eDialog.buildDialog();
									eDialog.show();
								}

								break; //System Error

							case 409:
								String message = "Try to change email address. The new email address is already registered.";
								if (fragment.activity != null && !fragment.activity.isPaused()) {
									SupportDialog eDialog = new SupportDialog(fragment.activity, R.string.registration_error_29, AppPreferences.getUser(),
											"409", message, FeedbackReason.ACCOUNT_CHANGED.toString());
									eDialog.buildDialog();
									eDialog.show();
								}

								break; //E-Mail already registered

							case 422:
							case 404:
								if (fragment.activity != null && !fragment.activity.isPaused()) {
									final ErrorDialog eDialog = new ErrorDialog(fragment.activity, R.string.registration_error_8);
									eDialog.buildDialog();
									eDialog.show();
								}

								break; //Please check your password

							default:
								break;
							}
						}
					}

					break;
				case CHANGE_EMAIL_ADDRESS_REQUEST_OK:
					if (fragment.activity != null && !fragment.activity.isPaused()) {
						// The success text is shown through ErrorDialog, which receives this
						// handler.
						final ErrorDialog eDialog = new ErrorDialog(fragment.activity, R.string.account_change_email_success, this);
						eDialog.buildDialog();
						eDialog.show();
					}

					break;
				case GET_AUTOTOPUP_STATUS_OK:
					// The status is stored even when it does not qualify. The container is shown
					// only when a payment method with id > 0 exists, and the switch and the HTML
					// header then follow isEnabled.
					fragment.autotopupStatus = (GetAutotopupStatus) msg.obj;
					if (fragment.autotopupStatus != null
							&& fragment.autotopupStatus.getPaymentMethod() != null
							&& fragment.autotopupStatus.getPaymentMethod().getId() > 0) {
						fragment.ui.autotopupContainer.setVisibility(View.VISIBLE);
						if (fragment.autotopupStatus.isEnabled()) {
							fragment.ui.autotopupSwitch.setChecked(true);
							fragment.ui.autotopupDataHead.setText(Html.fromHtml(
									String.format(fragment.activity.getResources().getString(R.string.account_autotopup_data_head),
											fragment.activity.getResources().getString(R.string.account_autotopup_data_enabled))));
						} else {
							fragment.ui.autotopupSwitch.setChecked(false);
							fragment.ui.autotopupDataHead.setText(Html.fromHtml(
									String.format(fragment.activity.getResources().getString(R.string.account_autotopup_data_head),
											fragment.activity.getResources().getString(R.string.account_autotopup_data_disabled))));
						}
						// The card appears only when the payment method has a non-empty
						// description.
						if (Helpers.isNotEmpty(fragment.autotopupStatus.getPaymentMethod().getDescription())) {
							fragment.ui.autotopupDataCard.setVisibility(View.VISIBLE);
							fragment.ui.autotopupDataText.setText(fragment.autotopupStatus.getPaymentMethod().getDescription());
						} else {
							fragment.ui.autotopupDataCard.setVisibility(View.GONE);
						}
					} else {
						fragment.ui.autotopupContainer.setVisibility(View.GONE);
					}

					break;
				case GET_AUTOTOPUP_STATUS_NOK:
					// The session error handler runs first, and both views are hidden either way.
					// autotopupStatus keeps its previous value, which is null on the first load.
					Helpers.handleSessionError(ctx, (Exception) msg.obj, true);
					fragment.ui.autotopupContainer.setVisibility(View.GONE);
					fragment.ui.autotopupDataCard.setVisibility(View.GONE);
					break;
				case UPDATE_AUTOTOPUP_STATUS_OK:
					// Cleared first, so the next tap on the textbox can start another update.
					fragment.autotopupInProgress = false;
					UpdateAutotopupStatusBuilder uasb = (UpdateAutotopupStatusBuilder) msg.obj;
					// The returned status replaces the stored one, and the switch, header and card
					// are redrawn from it as in GET_AUTOTOPUP_STATUS_OK.
					fragment.autotopupStatus = uasb.status;
					if (uasb.status.isEnabled()) {
						fragment.ui.autotopupSwitch.setChecked(true);
						fragment.ui.autotopupDataHead.setText(Html.fromHtml(
								String.format(fragment.activity.getResources().getString(R.string.account_autotopup_data_head),
										fragment.activity.getResources().getString(R.string.account_autotopup_data_enabled))));
					} else {
						fragment.ui.autotopupSwitch.setChecked(false);
						fragment.ui.autotopupDataHead.setText(Html.fromHtml(
								String.format(fragment.activity.getResources().getString(R.string.account_autotopup_data_head),
										fragment.activity.getResources().getString(R.string.account_autotopup_data_disabled))));
					}
					if (Helpers.isNotEmpty(fragment.autotopupStatus.getPaymentMethod().getDescription())) {
						fragment.ui.autotopupDataCard.setVisibility(View.VISIBLE);
						fragment.ui.autotopupDataText.setText(fragment.autotopupStatus.getPaymentMethod().getDescription());
					} else {
						fragment.ui.autotopupDataCard.setVisibility(View.GONE);
					}

					break;
				case UPDATE_AUTOTOPUP_STATUS_NOK:
					fragment.autotopupInProgress = false;
					// If the session error handler did not handle the error, the textbox loses its
					// click listener, and later taps do nothing while this view exists. No message
					// is shown.
					if (!Helpers.handleSessionError(ctx, (Exception) msg.obj, true)) {
						fragment.ui.autotopupTextbox.setOnClickListener(null);
					}

					break;
				default:
					break;
				}
			}
		}

	}
}
