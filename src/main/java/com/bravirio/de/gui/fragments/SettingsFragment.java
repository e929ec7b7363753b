/*
 * Hosts the settings screen: a click on a row opens a dialog, an account screen or the system
 * app-details page, and dialogs and background tasks report back through one shared
 * SettingsHandler. Outcomes such as a language change or a logout arrive as EventCode messages,
 * which the handler turns into view updates, preference writes or an activity result and finish.
 * The fields activity, prefs and settingsViews are filled in onCreate and onCreateView, so handler
 * cases that use them rely on those callbacks having run first. Three taps on the debug image
 * within a time window open the API settings dialog.
 */
package com.bravirio.de.gui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.api.request.ChangeLanguageBuilder;
import com.bravirio.de.core.FinishAction;
import com.bravirio.de.gui.dialogs.ApiSettingsDialog;
import com.bravirio.de.gui.dialogs.ErrorDialog;
import com.bravirio.de.gui.dialogs.FloatSettingDialog;
import com.bravirio.de.gui.dialogs.LanguageDialog;
import com.bravirio.de.gui.dialogs.LogoutDialog;
import com.bravirio.de.gui.dialogs.RegistrationDialog;
import com.bravirio.de.gui.dialogs.ResetAudioDialog;
import com.bravirio.de.gui.fragments.activities.Account;
import com.bravirio.de.gui.fragments.views.SettingsViewController;
import com.bravirio.de.gui.tasks.LogoutTask;
import com.bravirio.de.tasks2.ChangeLanguageTask;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class SettingsFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
	public static final String TAG = SettingsFragment.class.getName();
	private Activity activity;
	private String pendingLanguage;
	private SettingsViewController settingsViews;
	private View rootView;	
	
	/**
	 * State for the debug-image tap sequence, read and updated only in onTouch; lastTapTime of
	 * zero means no sequence has started.
	 */
	private int debugTapCount = 0;
	private long lastTapTime = 0;
	
    /**
     * Shared with every dialog and task started here, so each of their results comes back through
     * handleMessage on this fragment.
     */
    SettingsHandler handler = new SettingsHandler(this);	

    /**
     * Both flags are set by the caller before the view exists, and onCreateView acts on each one
     * once.
     */
    private boolean openAccountOnCreate = false;
    private boolean showLanguageOnCreate = false;

    /**
     * Unregistered users get the registration dialog instead of the account screen.
     */
    private void showAccount() {
        if(AppPreferences.needsRegistration())
        {
            RegistrationDialog rd = new RegistrationDialog(this.activity);
            rd.build();
            rd.show();
        } else
        {
            Intent accountActivity = new Intent(activity.getApplicationContext(), Account.class);
            activity.startActivity(accountActivity);
        }
    }

    public void setOpenAccountOnCreate(boolean openAccountOnCreate)
    {
        this.openAccountOnCreate = openAccountOnCreate;
    }

    public void setShowLanguageOnCreate(boolean showLanguageOnCreate) {
        this.showLanguageOnCreate = showLanguageOnCreate;
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		    case R.id.rlAccount: {
                showAccount();
				break;
		    }
			case R.id.rlLanguage: {
				LanguageDialog ld = new LanguageDialog(activity, handler, false);
				ld.build();
				ld.show();
				break;
			}
            case R.id.rlAppSettings: {
                Activity act = this.activity;

                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", act.getPackageName(), null);
                intent.setData(uri);

                // Ensure a compatible handler is available
                if (ActivityUtils.isIntentAvailable(act.getApplicationContext(), intent)) {
                    // The result goes to the hosting activity, not this fragment, because the
                    // activity starts the intent.
                    act.startActivityForResult(intent, 10);
                }
                break;
            }
			case R.id.rlResetAudio: {
				ResetAudioDialog rad = new ResetAudioDialog(activity, handler);
				rad.build();
				rad.show();
				break;
			}
            case R.id.rlMicValue:
            {
                // The dialog is given the preference key it edits, so the same dialog class serves
                // the plain and the Bluetooth microphone level.
                FloatSettingDialog fsd = new FloatSettingDialog(this.activity, "PREF_SIP_TX_LEVEL", R.string.settings_mic_value_header);
                fsd.build();
                fsd.show();
                break;
            }
            case R.id.rlBTMicValue:
            {
                FloatSettingDialog fsd = new FloatSettingDialog(this.activity, "PREF_SIP_TX_LEVEL_BT", R.string.settings_bt_mic_value_header);
                fsd.build();
                fsd.show();
                break;
            }
			case R.id.rlLogout: {
				// Logout is offered only to registered users; others are sent to registration, as
				// in showAccount.
				if(AppPreferences.needsRegistration())
				{
					RegistrationDialog rd = new RegistrationDialog(activity);
					rd.build();
					rd.show();
				} else
				{
					LogoutDialog ld = new LogoutDialog(activity, handler);
					ld.build();
					ld.show();
				}
				break;
			}
		}
	}
	
	private SharedPreferences prefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = getActivity();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// Default result for the host activity; the handler later replaces it with a FinishAction
		// ordinal after a language change or logout.
		activity.setResult(Activity.RESULT_OK);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_settings, container, false);
        ActivityUtils.setupToolbar(activity, R.string.settings_settings, rootView, null);
        settingsViews = new SettingsViewController(rootView, activity, this, this);
		if(showLanguageOnCreate) {
			LanguageDialog ld = new LanguageDialog(activity, handler, false);
			ld.build();
			ld.show();
			// Cleared so that a later rebuild of the view does not show the dialog again.
			showLanguageOnCreate = false;
		}
		if(openAccountOnCreate) {
			showAccount();
			openAccountOnCreate = false;
		}
		return rootView;
	}


	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
		// Null until onCreateView has run, so this resume can come before any views exist.
		if(settingsViews != null) {
			settingsViews.applyIconTints();
		}
    }



    @Override
	public boolean onTouch(View v, MotionEvent ev) {
		if(v.getId() == R.id.sip_image_debug && ev.getAction() == MotionEvent.ACTION_UP) {
			long currentTime = System.currentTimeMillis();
	
			// The window is measured from the first tap, because lastTapTime is set only when a
			// sequence starts; taps at 0, 1000 and 2500 ms reach a count of 3, while taps at 0,
			// 2000 and 3500 ms restart at 1 on the third tap.
			if (lastTapTime == 0 || (currentTime - lastTapTime) > 3000) {
				// first tap ever, or the previous sequence expired (> 3s)
				lastTapTime = currentTime;
				debugTapCount = 1;
			} else {
				// still within the window – increment
				debugTapCount++;
			}	
			
			if (debugTapCount == 3) {
				new ApiSettingsDialog(getActivity()).show();

			}
			// Only ACTION_UP on the debug image is consumed; other events and views return false.
			return true;
		}
		return false;
	}

	/**
	 * Holds the fragment only weakly, so queued messages do not keep it alive; once it is
	 * collected, messages are ignored.
	 */
	static class SettingsHandler extends Handler {
		WeakReference<SettingsFragment> fragment;
			
		SettingsHandler(SettingsFragment fragment) {
			this.fragment = new WeakReference<SettingsFragment>(fragment);
		}
		
		@Override
		public void handleMessage(Message msg) {
			SettingsFragment fragment = this.fragment.get();
			
			EventCode code;
			Context context;
			
			// Non-negative codes are handled only while both the fragment and its activity still
			// exist.
			if(com.bravirio.de.utils.Helpers.isNonNegative(msg.what) && fragment != null && fragment.activity != null) {
				code = EventCode.fromCode(msg.what);				
				context  = fragment.activity.getApplicationContext();
				
				Toast toast = null;
				
				switch(code) {
				case CHANGE_LANGUAGE_OK:
					// msg.obj carries the chosen language string, kept so that a failed server
					// request can apply it again.
					fragment.pendingLanguage = (String)msg.obj;
					fragment.settingsViews.waitLayout.setVisibility(View.VISIBLE);
					// Unregistered users get a local-only change; registered users also send it to
					// the server, and the wait layout stays visible until the request answers.
					if(AppPreferences.needsRegistration()) {
						fragment.settingsViews.waitLayout.setVisibility(View.GONE);
						fragment.settingsViews.applyTexts();
						fragment.activity.setResult(FinishAction.RESTART_MAINPAGER.ordinal());
						// Stores the default locale's language in upper case, for example "de"
						// becomes "DE".
						AppPreferences.setAppLanguageCode(context, Locale.getDefault().getLanguage().toUpperCase());
					} else {
						ChangeLanguageBuilder clb2 = new ChangeLanguageBuilder(fragment.activity.getApplicationContext(), Locale.getDefault().getLanguage());
						// The task is given this handler, so its outcome comes back as another
						// message here.
						ChangeLanguageTask clt2 = new ChangeLanguageTask(fragment.activity.getApplicationContext(), this, clb2);
						clt2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					}
					break;
				case CHANGE_LANGUAGE_REQUEST_OK:
					fragment.settingsViews.waitLayout.setVisibility(View.GONE);
					fragment.settingsViews.applyTexts();
					// Tells the host activity to restart the main pager so the new language shows
					// everywhere.
					fragment.activity.setResult(FinishAction.RESTART_MAINPAGER.ordinal());

					break;
				case CHANGE_LANGUAGE_REQUEST_NOK:
					fragment.settingsViews.waitLayout.setVisibility(View.GONE);
					if(fragment.activity != null) {
						ErrorDialog ed2 = new ErrorDialog(fragment.activity, R.string.settings_change_language_error);
						ed2.buildDialog();		
						ed2.show();
					}
					// Runs even when the error dialog was skipped, handing the pending language to
					// AppUtils.setLanguage.
					AppUtils.setLanguage(fragment.activity.getApplicationContext(), fragment.pendingLanguage);
					break;
				case LOGOUT:
					// Sent by LogoutDialog on confirmation; the task reports back to this handler.
					LogoutTask logoutTask = new LogoutTask(context, this);
					logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					break;
				// Success and failure both end the activity with FINISH_APP; only the toast text
				// differs.
				case LOGGED_OUT_OK:
					toast = Toast.makeText(context, R.string.settings_logout_ok, Toast.LENGTH_LONG);
					fragment.activity.setResult(FinishAction.FINISH_APP.ordinal());
					fragment.activity.finish();
					break;
				case LOGGED_OUT_NOK:
					toast = Toast.makeText(context, R.string.settings_logout_nok, Toast.LENGTH_LONG);
					fragment.activity.setResult(FinishAction.FINISH_APP.ordinal());
					fragment.activity.finish();
					break;
				case SETTINGS_RESET_AUDIO_SETTINGS:
					// Writes fixed defaults for echo cancel and for each send and receive level;
					// apply() saves them in the background.
					SharedPreferences.Editor editor = fragment.prefs.edit();
                    // FIXME - magic numbers
					editor.putBoolean("PREF_SIP_ECHO_CANCEL", true);
					editor.putFloat("PREF_SIP_TX_LEVEL_SPEAKER", 5);
					editor.putFloat("PREF_SIP_TX_LEVEL_BT", 5);
					editor.putFloat("PREF_SIP_TX_LEVEL", 5);
					editor.putFloat("PREF_SIP_RX_LEVEL_SPEAKER", 1);
					editor.putFloat("PREF_SIP_RX_LEVEL_BT", 5);
					editor.putFloat("PREF_SIP_RX_LEVEL", 5);
					editor.apply();
					break;
				default:
					break;
				}
				
				// Only the logout outcomes set a toast, so every other case shows nothing here.
				if(toast != null)
					toast.show();
			}
		}
	}
}
