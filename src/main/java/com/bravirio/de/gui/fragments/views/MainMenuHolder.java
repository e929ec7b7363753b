/*
 * Holds the main menu's views, connects one shared click listener to the menu rows, and styles the
 * rows and the user's own avatar. The constructor must run first: it looks up every view from
 * rootView, registers aClickListener on twelve row layouts, builds the image-loading options and
 * works out the placeholder corner radius. bindContact then puts the contact photo, or an orange
 * placeholder avatar, into ownImageView. applyThemeColors switches between a registration layout
 * and an own-contact layout using AppPreferences.needsRegistration, then tints the row icons.
 */
package com.bravirio.de.gui.fragments.views;

import android.animation.AnimatorInflater;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.sip.R;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.model.Contact;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.AvatarBitmaps;
import com.bravirio.de.utils.MaterialColors;
import com.bravirio.de.utils.UpdateDialogs;
import com.bravirio.de.widgets.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class MainMenuHolder {

	public final View rootView;
	public final Context context;

	public ImageView ownImageView;
	public ImageView ownFlagView;
	public TextView ownNumberView;
	public TextView ownEmailView;
	public RelativeLayout invoiceListLayout;
	public RelativeLayout supportLayout;
	public RelativeLayout newsfeedLayout;
	public ImageView newsfeedBadge;
	public RelativeLayout destinationsLayout;
	public RelativeLayout inviteLayout;
	public RelativeLayout faqsLayout;
	public RelativeLayout settingsLayout;
	public RelativeLayout callListLayout;
	private RelativeLayout uiElementsLayout;
	private LinearLayout registrationLayout;
	private RelativeLayout bravirioInfoLayout;
	private RelativeLayout otherAppLayout;
	public ImageView inviteIcon;
	public TextView inviteText;

	/**
	 * Built once in the constructor and reused for every photo load in bindContact.
	 */
	private final DisplayImageOptions imageOptions;
	/**
	 * Corner radius in pixels, passed to every placeholder avatar drawn in bindContact.
	 */
	private final int cornerRadius;

	/**
	 * All view lookups cast without checks, so rootView must inflate a layout that has each of
	 * these ids with the matching widget type, or a ClassCastException or a later
	 * NullPointerException follows.
	 */
	public MainMenuHolder(View aRootView, Context context, View.OnClickListener aClickListener){
		this.rootView = aRootView;
		this.context = context;
		this.ownImageView = (ImageView) rootView.findViewById(R.id.ownImage);
		this.ownFlagView = (ImageView) rootView.findViewById(R.id.ownFlag);
		this.ownNumberView = (TextView) rootView.findViewById(R.id.ownNumber);
		this.ownEmailView = (TextView) rootView.findViewById(R.id.ownEmail);
		this.invoiceListLayout = (RelativeLayout)rootView.findViewById(R.id.rlInvoiceList);
		this.supportLayout = (RelativeLayout)rootView.findViewById(R.id.rlSupport);
		this.newsfeedLayout = (RelativeLayout)rootView.findViewById(R.id.rlAppNewsfeed);
		this.newsfeedBadge = (ImageView)rootView.findViewById(R.id.appNewsfeedNewCount);
		this.destinationsLayout = (RelativeLayout)rootView.findViewById(R.id.rlDestinations);
		this.inviteLayout = (RelativeLayout)rootView.findViewById(R.id.rlInvite);
		this.faqsLayout = (RelativeLayout)rootView.findViewById(R.id.rlFaqs);
		this.settingsLayout = (RelativeLayout)rootView.findViewById(R.id.rlSettings);
		rootView.findViewById(R.id.settingsDivider);
		this.callListLayout = (RelativeLayout)rootView.findViewById(R.id.rlCallList);
		rootView.findViewById(R.id.uIElementsDivider);
		uiElementsLayout = (RelativeLayout) rootView.findViewById(R.id.rlUIElements);
		this.registrationLayout = (LinearLayout)rootView.findViewById(R.id.llRegistration);
		this.bravirioInfoLayout = (RelativeLayout)rootView.findViewById(R.id.rlBravirioInfo);
		this.otherAppLayout = (RelativeLayout)rootView.findViewById(R.id.rlOtherApp);
		this.inviteIcon = (ImageView)rootView.findViewById(R.id.ivInvite);
		this.inviteText = (TextView)rootView.findViewById(R.id.invite);

		//Set Click Listeners:
		AppUtils.setClickListeners(aClickListener, invoiceListLayout, callListLayout, supportLayout, newsfeedLayout,
				destinationsLayout, inviteLayout, faqsLayout, settingsLayout, uiElementsLayout, registrationLayout,
				bravirioInfoLayout, otherAppLayout);

		// Options for Universal Image Loader: show through CircleBitmapDisplayer, start loading
		// with no delay, and cache decoded bitmaps in memory only. RGB_565 uses 2 bytes per pixel
		// instead of 4 and drops alpha.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.displayer(new CircleBitmapDisplayer());
		builder.delayBeforeLoading(0);
		builder.cacheInMemory(true);
		builder.cacheOnDisk(false);
		builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		this.imageOptions = builder.build();

		// The dp-to-pixel result is truncated to an int by the cast.
		this.cornerRadius = (int) Helpers.dpToPx(16.0F, context);
	}

	/**
	 * Shows the contact's photo in ownImageView. A placeholder avatar is drawn instead when
	 * contact is null, when no photo URI string is built, or when the loader calls onLoadingFailed
	 * or onLoadingCancelled.
	 * Exceptions are printed and swallowed, so the view then keeps whatever image it had before.
	 */
	public void bindContact(Contact contact){
		if(contact!=null) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			// Appends contact.updatedAt as the row id to the contacts content URI.
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.updatedAt);

			String uriString = null;
			if(uri!=null && Helpers.isNotEmpty(uri.toString())){

				Uri photoUri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
				if(photoUri!=null)
					uriString = photoUri.toString();
			}


			// When uriString is still null or empty, the else branch draws the placeholder at a
			// fixed size instead.
			if (Helpers.isNotEmpty(uriString)) {
				try {
					// displayImage returns at once and the listener callbacks run later, so the
					// placeholder on failure is drawn after this method has returned.
					imageLoader.displayImage(uriString, this.ownImageView, imageOptions, new ImageLoadingListener() {

						// Left empty because the loader itself puts the loaded bitmap into the
						// view through the configured displayer.
						@Override
						public void onLoadingComplete(String s, View view, Bitmap bitmap) {

						}

						@Override
						public void onLoadingStarted(String arg0, View arg1) {
						}

						@Override
						public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
							try {
								// The placeholder is sized from the view passed to the callback,
								// so a view that has not been measured yet gives 0 by 0.
								ownImageView.setImageBitmap(
										AvatarBitmaps.createImageBitmap(context,
												arg1.getWidth(), arg1.getHeight(),
												MaterialColors.getColor(
														MaterialColors.MaterialColor.ORANGE, 200),
										                        cornerRadius));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// Draws the same placeholder as onLoadingFailed, sized the same way.
						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
							try {
								ownImageView.setImageBitmap(AvatarBitmaps.createImageBitmap(context,
										arg1.getWidth(), arg1.getHeight(), MaterialColors.getColor(
												MaterialColors.MaterialColor.ORANGE, 200),cornerRadius));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {


					// No view size is used here; both sides come from R.dimen.previewImageSize,
					// which getDimension returns in pixels and the cast truncates.
					ownImageView.setImageBitmap(
							AvatarBitmaps.createImageBitmap(context,
									(int)context.getResources().getDimension(R.dimen.previewImageSize),
									(int)context.getResources().getDimension(R.dimen.previewImageSize),
									MaterialColors.getColor(
											MaterialColors.MaterialColor.ORANGE, 200),
									 cornerRadius));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}else{
			// A null contact gets the same fixed-size placeholder as the empty-URI branch.
			try {
				ownImageView.setImageBitmap(
						AvatarBitmaps.createImageBitmap(context,
								(int)context.getResources().getDimension(R.dimen.previewImageSize),
								(int)context.getResources().getDimension(R.dimen.previewImageSize),
								MaterialColors.getColor(
										MaterialColors.MaterialColor.ORANGE, 200),
								 cornerRadius));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Call again whenever the registration state changes. Both branches set visibility and colours
	 * explicitly, so switching between the two states in either direction leaves no leftover
	 * styling. Each icon looked up below needs a background drawable in the layout, because
	 * getBackground would otherwise return null and the setColorFilter call would throw.
	 */
	public void applyThemeColors(){
		// Unregistered users see no own-contact section. They get a registration row instead, and
		// the invoice and call list rows are greyed out.
		if(AppPreferences.needsRegistration()) {
			rootView.findViewById(R.id.llOwnContactSection).setVisibility(View.GONE);
			rootView.findViewById(R.id.llOwnContact).setVisibility(View.GONE);
			// setStateListAnimator and setElevation exist only from API 21, so this guard keeps
			// them off older versions.
			if(UpdateDialogs.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
				this.registrationLayout.setStateListAnimator(AnimatorInflater.loadStateListAnimator(context, R.anim.fab_anim));
				// The integer resource is passed straight to setElevation, which takes pixels, so
				// it is not scaled by screen density.
				this.registrationLayout.setElevation(context.getResources().getInteger(R.integer.elevationFab));
			}
			this.registrationLayout.setVisibility(View.VISIBLE);
			// SRC_IN keeps the drawable's shape and alpha but replaces its colour with the filter
			// colour.
			rootView.findViewById(R.id.ivInvoiceList).getBackground().
					setColorFilter(context.getResources().getColor(R.color.classic_textColorTertiary), PorterDuff.Mode.SRC_IN);
			rootView.findViewById(R.id.ivCallList).getBackground().
					setColorFilter(context.getResources().getColor(R.color.classic_textColorTertiary), PorterDuff.Mode.SRC_IN);
			((TextView)rootView.findViewById(R.id.invoiceList)).setTextColor(context.getResources().getColor(R.color.classic_textColorSecondary));
			((TextView)rootView.findViewById(R.id.callList)).setTextColor(context.getResources().getColor(R.color.classic_textColorSecondary));
		} else {
			// Registered state: the own-contact views come back, the registration row is hidden,
			// and the invoice and call list rows use the purple tint and primary text.
			rootView.findViewById(R.id.llOwnContactSection).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.llOwnContact).setVisibility(View.VISIBLE);
			// This id is the same view as registrationLayout, found again by lookup.
			rootView.findViewById(R.id.llRegistration).setVisibility(View.GONE);
			rootView.findViewById(R.id.ivInvoiceList).getBackground().
					setColorFilter(MaterialColors.getColor(MaterialColors.MaterialColor.DEEP_PURPLE, 200), PorterDuff.Mode.SRC_IN);
			rootView.findViewById(R.id.ivCallList).getBackground().
					setColorFilter(MaterialColors.getColor(MaterialColors.MaterialColor.DEEP_PURPLE, 200), PorterDuff.Mode.SRC_IN);
			((TextView)rootView.findViewById(R.id.invoiceList)).setTextColor(context.getResources().getColor(R.color.classic_textColorPrimary));
			((TextView)rootView.findViewById(R.id.callList)).setTextColor(context.getResources().getColor(R.color.classic_textColorPrimary));
		}
		// The remaining icons are tinted the same way in both states, so this part runs after the
		// branch for either case.
		rootView.findViewById(R.id.ivSupport).getBackground().
				setColorFilter(MaterialColors.getColor(MaterialColors.MaterialColor.DEEP_PURPLE, 200), PorterDuff.Mode.SRC_IN);
			rootView.findViewById(R.id.ivAppNewsfeed).getBackground().
				setColorFilter(MaterialColors.getColor(MaterialColors.MaterialColor.INDIGO, 200), PorterDuff.Mode.SRC_IN);
		rootView.findViewById(R.id.ivDestinations).getBackground().
				setColorFilter(MaterialColors.getColor(MaterialColors.MaterialColor.INDIGO, 200), PorterDuff.Mode.SRC_IN);
		rootView.findViewById(R.id.ivInvite).getBackground().
				setColorFilter(MaterialColors.getColor(MaterialColors.MaterialColor.INDIGO, 200), PorterDuff.Mode.SRC_IN);
		rootView.findViewById(R.id.ivFaqs).getBackground().
				setColorFilter(MaterialColors.getColor(MaterialColors.MaterialColor.INDIGO, 200), PorterDuff.Mode.SRC_IN);
		rootView.findViewById(R.id.ivBravirioInfo).getBackground().
				setColorFilter(MaterialColors.getColor(MaterialColors.MaterialColor.INDIGO, 200), PorterDuff.Mode.SRC_IN);
		// A fixed opaque ARGB literal instead of a MaterialColors shade.
		rootView.findViewById(R.id.ivOtherApp).getBackground().
				setColorFilter(0xffffb400, PorterDuff.Mode.SRC_IN);
		rootView.findViewById(R.id.ivSettings).getBackground().
				setColorFilter(MaterialColors.getColor(MaterialColors.MaterialColor.INDIGO, 200), PorterDuff.Mode.SRC_IN);
		rootView.findViewById(R.id.ivUIElements).getBackground().
				setColorFilter(MaterialColors.getColor(MaterialColors.MaterialColor.INDIGO, 200), PorterDuff.Mode.SRC_IN);
	}
}
