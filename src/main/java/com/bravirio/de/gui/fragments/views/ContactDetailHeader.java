/*
 * Runs the contact detail header that slides over the main activity. bindContact resets the
 * per-contact state, starts a background detail load and a photo load, and shows the content only
 * once both have reported back: the handler's CONTACT_DETAIL_LOADED message and the image
 * listener. As the user scrolls, onScrollChanged moves the photo, overlay, title, favorite button,
 * tab bar and main layout, and fades their colors and the status bar. Scrolling back below a
 * threshold animates to the top, hides the detail and reports the closed state through the
 * callback. Favorite toggles flip at once and are confirmed or reverted by messages from
 * FavoriteChangeTask to a weakly held handler.
 */
package com.bravirio.de.gui.fragments.views;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.bravirio.de.callbacks.BooleanCallback;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.gui.Main;
import com.bravirio.de.gui.dialogs.RegistrationDialog;
import com.bravirio.de.gui.fragments.activities.MessageDetail;
import com.bravirio.de.gui.tasks.ContactDetailLoadTask;
import com.bravirio.de.gui.tasks.FavoriteChangeTask;
import com.bravirio.de.model.Contact;
import com.bravirio.de.model.PhoneNumber;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AnalyticsTracker;
import com.bravirio.de.utils.AnalyticsTracker.CallSource;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.CallHelper;
import com.bravirio.de.utils.MaterialColors;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;

/**
 * The activity passed to the constructor must be a Main, because it is cast without a check.
 */
public class ContactDetailHeader implements ObservableScrollViewCallbacks, View.OnClickListener {
    private static final String TAG = ContactDetailHeader.class.getSimpleName();

    /**
     * Static, so every instance and the static handler share one contact. bindContact sets it, and
     * it stays null until the first bind, which the favorite click checks for.
     */
    private static Contact currentContact;
    private final CallSource callSource;
    /**
     * The handler holds this header only through a WeakReference, so task messages that arrive
     * after the header is collected are ignored.
     */
    ContactMessageHandler messageHandler = new ContactMessageHandler(this);
    private Main mainActivity;
    private Context context;
    /**
     * Changes only through setHeaderState, and isExpanded reports it.
     */
    private boolean expanded = false;
    private Window window = null;
    /**
     * bindContact resets all six flags. firstScroll stays true until a scroll first reaches the
     * reveal threshold. scrolling stops scrollToTop animations from overlapping. Both imageLoaded
     * and dataLoaded must be true before revealContent shows anything. dialing allows one call per
     * bound contact. favoriteBusy blocks a second toggle while a favorite task is pending.
     */
    private boolean firstScroll = true, scrolling = false, imageLoaded = false, dataLoaded = false, dialing = false,
            favoriteBusy = false;
    private BooleanCallback listener;

    /**
     * The constructor computes the pixel sizes once. scrollY holds the latest offset for
     * scrollToTop. bindContact replaces both accent colors for each contact.
     */
    private int headerMinHeight, tabBarHeight, scrollY, accentColor, collapsedStatusColor, primaryDarkColor;
    /**
     * Package-private because HeaderLayoutRunnable reads them to size the footer and pick its
     * scroll target.
     */
    int maxScroll, extraOffset, screenHeight, statusBarHeight;

    private ImageView photoView;
    private android.view.View overlay, headerSpace;
    /**
     * Package-private so HeaderLayoutRunnable can resize it.
     */
    android.view.View footerView;
    private RelativeLayout tabBar, contactDetailLayout;
    private TextView titleView;
    private LinearLayout logLayout, mainLayout;
    /**
     * HeaderLayoutRunnable measures both layouts, so they are package-private.
     */
    LinearLayout phoneNumbersLayout, logContainer;
    ObservableScrollView scrollView;
    private ImageButton favoriteButton;
    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;
    private RelativeLayout headerContainer;

