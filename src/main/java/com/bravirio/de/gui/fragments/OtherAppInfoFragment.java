/*
 * Shows a screen for another app: a localized HTML description in a WebView and a single action
 * button chosen by whether that app's package is installed. onCreateView checks installation
 * through PackageManager, shows either the store button or the start button, and picks a raw HTML
 * resource by the device language. The store button opens the store listing, with a web page as
 * fallback, and the start button launches the installed app through its launch intent.
 */
package com.bravirio.de.gui.fragments;

import android.animation.AnimatorInflater;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.UpdateDialogs;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Info screen for the app with package "com.bravirio.de". It offers a Play Store button when that
 * package is missing and a start button when it is installed, above a localized HTML description.
 */
@SuppressWarnings("deprecation")
public class OtherAppInfoFragment extends Fragment implements OnClickListener
{
	/**
	 * Application context from onCreate, used for package lookups, resources and animators.
	 */
	private Context context;
	private Activity activity;
	private View view;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		activity = getActivity();
		context = activity.getApplicationContext();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		view = inflater.inflate( R.layout.activity_other_app_info, container, false );

		ImageButton ibGooglePlay = ( ImageButton ) view.findViewById( R.id.ibGooglePlay );
		Button btOpenApp = ( Button ) view.findViewById( R.id.btStartApp );

		// Both buttons send their clicks to onClick.
		AppUtils.setClickListeners( this, new View[] { ibGooglePlay, btOpenApp } );
		ActivityUtils.setupToolbar( activity, "dialnow", view, null );

		// Set visibility for Start Button
		boolean isTollFreeInstalled = false;
		PackageManager pm = context.getPackageManager();
		try
		{
			// getPackageInfo throws NameNotFoundException when the package is absent, so reaching
			// the next line means it is installed.
			pm.getPackageInfo( "com.bravirio.de", PackageManager.GET_ACTIVITIES );

			isTollFreeInstalled = true;
		}
		catch ( PackageManager.NameNotFoundException e )
		{
			isTollFreeInstalled = false;
		}

		// Exactly one of the two buttons is visible: the start button when installed, the store
		// button otherwise.
		if ( isTollFreeInstalled )
		{
			ibGooglePlay.setVisibility( View.GONE );
			btOpenApp.setVisibility( View.VISIBLE );
		}
		else
		{
			ibGooglePlay.setVisibility( View.VISIBLE );
			btOpenApp.setVisibility( View.GONE );
		}

		// State list animators and elevation are view APIs from API 21 onward, so older devices
		// keep the plain buttons.
		if ( UpdateDialogs.isSdkAtLeast( 21 ) )
		{
			ibGooglePlay.setStateListAnimator( AnimatorInflater.loadStateListAnimator( context, R.anim.fab_anim ) );
			ibGooglePlay.setElevation( context.getResources().getInteger( R.integer.elevationFab ) );
			
			btOpenApp.setStateListAnimator( AnimatorInflater.loadStateListAnimator( context, R.anim.fab_anim ) );
			btOpenApp.setElevation( context.getResources().getInteger( R.integer.elevationFab ) );
		}

		WebView wv = ( WebView ) view.findViewById( R.id.wvDisplay );
		InputStream inputStream;
		try
		{
			Resources resources = activity.getResources();
			int contentLayout;
			try
			{
				// The two-letter language code picks the HTML: "fr" gives other_app_info_fr, and
				// any unlisted language, such as "pt", falls back to the English file.
				String language = Locale.getDefault().getLanguage();
				if ( "de".equalsIgnoreCase( language ) )
				{
					contentLayout = R.raw.other_app_info_de;
				}
				else if ( "es".equalsIgnoreCase( language ) )
				{
					contentLayout = R.raw.other_app_info_es;
				}
				else if ( "fr".equalsIgnoreCase( language ) )
				{
					contentLayout = R.raw.other_app_info_fr;
				}
				else if ( "it".equalsIgnoreCase( language ) )
				{
					contentLayout = R.raw.other_app_info_it;
				}
				else if ( "nl".equalsIgnoreCase( language ) )
				{
					contentLayout = R.raw.other_app_info_nl;
				}
				else if ( "pl".equalsIgnoreCase( language ) )
				{
					contentLayout = R.raw.other_app_info_pl;
				}
				else
				{
					contentLayout = R.raw.other_app_info_en;
				}
			}
			catch ( Exception e )
			{
				contentLayout = R.raw.other_app_info_en;
			}
			
			inputStream = resources.openRawResource( contentLayout );
			// Reads the resource in one pass, with the buffer sized by available(), decodes it
			// with the platform default charset and hands the text to the WebView as HTML.
			byte[] b = new byte[ inputStream.available() ];
			inputStream.read( b );
			inputStream.close();
			wv.loadData( new String( b ), "text/html", "UTF-8" );
		}
		catch ( IOException e )
		{
			// On a read failure, the error is printed and the WebView stays empty.
			e.printStackTrace();
		}

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	/**
	 * Tries the market: URI first; if no app handles it, ActivityNotFoundException leads to the
	 * https store page instead.
	 */
	private void openPlayStore( String packageName )
	{
		try
		{
			startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + packageName ) ) );
		}
		catch ( ActivityNotFoundException e )
		{
			startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "https://play.google.com/store/apps/details?id=" + packageName ) ) );
		}
	}

	@Override
	public void onClick( View v )
	{
		switch ( v.getId() )
		{
			case R.id.ibGooglePlay:
				openPlayStore( "com.bravirio.de" );
				break;

			case R.id.btStartApp:
				try
				{
					// Any exception while launching is swallowed, so a failed launch leaves the
					// screen unchanged.
					Intent launchApp = context.getPackageManager().getLaunchIntentForPackage( "com.bravirio.de" );
					startActivity( launchApp );
				}
				catch ( Exception e )
				{
				}
				break;
		}
	}
}
