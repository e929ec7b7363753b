/*
 * Builds the "more" menu screen: a header with the user's email, "+"-prefixed number and country
 * flag, plus rows that open other screens or dialogs. onCreate keeps the activity and application
 * context and registers with EventBus. onCreateView inflates the layout into a MainMenuHolder, and
 * later steps use its views. onActivityCreated fills the header and starts LoadOwnContactTask,
 * whose result reaches MoreHandler and is bound to the views. onResume refreshes the header,
 * stores the number in preferences and redraws the newsfeed badge, while settings and registration
 * are started for a result that can finish the host activity.
 */
package com.bravirio.de.gui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.FeedbackReason;
import com.bravirio.de.core.FinishAction;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.credit.CreditUrls;
import com.bravirio.de.events.Beacon;
import com.bravirio.de.gui.dialogs.NetworkSettingsDialog;
import com.bravirio.de.gui.dialogs.RegistrationDialog;
import com.bravirio.de.gui.fragments.activities.AppNewsfeed;
import com.bravirio.de.gui.fragments.activities.CallList;
import com.bravirio.de.gui.fragments.activities.InvoiceList;
import com.bravirio.de.gui.fragments.activities.OtherAppInfo;
import com.bravirio.de.gui.fragments.activities.Rates;
import com.bravirio.de.gui.fragments.activities.RegistrationNew;
import com.bravirio.de.gui.fragments.activities.Settings;
import com.bravirio.de.gui.fragments.activities.Support;
import com.bravirio.de.gui.fragments.activities.BravirioInfo;
import com.bravirio.de.gui.fragments.activities.UIElements;
import com.bravirio.de.gui.fragments.activities.WebViewActivity;
import com.bravirio.de.gui.fragments.views.MainMenuHolder;
import com.bravirio.de.gui.tasks.LoadOwnContactTask;
import com.bravirio.de.model.Contact;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.AvatarBitmaps;
import com.bravirio.de.utils.MaterialColors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.ref.WeakReference;

@SuppressWarnings( "deprecation" )
public class MoreFragment extends Fragment implements OnClickListener
{
    private static final String TAG = MoreFragment.class.getName( );
    /**
     * Application context taken in onCreate; it serves intents, preferences and resources, while
     * activity is kept for dialogs and for setResult/finish.
     */
    private Context context;
    private Activity activity;
    /**
     * Created in onCreateView; onActivityCreated, onResume and the handler dereference it, so they
     * rely on the view having been created before they run.
     */
    private MainMenuHolder views;
    /**
     * Can be set by setInvitePending before the view exists; onCreateView then starts the invite
     * once and clears the flag, as does a click on the invite row.
     */
    private boolean invitePending;

    /**
     * Last own-contact record delivered through MoreHandler; null until LoadOwnContactTask reports
     * back.
     */
    private Contact accountData;

    // Handler
    MoreHandler handler = new MoreHandler( this );

    /**
     * Reads the unread newsfeed count from default SharedPreferences, using 0 when unset, and
     * draws it as a letter bitmap: 3 draws "3" on a light gray square whose sides are the
     * flagImageSize dimension. A count of zero or less hides the badge.
     */
    private void updateNewsfeedBadge( )
    {
        int newItems = PreferenceManager.getDefaultSharedPreferences( this.context ).getInt( "APP_NEWSFEED_NEW_COUNT", 0 );
        if ( newItems > 0 )
        {
            try
            {
                views.newsfeedBadge.setImageBitmap( AvatarBitmaps.createLetterBitmap( activity.getBaseContext( ), ( int ) activity.getResources( ).getDimension( R.dimen.flagImageSize ), ( int ) activity.getResources( ).getDimension( R.dimen.flagImageSize ), activity.getResources( ).getColor( R.color.light_gray ), String.valueOf( newItems ) ) );
                views.newsfeedBadge.setVisibility( View.VISIBLE );
            } catch ( Exception e )
            {
                // A drawing failure is only printed; the badge keeps the bitmap and visibility it
                // already had.
                e.printStackTrace( );
            }
        }
        else
        {
            views.newsfeedBadge.setVisibility( View.GONE );
        }
    }

    /**
     * Calling this before the view is created makes onCreateView open the invite flow straight
     * away.
     */
    public void setInvitePending( boolean invitePending )
    {
        this.invitePending = invitePending;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );

