/*
 * Shows one page of the intro: onCreate reads the page number from the "page_nr" argument and
 * reads a mode flag from AppPreferences.shouldShowNewIntro(). onCreateView uses both to pick one
 * of two layout sets. Pages 0 to 2 have their own layouts, and any other number uses page 0's
 * layout. bindPageTexts later writes string resources into the views of the current rootView. The
 * two image helpers pick a drawable from the device language and fall back to English.
 */
package com.bravirio.de.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.sip.R;

import java.util.Locale;

public class IntroPageFragment extends Fragment {
	
	private View rootView;
	/**
	 * Stays 0 when no arguments are given, so such a fragment shows the first page.
	 */
	private int pageNr = 0;
	/**
	 * When true, onCreateView and bindPageTexts use the test_ layouts and their own view ids.
	 */
	private boolean testMode;
	
	/**
	 * Used on page 2 of the normal layouts. It is the same image choice for German, Spanish,
	 * French and Dutch, and every other language gets the English badge.
	 */
	private void setBadgeImage() {

    	// getLanguage gives only the language part, so a regional locale such as Austrian German
    	// also gets the "de" image.
    	String locale = Locale.getDefault().getLanguage();
    	ImageView imageView = rootView.findViewById(R.id.ivBadge);
		
		// The lookup result is checked because a layout without ivBadge returns null here.
		if (imageView != null) {
			
			if ("de".equalsIgnoreCase(locale)) 
				imageView.setImageResource(R.drawable.ic_intro_badge_de);
			else if ("es".equalsIgnoreCase(locale))
				imageView.setImageResource(R.drawable.ic_intro_badge_es);
			else if ("fr".equalsIgnoreCase(locale)) 
				imageView.setImageResource(R.drawable.ic_intro_badge_fr);
			else if ("nl".equalsIgnoreCase(locale)) 
				imageView.setImageResource(R.drawable.ic_intro_badge_nl);
			else 
				imageView.setImageResource(R.drawable.ic_intro_badge_en);
		}
	}
	
	/**
	 * Used on page 0 of the test layouts. It covers eight languages, and all others get the
	 * English image.
	 */
	private void setWorldImage() {

		String locale = Locale.getDefault().getLanguage();
		ImageView imageView = rootView.findViewById(R.id.world);
		
		if (imageView != null) {
			
			if ("de".equalsIgnoreCase(locale)) 
				imageView.setImageResource(R.drawable.world_de);
			else if ("es".equalsIgnoreCase(locale))
				imageView.setImageResource(R.drawable.world_es);
			else if ("fr".equalsIgnoreCase(locale)) 
				imageView.setImageResource(R.drawable.world_fr);
			else if ("nl".equalsIgnoreCase(locale)) 
				imageView.setImageResource(R.drawable.world_nl);
			else if ("cs".equalsIgnoreCase(locale)) 
				imageView.setImageResource(R.drawable.world_cs);
			else if ("hu".equalsIgnoreCase(locale)) 
				imageView.setImageResource(R.drawable.world_hu);
			else if ("it".equalsIgnoreCase(locale)) 
				imageView.setImageResource(R.drawable.world_it);
			else if ("pl".equalsIgnoreCase(locale)) 
				imageView.setImageResource(R.drawable.world_pl);
			else 
				imageView.setImageResource(R.drawable.world_en);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null) {
			
			// getInt returns 0 when the key is missing, which again selects the first page.
			pageNr = args.getInt( "page_nr" );
		}

		// The mode is read once per fragment instance, so a preference change only shows on newly
		// created pages.
		testMode = AppPreferences.shouldShowNewIntro();
	}
	
