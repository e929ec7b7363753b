/*
 * Lets a user request a password reset by email. onClick checks the email, shows a wait overlay,
 * sets the sending flag and runs PasswordResetTask off the main thread. The task reports back
 * through PasswordRecoveryHandler, which hides the overlay, clears the flag and shows a dialog for
 * the outcome. The sending flag blocks a second request while one runs, and the paused flag, kept
 * by onPause and onResume, stops result dialogs while the fragment is not resumed. An email passed
 * in the arguments is prefilled.
 */
package com.bravirio.de.gui.fragments;

import android.animation.AnimatorInflater;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bravirio.de.api.request.InitPasswordResetRequest;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.errors.ApiException;
import com.bravirio.de.gui.dialogs.ErrorDialog;
import com.bravirio.de.json.entities.InitPasswordReset;
import com.bravirio.de.tasks2.PasswordResetTask;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.UpdateDialogs;
import com.bravirio.de.widgets.MaterialEditText;

import java.lang.ref.WeakReference;

@SuppressWarnings( "deprecation" )
public class PasswordRecoveryFragment extends Fragment implements OnClickListener, TextWatcher
{
    private static final String TAG = PasswordRecoveryFragment.class.getName( );
    private AppCompatActivity activity;
    private View view;

    private MaterialEditText emailField;
    private RelativeLayout waitLayout;

    /**
     * Set in onPause and cleared in onResume; a result that arrives while this is true resets the
     * overlay but shows no dialog, and that result is not shown later.
     */
    private boolean paused;
    /**
     * True from the start of a request until the handler accepts a message; while true, clicks
     * send nothing.
     */
    private boolean sending = false;

    // Handler
    PasswordRecoveryHandler handler = new PasswordRecoveryHandler( this );