        views.ownEmailView.setText( AppPreferences.getEmail( ) );
        // Number is shown as "+", then the prefix, then the CLI: prefix "44" and CLI "123" give
        // "+44123".
        views.ownNumberView.setText( new StringBuilder( "+" ).append( AppPreferences.getCliPrefix( ) ).append( AppPreferences.getCli( ) )
                .toString( ) );
        if ( com.bravirio.de.utils.Helpers.isNotEmpty( AppPreferences.getCountry3LetterCode( ) ) )
        {
            // Flag drawable is found by name: "r_" plus the lowercased three-letter code, so "DEU"
            // resolves to r_deu; getIdentifier returns 0 when no such drawable exists.
            int id = this.context.getResources( ).getIdentifier(
                    new StringBuilder( "r_" ).append( AppPreferences.getCountry3LetterCode( ).toLowerCase( ) ).toString( ), "drawable",
                    this.context.getPackageName( ) );
            views.ownFlagView.setImageResource( id );
        }
        else
        {
            views.ownFlagView.setVisibility( View.GONE );
        }

        // Loads the own contact off the main thread; the task posts to handler, and MoreHandler
        // binds the result to the header.
        new LoadOwnContactTask( this.context, handler, views ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );

        // Request code 9 comes from the settings row and 1 from the registration row in onClick.
        if ( requestCode == 9 )
        {
            if ( resultCode != Activity.RESULT_OK )
            {
                // A result other than RESULT_OK is mapped to a FinishAction. Ordinal 1 finishes
                // the host activity with FINISH_APP's ordinal as its result and ordinal 2 with
                // RESTART_MAINPAGER's; any other ordinal leaves it running.
                FinishAction action = FinishAction.fromIndex( resultCode );
                switch ( action.ordinal( ) )
                {
                case 1:
                    activity.setResult( FinishAction.FINISH_APP.ordinal( ) );
                    activity.finish( );
                    break;

                case 2:
                    activity.setResult( FinishAction.RESTART_MAINPAGER.ordinal( ) );
                    activity.finish( );
                    break;
                }
            }
        }
        else if ( requestCode == 1 )
        {
            // Any return from registration, whatever its result code, finishes the host activity
            // with RESTART_MAINPAGER's ordinal.
            activity.setResult( FinishAction.RESTART_MAINPAGER.ordinal( ) );
            activity.finish( );
        }
    }

    @Override
    public void onClick( View v )
    {
        switch ( v.getId( ) )
        {
        case R.id.llRegistration:
            startActivityForResult( new Intent( context, RegistrationNew.class ), 1 );
            break;

        case R.id.rlAppNewsfeed:
            startActivity( new Intent( context, AppNewsfeed.class ) );
            break;

        case R.id.rlCallList:
            // Call list and invoice list are gated the same way: while registration is needed, a
            // RegistrationDialog is shown instead of the list.
            if ( AppPreferences.needsRegistration() )
            {
                RegistrationDialog dialog = new RegistrationDialog( activity );
                dialog.build( );
                dialog.show( );
            }
            else
            {
                startActivity( new Intent( context, CallList.class ) );
            }
            break;

        case R.id.rlDestinations:
            startActivity( new Intent( context, Rates.class ) );
            break;

        case R.id.rlFaqs:
            // FAQ page needs the network; when offline, a dialog pointing to network settings is
            // shown instead.
            if ( !AppUtils.isNetworkConnected( context ) )
            {
                NetworkSettingsDialog dialog = new NetworkSettingsDialog( activity, R.string.network_message,
                        R.string.network_btn_ok_settings );
                dialog.build( );
                dialog.show( );
            }
            else
            {
                Intent intent = new Intent( context, WebViewActivity.class );
                String urlExtra = IntentExtra.WEBVIEW_URL.toString( );
                intent.putExtra( urlExtra, CreditUrls.getTollFreeFaqs( ) );
                // Login parameters travel as the WebView POST body, and the title is passed as a
                // string resource id rather than text.
                intent.putExtra( IntentExtra.WEBVIEW_POST.toString( ), CreditUrls.buildLoginParams( context ) );
                intent.putExtra( IntentExtra.WEBVIEW_TITLE.toString( ), R.string.settings_faq );
                startActivity( intent );
            }
            break;

        case R.id.rlInvite:
            ActivityUtils.inviteFriends( context );
            // Clearing the flag keeps a pending invite from being started again when the view is
            // recreated.
            invitePending = false;
            break;

        case R.id.rlInvoiceList:
            if ( AppPreferences.needsRegistration() )
            {
                RegistrationDialog dialog = new RegistrationDialog( activity );
                dialog.build( );
                dialog.show( );
            }
            else
            {
                startActivity( new Intent( context, InvoiceList.class ) );
            }
            break;

        case R.id.rlSettings:
            startActivityForResult( new Intent( context, Settings.class ), 9 );
            break;

        case R.id.rlSupport:
            Intent intent = new Intent( context, Support.class );
            intent.putExtra( IntentExtra.SUPPORT_OPENED_FROM.toString( ), FeedbackReason.MORE_TAB.toString( ) );
            // Unlike the header, the CLI sent to support has no "+": prefix "44" and CLI "123"
            // give "44123".
            intent.putExtra( IntentExtra.SUPPORT_CLI.toString( ), AppPreferences.getCliPrefix( ) + AppPreferences.getCli( ) );
            intent.putExtra( IntentExtra.SUPPORT_EMAIL.toString( ), AppPreferences.getEmail( ) );
            startActivity( intent );
            break;

        case R.id.rlBravirioInfo:
            startActivity( new Intent( context, BravirioInfo.class ) );
            break;

        case R.id.rlOtherApp:
            startActivity( new Intent( context, OtherAppInfo.class ) );
            break;
            
        case R.id.rlUIElements:
            startActivity( new Intent( context, UIElements.class ) );
            break;
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        activity = getActivity( );
        // getActivity must be non-null here; the application context taken from it is what later
        // intents, preferences and resources use.
        context = activity.getApplicationContext( );

        // Paired with unregister in onDestroy; while registered, EventBus delivers Beacon events
        // to onEvent.
        EventBus.getDefault( ).register( this );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.activity_more, container, false );
        // MainMenuHolder is also given this as its click listener, which routes row clicks to
        // onClick.
        views = new MainMenuHolder( view, context, this );
        
        if ( invitePending )
        {
            ActivityUtils.inviteFriends( context );
            invitePending = false;
        }

        views.inviteText.setText( getResources().getString( R.string.settings_invite ) );
        views.inviteIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_action_share ) );
        // Tints the invite icon's background with the indigo shade 200 from MaterialColors.
        views.inviteIcon.getBackground( ).setColorFilter( MaterialColors.getColor( MaterialColors.MaterialColor.INDIGO, 200 ), PorterDuff.Mode.SRC_IN );
        
        return view;
    }

    @Override
    public void onDestroy( )
    {
        super.onDestroy( );

        EventBus.getDefault( ).unregister( this );
    }

    /**
     * EventBus calls this for each posted Beacon while the fragment is registered.
     */
    @Subscribe
    public void onEvent( Beacon message )
    {
        new StringBuilder( ).append( "LoadAppNewsfeedEvent: " );
        throw null;
    }

    @Override
    public void onPause( )
    {
        super.onPause( );
    }

    @Override
    public void onResume( )
    {
        super.onResume( );

        // Email and number are read again on each resume, so the header follows the current
        // preference values.
        views.ownEmailView.setText( AppPreferences.getEmail( ) );
        views.ownNumberView.setText( new StringBuilder( "+" ).append( AppPreferences.getCliPrefix( ) ).append( AppPreferences.getCli( ) )
                .toString( ) );
        // The same "+"-prefixed number is saved both through AppPreferences and under the
        // OWN_NUMBER key of default SharedPreferences.
        AppPreferences.setOwnNumber( context, new StringBuilder( "+" ).append( AppPreferences.getCliPrefix( ) ).append( AppPreferences.getCli( ) )
                .toString( ) );
        PreferenceManager.getDefaultSharedPreferences( context ).edit( ).putString( "OWN_NUMBER", new StringBuilder( "+" ).append( AppPreferences.getCliPrefix( ) ).append( AppPreferences.getCli( ) ).toString( ) ).apply( );
        views.applyThemeColors();
        updateNewsfeedBadge( );
    }

    // INNER CLASS
    static class MoreHandler extends Handler
    {
        /**
         * Weak reference, so a queued message does not keep the fragment reachable; it reads null
         * once the fragment has been collected.
         */
        WeakReference<MoreFragment> fragmentRef;

        MoreHandler( MoreFragment fragment )
        {
            fragmentRef = new WeakReference<MoreFragment>( fragment );
        }

        @Override
        public void handleMessage( Message msg )
        {
            MoreFragment fragment = fragmentRef.get( );
            // Messages with a negative what, or arriving after the fragment is gone, are dropped.
            if ( !com.bravirio.de.utils.Helpers.isNonNegative( msg.what ) || fragment == null ) return;

            EventCode code = EventCode.fromCode( msg.what );
            String tag = TAG;
            String logText = "HANDLER MESSAGE RECEIVED: " + code;
            switch ( code.ordinal( ) )
            {
            // own contact data loaded
            case 63:
                // The cast relies on the sender putting a Contact in obj for this code; the
                // contact is kept in accountData and bound to the header views.
                fragment.accountData = ( Contact ) msg.obj;
                fragment.views.bindContact( fragment.accountData );

                break;

            default:
                break;
            }
        }
    }
}