	/**
	 * Needs rootView from onCreateView: called before it, rootView is null and any findViewById
	 * throws. Each cast assumes the id exists in the current layout as a TextView. For page
	 * numbers outside 0 to 2 nothing is written.
	 */
	public void bindPageTexts() {
		
		if (!testMode) {
		
			switch (pageNr) {
	    	
		    	case 1:
		    		
		    		((TextView)rootView.findViewById(R.id.tvTrusted)).setText( R.string.intro_new2_1);
		    		((TextView)rootView.findViewById(R.id.tvQuality)).setText( R.string.intro_new2_2);
		    		((TextView)rootView.findViewById(R.id.tvThe)).setText( R.string.intro_new2_3);
		    		((TextView)rootView.findViewById(R.id.tvBestRates)).setText( R.string.intro_new2_4);
		    		((TextView)rootView.findViewById(R.id.tvNo)).setText( R.string.intro_new2_5);
		    		((TextView)rootView.findViewById(R.id.tvInternet)).setText( R.string.intro_new2_6);
		    		
		    		break;
		    		
		    	case 2:
		    		
		    		((TextView)rootView.findViewById(R.id.tvRegister)).setText( R.string.intro_new3_1);
		    		((TextView)rootView.findViewById(R.id.tvThe)).setText( R.string.intro_new3_2);
		    		((TextView)rootView.findViewById(R.id.tvFree)).setText( R.string.intro_new3_3);
		    		
		    		// The badge is set again here because setBadgeImage only reads the device
		    		// language, so a rebind after a language change updates the image too.
		    		setBadgeImage();
		    		
		    		break;
		    			
		    	case 0:
		    		
		    		((TextView)rootView.findViewById(R.id.tvWelcome)).setText( R.string.intro_new1_1);
		    		((TextView)rootView.findViewById(R.id.tvBottom)).setText( R.string.intro_new1_2);
		   }
		}
		else {
			
			switch (pageNr) {
	    	
		    	case 1:
		    		
		    		((TextView)rootView.findViewById(R.id.title1)).setText( R.string.kHowWorksTitle);
		    		((TextView)rootView.findViewById(R.id.howWorks1)).setText( R.string.kHowWorks1);
		    		((TextView)rootView.findViewById(R.id.howWorks2)).setText( R.string.kHowWorks2);
		    		((TextView)rootView.findViewById(R.id.howWorks3)).setText( R.string.kHowWorks3);
		    		
		    		break;
		    		
		    	case 2:
		    		
		    		((TextView)rootView.findViewById(R.id.title2)).setText( R.string.kWhyCustomerLoveTitle);
		    		((TextView)rootView.findViewById(R.id.whyCustomer1)).setText( R.string.kWhyCustomerLove1);
		    		((TextView)rootView.findViewById(R.id.whyCustomer2)).setText( R.string.kWhyCustomerLove2);
		    		((TextView)rootView.findViewById(R.id.whyCustomer3)).setText( R.string.kWhyCustomerLove3);
		    		
		    		break;
		    			
		    	case 0:
		    		
		    		((TextView)rootView.findViewById(R.id.title0)).setText( R.string.kWelcomeTitle);
		    		((TextView)rootView.findViewById(R.id.swipe_text)).setText( R.string.kSwipe);
		    		// Page 0 in test mode also refreshes the language-dependent world image.
		    		setWorldImage();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The layout must match the mode chosen in onCreate, because bindPageTexts looks up ids
		// that exist only in that mode's layouts.
		if (!testMode) {
			
			switch (pageNr){

		    	case 0:
		    	
		    		rootView = inflater.inflate(R.layout.activity_introduction0, container, false);
		    		break;
		    		
		    	case 1:
		    		
		    		rootView = inflater.inflate(R.layout.activity_introduction1, container, false);
		    		break;
		    		
		    	case 2:
		    		
		    		rootView = inflater.inflate(R.layout.activity_introduction2, container, false);
		    		setBadgeImage();
		    		break;

		    	// An unknown page number, for example 5, falls back to page 0's layout, but
		    	// bindPageTexts then writes no texts for it.
		    	default:

		    		rootView = inflater.inflate(R.layout.activity_introduction0, container, false);
			}
		}
		else {

			switch (pageNr){

			    case 0:
			    	
			    	rootView = inflater.inflate(R.layout.test_activity_introduction0, container, false);
			    	setWorldImage();
			    	break;
		    	
		    	case 1:
		    	
		    		rootView = inflater.inflate(R.layout.test_activity_introduction1, container, false);
		    		break;
		    		
		    	case 2:
		    		
		    		// The same escaped character is written into all three party views right after
		    		// inflation, so it is not left to bindPageTexts.
		    		rootView = inflater.inflate(R.layout.test_activity_introduction2, container, false);
		    		
		    		((TextView)rootView.findViewById(R.id.party1)).setText("\ud83c\udf89");
		    		((TextView)rootView.findViewById(R.id.party2)).setText("\ud83c\udf89");
		    		((TextView)rootView.findViewById(R.id.party3)).setText("\ud83c\udf89");
		    		
		    		break;

		    	default:

		    		rootView = inflater.inflate(R.layout.test_activity_introduction0, container, false);
			}
		}
		
		return rootView;
	}
}