    @Override
    public void afterTextChanged( Editable s )
    {
        // Typing clears the inline error that an empty-email click sets.
        emailField.setError( null );
    }

    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after )
    {

    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
    }

    @Override
    public void onClick( View v )
    {
        // Toolbar clicks share this listener because setupToolbar is given this, so they are
        // handled first.
        if( ActivityUtils.handleToolbarClick( activity, v ) ) return;

        // Stops when a request is already running or when checkNetworkConnected reports no
        // network.
        if ( sending || !AppUtils.checkNetworkConnected( activity, R.string.network_message ) ) return;

        String email = emailField.getText( ).toString( );
        // Only emptiness is checked here; an empty field gets an inline error, and nothing is
        // sent.
        if ( com.bravirio.de.utils.Helpers.isNotEmpty( email ) )
        {
            waitLayout.setVisibility( View.VISIBLE );
            sending = true;
            AppUtils.hideKeyboard( activity.getApplicationContext( ), emailField );
            // The request runs on the thread-pool executor, and its outcome arrives as a message
            // to handler rather than as a return value.
            new PasswordResetTask( activity.getApplicationContext( ), handler, new InitPasswordResetRequest( email ) ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        }
        else
        {
            emailField.setError( activity.getResources( ).getString( R.string.password_recovery_text_error ) );
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        activity = ( AppCompatActivity ) getActivity( );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        view = inflater.inflate( R.layout.activity_password_recovery, container, false );
        ActivityUtils.setupToolbar( activity, R.string.ab_password_recover, view, this );

        waitLayout = ( RelativeLayout ) view.findViewById( R.id.rlWait );
        // Overlay starts hidden and is shown only while a request is in flight.
        waitLayout.setVisibility( View.GONE );

        emailField = ( MaterialEditText ) view.findViewById( R.id.etEmail );
        emailField.addTextWatcher( this );

        // An optional PASSWORD_RECOVERY_EMAIL argument prefills the field when it is non-empty.
        Bundle bundle = getArguments( );
        if ( bundle != null )
        {
            String email = bundle.getString( IntentExtra.PASSWORD_RECOVERY_EMAIL.toString( ) );
            if ( com.bravirio.de.utils.Helpers.isNotEmpty( email ) )
            {
                emailField.setText( email );
            }
        }

        Button button = ( Button ) view.findViewById( R.id.btSend );
        button.setOnClickListener( this );

        if ( UpdateDialogs.isSdkAtLeast( 21 ) )
        {
            button.setStateListAnimator( AnimatorInflater.loadStateListAnimator( activity.getApplicationContext( ), R.anim.fab_anim ) );
            // Animator and elevation are API 21 view features, so they are set only on those
            // versions.
            button.setElevation( 3f );
        }

        return view;
    }

    @Override
    public void onPause( )
    {
        super.onPause( );
        paused = true;
    }

    @Override
    public void onResume( )
    {
        super.onResume( );
        paused = false;
    }

    @Override
    public void onTextChanged( CharSequence s, int start, int before, int count )
    {

    }

    // INNER CLASS
    static class PasswordRecoveryHandler extends Handler
    {
        /**
         * Weak reference, so a queued result does not keep the fragment reachable after it is
         * gone.
         */
        WeakReference<PasswordRecoveryFragment> fragmentRef;

        PasswordRecoveryHandler( PasswordRecoveryFragment fragment )
        {
            fragmentRef = new WeakReference<PasswordRecoveryFragment>( fragment );
        }

        @Override
        public void handleMessage( Message msg )
        {
            PasswordRecoveryFragment fragment = fragmentRef.get( );
            // Messages with a negative what, or arriving after the fragment has been collected,
            // are ignored before anything is reset.
            if ( !com.bravirio.de.utils.Helpers.isNonNegative( msg.what ) || fragment == null ) return;

            EventCode code = EventCode.fromCode( msg.what );
            String tag = TAG;
            String logText = "HANDLER MESSAGE RECEIVED: " + code;
            // The overlay and sending flag are reset for every accepted message before the code is
            // checked, so any code, including an unhandled one, allows a new request.
            fragment.waitLayout.setVisibility( View.GONE );
            fragment.sending = false;
            switch ( code.ordinal( ) )
            {
            // password reset request answered
            case 96:
                // No dialog is shown once the activity is gone or the fragment is paused; the
                // result is then dropped.
                if ( fragment.activity == null || fragment.paused ) break;
                InitPasswordReset response = ( InitPasswordReset ) msg.obj;
                // An ok status shows the success dialog, a "not_found" status in any letter case
                // shows the not-found text, and a null response or any other status shows the
                // general API error.
                if ( response != null && response.isStatusOk( ) )
                {
                    ErrorDialog dialog = new ErrorDialog( fragment.activity, R.string.password_recovery_success, true );
                    dialog.buildDialog( );
                    dialog.show( );
                }
                else if ( response != null && "not_found".equalsIgnoreCase( response.getStatus( ) ) )
                {
                    ErrorDialog dialog = new ErrorDialog( fragment.activity, R.string.password_recovery_not_found );
                    dialog.buildDialog( );
                    dialog.show( );
                }
                else
                {
                    ErrorDialog dialog = new ErrorDialog( fragment.activity, R.string.general_api_error );
                    dialog.buildDialog( );
                    dialog.show( );
                }
                break;

            // password reset request failed
            case 97:
                if ( fragment.activity == null || fragment.paused ) break;

                Exception exc = ( Exception ) msg.obj;
                // When handleSessionError returns true, no dialog is shown here.
                if ( !com.bravirio.de.utils.Helpers.handleSessionError( fragment.activity.getApplicationContext( ), exc, true ) )
                {
                    if ( !com.bravirio.de.utils.Helpers.isApiError( exc ) )
                    {
                        // An exception that isApiError rejects gets the general API error dialog.
                        ErrorDialog dialog = new ErrorDialog( fragment.activity, R.string.general_api_error );
                        dialog.buildDialog( );
                        dialog.show( );
                    }

                    else if ( ( ( ApiException ) exc ).getCode( ) == 422 )
                    {
                        // An ApiException with code 422 maps to registration_error_8; the cast
                        // depends on isApiError having accepted exc.
                        ErrorDialog dialog = new ErrorDialog( fragment.activity, R.string.registration_error_8 );
                        dialog.buildDialog( );
                        dialog.show( );
                    }
                    else
                    {
                        // Any other API error code falls back to the general API error dialog.
                        ErrorDialog dialog = new ErrorDialog( fragment.activity, R.string.general_api_error );
                        dialog.buildDialog( );
                        dialog.show( );
                    }
                }
                break;
                
			default:
				break;
            }
        }
    }
}
