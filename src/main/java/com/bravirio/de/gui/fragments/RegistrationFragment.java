/*
 * Runs a phone-first sign-up and login screen. The user picks a country and enters a number, and a
 * server availability check decides whether that number already has an account. A code sent to the
 * number confirms it, then email and password or a Facebook login lead either to a login or to a
 * new account. Clicks and the Facebook callback start background tasks that are handed
 * RegistrationHandler, whose message cases move the process forward. Progress lives in the static
 * fields of RegistrationState and in the fragment's flow value. onCreate must run before
 * onActivityCreated, whose country load leads to SPINNER_UPDATE and prefillPhoneFields.
 */
package com.bravirio.de.gui.fragments;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import com.bravirio.de.core.FinishAction;
import com.bravirio.de.utils.Helpers;
import androidx.fragment.app.Fragment;

import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.bravirio.de.api.request.AccountAvailabilityBuilder;
import com.bravirio.de.api.request.AddPhoneNumberBuilder;
import com.bravirio.de.api.request.AuthenticatingLoginBuilder;
import com.bravirio.de.api.request.ChangeLanguageBuilder;
import com.bravirio.de.api.request.CreateAccountBuilder;
import com.bravirio.de.api.request.GetAccountDataRequest;
import com.bravirio.de.api.request.GetSipCredentialsRequest;
import com.bravirio.de.core.AppLinks;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.FeedbackReason;
import com.bravirio.de.core.LoginType;
import com.bravirio.de.errors.ApiException;
import com.bravirio.de.gui.dialogs.AddPhoneNumberDialog;
import com.bravirio.de.gui.dialogs.ErrorDialog;
import com.bravirio.de.gui.dialogs.FacebookErrorDialog;
import com.bravirio.de.gui.dialogs.SupportDialog;
import com.bravirio.de.gui.dialogs.VerifyNumberDialog;
import com.bravirio.de.gui.fragments.activities.AccountLocked;
import com.bravirio.de.gui.fragments.adapters.CountrySpinnerAdapter;
import com.bravirio.de.gui.fragments.views.AnimatedMenuItem;
import com.bravirio.de.gui.fragments.views.RegistrationFormView;
import com.bravirio.de.gui.fragments.views.RegistrationFormView.RegistrationState;
import com.bravirio.de.gui.fragments.views.RegistrationFormView.RegistrationState.ValidationState;
import com.bravirio.de.gui.tasks.CountryLoader;
import com.bravirio.de.gui.tasks.LoadDialCodesTask;
import com.bravirio.de.json.entities.APIErrorEntry;
import com.bravirio.de.json.entities.GetAccountData;
import com.bravirio.de.json.entities.PhoneNumberEntry;
import com.bravirio.de.model.Country;
import com.bravirio.de.sip.R;
import com.bravirio.de.tasks2.AccountAvailabilityTask;
import com.bravirio.de.tasks2.AccountDataTask;
import com.bravirio.de.tasks2.ChangeLanguageTask;
import com.bravirio.de.tasks2.CliAddTask;
import com.bravirio.de.tasks2.LoginTask;
import com.bravirio.de.tasks2.RegisterTask;
import com.bravirio.de.tasks2.SipCredentialsTask;
import com.bravirio.de.utils.AnalyticsTracker;
import com.bravirio.de.utils.EmailValidator;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.PermissionUtils;
import com.bravirio.de.utils.PhoneNumberUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the click listener passed into RegistrationFormView and as the country spinner's
 * selection listener, which SPINNER_UPDATE attaches.
 */