    /**
     * Views are looked up through the activity's findViewById. The application context is kept for
     * resources and tasks, while the activity itself is used to start activities and show dialogs.
     */
    public ContactDetailHeader(android.view.View rootView, Activity activity, RelativeLayout headerContainer, BooleanCallback updateTabsVisibility, CallSource callSource) {
        mainActivity = (Main) activity;
        context = activity.getApplicationContext();
        this.headerContainer = headerContainer;
        this.listener = updateTabsVisibility;
        this.callSource = callSource;

        // These dp values are converted to pixels with Helpers.dpToPx. The scroll math below works
        // in pixels throughout.
        this.headerMinHeight = (int) com.bravirio.de.utils.Helpers.dpToPx(40, context);
        this.maxScroll = (int) com.bravirio.de.utils.Helpers.dpToPx(1500, context);
        this.extraOffset = (int) com.bravirio.de.utils.Helpers.dpToPx(200, context);
        this.tabBarHeight = (int) com.bravirio.de.utils.Helpers.dpToPx(96, context);
        this.screenHeight = AppUtils.getScreenHeight(activity);
        // getIdentifier returns 0 when the platform has no status_bar_height dimen, and the status
        // bar height then falls back to 0.
        int statusBarHeightId = mainActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        this.statusBarHeight = statusBarHeightId > 0 ? mainActivity.getResources().getDimensionPixelSize(statusBarHeightId) : 0;
        // Starting accent only; bindContact overwrites it with shade 500 of the contact color.
        this.accentColor = context.getResources().getColor(R.color.classic_primaryColor);
        this.photoView = (ImageView) mainActivity.findViewById(R.id.image);
        this.overlay = mainActivity.findViewById(R.id.overlay);
        this.headerSpace = mainActivity.findViewById(R.id.headerSpaceScrollView);
        this.scrollView = (ObservableScrollView) mainActivity.findViewById(R.id.scroll);
        this.titleView = (TextView) mainActivity.findViewById(R.id.title);
        contactDetailLayout = (RelativeLayout) mainActivity.findViewById(R.id.rlContactDetail);
        phoneNumbersLayout = (LinearLayout) mainActivity.findViewById(R.id.llPhoneNumbers);
        logLayout = (LinearLayout) mainActivity.findViewById(R.id.llLog);
        logContainer = (LinearLayout) mainActivity.findViewById(R.id.llLogContainer);
        tabBar = (RelativeLayout) mainActivity.findViewById(R.id.tabBar);
        favoriteButton = (ImageButton) mainActivity.findViewById(R.id.favorite);
        // Favorite and header-space clicks both go through onClick.
        favoriteButton.setOnClickListener(this);
        footerView = mainActivity.findViewById(R.id.vFooter);
        mainLayout = (LinearLayout) mainActivity.findViewById(R.id.llMain);
        headerSpace.setOnClickListener(this);

        // Set status bar color to integrate with primary color
        window = activity.getWindow();
        // setStatusBarColor in onScrollChanged only takes effect when the window draws system bar
        // backgrounds and the status bar is not translucent.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Reads the theme's colorPrimaryDark, defaulting to 0 if it is unset. The TypedArray must
        // be recycled after use.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{R.attr.colorPrimaryDark});
        primaryDarkColor = a.getColor(0, 0);
        a.recycle();

        // Define the image display options
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Photos are cached in memory only, stretched to the view's exact size, and decoded as
        // RGB_565, which stores two bytes per pixel and no alpha.
        builder.delayBeforeLoading(0);
        builder.cacheInMemory(true);
        builder.cacheOnDisk(false);
        builder.imageScaleType(ImageScaleType.EXACTLY_STRETCHED);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        displayOptions = builder.build();
        // Get the image loader
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Called from both the image listener and the handler, so whichever finishes second passes the
     * check. HeaderLayoutRunnable then runs after the next layout pass, sizes the footer and
     * scrolls the phone numbers into view.
     */
    static void revealContent(final ContactDetailHeader cmh) {
        //Only run logic after both the image is loaded and the UI is loaded
        if (cmh.dataLoaded && cmh.imageLoaded) {
            ScrollUtils.addOnGlobalLayoutListener(cmh.scrollView, new HeaderLayoutRunnable(cmh));
            cmh.contactDetailLayout.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * Animates from the current offset down to maxScroll - screenHeight at 9 px per ms, then jumps
     * to 0. Its own scrollTo calls re-enter onScrollChanged, which calls this again, so the
     * scrolling flag keeps a single animation running.
     */
    private void scrollToTop() {
        if (!scrolling) {
            scrolling = true;
            // The installed listener returns false, so it consumes no touch events.
            scrollView.setOnTouchListener(new android.view.View.OnTouchListener() {
                @Override
                public boolean onTouch(android.view.View v, MotionEvent event) {
                    return false;
                }
            });
            // The start offset is captured now, because scrollY keeps changing while the animation
            // scrolls.
            final int a = scrollY;

            // With a=2000, screenHeight=1920 and maxScroll=3000, the duration is 920/9, truncated
            // to 102 ms, and a tick fires about every 1 ms.
            new CountDownTimer((long) ((float) (a + screenHeight - maxScroll) / 9), 1) {
                @Override
                public void onFinish() {
                    // The last step lands at 0, below maxScroll - screenHeight, so onScrollChanged
                    // hides the detail.
                    scrollView.scrollTo(0, 0);
                    scrolling = false;
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // When millisUntilFinished equals the duration this gives the start offset a.
                    // It falls linearly toward maxScroll - screenHeight, for example from 2000
                    // toward 1080.
                    scrollView.scrollTo(0, (int) (float) (9 * millisUntilFinished + (maxScroll - screenHeight)));
                }
            }.start();
        }
    }

    @Override
    public void onClick(android.view.View v) {
        switch (v.getId()) {
            case R.id.favorite:
                // The icon flips before the task runs. favoriteBusy stays set until the handler
                // gets CONTACT_FAVORITE_CHANGED_OK or CONTACT_FAVORITE_CHANGED_NOK, and the error
                // path reverts the flag to its previous value.
                if (!favoriteBusy && currentContact != null) {
                    favoriteBusy = true;
                    currentContact.primary = !currentContact.primary;
                    setFavoriteIcon(currentContact.primary);
                    int thisContactClickId = currentContact.type;
                    // If the detail is visible, toggling a favorite also scrolls the header
                    // closed.
                    collapseIfVisible();
                    new FavoriteChangeTask(context, messageHandler, currentContact).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Track analytics event
                    if (currentContact.primary) {
                        AnalyticsTracker.getInstance(context).trackAddFavorite();
                    }
                }
                break;

            case R.id.headerSpaceScrollView:
                scrollToTop();
                break;

            // The clicked view's tag must hold a PhoneNumber, or the cast throws
            // ClassCastException.
            case R.id.llTopMessageLog:
            case R.id.ivSMS:
                scrollToTop();
                Intent sendSMS = new Intent(context, MessageDetail.class);
                sendSMS.putExtra(IntentExtra.PHONE_TO_SMS.toString(), (PhoneNumber) v.getTag());
                mainActivity.startActivity(sendSMS);
                break;

            // Unregistered users get only the registration dialog. Otherwise the tag must be a
            // String number; an empty or null number does nothing. Once set, dialing blocks
            // further calls until bindContact resets it.
            case R.id.llTopCallLog:
            case R.id.rlPhone:
                if (AppPreferences.needsRegistration()) {
                    RegistrationDialog dialog = new RegistrationDialog(mainActivity);
                    dialog.build();
                    dialog.show();
                } else {
                    scrollToTop();
                    if (!dialing) {
                        String numberToDial = (String) v.getTag();
                        if (com.bravirio.de.utils.Helpers.isNotEmpty(numberToDial)) {
                            dialing = true;
                            headerContainer.setVisibility(android.view.View.VISIBLE);
                            //Call and track the call
                            mainActivity.setPermissionHandler(new CallHelper(mainActivity, currentContact.sortName, numberToDial, false));
                            AnalyticsTracker.getInstance(context).trackCall(callSource);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Scrolls back if the contact detail is showing.
     *
     * @return True if the contact detail was showing.
     */
    public boolean collapseIfVisible() {
        // Returns true even when a scroll animation is already running, in which case scrollToTop
        // does nothing.
        if (contactDetailLayout.getVisibility() == android.view.View.VISIBLE) {
            scrollToTop();
            return true;
        }
        return false;
    }

    /**
     * @return True if the contact detail is expanded, false if closed.
     */
    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Stored first so that scrollToTop starts from the latest offset.
        this.scrollY = scrollY;
        // this.firstScroll is the field, shadowed by the parameter of the same name. Example:
        // maxScroll=3000, screenHeight=1920, extraOffset=400 gives a reveal threshold of 1480. The
        // first event at or past it only clears the flag and skips the visual updates below.
        if (this.firstScroll && scrollY >= (maxScroll - screenHeight + extraOffset)) {
            this.firstScroll = false;
            return;

        } else if (!this.firstScroll) {
            // After the reveal, dropping below 1480 in that example starts the close animation,
            // and dropping below 1080 hides the detail.
            if (scrollY < (maxScroll - screenHeight + extraOffset)) {
                this.scrollToTop();
            }
            if (scrollY < (maxScroll - screenHeight)) {
                // The user is scrolling back up, so hide the layout.
                scrollView.setScrollViewCallbacks(null);
                contactDetailLayout.setVisibility(android.view.View.GONE);
                setHeaderState(false);
            }
        }

        // In the example with headerMinHeight=80, extra is 320 and beyondZero is 3320.
        final float extra = extraOffset - headerMinHeight;
        final float beyondZero = extraOffset + maxScroll - headerMinHeight;

        // Translate overlay and image
        float flexibleRange = maxScroll;
        // The overlay always tracks maxScroll - scrollY. Past maxScroll the photo moves by half
        // that distance, using integer division; at scrollY=3400 it sits at -200.
        overlay.setTranslationY(flexibleRange - scrollY);
        if (scrollY <= flexibleRange) {
            photoView.setTranslationY(flexibleRange - scrollY);
        } else {
            // Move the photo at half speed past the flexible range.
            photoView.setTranslationY((maxScroll - scrollY) / 2);
        }

        //Title expansion and header collapse based on scroll height
        titleView.setTranslationY(ScrollUtils.getFloat(flexibleRange - scrollY, headerMinHeight - extraOffset, flexibleRange));
        // Title and button are clamped to the range [headerMinHeight - extraOffset, maxScroll]. In
        // the example they pin at -320 once scrollY passes 3320.
        favoriteButton.setTranslationY(ScrollUtils.getFloat(flexibleRange - scrollY, headerMinHeight - extraOffset, flexibleRange));
        // The title gets an opaque accent background exactly where it pins, past beyondZero.
        if (scrollY > beyondZero) {
            titleView.setBackgroundColor(ScrollUtils.getColorWithAlpha(1, accentColor));
        } else {
            titleView.setBackgroundColor(ScrollUtils.getColorWithAlpha(0, accentColor));
        }

        // Overlay/parallax scrolling & change in transparency/opacity
        overlay.setBackgroundColor(ScrollUtils.getColorWithAlpha(ScrollUtils.getFloat((float) (scrollY - maxScroll) / extra, .3f, 1), accentColor));
        // headerSpace darkens from transparent at scrollY = maxScroll - screenHeight (1080 in the
        // example) to fully black at maxScroll. The overlay's alpha rises from 0.3 to 1 over the
        // extra pixels past maxScroll.
        headerSpace.setBackgroundColor(ScrollUtils.getColorWithAlpha(ScrollUtils.getFloat((float) (scrollY - maxScroll + screenHeight) / screenHeight, 0, 1), Color.BLACK));

        //Title resize
        float titleSize = ScrollUtils.getFloat(30 - (float) (scrollY - maxScroll) * 13 / extra, 17, 30);
        // The size stays 30 up to maxScroll and drops by 13 over the extra pixels, reaching its
        // floor of 17. Example: scrollY=3160 gives 30 - 160*13/320 = 23.5.
        titleView.setTextSize(titleSize);
        // The button side follows the title size plus 10, so it ranges from 40 down to 27 before
        // dpToPx is applied.
        int buttonSize = (int) com.bravirio.de.utils.Helpers.dpToPx(titleSize + 10, context);
        // The existing params are edited and set back so the view requests a new layout.
        ViewGroup.LayoutParams LP = favoriteButton.getLayoutParams();
        LP.height = buttonSize;
        LP.width = buttonSize;
        favoriteButton.setLayoutParams(LP);

        //Smooth status-bar color change
        float faction = ScrollUtils.getFloat((float) (maxScroll - scrollY) / (screenHeight - statusBarHeight), 0, 1);
        // faction is (maxScroll - scrollY)/(screenHeight - statusBarHeight), clamped to the range
        // 0 to 1. At or past maxScroll the bar takes the shade-700 color. Otherwise the theme's
        // dark color is dimmed; for example, with screenHeight=1920, statusBarHeight=50 and
        // scrollY=2065, its brightness is halved.
        if (faction <= 0) {
            window.setStatusBarColor(collapsedStatusColor);
        } else {
            float hsv[] = new float[3];
            Color.colorToHSV(primaryDarkColor, hsv);
            hsv[2] *= faction;
            window.setStatusBarColor(Color.HSVToColor(hsv));
        }

        //Translate the tab bar, the main activity's overlay view and the main layout to match the scroll
        tabBar.setTranslationY(ScrollUtils.getFloat(maxScroll - scrollY - screenHeight, -tabBarHeight, 0));
        // All three views stay at 0 until scrollY reaches maxScroll - screenHeight, then slide up
        // by up to tabBarHeight. With tabBarHeight=192 they reach -192 at scrollY 1272.
        mainActivity.tabListener.overlayView.setTranslationY(ScrollUtils.getFloat(maxScroll - scrollY - screenHeight, -tabBarHeight, 0));
        mainLayout.setTranslationY(ScrollUtils.getFloat(maxScroll - scrollY - screenHeight, -tabBarHeight, 0));
    }

    /**
     * Required by ObservableScrollViewCallbacks; touch-down needs no handling.
     */
    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Required by the interface; the scroll state after release is not used.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    /**
     * Picks between two fixed drawable resource IDs by favorite state.
     */
    public void setFavoriteIcon(boolean favorite) {
        if (favorite) {
            this.favoriteButton.setImageResource(2131166303);
        } else {
            this.favoriteButton.setImageResource(2131166304);
        }
    }

    /**
     * The callback passed to the constructor must be non-null, since every state change is
     * forwarded to it.
     */
    public void setHeaderState(boolean contactDetailShowing) {
        this.expanded = contactDetailShowing;
        this.listener.onToggle(contactDetailShowing);
    }

    /**
     * Must run for each contact. It reattaches the scroll callbacks, which a close detaches, and
     * resets every per-contact flag so an earlier contact's pending state does not carry over.
     */
    public void bindContact(final Contact contact, final int aColor) {
        scrollView.setScrollViewCallbacks(this);

        firstScroll = true;
        scrolling = false;
        imageLoaded = false;
        dataLoaded = false;
        dialing = false;
        favoriteBusy = false;
        currentContact = contact;
        // The contact color sets both the accent (shade 500) and the collapsed status bar color
        // (shade 700).
        accentColor = MaterialColors.getShadeColor(aColor, 500);
        collapsedStatusColor = MaterialColors.getShadeColor(aColor, 700);
        titleView.setText(currentContact.sortName);

        // A contact whose type is -2 gets no favorite button. Elsewhere type is also used as the
        // ID appended to the contacts URI.
        if (contact.type != -2) {
            favoriteButton.setVisibility(android.view.View.VISIBLE);
            setFavoriteIcon(currentContact.primary);
        } else {
            favoriteButton.setVisibility(android.view.View.GONE);
        }

        // The overlay starts fully transparent in the contact color until scrolling sets its
        // alpha.
        overlay.setBackgroundColor(ScrollUtils.getColorWithAlpha(0, aColor));

        // The task gets messageHandler, whose CONTACT_DETAIL_LOADED case sets dataLoaded and tries
        // to reveal the content.
        new ContactDetailLoadTask(mainActivity, currentContact, messageHandler, logLayout, phoneNumbersLayout,
                logContainer, accentColor, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Uri photoUri = null;
        // The photo URI has the form contacts URI / type / photo directory.
        Uri myPerson = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, currentContact.type);
        if (myPerson != null && com.bravirio.de.utils.Helpers.isNotEmpty(myPerson.toString())) {
            photoUri = Uri.withAppendedPath(myPerson, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        }

        // get the URL ready
        String newurl = null;
        if (photoUri != null) {
            newurl = photoUri.toString();
        }

        // only load when there is a photo URI
        if (com.bravirio.de.utils.Helpers.isNotEmpty(newurl)) {
            // Load the contact photo into the header image
            if (imageLoader == null) {
                imageLoader = ImageLoader.getInstance();
            }
            try {
                // Failure, cancellation and success each set imageLoaded and call revealContent,
                // so the reveal does not wait on a missing photo. Failure and cancellation show
                // the same fixed fallback drawable.
                imageLoader.displayImage(newurl, photoView, displayOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, android.view.View view, FailReason failReason) {
                        photoView.setImageResource(2131165636);
                        imageLoaded = true;
                        revealContent(ContactDetailHeader.this);
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, android.view.View view) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, android.view.View view, Bitmap loadedImage) {
                        // The photo, overlay, title and button are parked at -maxScroll until the
                        // next onScrollChanged places them.
                        overlay.setTranslationY(-maxScroll);
                        titleView.setTranslationY(-maxScroll);
                        favoriteButton.setTranslationY(-maxScroll);
                        photoView.setTranslationY(-maxScroll);
                        imageLoaded = true;
                        revealContent(ContactDetailHeader.this);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, android.view.View view) {
                        // Fall back to the default avatar
                        photoView.setImageResource(2131165636);
                        imageLoaded = true;
                        revealContent(ContactDetailHeader.this);
                    }
                });
            } catch (Exception e) {
                // print the error and keep the current picture
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the no-argument Handler constructor, so it runs on the looper of the thread that
     * created the header.
     */
    public static class ContactMessageHandler extends Handler {
        /**
         * The header is reachable only through this weak reference, which is checked for null on
         * each message.
         */
        WeakReference<ContactDetailHeader> viewRef;

        ContactMessageHandler(ContactDetailHeader contactMessageHandler) {
            viewRef = new WeakReference<>(contactMessageHandler);
        }

        @Override
        public void handleMessage(Message msg) {
            ContactDetailHeader currentView = viewRef.get();
            // Negative codes are skipped, and event codes without a case here are ignored.
            if (com.bravirio.de.utils.Helpers.isNonNegative(msg.what) && currentView != null) {
                EventCode eventCode = EventCode.fromCode(msg.what);
                Log.i(TAG, "HANDLER MESSAGE RECEIVED: " + eventCode);

                switch (eventCode) {
                    // The icon was already flipped at click time, so success only releases the
                    // busy flag.
                    case CONTACT_FAVORITE_CHANGED_OK:
                        currentView.favoriteBusy = false;
                        break;

                    case CONTACT_DETAIL_LOADED:
                        // Marks the text data ready; revealContent shows the content only if the
                        // image has also finished.
                        currentView.dataLoaded = true;
                        revealContent(currentView);
                        break;

                    case CONTACT_FAVORITE_CHANGED_NOK:
                        currentView.favoriteBusy = false;
                        // This writes the shared static contact, reverting its favorite flag.
                        currentContact.primary = !currentContact.primary;
                        currentView.setFavoriteIcon(currentContact.primary);
                        break;
                }
            }
        }
    }

}