public class RegistrationFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private static final String TAG = RegistrationFragment.class.getSimpleName();
	
	/**
	 * Built in onActivityCreated and null before then; the click cases and nearly every handler
	 * case dereference it without a check, so they rely on the form already existing.
	 */
	public RegistrationFormView views;
	/**
	 * Created with the fragment as it is constructed; the handler keeps only a weak reference
	 * back, so it can be created this early without holding the fragment alive.
	 */
	public RegistrationHandler handler = new RegistrationHandler(this);
	public AnimatedMenuItem countryPicker;
	
	/**
	 * Set from getActivity() in onCreate and left package-visible so the static success methods
	 * and the handler can reach it through the fragment.
	 */
	AppCompatActivity activity;
	/**
	 * The activity's application context, taken in onCreate; preference writes and background
	 * tasks use it rather than the activity.
	 */
	private Context context;
	private SharedPreferences preferences;
	private CountrySpinnerAdapter countryAdapter;
	/**
	 * Filled by SPINNER_UPDATE after India entries are removed; the adapter is built from this
	 * same list, so an index into it is also a spinner position, which prefillPhoneFields depends
	 * on.
	 */
	private ArrayList<Country> countryList;
	private TelephonyManager telephonyManager;
	/**
	 * Created in onCreate; onActivityResult must forward every result to it, or the Facebook login
	 * never reaches the registered callback.
	 */
	private CallbackManager callbackManager;
	/**
	 * True only between onResume and onPause; the handler copies it on each message and shows most
	 * error dialogs only while it is true.
	 */
	private boolean resumed;
	/**
	 * Cleared by the CHANGE_EMAIL_ADDRESS cases; while it is true, ACCOUNT_AVAILABLE_CHECK_OK
	 * skips decideFacebookFlow for the Facebook flows.
	 */
	boolean pendingFlow = false;

	/**
	 * Chooses how availability results, login failures and account data are handled; the buttons
	 * set it to FB or WITHOUT_FB, and the submit paths narrow it to the request actually sent.
	 */
	private RegistrationFlow flow = RegistrationFlow.NO_REG_OR_LOGIN;
	
	/**
	 * FB and WITHOUT_FB record which button started the attempt, the LOGIN and REGISTRATION values
	 * record which request was sent, and the TRY_CLI_ADD values mark a login made because the
	 * email already belongs to an account.
	 */
	private static enum RegistrationFlow {
		FB,
		FB_LOGIN,
		FB_REGISTRATION,
		FB_LOGIN_TRY_CLI_ADD,
		WITHOUT_FB,
		LOGIN,
		REGISTRATION,
		LOGIN_TRY_CLI_ADD,
		NO_REG_OR_LOGIN;
	}
	
	/**
	 * Registered on the activity each time a VerifyNumberDialog opens and unregistered in
	 * onDestroy; it looks for the code expected for the current number in incoming SMS and
	 * completes the verify form by itself.
	 */
	final BroadcastReceiver smsReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
	            // A null action throws here and is swallowed by the catch below, like every other
	            // failure in this method.
	            if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")){
	            	
	            	Bundle bundle = intent.getExtras();
	            	// The expected code is looked up by the normalized number; with no entry, or
	            	// an empty one, incoming messages are ignored.
	            	String number = (String) AppPreferences.getValidationNumbers().get(views.getNormalizedNumber());
	                
	            	if (bundle != null && Helpers.isNotEmpty( number )){
	            		
	                    // The "pdus" extra holds the raw message parts; each is parsed to an
	                    // SmsMessage before the bodies are searched.
	                    Object[] pdus = (Object[]) bundle.get("pdus");
	                    SmsMessage[] messages = new SmsMessage[pdus.length];
	                    
	                    for (int i = 0; i < pdus.length; i ++)
	                    {
	                        messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
	                    }
	                    
	                    for (int i = 0; i < messages.length; i++) {
	                    	SmsMessage currentMessage = messages[i];
							// The code may appear anywhere in the body. With code "4821" and body
							// "Code 4821", the four fields get 4, 8, 2 and 1; a code shorter than
							// four characters throws and is silently caught.
							if(Helpers.isNotEmpty( currentMessage.getMessageBody()) && currentMessage.getMessageBody().contains(number)){
		            			views.verifyDigit1.setText(String.valueOf(number.charAt(0)));
								views.verifyDigit2.setText(String.valueOf(number.charAt(1)));
								views.verifyDigit3.setText(String.valueOf(number.charAt(2)));
								views.verifyDigit4.setText(String.valueOf(number.charAt(3)));
		            			// The click goes through onClick's btVerifyOK case, so the filled
		            			// code is checked against the stored list exactly like a typed
		            			// one.
		            			views.verifyOkButton.performClick();
		            			break;
		            		}
						}
	            	}
	            }                   
	        }
	        catch(Exception e)
	        {
	        }
		}
	};
	
	/**
	 * The form, the country picker and the telephony service are created only when the view
	 * exists; the country load's result comes back to the handler.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(getView() != null) {
			
			countryPicker = new AnimatedMenuItem(activity, this);
			views = new RegistrationFormView(activity, this, handler, countryPicker);
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			AsyncTask<Void, Void, Boolean> loader = new CountryLoader(activity, handler);
			// THREAD_POOL_EXECUTOR lets this load run alongside the other AsyncTasks instead of
			// queuing behind them on the serial default executor.
			loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Forwarding to callbackManager is what delivers the Facebook login result to the callback
	 * registered in onCreate.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Handles four controls: confirming the number, editing it, submitting email and password,
	 * starting Facebook, and confirming the verification code.
	 */
	@Override
	public void onClick(View v) {
		AsyncTask<Void, Void, Boolean> processor;
		
		switch (v.getId()) {
			// Needs a network connection and a valid number field before anything runs; a failure
			// in either simply ends the click.
			case R.id.btNumberOK: {
				
				if( !AppUtils.checkNetworkConnected(activity, R.string.network_message) ) {
					break;
				}
				
				if( !views.validateNumberField() ) {
					break;
				}
				flow = RegistrationFlow.NO_REG_OR_LOGIN;
				views.setFieldError(views.numberField, null, false);
				
				// A number without a stored check result starts a phone availability check, unless
				// one is already running, so repeated taps send only one request;
				// ACCOUNT_AVAILABLE_CHECK_OK receives the result.
				if( RegistrationState.isNumberValid(views.getFullNumber()) == false && 
						RegistrationState.numberState != ValidationState.VALIDATION_IN_PROGRESS) {
					// The button stays disabled and the progress spinner visible until the phone
					// result or failure path in the handler resets them.
					views.numberOkButton.setEnabled(false);
					views.numberProgress.setVisibility(View.VISIBLE);
					RegistrationState.numberState = ValidationState.VALIDATION_IN_PROGRESS;
					AccountAvailabilityBuilder phoneRequest = new AccountAvailabilityBuilder();
					phoneRequest.checkField = LoginType.phone;
					phoneRequest.checkValue = views.getFullNumber();
					processor = new AccountAvailabilityTask(context, handler, phoneRequest);
					processor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else if( RegistrationState.numberState != ValidationState.VALIDATION_IN_PROGRESS ) {
					// A number that was already checked but whose form is not initialized just
					// animates the button, with no verification step.
					if( !views.initialized ) {
						views.animateNumberButton(false, false);
					} else if( RegistrationState.numberState != ValidationState.VALIDATED_VALID_USED && 
							!Helpers.equal( AppPreferences.getValidatedCliWithoutCountryCode(), views.getNormalizedNumber() ) ) {
						
						// Once three or more codes are stored for this number, no new verify
						// dialog opens. For example, a map entry of three codes for the number
						// leads only to the button animation, and only when no number is validated
						// yet.
						if(AppPreferences.getValidationNumberMap().containsKey(views.getNormalizedNumber()) && ((ArrayList<?>) AppPreferences.getValidationNumberMap().get(views.getNormalizedNumber())).size() >= 3) {
							if( Helpers.isEmpty( AppPreferences.getValidatedCliWithoutCountryCode() ) ) {
								views.animateNumberButton(false, true);
							}
						} else {
							
							VerifyNumberDialog verify = new  VerifyNumberDialog(activity, handler, views.getNormalizedNumber());
							verify.buildDialog();
							verify.show();
							
							try {
								IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
								// The same receiver may be registered each time a dialog opens;
								// any exception from registering is ignored.
								activity.registerReceiver(smsReceiver, filter);
							} catch (Exception ex) { }
						}
						
					} else if(RegistrationState.isAccountDataComplete() && 
							Helpers.equal(views.getCountryCode(), AppPreferences.getCliPrefix()) &&
							Helpers.equal(views.getRawNumber(), views.getNormalizedNumber())) {
						views.animateNumberButton(false, true);
					} else {
						
						// For a number that fails the match above while full account data is
						// stored, the stored PASSWORD, EMAIL, CLI and CLI_PREFIX keys are removed;
						// apply() writes them asynchronously.
						if(RegistrationState.isAccountDataComplete()) {
							
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
							editor.remove("PASSWORD");
							editor.remove("EMAIL");
							editor.remove("CLI");
							editor.remove("CLI_PREFIX");
							editor.apply();
						}
						
						views.animateNumberButton(false, false);
					}
				}
			} break;
			// Ignored while a number check is running; otherwise the arguments to
			// animateNumberButton depend on the number state and on whether account data is
			// complete.
			case R.id.ivNumberEdit: {
				if(RegistrationState.numberState != ValidationState.VALIDATION_IN_PROGRESS) {
					
					if( views.initialized && RegistrationState.numberState != ValidationState.VALIDATED_VALID_USED ) {
						
						if( RegistrationState.numberState == ValidationState.VALIDATED_VALID_NOT_USED ) {
							views.animateNumberButton(true, true);
						}
					} else if ( RegistrationState.isAccountDataComplete() ) {
						views.animateNumberButton(true, true);
					} else {
						views.animateNumberButton(true, false);
					}
				} 
			} break;
			// Runs only while the data buttons are enabled and sets flow to WITHOUT_FB, so the
			// availability result ends in showRegistrationErrors; other number states do nothing.
			case R.id.btDataOK: {
				
				if(views.getDataButtonsDisabled() == false) {
				
					if( !AppUtils.checkNetworkConnected(activity, R.string.network_message) ) {
						break;
					}
					flow = RegistrationFlow.WITHOUT_FB;
					switch(RegistrationState.numberState) {
					
						// A number already in use means a login, so the email field is checked as
						// a username or email against the server.
						case VALIDATED_VALID_USED: {
							
							// The password is validated again after a failed check because the
							// short-circuit skips it when the email check fails first, and both
							// fields should show their errors.
							if(views.validateEmailWithServer() == false 
									|| views.validatePasswordField() == false) {
								
								views.validatePasswordField();

								break;
							}
							views.setButtonsEnabled(false);
							
							views.setFieldError(views.passwordField, null, true);
							
							// A stored server result for the same email skips the request, and
							// showRegistrationErrors decides straight away from emailServerState.
							if(RegistrationState.isEmailServerValid(views.getEmail()) == false) {
								views.emailProgress.setVisibility(View.VISIBLE);
								AccountAvailabilityBuilder emailServerRequest = new AccountAvailabilityBuilder();
								emailServerRequest.checkField = LoginType.usernameOrEmail;
								emailServerRequest.checkValue = views.getEmail();
								processor = new AccountAvailabilityTask(context, handler, emailServerRequest);
								processor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								views.setFieldError(views.emailField, null, true);
								showRegistrationErrors();
							}
						} break;
						// A number not in use means a registration, so the email is checked for
						// availability as a new address.
						case VALIDATED_VALID_NOT_USED: {
							
							// Both validations run again after a failure because the short-circuit
							// would skip the email check whenever the password fails.
							if( views.validatePasswordField() == false 
									|| views.validateEmailField() == false ) {
								
								views.validatePasswordField();
								views.validateEmailField();						
								break;
							}
							views.setButtonsEnabled(false);
							
							views.setFieldError(views.passwordField, null, true);
							
							// An empty list means the email already has a stored result, so
							// showRegistrationErrors runs at once instead of starting a task.
							ArrayList<AccountAvailabilityBuilder> emailRequests = new ArrayList<AccountAvailabilityBuilder>();
							
							if(RegistrationState.isEmailValid(views.getEmail()) == false) {
								views.emailProgress.setVisibility(View.VISIBLE);
								RegistrationState.emailState = ValidationState.VALIDATION_IN_PROGRESS;
								emailRequests.add( RegistrationState.createRequest(views.getEmail()) );
							} else {
								views.setFieldError(views.emailField, null, true);
							}
							if(Helpers.isNotEmptyList( emailRequests )) {
								AsyncTask<Void, Void, Boolean> processor2 = new AccountAvailabilityTask(context, handler, emailRequests);
								processor2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								showRegistrationErrors();
							}							
						} break;
						default: break;
					}
				}
			} break;
			// Runs only while the Facebook button is enabled and sets flow to FB, which sends
			// later availability results to decideFacebookFlow.
			case R.id.btFacebookOK: {
				
				if(views.getFacebookButtonDisabled() == false) {
				
					if( !AppUtils.checkNetworkConnected(activity, R.string.network_message) ) {
						break;
					}
					flow = RegistrationFlow.FB;
					switch(RegistrationState.numberState) {
					
						// For a number in use, the Facebook login starts at once, asking only for
						// public_profile.
						case VALIDATED_VALID_USED: {
							
							views.setButtonsEnabled(false);							
							LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));

						} break;
						// For a new number, the email must be valid and have a known availability
						// before Facebook starts; after a fresh check, the email case in
						// ACCOUNT_AVAILABLE_CHECK_OK starts the Facebook login.
						case VALIDATED_VALID_NOT_USED: {
							
							if(views.validateEmailField() == false) {
								break;
							}
							views.setButtonsEnabled(false);
							
							ArrayList<AccountAvailabilityBuilder> emailRequests = new ArrayList<>();
							
							if(RegistrationState.isEmailValid(views.getEmail()) == false) {
								views.emailProgress.setVisibility(View.VISIBLE);
								RegistrationState.emailState = ValidationState.VALIDATION_IN_PROGRESS;
								emailRequests.add( RegistrationState.createRequest(views.getEmail()) );
							} else {
								views.setFieldError(views.emailField, null, true);
							}

							if(Helpers.isNotEmptyList( emailRequests )) {
								AsyncTask<Void, Void, Boolean> processor2 = new AccountAvailabilityTask(context, handler, emailRequests);
								processor2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							} else {
								// Only when the email result is already stored does the login ask
								// for the email permission too; the login started from the handler
								// asks for public_profile alone.
								LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
							}		
						} break;
						default: break;
					}
				}	
			} break;
			// The code is valid only if it is one of the codes stored for the normalized number;
			// each miss raises a stored check counter.
			case R.id.btVerifyOK: {
				
				if(Helpers.isNotEmpty(views.getVerificationCode())){
					String code = views.getVerificationCode();
					boolean codeValid;
					// The code is valid when it was one of the codes sent to this number.
					if(Helpers.isNotEmpty(code) && AppPreferences.getValidationNumberMap().containsKey(views.getNormalizedNumber())
							&& ((ArrayList<?>) AppPreferences.getValidationNumberMap().get(views.getNormalizedNumber())).contains(code)) {
						views.setFieldError(views.verifyErrorText, null, true);
						codeValid = true;
					} else {
						AppPreferences.setValidationCheckCount(views.activity.getApplicationContext(), AppPreferences.getValidationCheckCount()+1);
						views.setFieldError(views.verifyErrorText, views.activity.getResources().getString(R.string.validation_code_error), true);
						codeValid = false;
					}
					// A valid code records the raw number and country code as validated, which the
					// number click and prefillPhoneFields read later.
					if(codeValid){
						AppPreferences.setValidatedCliWithoutCountryCode(context, views.getRawNumber());
						AppPreferences.setValidatedCountryCode(context, views.getCountryCode());
						// For a number in use, the progress dialog shows and submitAccountCheck
						// fetches SIP credentials; for a new number, the number card is hidden so
						// the data form can follow.
						if(RegistrationState.numberState == ValidationState.VALIDATED_VALID_USED){
							if(!views.dialog.isShowing())
								views.dialog.show();
							views.verifyOkButton.setEnabled(false);
							submitAccountCheck();
							break;
						}
						views.setNumberCardVisible(false);
						break;
					}
				}
				
				// Also reached with an empty code, which adds no count. When the count reaches 15,
				// for instance a 15th wrong code after 14, the stored codes and counter reset and
				// either a new dialog opens or the button animates.
				if(AppPreferences.getValidationCheckCount() >= 15) {
					AppPreferences.clearValidationNumberMap(activity.getApplicationContext());
					AppPreferences.setValidationCheckCount(activity.getApplicationContext(), 0);
					if(RegistrationState.numberState == ValidationState.VALIDATED_VALID_USED) {
						
						VerifyNumberDialog verify = new  VerifyNumberDialog(activity, handler, views.getNormalizedNumber());
						verify.buildDialog();
						verify.show();
						
						try {
							IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
							activity.registerReceiver(smsReceiver, filter);
						} catch (Exception ex) { }
					} else {
						views.animateNumberButton(true, true);
					}
				}
			} break;
			default: break;
		}
	}
	
	/**
	 * Sets activity and context first because every later step uses them. It also stores the first
	 * launch time, asks for phone and location permissions, and wires the Facebook login result
	 * into the form.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = (AppCompatActivity) getActivity();
		context = activity.getApplicationContext();
		
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Zero means the key was never written, so only the first launch stores the time;
		// logRegistrationEvent later reads it.
		if(preferences.getLong("FIRST_LAUNCH_DATE", 0l) == 0l) {
			preferences.edit().putLong("FIRST_LAUNCH_DATE", System.currentTimeMillis()).apply();
		}
		
		// Both permissions are requested together when either one is missing; the extra arguments
		// are passed to PermissionUtils as they are.
		if( !PermissionUtils.hasAllPermissions(activity, new String[] {
				Manifest.permission.READ_PHONE_STATE, 
				Manifest.permission.ACCESS_FINE_LOCATION
		}) ) {
			
			PermissionUtils.requestPermissions(activity, null, new String[] {
					Manifest.permission.READ_PHONE_STATE, 
					Manifest.permission.ACCESS_FINE_LOCATION
			}, R.string.permission_registration, 4, false, true);
		}

		// The callback is registered on the LoginManager singleton, and results come through
		// callbackManager from onActivityResult.
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new RegistrationListener() {

			@Override
			public void onCancel() {
				views.setButtonsEnabled(true);
			}

			@Override
			public void onError(FacebookException error) {
				
				error.printStackTrace();
				views.setButtonsEnabled(true);
				
				ErrorDialog error_dialog = new ErrorDialog(activity, R.string.registration_error_30);
				error_dialog.buildDialog();
				error_dialog.show();
			}

			@Override
			public void onSuccess(Object object) {
				
				// A missing result, token or token string is treated like a Facebook error:
				// buttons re-enabled and the error dialog shown.
				if( object == null || ((LoginResult) object).getAccessToken() == null || !Helpers.isNotEmpty( ((LoginResult) object).getAccessToken().getToken() ) ) {
					views.setButtonsEnabled(true);
					ErrorDialog error_dialog = new ErrorDialog(activity, R.string.registration_error_30);
					error_dialog.buildDialog();
					error_dialog.show();
					return;
				}

				LoginResult loginResult = (LoginResult) object;
				// Asks the Graph "me" endpoint for the id and email only, asynchronously;
				// FacebookLoginCallback receives the reply along with this listener and the login
				// result.
				GraphRequest graphRequest = GraphRequest.newMeRequest(
						loginResult.getAccessToken(),
						new FacebookLoginCallback(this, loginResult)); 
				Bundle parameters = new Bundle();
			    parameters.putString("fields", "id,email");
			    graphRequest.setParameters(parameters);
			    graphRequest.executeAsync();				
			}
		});
	}
	
	/** The Facebook login callback; FacebookLoginCallback reaches the fragment through it. */
	abstract class RegistrationListener implements FacebookCallback {
		final RegistrationFragment fragment = RegistrationFragment.this;
	}

	/**
	 * Inflates the layout and makes its toolbar the activity's action bar, hiding the default
	 * title in favour of the app name in the custom title view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_registration_new, container, false);

		Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		activity.setSupportActionBar(toolbar);
		activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
		TextView title = (TextView) rootView.findViewById(R.id.actionBarTitle);
		title.setText(R.string.app_name);

		return rootView;
	}
	
	/**
	 * RegistrationState is static and outlives this fragment, so every state, cached value and
	 * account list is reset here so a new fragment starts clean.
	 */
	@Override
	public void onDestroy() {
		RegistrationState.numberState = ValidationState.NOT_VALIDATED;
		RegistrationState.emailState = ValidationState.NOT_VALIDATED;
		RegistrationState.emailServerState = ValidationState.NOT_VALIDATED;
		RegistrationState.countryInfo = null;
		RegistrationState.lastEmail = null;
		RegistrationState.lastNumber = null;
		RegistrationState.lastEmailServer = null;
		RegistrationState.lastDialCode = null;
		RegistrationState.savedDialCode = null;
		RegistrationState.savedNumber = null;
		RegistrationState.accountList = null;
		// Unregistering throws when the receiver was never registered; that case is ignored.
		try {
			activity.unregisterReceiver(smsReceiver);
		} catch (Exception ex) {}
		
		super.onDestroy();
	}

	/**
	 * Stores the chosen country in RegistrationState and shows its dial code with a plus sign, for
	 * example "49" becomes "+49", then moves focus to the number field.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
		RegistrationState.countryInfo = countryAdapter.getItem(position);
		
		if(RegistrationState.countryInfo != null) {
			views.dialCodeText.setText(new StringBuilder("+").append(RegistrationState.countryInfo.dialCode).toString());
		}		
		views.numberField.requestFocus();
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) { }
	
	/**
	 * A showing progress dialog is cancelled, and resumed turns false so that handler messages
	 * arriving while paused show no error dialogs.
	 */
	@Override
	public void onPause() {
		
		if(views != null && views.dialog != null && views.dialog.isShowing())
			views.dialog.cancel();		
		resumed = false;
		super.onPause();
	}
	
	@Override
	public void onResume() {
		resumed = true;
		super.onResume();
	}
	
	/**
	 * Called from SPINNER_UPDATE once countryList is set. It fills the country and number from
	 * stored values or the SIM, then either checks that number at once or shows the number card,
	 * and finally offers the device's account emails.
	 */
	public void prefillPhoneFields() {
		
		String prefix = null;
		String number = null;
		
		// Without an initialized form or any stored number or country code, the first country and
		// the SIM's own number are used.
		if( !views.initialized || ( Helpers.isEmpty( AppPreferences.getValidatedCliWithoutCountryCode() ) && 
				Helpers.isEmpty( AppPreferences.getValidatedCountryCode() ) && 
				Helpers.isEmpty( AppPreferences.getPreValidatedCliWithoutCountryCode() ) && 
				Helpers.isEmpty( AppPreferences.getPreValidatedCountryCode() ) ) ) {
			
			if(Helpers.isNotEmptyList(countryList)) {
				RegistrationState.countryInfo = countryList.get(0);
			}
			
			String line1Number;
			try {
				// getLine1Number can throw without the phone-state permission; any exception
				// leaves the number empty.
				line1Number = telephonyManager.getLine1Number();
			} catch (Exception ex) {
				ex.printStackTrace();
				line1Number = null;
			}
			
			if(Helpers.isNotEmpty(line1Number) && RegistrationState.countryInfo != null && Helpers.isNotEmpty(RegistrationState.countryInfo.isoCode)) {
				// The SIM number is formatted for the selected country's ISO code and is only used
				// when the result is not empty.
				number = PhoneNumberUtils.formatNumber(line1Number, RegistrationState.countryInfo.isoCode, false, false);
				
				if(Helpers.isNotEmpty(number)) {
					views.numberField.setText(number);
					views.numberField.setSelection( number.length() );
				}
			}
			
			if(RegistrationState.countryInfo != null && Helpers.isNotEmpty(RegistrationState.countryInfo.dialCode)) {
				views.dialCodeText.setText(new StringBuilder("+").append(RegistrationState.countryInfo.dialCode).toString());
			}
			
			if(RegistrationState.countryInfo != null && Helpers.isNotEmpty(RegistrationState.countryInfo.dialCode) && Helpers.isNotEmpty(number)) {
				// The picker watches the fields only when a number was actually prefilled.
				countryPicker.watchNumberField(views.dialCodeText, views.numberField, RegistrationState.countryInfo.dialCode, number);
			}
		} else {
			
			// The stored CLI wins over the validated number, which wins over the pre-validated
			// one; the prefix follows the same order.
			if(Helpers.isNotEmpty( AppPreferences.getCli())) {
				number = AppPreferences.getCli();
			} else if(Helpers.isNotEmpty( AppPreferences.getValidatedCliWithoutCountryCode())) {
				number = AppPreferences.getValidatedCliWithoutCountryCode();
			} else if(Helpers.isNotEmpty( AppPreferences.getPreValidatedCliWithoutCountryCode())) {
				number = AppPreferences.getPreValidatedCliWithoutCountryCode();
			}
			
			if(Helpers.isNotEmpty( AppPreferences.getCliPrefix())) {
				prefix = AppPreferences.getCliPrefix();
			} else if(Helpers.isNotEmpty( AppPreferences.getValidatedCountryCode())) {
				prefix = AppPreferences.getValidatedCountryCode();
			} else if(Helpers.isNotEmpty( AppPreferences.getPreValidatedCountryCode())) {
				prefix = AppPreferences.getPreValidatedCountryCode();
			}
			
			if(Helpers.isNotEmptyList( countryList )) {
				
				// Picks the first country whose dial code equals the prefix; with no match,
				// selected stays 0 and the first country is used.
				int i = -1;
				int selected = 0;
				
				for (Country country : countryList) {
					i++;
					if(Helpers.equal(country.dialCode, prefix)) {
						selected = i;
						break;
					}
				}
				
				RegistrationState.countryInfo = countryList.get(selected);
				views.countryCodeSpinner.setSelection(selected, false);
				views.countryCodeSpinner.setSelected(true);
			}
			
			if(Helpers.isNotEmpty(prefix)) {
				// The stored prefix is shown as stored, without the plus sign onItemSelected adds.
				views.dialCodeText.setText(prefix);
			}
			
			if(Helpers.isNotEmpty(number)) {
				views.numberField.setText(number);
			}
		}
		
		// With the number card hidden and a stored prefix and number, the number is checked at
		// once behind the progress dialog; the phone case in ACCOUNT_AVAILABLE_CHECK_OK continues
		// from there.
		if( views.numberCard.getVisibility() == View.INVISIBLE && views.initialized && Helpers.isEmpty(prefix) == false && Helpers.isEmpty(number) == false) {
			views.dialog.show();
			RegistrationState.numberState = ValidationState.VALIDATION_IN_PROGRESS;
			AccountAvailabilityBuilder phoneRequest = new AccountAvailabilityBuilder();
			phoneRequest.checkField = LoginType.phone;
			phoneRequest.checkValue = views.getFullNumber();
			AsyncTask<Void, Void, Boolean> processor = new AccountAvailabilityTask(views.activity.getApplicationContext(), views.handler,
					phoneRequest);
			processor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if(views.numberCard.getVisibility() == View.INVISIBLE) {			
			// Otherwise the hidden card slides in with focus on the number field.
			Animation animBottomIn = AnimationUtils.loadAnimation(views.activity.getApplicationContext(), R.anim.bottom_in);
			views.numberField.requestFocus();
			views.numberCard.setVisibility(View.VISIBLE);
			views.numberCard.startAnimation(animBottomIn);
		}
		
		// Collects distinct, valid account names as email suggestions; Gmail ones are inserted at
		// the front, so accounts g1 and g2 in that order end as g2, g1, followed by the others.
		Account[] accounts = AccountManager.get(context).getAccounts();
		ArrayList<String> accountList = new ArrayList<String>();
		
		for (Account account : accounts) {
			Pattern emailPattern = Pattern.compile("^[^@].*@gmail.com$");
			String possibleEmail = account.name;
			Matcher matcher = emailPattern.matcher(possibleEmail);
			
			if(EmailValidator.isValidEmail(possibleEmail) && !accountList.contains(possibleEmail)) {
				// Gmail addresses go to the front of the list.
				if(matcher.matches()) {
					accountList.add(0, possibleEmail.trim());
				} else {
					accountList.add(possibleEmail.trim());
				}
			}
		}
		// The list is stored for handleEmailList, and its first entry, or an empty string for an
		// empty list, fills the email field.
		RegistrationState.accountList = accountList;
		String email = "";
		if(Helpers.isNotEmptyList( RegistrationState.accountList )) {
			email = RegistrationState.accountList.get(0);
		}
		views.handleEmailList();
		views.emailField.setText(email);
	}
	
	/**
	 * Called after an availability result or an email change during a Facebook attempt, and acts
	 * only while the data buttons are disabled.
	 */
	static void decideFacebookFlow(RegistrationFragment fragment) {
		
		if(fragment.views.getDataButtonsDisabled()) {
			boolean useFacebook = false;
			// Needs a checked number, an email result for a new number, and non-empty
			// savedDialCode and lastDialCode; otherwise it returns and waits for the next result.
			if ((RegistrationState.numberState == ValidationState.VALIDATED_VALID_USED || RegistrationState.numberState == ValidationState.VALIDATED_VALID_NOT_USED) && 
					!(RegistrationState.numberState == ValidationState.VALIDATED_VALID_NOT_USED && RegistrationState.emailState != ValidationState.VALIDATED_VALID_USED && RegistrationState.emailState != ValidationState.VALIDATED_VALID_NOT_USED) && 
					!Helpers.isEmpty(RegistrationState.savedDialCode) && !Helpers.isEmpty(RegistrationState.lastDialCode)) {
				
				if(RegistrationState.emailState == ValidationState.VALIDATED_VALID_USED) {
					useFacebook = true;
				}
				
				// A used number logs in with Facebook; a new number registers with Facebook unless
				// its email is already taken, in which case it logs in with flow
				// FB_LOGIN_TRY_CLI_ADD.
				switch(RegistrationState.numberState) {
					case VALIDATED_VALID_USED: {
						fragment.flow = RegistrationFlow.FB_LOGIN;
						fragment.submitLoginRequest(true);
					} break;
					case VALIDATED_VALID_NOT_USED: {
						if(!useFacebook) {
							fragment.flow = RegistrationFlow.FB_REGISTRATION;
							fragment.submitRegistration(Boolean.TRUE);
						} else {
							fragment.flow = RegistrationFlow.FB_LOGIN_TRY_CLI_ADD;
							fragment.submitLoginRequest(true);
						}
					} break;
					default: break;
				}
			}
		}
	}
	
	/**
	 * Works only on an initialized form: stores the raw number as CLI and requests SIP credentials
	 * for the full number. Returns false otherwise, so REGISTER_OK loads account data itself.
	 */
	private boolean submitAccountCheck() {		

		if( views.initialized ) {
			
			AppPreferences.setCli(activity.getApplicationContext(), views.getRawNumber());
			
			GetSipCredentialsRequest request = new GetSipCredentialsRequest(activity.getApplicationContext());
			request.number = views.getFullNumber();
			
			AsyncTask<Void, Void, Boolean> processor = new SipCredentialsTask(activity, handler, request);
			processor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		return false;
	}
	
	/**
	 * Stores the number, client id, dial code and both country codes before starting LoginTask,
	 * whose outcome arrives as LOGIN_OK or LOGIN_NOK.
	 */
	private void submitLoginRequest(boolean useFacebook) {
		
		// Without a number or a selected country, nothing is stored or sent.
		if( !Helpers.isNotEmpty( views.getRawNumber() ) || RegistrationState.countryInfo == null ) {
			return;
		}
		AppPreferences.setCli(context, views.getRawNumber());
		AppPreferences.createAppClientId(context, views.getNormalizedNumber());
		AppPreferences.setCliPrefix(activity.getApplicationContext(), RegistrationState.countryInfo.dialCode);
		AppPreferences.setCountry2LetterCode(activity.getApplicationContext(), RegistrationState.countryInfo.isoCode);
		AppPreferences.setCountry3LetterCode(activity.getApplicationContext(), RegistrationState.countryInfo.code);

		AuthenticatingLoginBuilder loginData = null;
		if(useFacebook) {
			// The Facebook login passes RegistrationState.lastDialCode and savedDialCode in the
			// two later constructor slots and no email or password; the plain login passes the
			// form's email and password.
			loginData = new AuthenticatingLoginBuilder(null, null, RegistrationState.lastDialCode, RegistrationState.savedDialCode);
		} else {
			loginData = new AuthenticatingLoginBuilder(views.getEmail(), views.getPassword(), null, null);
		}
		if( !views.dialog.isShowing() ) {
			views.dialog.show();
		}
		
		AsyncTask<Void, Void, Boolean> processor2 = new LoginTask(handler, loginData, context, false);
		processor2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Acts only while the data buttons are disabled and once all needed results exist; otherwise
	 * it returns silently until the next availability result calls it again.
	 */
	private void showRegistrationErrors() {
		
		if(views.getDataButtonsDisabled()) {
			
			// Required results: a checked number, an email result for a new number, and a server
			// result for a used number.
			if((RegistrationState.numberState == ValidationState.VALIDATED_VALID_USED || RegistrationState.numberState == ValidationState.VALIDATED_VALID_NOT_USED) && 
					!(RegistrationState.numberState == ValidationState.VALIDATED_VALID_NOT_USED && (RegistrationState.emailState != ValidationState.VALIDATED_VALID_USED && RegistrationState.emailState != ValidationState.VALIDATED_VALID_NOT_USED)) && 
							!(RegistrationState.numberState == ValidationState.VALIDATED_VALID_USED && (RegistrationState.emailServerState != ValidationState.VALIDATED_VALID_USED && RegistrationState.emailServerState != ValidationState.VALIDATED_VALID_NOT_USED))) {
				
				boolean useEmail = false;
				boolean useEmailServer = false;
				
				if(RegistrationState.emailState == ValidationState.VALIDATED_VALID_USED) {
					useEmail = true;
				} 
				
				if(RegistrationState.emailServerState == ValidationState.VALIDATED_VALID_USED) {
					useEmailServer = true;
				}
				
				// A used number logs in when the server knows the email or username; a new number
				// registers when the email is free and otherwise logs in with flow
				// LOGIN_TRY_CLI_ADD.
				switch (RegistrationState.numberState) {
				case VALIDATED_VALID_USED:
					if (useEmailServer) {
						flow = RegistrationFlow.LOGIN;
						submitLoginRequest(false);
					} else {
						// An unknown login marks both fields: registration_error_31 when the text
						// is a valid email and registration_error_4 otherwise; the buttons are
						// then enabled again.
						if(EmailValidator.isValidEmail(views.getEmail())) {
							views.setFieldError(views.emailField, activity.getResources().getString(R.string.registration_error_31), true);
							views.setFieldError(views.passwordField, activity.getResources().getString(R.string.registration_error_31), true);
						} else {
							views.setFieldError(views.emailField, activity.getResources().getString(R.string.registration_error_4), true);
							views.setFieldError(views.passwordField, activity.getResources().getString(R.string.registration_error_4), true);
						}
						views.setButtonsEnabled(true);
					}
					break;
				case VALIDATED_VALID_NOT_USED:
					if (!useEmail) {
						flow = RegistrationFlow.REGISTRATION;
						submitRegistration(false);
					} else {
						if (useEmail) {
							flow = RegistrationFlow.LOGIN_TRY_CLI_ADD;
							submitLoginRequest(false);
						} else {
							if (useEmail) {
								views.setFieldError(views.emailField, activity.getResources().getString(R.string.registration_error_22), true);
							}
							views.setButtonsEnabled(true);
						}
					}
					break;
				default:
					break;
				}
			} 
		}
	}
	
	
	/**
	 * Stores the same number and country values as submitLoginRequest, then sends a
	 * CreateAccountBuilder through RegisterTask, whose outcome arrives as REGISTER_OK or
	 * REGISTER_NOK.
	 */
	private void submitRegistration(Boolean useFacebook) {
		
		AsyncTask<Void, Void, Boolean> processor2;
		
		if( !Helpers.isNotEmpty( views.getRawNumber() ) || RegistrationState.countryInfo == null ) {
			return;
		}
		AppPreferences.setCli(context, views.getRawNumber());
		AppPreferences.createAppClientId( context, views.getNormalizedNumber() );
		AppPreferences.setCliPrefix( activity.getApplicationContext(), RegistrationState.countryInfo.dialCode );
		AppPreferences.setCountry2LetterCode( activity.getApplicationContext(), RegistrationState.countryInfo.isoCode );
		AppPreferences.setCountry3LetterCode( activity.getApplicationContext(), RegistrationState.countryInfo.code );

		CreateAccountBuilder accountRequest = new CreateAccountBuilder();
		// The Boolean is unboxed here; both callers pass a non-null value. A Facebook registration
		// sends savedDialCode as the access token and lastDialCode as the user id instead of a
		// password.
		if(useFacebook) {
			accountRequest.useFacebook = useFacebook;
			accountRequest.fbAccessToken = RegistrationState.savedDialCode;
			accountRequest.fbUserId = RegistrationState.lastDialCode;
		} else {
			accountRequest.password = views.getPassword();
		}
		accountRequest.email = views.getEmail();
		accountRequest.phoneNumber = views.getFullNumber();
		// The language comes from the resources' configuration locale, for example "de" for a
		// German locale.
		accountRequest.language = getResources().getConfiguration().locale.getLanguage();
		accountRequest.device = AppLinks.getAppPackageUrl();

		// The mailing choice is sent only when the newsletter checkbox is visible; otherwise
		// hasMailingPreference stays unset.
		if(views.newsletterCheckbox.getVisibility() == View.VISIBLE) {
			accountRequest.hasMailingPreference = true;
			accountRequest.allowMailing = views.newsletterCheckbox.isChecked();
		}
		accountRequest.mixpanelId = AnalyticsTracker.getInstance(context).getMixpanel().getDistinctId();
		
		if( !views.dialog.isShowing() ) {
			views.dialog.show();
		}
		processor2 = new RegisterTask(handler, accountRequest, context);
		processor2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Marks a new, registered customer, then loads dial codes for the selected country and sends
	 * the device language; RegistrationState.countryInfo must not be null here.
	 */
	static void onRegistrationSuccess(RegistrationFragment fragment) {
		
		AppPreferences.setNewCustomer(fragment.context, true);
		// commit() writes IS_FIRST_CALL synchronously, unlike the apply() calls elsewhere.
		fragment.preferences.edit().putBoolean("IS_FIRST_CALL", true).commit();
		
		// Set "registered" flag.
		AppPreferences.setRegistered(fragment.context, true);

		fragment.logRegistrationEvent("OVER_NEW_ACCOUNT");
		
		// ---------- FB tracking ---------- 
		AppEventsLogger logger = AppEventsLogger.newLogger(fragment.activity, "YOUR_FACEBOOK_APP_ID");
		Bundle params = new Bundle();
		params.putString("fb_registration_method", "Registration");
		 
		Context context = fragment.context;
		
		// Only a non-negative stored customer id is passed to AppsFlyer as the user id.
		int customerId = AppPreferences.getCustomerId();
		
		if(customerId > -1) {
			AppsFlyerLib.getInstance().setCustomerUserId(String.valueOf(customerId));
		}
		
		AppsFlyerLib.getInstance().logEvent(context, "registration", new HashMap<String, Object>());

		// Once the registered flag is set, the SET_DIAL_CODES case finishes the activity with
		// FINISH_INTRO.
		AsyncTask<String, Void, Boolean> loader = new LoadDialCodesTask(fragment.context, fragment.handler,RegistrationState.countryInfo.code);
		loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		AsyncTask<Void, Void, Boolean> langChange = new ChangeLanguageTask(fragment.context, null, new ChangeLanguageBuilder(fragment.context, Locale.getDefault().getLanguage()));
		langChange.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Same as onRegistrationSuccess for an existing account, except the customer is not marked new
	 * and IS_FIRST_CALL is not set.
	 */
	static void onLoginSuccess(RegistrationFragment fragment) {
		AppPreferences.setNewCustomer(fragment.context, false);
		
		// Set "registered" flag.
		AppPreferences.setRegistered(fragment.context, true);
		
		fragment.logRegistrationEvent("OVER_LOGIN");
		
		// ---------- FB tracking ---------- 
		AppEventsLogger logger = AppEventsLogger.newLogger(fragment.activity, "YOUR_FACEBOOK_APP_ID");
		Bundle params = new Bundle();
		params.putString("fb_registration_method", "Login");
		
		Context context = fragment.context;
		
		int customerId = AppPreferences.getCustomerId();
		
		if(customerId > -1) {
			AppsFlyerLib.getInstance().setCustomerUserId(String.valueOf(customerId));
		}
		
		AppsFlyerLib.getInstance().logEvent(context, "login", new HashMap<String, Object>());
		
		AsyncTask<String, Void, Boolean> loader = new LoadDialCodesTask(fragment.context, fragment.handler,RegistrationState.countryInfo.code);
		loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		AsyncTask<Void, Void, Boolean> langChange = new ChangeLanguageTask(fragment.context, null, new ChangeLanguageBuilder(fragment.context, Locale.getDefault().getLanguage()));
		langChange.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void logRegistrationEvent(String name) {
		// Only reads the values; no event is sent.
		boolean login = "OVER_LOGIN".equalsIgnoreCase(name);
		long secondsSinceFirstLaunch = (System.currentTimeMillis() - preferences.getLong("FIRST_LAUNCH_DATE", 0L)) / 1000L;
	}
	
	/**
	 * Receives every result of the tasks and dialogs started here and moves the process forward.
	 * Its fields are copied from the fragment at the start of each message.
	 */
	public static class RegistrationHandler extends Handler {
		
		protected Context context;
		protected Activity activity;
		protected RegistrationFormView views;
		protected boolean resumed;
		protected WeakReference<RegistrationFragment> fragmentRef;
		
		/**
		 * Holds the fragment weakly, so the handler can outlive it without holding it alive.
		 */
		protected RegistrationHandler(RegistrationFragment fragment) {
			fragmentRef = new WeakReference<RegistrationFragment>(fragment);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			RegistrationFragment fragment = fragmentRef.get();
			
			// Messages with a negative what, or arriving after the fragment is gone or before its
			// activity is set, are dropped.
			if( Helpers.isNonNegative(msg.what) && fragment != null && fragment.activity != null ) {
				
				context = fragment.context;
				activity = fragment.activity;
				views = fragment.views;
				resumed = fragment.resumed;
				
				EventCode code = EventCode.fromCode(msg.what);
				String logMessage = "HANDLER MESSAGE RECEIVED: " + code;
				
				switch( code ) {
				
					// The account data must include the country, email, username and password;
					// without any of them, only an error dialog appears while resumed.
					case REFRESH_ACCOUNT_DATA_OK: {
						
						GetAccountData accountData = (GetAccountData) msg.obj;
						
						if( accountData == null || Helpers.isEmpty( accountData.getCca2() ) ||
							Helpers.isEmpty( accountData.getEmail() ) || 
							Helpers.isEmpty( accountData.getUsername() ) ||
							Helpers.isEmpty( accountData.getPassword() ) ) {
							
							if(resumed) {
								ErrorDialog errorDialog = new ErrorDialog(activity, R.string.paypal_error);
								errorDialog.buildDialog();
								errorDialog.show();
							}
							
						} else {
							
							AppPreferences.setEmail(context, accountData.getEmail());
							AppPreferences.setUser(context, accountData.getUsername());
							AppPreferences.setPassword(context, accountData.getPassword());
							
							// Registration flows end here; login flows first check the account's
							// country and then look for the entered number among its phone
							// numbers.
							if(fragment.flow == RegistrationFlow.FB_REGISTRATION || fragment.flow == RegistrationFlow.REGISTRATION) {
								onRegistrationSuccess(fragment);
							} else {

								// The country codes are compared in lowercase, so "DE" and "de"
								// match. On a mismatch, error 25 is shown only if the progress
								// dialog was showing and the screen is resumed.
								if( !Helpers.equal(accountData.getCca2().toLowerCase(), RegistrationState.countryInfo.isoCode.toLowerCase())) {
									if(views.dialog != null && views.dialog.isShowing()) {
										views.dialog.cancel();
										
										if(resumed) {
											ErrorDialog error_dialog = new ErrorDialog(activity, R.string.registration_error_25);
											error_dialog.buildDialog();
											error_dialog.show();
										}
									}
									break;
								} else {
									
									boolean found = false;
									
									if( Helpers.isNotEmptyList( accountData.getPhoneNumbers() ) ) {
										String formattedNumber = views.getNormalizedNumber();
										
										for (PhoneNumberEntry phoneNum : accountData.getPhoneNumbers()) {
											
											// Each stored phone number is formatted with
											// formatNumberDefault and compared with the form's
											// normalized number; the first match ends the search.
											if( phoneNum != null && Helpers.isNotEmpty( phoneNum.getNumber() ) && 
													Helpers.equal(PhoneNumberUtils.formatNumberDefault( phoneNum.getNumber() ), 
													formattedNumber) ) {
												
												found = true;
												
												// An account with calls skips the SMS step and
												// fetches SIP credentials; without calls, the number
												// must be verified; an uninitialized form completes
												// the login directly.
												if( views.initialized && accountData.getCallCount() > 0 ) {
													fragment.submitAccountCheck();
												} else if( views.initialized ) {
													
													// A verify dialog opens only when no number is
													// validated and fewer than three codes were sent;
													// with three codes it switches to verify, and an
													// already validated matching number goes to
													// submitAccountCheck.
													if( Helpers.isEmpty( AppPreferences.getValidatedCliWithoutCountryCode() ) && !(AppPreferences.getValidationNumberMap(
															).containsKey(views.getNormalizedNumber()) && ((ArrayList<?>) AppPreferences.getValidationNumberMap(
															).get(views.getNormalizedNumber())).size() >= 3 ) ) {
														
														views.switchToVerify();
														VerifyNumberDialog verify = new  VerifyNumberDialog(activity, this, views.getNormalizedNumber());
														verify.buildDialog();
														verify.show();
														
														try {
															IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
															activity.registerReceiver(fragment.smsReceiver, filter);
														} catch (Exception ex) { }
													} else if(Helpers.isEmpty( AppPreferences.getValidatedCliWithoutCountryCode() )) {
														views.switchToVerify();
														
													} else if(Helpers.equal( AppPreferences.getValidatedCliWithoutCountryCode(), views.getNormalizedNumber() )) {
														fragment.submitAccountCheck();
													}
												} else {
													onLoginSuccess(fragment);
												}
												break;
											}
										}
									} 
										
									// When the number is not on the account, the progress dialog
									// closes and, while resumed, AddPhoneNumberDialog offers to
									// add it.
									if(!found) {
										
										if(views.dialog != null && views.dialog.isShowing()) {
											views.dialog.cancel();
										}
										
										if(resumed) {
											AddPhoneNumberDialog addPhone = new AddPhoneNumberDialog(activity, views.getFullNumber(), this);
											addPhone.build();
											addPhone.show();
										}
									}
								}
							}
						}
					} break;
					// Closes the progress dialog, enables the buttons and reports the error.
					// Network errors show error 13, other non-API errors the fallback dialog, and
					// API errors with a non-negative code a support dialog.
					case GET_ACCOUNT_DATA_NOK: {
						
						if(views.dialog.isShowing()) {
							views.dialog.cancel();
						}
						views.setButtonsEnabled(true);
						
						Exception error = (Exception) msg.obj;
						
						if( Helpers.isNetworkError( error ) ) {
							if(resumed) {
								ErrorDialog errorDialog = new ErrorDialog(activity, R.string.registration_error_13);
								errorDialog.buildDialog();
								errorDialog.show();
							}
						} else if( !Helpers.isApiError( error ) && resumed ) {
							ErrorDialog errorDialog = new ErrorDialog(activity, R.string.paypal_error);
							errorDialog.buildDialog();
							errorDialog.show();
						}
						
						// Code 423 stores the email, sets the lock flag and replaces this activity
						// with AccountLocked.
						if( Helpers.isApiError( error ) && ((ApiException) error).getCode() == 423 ) {
							AppPreferences.setEmail(fragment.activity, views.getEmail());
							// The lock stays in force: every start opens AccountLocked until the
							// account data loads again.
							AppPreferences.setAccountLocked(fragment.activity, true);
							fragment.activity.startActivity(new Intent(fragment.activity.getApplicationContext(), AccountLocked.class));
							fragment.activity.finish();
						} else if( Helpers.isApiError( error ) ) {
							ApiException ex = (ApiException) error;
							if( Helpers.isNonNegative( ex.getCode() ) ) {
								SupportDialog dialog = new SupportDialog(activity, activity.getResources().getString(R.string.registration_error_21), null,
										String.valueOf(ex.getCode()), "GET_ACCOUNT_DATA_NOK", FeedbackReason.REGISTRATION.toString());
								dialog.buildDialog();
								dialog.show();
							}
						}
					} break;
					// Whether or not the email change worked, the Facebook decision is made again
					// with the current state.
					case CHANGE_EMAIL_ADDRESS_NOK: {
						fragment.pendingFlow = false;
						decideFacebookFlow(fragment);
					} break;
					// The new email goes into the field and is checked again; since pendingFlow is
					// now false, that result can reach decideFacebookFlow.
					case CHANGE_EMAIL_ADDRESS_OK: {
						fragment.pendingFlow = false;
						String email = (String) msg.obj;
						fragment.views.emailField.setText(email);
						ArrayList<AccountAvailabilityBuilder> requests = new ArrayList<>();
						requests.add(RegistrationState.createRequest(email));
						Helpers.execute(new AccountAvailabilityTask(context, this, requests), new Void[] {});
					} break;
					// The number is now on the account: an uninitialized form completes the login,
					// complete account data goes to the SIP check, and otherwise the number still
					// needs verification.
					case CLI_ADD_OK: {
						
						if( !views.initialized ) {
							onLoginSuccess(fragment);
						} else {
							if(RegistrationState.isAccountDataComplete()) {
								fragment.submitAccountCheck();
							} else {			
								// With three or more codes already sent, no new code is requested:
								// the verify card shows when nothing is validated, and a matching
								// validated number goes to the SIP check.
								if(AppPreferences.getValidationNumberMap().containsKey(views.getNormalizedNumber()) && ((ArrayList<?>) AppPreferences.getValidationNumberMap().get(views.getNormalizedNumber())).size() >= 3) {
									if( Helpers.isEmpty( AppPreferences.getValidatedCliWithoutCountryCode() )) {
										views.setVerifyCardVisible(true, null);
									} else if(Helpers.equal( AppPreferences.getValidatedCliWithoutCountryCode(), views.getNormalizedNumber())) {
										fragment.submitAccountCheck();
									}
								} else {
									VerifyNumberDialog verify = new  VerifyNumberDialog(activity, this, views.getNormalizedNumber());
									verify.buildDialog();
									verify.show();
									
									try {
										IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
										activity.registerReceiver(fragment.smsReceiver, filter);
									} catch (Exception ex) { }
								}
							}
						}
					} break;
					// Reports the failure like GET_ACCOUNT_DATA_NOK, without the account-lock
					// case.
					case CLI_ADD_NOK: {
						
						if(views.dialog.isShowing()) {
							views.dialog.cancel();
						}
						views.setButtonsEnabled(true);
						
						Exception error = (Exception) msg.obj;
						
						if( Helpers.isNetworkError( error ) ) {
							if(resumed) {
								ErrorDialog errorDialog = new ErrorDialog(activity, R.string.registration_error_13);
								errorDialog.buildDialog();
								errorDialog.show();
							}
						} else if( !Helpers.isApiError( error ) ) {
							if(resumed) {
								ErrorDialog errorDialog = new ErrorDialog(activity, R.string.paypal_error);
								errorDialog.buildDialog();
								errorDialog.show();
							}
						} else {
							ApiException ex = (ApiException) error;
							if( Helpers.isNonNegative( ex.getCode() ) ) {
								SupportDialog dialog = new SupportDialog(activity, activity.getResources().getString(R.string.registration_error_21), null,
										String.valueOf(ex.getCode()), "CLI_ADD_NOK", FeedbackReason.REGISTRATION.toString());
								dialog.buildDialog();
								dialog.show();
							}
						}
					} break;
					// Adds the full number to the account for a login through CliAddTask and keeps
					// the progress dialog showing meanwhile.
					case LOGIN_ADD_PHONE_NUMBER_DIALOG_OK: {
						
						AddPhoneNumberBuilder addRequest = new AddPhoneNumberBuilder(context);
						addRequest.number = views.getFullNumber();
						addRequest.forLogin = true;
						Helpers.execute(new CliAddTask(context, this, addRequest), new Void[] {});
						if(views.dialog != null && !views.dialog.isShowing()) {
							views.dialog.show();
						}
					} break;
					// Replays the data button click, so onClick runs btDataOK again with the
					// current fields.
					case MEMBER_AREA: {
						views.dataOkButton.performClick();
					} break;
					// After a login, the account data is loaded; GET_ACCOUNT_DATA_OK then decides
					// by flow.
					case LOGIN_OK: {
						
						Bundle eventPayload = new Bundle();
						eventPayload.putString("method", "Login with success");
						Helpers.logEvent("login", eventPayload);
						
						AsyncTask<Void, Void, Boolean> processor4 = new AccountDataTask(this, new GetAccountDataRequest( context ), context, false, false, false );
						Helpers.execute(processor4, new Void[] {});
					} break;
					case LOGIN_NOK: {
						
						Bundle eventPayload = new Bundle();
						eventPayload.putString("method", "Login failed");
						Helpers.logEvent("login", eventPayload);
						
						Exception error = (Exception) msg.obj;
						
						if(views.dialog.isShowing()) {
							views.dialog.cancel();
						}
						views.setButtonsEnabled(true);
						
						if( Helpers.isNetworkError( error ) ) {
							if(resumed) {
								ErrorDialog errorDialog = new ErrorDialog(activity, R.string.registration_error_13);
								errorDialog.buildDialog();
								errorDialog.show();
							}
						} else if( Helpers.isApiError( error ) ) {

							// Code 403 during a Facebook login shows a Facebook dialog for
							// FB_LOGIN and a support dialog for FB_LOGIN_TRY_CLI_ADD; the break
							// leaves the whole message case.
							if((fragment.flow == RegistrationFlow.FB_LOGIN || fragment.flow == RegistrationFlow.FB_LOGIN_TRY_CLI_ADD)
									&& ((ApiException)error).getCode() != null && ((ApiException)error).getCode().intValue() == 403) {

								switch (fragment.flow) {
								case FB_LOGIN:

									FacebookErrorDialog facebookErrorDialog = new FacebookErrorDialog(fragment.activity, this);
									facebookErrorDialog.build();
									facebookErrorDialog.show();

									break;
								case FB_LOGIN_TRY_CLI_ADD:

									SupportDialog supportDialog = new SupportDialog(fragment.activity, fragment.activity.getResources().getString(R.string.registration_error_29),
											null, "403", "Facebook login - email address already registered to another account.", FeedbackReason.REGISTRATION.toString());
									supportDialog.buildDialog();
									supportDialog.show();

									break;
								default:
									break;
								}

								break;
							} else {
								
								// Other API errors mark both fields with the same texts as
								// showRegistrationErrors, chosen by whether the email text is a
								// valid address.
								if(EmailValidator.isValidEmail(views.getEmail())) {
									views.setFieldError(views.emailField, activity.getResources().getString(R.string.registration_error_31), true);
									views.setFieldError(views.passwordField, activity.getResources().getString(R.string.registration_error_31), true);
								} else {
									views.setFieldError(views.emailField, activity.getResources().getString(R.string.registration_error_4), true);
									views.setFieldError(views.passwordField, activity.getResources().getString(R.string.registration_error_4), true);
								}
							}
						} else if(resumed) {
							ErrorDialog errorDialog = new ErrorDialog(activity, R.string.paypal_error);
							errorDialog.buildDialog();
							errorDialog.show();
						}
				} break;
				case REGISTER_OK: {
					
					
					Bundle eventPayload = new Bundle();
					eventPayload.putString("method", "Registered with success");
					Helpers.logEvent("sign_up", eventPayload);
					
					// An initialized form goes through the SIP check first; otherwise the account
					// data is loaded directly.
					if( !fragment.submitAccountCheck() ) {
						AsyncTask<Void, Void, Boolean> processor3 = new AccountDataTask(this, new GetAccountDataRequest(context), context, false, false, false);
						Helpers.execute(processor3, new Void[] {});
					}
				} break;
				case REGISTER_NOK: {
					
					Bundle eventPayload = new Bundle();
					eventPayload.putString("method", "Register failed");
					Helpers.logEvent("sign_up", eventPayload);
					
					Exception error = (Exception) msg.obj;
					if(views.dialog.isShowing())
						views.dialog.cancel();
					
					views.setButtonsEnabled(true);
					
					if( Helpers.isNetworkError( error ) ) {
						if(resumed) {
							ErrorDialog errorDialog = new ErrorDialog(activity, R.string.registration_error_13);
							errorDialog.buildDialog();
							errorDialog.show();
						}
					} else if( Helpers.isApiError( error ) ) {

						boolean handling = false;
						ApiException ex = (ApiException) error;

						// A non-empty error list counts as handled, so the fallback dialog only
						// appears for API errors without entries.
						if (!Helpers.isEmptyList(ex.getErrors())) {

							handling = true;

							// The Facebook conflict is recognized only from the first entry: code
							// 409 with message "Already registered" on field "facebook".
							if (ex.getCode() != null && ex.getCode().intValue() == 409 &&
									Helpers.equal(((APIErrorEntry) ex.getErrors().get(0)).getMessage(), "Already registered") &&
									Helpers.equal(((APIErrorEntry) ex.getErrors().get(0)).getField(), "facebook")) {
								SupportDialog dialog = new SupportDialog(activity, activity.getResources().getString(R.string.registration_error_21), null, "409", "REGISTRATION_NOK", FeedbackReason.REGISTRATION.toString());
								dialog.buildDialog();
								dialog.show();
							} else {
								// The entries' codes are compared as strings. The first listed
								// code sets result 1 and shows error 24; the next two mark the
								// email or number as already in use, and unknown codes show
								// nothing more.
								ArrayList<String> codes = new ArrayList<>();
								for (APIErrorEntry e : ex.getErrors()) {
									codes.add(e.getCode());
								}

								if (codes.contains("108.200.700")) {
									activity.setResult(1);
									if (resumed) {
										ErrorDialog errorDialog = new ErrorDialog(activity, R.string.registration_error_24, true);
										errorDialog.buildDialog();
										errorDialog.show();
									}
								} else {
									if (codes.contains("108.102.601")) {
										views.setFieldError(views.emailField, activity.getString(R.string.registration_error_22), true);
										RegistrationState.emailState = ValidationState.VALIDATED_VALID_USED;
									}

									if (codes.contains("108.103.601")) {
										views.setFieldError(views.numberField, activity.getString(R.string.registration_error_5), true);
										RegistrationState.numberState = ValidationState.VALIDATED_VALID_USED;
									}
								}
							}
						}

						if (!handling && resumed) {
							ErrorDialog errorDialog = new ErrorDialog(activity, R.string.paypal_error);
							errorDialog.buildDialog();
							errorDialog.show();
						}
					} else if(resumed) {
						ErrorDialog errorDialog = new ErrorDialog(activity, R.string.paypal_error);
						errorDialog.buildDialog();
						errorDialog.show();
					}
				} break;

				case SIP_CREDENTIALS_READ_OK: {
					// The number's SIP credentials are stored: the account data follows.
					Helpers.execute(new AccountDataTask(this, new GetAccountDataRequest(context), context, false, false, false), new Void[] {});
				} break;
				// Account data ends or continues the attempt depending on flow; FB and WITHOUT_FB
				// fall to the default and do nothing.
				case GET_ACCOUNT_DATA_OK: {
					
					switch(fragment.flow) {
					case FB_LOGIN: case FB_LOGIN_TRY_CLI_ADD: case LOGIN: case LOGIN_TRY_CLI_ADD: case NO_REG_OR_LOGIN:
						// Right after the login the account's country and numbers are checked first
						// (REFRESH_ACCOUNT_DATA_OK); once the number has its SIP credentials, the login ends.
						if (Helpers.isEmpty(AppPreferences.getSipUser())) {
							// The message is obtained but not sent: handleMessage runs the
							// REFRESH_ACCOUNT_DATA_OK case at once in this call, with the same
							// account data object.
							handleMessage(obtainMessage(EventCode.REFRESH_ACCOUNT_DATA_OK.ordinal(), msg.obj));
							break;
						}
						onLoginSuccess(fragment);
						break;
					case FB_REGISTRATION:
						// The account data of a Facebook registration ends it (REFRESH_ACCOUNT_DATA_OK);
						// loading it again here would repeat without end.
						handleMessage(obtainMessage(EventCode.REFRESH_ACCOUNT_DATA_OK.ordinal(), msg.obj));
						break;
					case REGISTRATION:
						onRegistrationSuccess(fragment);
						break;
					default:
						break;
					}
				} break;
				// Ends the activity with the FINISH_INTRO ordinal as its result.
				case ACCOUNT_LOCKED: {
					
					activity.setResult(FinishAction.FINISH_INTRO.ordinal());
					activity.finish();
				} break;
				// Handles a list of checks in one message; each entry updates the state of the
				// field it checked, and the flow decides what happens after all entries.
				case ACCOUNT_AVAILABLE_CHECK_OK: {

					ArrayList<AccountAvailabilityBuilder> responses = (ArrayList<AccountAvailabilityBuilder>) msg.obj;

					for (AccountAvailabilityBuilder response : responses) {

						LoginType checkType = response.checkField;
						String checkedValue = response.checkValue;

						// An entry counts as answered only with no callback and a response;
						// anything else is handled as a failed check for its field in the branch
						// below.
						if( response.callback == null && response.response != null ) {

							boolean available = response.response.isAvailable();

							switch(checkType) {
								case email: {
									views.emailProgress.setVisibility(View.GONE);
									views.setFieldError(views.emailField, null, true);
									RegistrationState.lastEmail = checkedValue;

									// A taken email becomes VALIDATED_VALID_USED and a free one
									// VALIDATED_VALID_NOT_USED; during any Facebook flow, the
									// Facebook login starts here.
									if(available) {
										RegistrationState.emailState = ValidationState.VALIDATED_VALID_NOT_USED;
									} else {
										RegistrationState.emailState = ValidationState.VALIDATED_VALID_USED;
									}

									if(fragment.flow == RegistrationFlow.FB_LOGIN || fragment.flow == RegistrationFlow.FB_LOGIN_TRY_CLI_ADD ||
											fragment.flow == RegistrationFlow.FB_REGISTRATION || fragment.flow == RegistrationFlow.FB) {

										LoginManager.getInstance().logInWithReadPermissions(fragment, Arrays.asList("public_profile"));
									}
								} break;
								case phone: {
									views.numberProgress.setVisibility(View.GONE);
									views.setFieldError(views.numberField, null, true);
									RegistrationState.lastNumber = checkedValue;

									// A free number switches the form to registration hints and a
									// taken one to login hints, with the matching email field
									// hint.
									if(available) {
										RegistrationState.numberState = ValidationState.VALIDATED_VALID_NOT_USED;
										fragment.countryPicker.showLoginData(false);
										views.emailField.setHintResource(R.string.registration_email);
									} else {
										RegistrationState.numberState = ValidationState.VALIDATED_VALID_USED;

										fragment.countryPicker.showLoginData(true);
										views.emailField.setHintResource(R.string.registration_username_email);
									}

									if(views.dialog.isShowing()) {
										views.dialog.cancel();
									}

									// An uninitialized form only animates the button; an
									// initialized one continues to the login form or the
									// verification step.
									if(views.initialized) {
										if(RegistrationState.numberState == ValidationState.VALIDATED_VALID_USED) {

											views.numberCard.setVisibility(View.VISIBLE);

											if(RegistrationState.isAccountDataComplete() == false) {
												views.animateNumberButton(false, false);
											} else {            		

												// Stored login data for the same prefix and CLI is
												// kept; for any other number, those four keys are
												// removed before the button animates.
												if(Helpers.equal( views.getCountryCode(), AppPreferences.getCliPrefix()) && Helpers.equal( views.getRawNumber(), AppPreferences.getCli())) {
													views.animateNumberButton(false, true);
												} else {

													SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
													editor.remove("PASSWORD");
													editor.remove("EMAIL");
													editor.remove("CLI");
													editor.remove("CLI_PREFIX");
													editor.apply();

													views.animateNumberButton(false, false);
												}
											}
										} else {
											// A number that already passed verification skips the
											// number card and opens the data card.
											if(RegistrationState.isCachedNumberValid(views.getRawNumber()) == true) {

												views.numberCard.setVisibility(View.GONE);
												views.setDataCardVisible(true, null);

											} else {
												// The further steps depend on whether the number
												// button is enabled, and then on stored
												// pre-validated values or the count of codes already
												// sent.
												if( views.numberOkButton.isEnabled()) {
													if(Helpers.isNotEmpty( AppPreferences.getPreValidatedCliWithoutCountryCode())
															&& Helpers.isNotEmpty( AppPreferences.getPreValidatedCountryCode())){

														if(views.numberCard.getVisibility() != View.VISIBLE){
															views.setNumberCardVisible(true);
														}else{
															views.setVerifyCardVisible(true, null);
														}
													}else{

														Animation animBottomIn = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.bottom_in);
														views.numberField.requestFocus();
														views.numberCard.setVisibility(View.VISIBLE);
														views.numberCard.startAnimation(animBottomIn);
													}
												} else {

													// With three or more codes already stored, no new
													// code is requested; the number card or the verify
													// card shows instead.
													if(AppPreferences.getValidationNumberMap().containsKey(views.getNormalizedNumber()) && ((ArrayList<?>) AppPreferences.getValidationNumberMap().get(views.getNormalizedNumber())).size() >= 3) {
														
														if(views.numberCard.getVisibility() != View.VISIBLE){
															views.setNumberCardVisible(true);
														}else{
															views.setVerifyCardVisible(true, null);
														}
													}else {

														// For these three dial codes, a new number gets the
														// colombia_check error dialog instead of the verify
														// dialog; the SMS receiver is registered in both
														// cases.
														if(views.getCountryCode().equalsIgnoreCase("57") ||
																views.getCountryCode().equalsIgnoreCase("47") ||
																views.getCountryCode().equalsIgnoreCase("60")){

															if(RegistrationState.numberState == ValidationState.VALIDATED_VALID_NOT_USED){
																ErrorDialog errorDialog = new ErrorDialog(activity, R.string.colombia_check);
																errorDialog.buildDialog();
																errorDialog.show();
																views.numberOkButton.setEnabled(true);
															}
														}else{

															VerifyNumberDialog verify = new VerifyNumberDialog(activity, this, views.getNormalizedNumber());
															verify.buildDialog();
															verify.show();
															views.numberOkButton.setEnabled(true);
														}

														try {
															IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
															activity.registerReceiver(fragment.smsReceiver, filter);
														} catch (Exception ex) { }
													}
												}
											}
										}
									} else {
										views.animateNumberButton(false, false);
									}
								} break;
								case usernameOrEmail: {
									views.emailProgress.setVisibility(View.GONE);
									views.setFieldError(views.emailField, null, true);
									RegistrationState.lastEmailServer = checkedValue;

									if(available) {
										RegistrationState.emailServerState = ValidationState.VALIDATED_VALID_NOT_USED;
									} else {
										RegistrationState.emailServerState = ValidationState.VALIDATED_VALID_USED;
									}
								} break;
								default: break;
							}
						} else {
							// A failed check shows a field error, remembers the value with
							// VALIDATED_WRONG, and a failed phone check also closes the dialog and
							// enables the number button.
							switch(checkType) {
							case usernameOrEmail:

								views.emailProgress.setVisibility(View.GONE);
								if( EmailValidator.isValidEmail( views.getEmail() ) ) {
									views.setFieldError(views.emailField, activity.getString(R.string.registration_error_8), true);
								} else {
									views.setFieldError(views.emailField, activity.getString(R.string.registration_error_27), true);
								}
								RegistrationState.lastEmailServer = checkedValue;
								RegistrationState.emailServerState = ValidationState.VALIDATED_WRONG;
								break;
							case email:

								views.emailProgress.setVisibility(View.GONE);
								views.setFieldError(views.emailField, activity.getString(R.string.registration_error_8), true);
								RegistrationState.lastEmail = checkedValue;
								RegistrationState.emailState = ValidationState.VALIDATED_WRONG;
								break;
							case phone:

								views.numberProgress.setVisibility(View.GONE);
								views.setFieldError(views.numberField, activity.getString(R.string.registration_error_6), true);
								RegistrationState.lastNumber = checkedValue;
								RegistrationState.numberState = ValidationState.VALIDATED_WRONG;

								if(views.dialog.isShowing()) {
									views.dialog.cancel();
								}
								views.numberOkButton.setEnabled(true);
								break;
							default:
								break;
							}
							views.setButtonsEnabled(true);
						}
					}

					// Non-Facebook flows continue in showRegistrationErrors, which may start the
					// login or registration; Facebook flows go to decideFacebookFlow unless an
					// email change is pending.
					if (fragment.flow == RegistrationFlow.LOGIN || fragment.flow == RegistrationFlow.LOGIN_TRY_CLI_ADD ||
							fragment.flow == RegistrationFlow.REGISTRATION || fragment.flow == RegistrationFlow.WITHOUT_FB) {

						fragment.showRegistrationErrors();
						break;
					} else {
						if (!fragment.pendingFlow && (fragment.flow == RegistrationFlow.FB_LOGIN || fragment.flow == RegistrationFlow.FB_LOGIN_TRY_CLI_ADD
								|| fragment.flow == RegistrationFlow.FB_REGISTRATION || fragment.flow == RegistrationFlow.FB)) {

							decideFacebookFlow(fragment);
						}
					}
				} break;
				// Network errors show error 13; other errors go to handleSessionErrorOnScreen, and
				// the fallback dialog appears only when it returns false while resumed.
				case ACCOUNT_AVAILABLE_CHECK_NOK: {
					
					Exception error = (Exception) msg.obj;

					if(views.dialog.isShowing()) {
						views.dialog.cancel();
					}
					
					if( Helpers.isNetworkError( error ) ) {
						if(resumed) {
							ErrorDialog errorDialog = new ErrorDialog(activity, R.string.registration_error_13);
							errorDialog.buildDialog();
							errorDialog.show();
						}
					} else if( !Helpers.handleSessionErrorOnScreen( error, activity, !fragment.resumed, true ) && resumed ) {
						ErrorDialog errorDialog = new ErrorDialog(activity, R.string.paypal_error);
						errorDialog.buildDialog();
						errorDialog.show();
					}
					
					views.setButtonsEnabled(true);
				} break;
				case SET_DIAL_CODES: {
					// Sent only after a registration or login: the screen ends with FINISH_INTRO, as
					// LocationChooserDialog ends the intro on the same message.
					if (AppPreferences.isRegistered()) {
						activity.setResult(FinishAction.FINISH_INTRO.ordinal());
						activity.finish();
						break;
					}
					// Before registration, the country list is loaded again and the picker and
					// form texts are refreshed.
					AsyncTask<Void, Void, Boolean> loader = new CountryLoader(activity, this);
					Helpers.execute(loader, new Void[] {});
					
					fragment.countryPicker.bindHelpTexts();
					fragment.views.applyLocalizedStrings();
				} break;
				// Filters the new country list, builds the adapter from it, attaches the spinner
				// listeners and then prefills the phone fields.
				case SPINNER_UPDATE: {
					
					fragment.countryList = (ArrayList<Country>) msg.obj;
					// Removal happens before the adapter is built, so spinner positions and
					// countryList indexes stay equal.
					removeIndiaEntries(fragment.countryList);
					
					fragment.countryAdapter = new CountrySpinnerAdapter(context, fragment.countryList);
					fragment.countryAdapter.notifyDataSetChanged();
					views.countryCodeSpinner.setAdapter(fragment.countryAdapter);
					views.countryCodeSpinner.setOnItemSelectedListener(fragment);
					views.countryCodeSpinner.setFocusable(true);
					views.countryCodeSpinner.setFocusableInTouchMode(true);
					views.countryCodeSpinner.setOnFocusChangeListener(views);
					fragment.prefillPhoneFields();
				} break;
				// A missing exception also shows the fallback dialog while resumed.
				case COUNTRY_ERROR: {
					
					Exception e = (Exception) msg.obj;
					
					if(views.dialog.isShowing()) {
						views.dialog.cancel();
					}
					views.setButtonsEnabled(true);

					if( e != null ) {
						if( Helpers.isNetworkError( e ) ) {
							if(resumed) {
								ErrorDialog errorDialog = new ErrorDialog(activity, R.string.registration_error_13);
								errorDialog.buildDialog();
								errorDialog.show();
							}
						} else if( !Helpers.handleSessionErrorOnScreen( e, activity, !fragment.resumed, true ) && resumed ) {
							ErrorDialog errorDialog = new ErrorDialog(activity, R.string.paypal_error);
							errorDialog.buildDialog();
							errorDialog.show();
						}
					} else if( resumed ) {
						ErrorDialog errorDialog = new ErrorDialog(activity, R.string.paypal_error);
						errorDialog.buildDialog();
						errorDialog.show();
					}
				} break;
				// The number and country are saved as pre-validated; prefillPhoneFields uses them
				// as its third choice and the phone result checks them.
				case SEND_SMS_OK: {
					if( views.dialog.isShowing() ) {
						views.dialog.cancel();
					}
					AppPreferences.setPreValidatedCliWithoutCountryCode(activity.getApplicationContext(), views.getRawNumber());
					AppPreferences.setPreValidatedCountryCode(activity.getApplicationContext(), views.getCountryCode());
					if(RegistrationState.isAccountDataComplete()){
						views.switchToVerify();
					}else{
						views.animateNumberButton(false, true);
					}
				} break;
				// The number button is enabled again so the user can retry; the error dialog
				// appears only while resumed.
				case SEND_SMS_NOK: {
					views.numberOkButton.setEnabled(true);
					if( views.dialog.isShowing() ) {
						views.dialog.cancel();
					}
					
					if(resumed) {
						ErrorDialog errorDialog = new ErrorDialog(activity, R.string.registration_error_28);
						errorDialog.buildDialog();
						errorDialog.show();
					}
				} break;
				// Keeps the progress dialog showing while the number is verified.
				case DIALOG_VERIFY_NUMBER_OK: {
					if( !views.dialog.isShowing() ) {
						views.dialog.show();
					}
				} break;
				case DIALOG_VERIFY_NUMBER_NOK: {
					if( views.dialog.isShowing() ) {
						views.dialog.cancel();
					}
					// A cancelled verify dialog returns a used number to editing and only enables
					// the button for any other state.
					if(RegistrationState.numberState == ValidationState.VALIDATED_VALID_USED) {
						views.animateNumberButton(true, true);
					} else {
						views.numberOkButton.setEnabled(true);
					}
				} break;
				// Opens the site in an external app with ACTION_VIEW.
				case OPEN_AVAIL_COUNTRIES: {
					Intent countriesIntent = new Intent(Intent.ACTION_VIEW);
					AppLinks.getWebsiteUrl();
					countriesIntent.setData(Uri.parse("https://www.app-website.example"));
					fragment.startActivity(countriesIntent);
				} break;
				default: break;
				}
			}
		}
		
		/**
		 * Removes every entry whose label equals "India", ignoring case; a null label would throw.
		 */
		private void removeIndiaEntries(ArrayList<Country> countries) {
			if( Helpers.isNotEmptyList(countries) ) {
				for( int i = 0; i < countries.size(); i++ ) {
					
					// Stepping i back after a removal rechecks the element that moved into that
					// slot, so [A, India, India, B] becomes [A, B].
					if( countries.get(i).label.equalsIgnoreCase("India") ) {
						countries.remove(i);
						i--;
					}
				}
			}
		}
	}
}
