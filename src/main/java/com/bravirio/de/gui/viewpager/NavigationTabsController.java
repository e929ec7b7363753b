/*
 * Drives the five-tab bottom bar, the toolbar title and the discount banner of the main screen
 * from the pager's scroll callbacks. During a swipe, onPageScrolled blends icon colour, alpha and
 * scale between the two neighbouring tabs, slides the titles and moves the indicator. Once the
 * pager goes idle, onPageScrollStateChanged resets every tab, highlights the one at
 * currentPosition and calls updateDiscountBanner. That method picks a free-call or top-up banner
 * per page through showDiscount, and the top-up variant runs a one-second countdown on the
 * WeakHandler, which is also handed to the dialogs it opens. Everything touches views, so the
 * controller must be built and used on the thread that owns the activity's views, after the layout
 * holding the looked-up ids is set.
 */
package com.bravirio.de.gui.viewpager;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.github.ksoichiro.android.observablescrollview.ScrollUtils;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.gui.Main;
import com.bravirio.de.gui.dialogs.FirstCallDialog;
import com.bravirio.de.gui.dialogs.TopUpDiscountDialog;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.widgets.MaterialEditText;

import java.lang.ref.WeakReference;


public class NavigationTabsController implements ViewPager.OnPageChangeListener {
    private final Main activity;
    public Toolbar toolbar;
    public TextView titleView;
    public LinearLayout titleLayout;
    public RelativeLayout searchLayout;
    public MaterialEditText searchEditText;
    public View tabIndicator;
    public ImageView favoriteTab;
    public ImageView contactTab;
    public ImageView dialpadTab;
    public ImageView purchaseTab;

    public ImageView settingTab;

    /**
     * Width of the default display in pixels; the incoming title slides in from this offset, and
     * the tab bar is split into five equal tabs from it.
     */
    public int screenWidth;
    /**
     * Each of the five tabs is this wide, and the indicator moves by whole multiples of it, e.g. a
     * 1080 px screen gives 216 px per tab and puts page 3 at 648 px.
     */
    private int tabWidth;
    /**
     * Horizontal list padding in pixels; once a drag covers twice this value, the title switches
     * to the incoming page.
     */
    public int horizontalPadding;

    private final int primaryColor;

    /**
     * Set to the left-hand page by every onPageScrolled call; when the pager goes idle, this is
     * the settled page.
     */
    public int currentPosition = 1;
    /**
     * Set while onPageScrollStateChanged applies the settled state; onPageScrolled skips all
     * blending while it is true.
     */
    public boolean isSettling = false;

    private RelativeLayout discountBox;
    /**
     * The discount banner; an open contact detail moves it along with the tab bar.
     */
    public View overlayView;
    private TextView discountDescription;
    private ImageView discountCancel;
    /**
     * Seconds left on the top-up offer. It is computed when a countdown starts and decremented
     * once per handler tick, and it can go negative, in which case the banner shows 00:00:00.
     */
    private long remainingSeconds = 0;
    /**
     * Guards against a second tick chain: without it, each top-up showDiscount call would post
     * another message, and the count would fall by several seconds per second.
     */
    private boolean isCountdownRunning = false;
    /**
     * True while the free-call banner is showing; the countdown tick stops itself when it sees
     * this.
     */
    private boolean isCallDiscount = false;
    /**
     * Banner text pattern chosen in updateDiscountBanner; String.format fills it with two values,
     * the offer percentage followed by a percent sign and the formatted remaining time.
     */
    private String bannerFormat;
    /**
     * Created together with the controller, so it is bound to the looper of the constructing
     * thread; it is also passed to the first-call and top-up dialogs.
     */
    WeakHandler handler = new WeakHandler(this);
    private final SharedPreferences preferences;


    /**
     * Holds the controller only through a WeakReference, so queued delayed messages, such as the
     * countdown tick, do not keep it reachable; once the reference is cleared, each message is
     * dropped.
     */
    static class WeakHandler extends Handler {
        WeakReference<NavigationTabsController> activityRef;

        WeakHandler(NavigationTabsController activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NavigationTabsController navigationTabsController = activityRef.get();
            // Negative codes are dropped before EventCode.fromCode is asked for a constant.
            if (com.bravirio.de.utils.Helpers.isNonNegative(msg.what) && navigationTabsController != null) {
                // dispatches on the ordinal of the received event
                switch (EventCode.fromCode(msg.what).ordinal()) {
                    // Moves the pager to page 1, the contacts tab.
                    case 11: {
                        navigationTabsController.activity.viewPager.setCurrentItem(1);
                        break;
                    }
                    // Moves the pager to page 3, the purchase tab.
                    case 12:{
                        navigationTabsController.activity.viewPager.setCurrentItem(3);
                        break;
                    }
                    // One countdown tick: it refreshes the banner text, reposts itself one second
                    // later and counts down.
                    case 123: {
                        // The chain ends when the offer is no longer active or the free-call
                        // banner has replaced the top-up one. Clearing isCountdownRunning lets the
                        // next top-up showDiscount start a new chain with a freshly computed
                        // remainingSeconds.
                        if (!navigationTabsController.isTopupDiscountActive() || navigationTabsController.isCallDiscount) {
                            navigationTabsController.isCountdownRunning = false;
                            return;
                        }

                        // Shows the remaining time while it is positive. Once the count has run
                        // out but the offer check above still passes, for instance in the last
                        // partial second before expiry, it shows a zero clock.
                        if (navigationTabsController.remainingSeconds > 0) {
                            navigationTabsController.discountDescription.setText(String.format(navigationTabsController.bannerFormat, (AppPreferences.getOfferPercentage() + "%"), AppUtils.formatDuration(navigationTabsController.remainingSeconds)));
                        } else {
                            navigationTabsController.discountDescription.setText(String.format(navigationTabsController.bannerFormat, (AppPreferences.getOfferPercentage() + "%"), "00:00:00"));
                        }
                        // The message is reposted before the decrement, so the text just set shows
                        // the value from before this tick; e.g. 90 shows first, then 89 a second
                        // later.
                        sendEmptyMessageDelayed(EventCode.BANNER_TOPUP_COUNT.ordinal(), 1000);
                        navigationTabsController.remainingSeconds--;
                        break;
                    }
                }
            }
        }
    }

    private enum DiscountType {
        FREE_CALL_DISCOUNT,
        TOPUP_DISCOUNT
    }

    /**
     * Restyles and shows the shared discount box for one variant. Both click listeners are
     * replaced on every call, so they act for the variant shown most recently. bannerFormat must
     * already be set by updateDiscountBanner before a top-up countdown ticks.
     */
    private void showDiscount(final DiscountType discountType) {
        switch (discountType) {
            case FREE_CALL_DISCOUNT:
                // A running countdown stops at its next tick, which returns when it sees this
                // flag.
                isCallDiscount = true;
                discountBox.setBackgroundResource(R.drawable.background_discount_call);
                discountDescription.setCompoundDrawablesWithIntrinsicBounds(2131165531, 0, 0, 0);
                discountDescription.setText(activity.getResources().getString(R.string.banner_first_call));
                break;
            case TOPUP_DISCOUNT:
                isCallDiscount = false;
                discountBox.setBackgroundResource(R.drawable.background_discount_topup);
                discountDescription.setCompoundDrawablesWithIntrinsicBounds(2131166347, 0, 0, 0);

                // Only a call made while no countdown is running starts one; later calls keep the
                // existing chain and its count.
                if (!isCountdownRunning) {
                    isCountdownRunning = true;
                    // Whole seconds until the offer ends; integer division drops the remainder,
                    // e.g. an expiry 90,500 ms ahead gives 90.
                    remainingSeconds = (AppPreferences.getOfferExpire() - System.currentTimeMillis()) / 1000;
                    handler.sendEmptyMessage(EventCode.BANNER_TOPUP_COUNT.ordinal());
                }
                break;
        }
        discountCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing hides the box and records the dismissal per variant, so the checks in
                // updateDiscountBanner and isTopupDiscountActive keep it hidden on later page
                // changes.
                discountBox.setVisibility(View.GONE);
                switch (discountType) {
                    case FREE_CALL_DISCOUNT:
                        AppPreferences.setDismissedFreeCall(activity.getApplicationContext(), true);
                        break;
                    case TOPUP_DISCOUNT:
                        AppPreferences.setDismissedTopupDiscount(activity.getApplicationContext(), true);
                        break;
                }
            }
        });

        discountDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the top-up banner reacts to a tap; it opens page 3, the purchase tab.
                if (discountType == DiscountType.TOPUP_DISCOUNT) {
                    activity.viewPager.setCurrentItem(3);
                }
            }
        });

        discountBox.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up every view from the activity's layout, so the activity's content view must already
     * contain these ids. A missing one fails with a NullPointerException on first use, starting
     * with setTypeface on the title.
     */
    public NavigationTabsController(Main mActivity) {
        this.activity = mActivity;
        int bd = AppUtils.NONE;
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        // Five equal tabs across the display width.
        tabWidth = screenWidth / 5;
        horizontalPadding = activity.getResources().getDimensionPixelOffset(R.dimen.listViewPaddingHorizontal);
        primaryColor = activity.getResources().getColor(R.color.classic_primaryColor);

        preferences = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());

        toolbar = activity.findViewById(R.id.toolbar);

        titleView = activity.findViewById(R.id.tvActivityTitle);
        Typeface typeface = Typeface.createFromAsset(mActivity.getAssets(), "Roboto_Light.ttf");
        titleView.setTypeface(typeface, Typeface.BOLD);
        titleLayout = activity.findViewById(R.id.llActivityTitle);
        searchLayout = activity.findViewById(R.id.rlSearch);
        searchEditText = activity.findViewById(R.id.etSearch);
        ImageView searchCloseButton = activity.findViewById(R.id.ivClose);
        tabIndicator = activity.findViewById(R.id.tabSelectIndicator);
        RelativeLayout bottomTabs = activity.findViewById(R.id.tabBar);
        favoriteTab = activity.findViewById(R.id.tabFavorite);
        contactTab = activity.findViewById(R.id.tabContact);
        dialpadTab = activity.findViewById(R.id.tabDialpad);
        purchaseTab = activity.findViewById(R.id.tabPurchase);
        settingTab = activity.findViewById(R.id.tabSetting);
        discountBox = activity.findViewById(R.id.discount_info_box);
        discountDescription = activity.findViewById(R.id.discount_info_description);
        discountCancel = activity.findViewById(R.id.discount_info_cancel);
        overlayView = discountBox;

        // Starts with neutral tabs and a visible title; no tab is highlighted until the pager
        // first reports an idle state.
        resetTabIcons();
        showTitleBar();
    }

    /**
     * Leaves search mode unconditionally: it hides the keyboard if a view has focus, swaps the
     * search row for the title, and clears any alpha or scale that a half-finished swipe left on
     * the title.
     */
    private void showTitleBar() {
        if (activity.getCurrentFocus() != null) {
            AppUtils.hideKeyboard(activity.getApplicationContext(), activity.getCurrentFocus());
        }
        searchLayout.setVisibility(View.GONE);
        titleLayout.setVisibility(View.VISIBLE);
        titleView.setAlpha(1);
        titleView.setScaleX(1);
        titleView.setScaleY(1);
    }

    /**
     * The offer counts as active only if it has not been dismissed, is enabled and its expiry time
     * is still ahead; the countdown tick re-evaluates this every second.
     */
    private boolean isTopupDiscountActive() {
        return !AppPreferences.isDismissedTopupDiscount() && AppPreferences.isOfferEnabled() && AppPreferences.getOfferExpire() > System.currentTimeMillis();
    }

    // Blends colour, alpha and scale of the two neighbouring tabs and moves the title and the indicator while swiping.
    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // position is the left page of the pair being dragged between; after the swipe settles, it
        // equals the selected page, which the idle handler relies on.
        currentPosition = position;
        // Skipped while the idle handler sets the final state.
        if (!isSettling) {

            // 189 is the per-channel value of the grey 0xffbdbdbd used for idle tabs.
            // inActiveColor fades the left tab from primaryColor to grey as the offset grows, and
            // activeColor does the reverse for the right tab; at offset 0.5 both are the
            // channel-wise average of primaryColor and that grey.
            float colorAlpha = 189 * positionOffset;
            int r1 = (int) (Color.red(primaryColor) * (1-positionOffset) + colorAlpha);
            int g1 = (int) (Color.green(primaryColor) * (1-positionOffset) + colorAlpha);
            int b1 = (int) (Color.blue(primaryColor) * (1-positionOffset) + colorAlpha);

            int r2 = (int) (Color.red(primaryColor) * positionOffset + 189 *(1-positionOffset));
            int g2 = (int) (Color.green(primaryColor) * positionOffset + 189 *(1-positionOffset));
            int b2 = (int) (Color.blue(primaryColor) * positionOffset + 189* (1-positionOffset));

            int inActiveColor = Color.rgb(r1 , g1 , b1);
            int activeColor = Color.rgb(r2,g2,b2);

            // Scale runs from 1 to 1 + 1/6.9 ≈ 1.1449275 and alpha from 0.75 to 1. These are the
            // idle values of an unselected and a selected tab, so the blend ends where
            // onPageScrollStateChanged picks up, without a jump.
            float sizeZoomInFactor = 1 + positionOffset / 6.9f;
            float sizeZoomOutFactor = 1 + (1 - positionOffset) / 6.9f;
            float alphaZoomInFactor = 0.75f + 0.25f * positionOffset ;
            float alphaZoomOutFactor  = 1.00f - 0.25f * positionOffset ;


            // Opacity of the incoming title: zero for the first half of the swipe, then rising
            // linearly, e.g. offset 0.75 gives 0.5 and offset 1 gives 1.
            float alpha = ScrollUtils.getFloat((positionOffset - 0.5f) * 2, 0, 1);


            // Each case blends tab position with tab position + 1; the exact endpoints 0 and 1 are
            // excluded and left to the idle handler.
            switch (position) {
                case 0:
                    // Called on every scroll frame; it does nothing unless search mode is open.
                    hideSearch();
                    if (positionOffset > 0 && positionOffset < 1) {
                        // Below the threshold, the current page's title slides left at twice the
                        // drag speed. Past it, the next page's title is shown, translated by
                        // screenWidth minus the dragged pixels so it enters from the right edge;
                        // e.g. with 16 px padding, the switch happens at 32 px.
                        if (positionOffsetPixels >= horizontalPadding * 2) {
                            titleView.setText(R.string.ab_contacts);
                            titleLayout.setTranslationX(screenWidth - positionOffsetPixels);
                            titleView.setAlpha(alpha);
                            titleView.setScaleX(1);
                            titleView.setScaleY(1);
                        }
                        else {
                            titleView.setText(R.string.ab_add_contact_star);
                            int minusTwo = -2;
                            titleLayout.setTranslationX(minusTwo * positionOffsetPixels);
                            titleView.setAlpha(1);
                            titleView.setScaleX(1);
                            titleView.setScaleY(1);
                        }

                        favoriteTab.setColorFilter(inActiveColor, PorterDuff.Mode.SRC_IN);
                        contactTab.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                        favoriteTab.setAlpha(alphaZoomOutFactor);
                        contactTab.setAlpha(alphaZoomInFactor);

                        favoriteTab.setScaleX(sizeZoomOutFactor);
                        favoriteTab.setScaleY(sizeZoomOutFactor);

                        contactTab.setScaleX(sizeZoomInFactor);
                        contactTab.setScaleY(sizeZoomInFactor);

                        // Integer division by 5 moves the indicator one tab width over a drag of
                        // five tab widths, i.e. over a full-screen-wide page; each later case adds
                        // position * tabWidth as its starting point.
                        if (positionOffsetPixels > 0) {
                            tabIndicator.setTranslationX(positionOffsetPixels / 5);
                        }
                    }
                    break;
                case 1:
                    hideSearch();
                    if (positionOffset > 0 && positionOffset < 1) {
                        if (positionOffsetPixels >= horizontalPadding * 2) {
                            titleView.setText(R.string.ab_phone);
                            titleLayout.setTranslationX(screenWidth - positionOffsetPixels);
                            titleView.setAlpha(alpha);
                            titleView.setScaleX(1);
                            titleView.setScaleY(1);
                        }
                        else {
                            titleView.setText(R.string.ab_contacts);
                            int minusTwo = -2;
                            titleLayout.setTranslationX(minusTwo * positionOffsetPixels);
                            titleView.setAlpha(1);
                            titleView.setScaleX(1);
                            titleView.setScaleY(1);
                        }
                        contactTab.setColorFilter(inActiveColor, PorterDuff.Mode.SRC_IN);
                        dialpadTab.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        contactTab.setAlpha(alphaZoomOutFactor);
                        dialpadTab.setAlpha(alphaZoomInFactor);
                        contactTab.setScaleX(sizeZoomOutFactor);
                        contactTab.setScaleY(sizeZoomOutFactor);
                        dialpadTab.setScaleX(sizeZoomInFactor);
                        dialpadTab.setScaleY(sizeZoomInFactor);
                        if (positionOffsetPixels > 0) {
                            tabIndicator.setTranslationX(tabWidth + positionOffsetPixels / 5);
                        }
                    }
                    break;
                case 2:
                    hideSearch();
                    if (positionOffset > 0 && positionOffset < 1) {
                        searchLayout.setVisibility(View.GONE);
                        if (positionOffsetPixels >= horizontalPadding * 2) {
                            titleView.setText(R.string.ab_purchase);
                            titleLayout.setTranslationX(screenWidth - positionOffsetPixels);
                            titleView.setAlpha(alpha);
                            titleView.setScaleX(1);
                            titleView.setScaleY(1);
                        }
                        else {
                            titleView.setText(R.string.ab_phone);
                            int minusTwo = -2;
                            titleLayout.setTranslationX(minusTwo * positionOffsetPixels);
                            titleView.setAlpha(1);
                            titleView.setScaleX(1);
                            titleView.setScaleY(1);
                        }
                        dialpadTab.setColorFilter(inActiveColor, PorterDuff.Mode.SRC_IN);
                        purchaseTab.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        dialpadTab.setAlpha(alphaZoomOutFactor);
                        purchaseTab.setAlpha(alphaZoomInFactor);
                        dialpadTab.setScaleX(sizeZoomOutFactor);
                        dialpadTab.setScaleY(sizeZoomOutFactor);
                        purchaseTab.setScaleX(sizeZoomInFactor);
                        purchaseTab.setScaleY(sizeZoomInFactor);
                        if (positionOffsetPixels > 0) {
                            tabIndicator.setTranslationX(2 * tabWidth + positionOffsetPixels / 5);
                        }
                    }
                    break;


                case 3:
                    hideSearch();
                    if (positionOffset > 0 && positionOffset < 1) {
                        searchLayout.setVisibility(View.GONE);
                        if (positionOffsetPixels >= horizontalPadding * 2) {
                            titleView.setText(R.string.ab_settings);
                            titleLayout.setTranslationX(screenWidth - positionOffsetPixels);
                            titleView.setAlpha(alpha);
                            titleView.setScaleX(1);
                            titleView.setScaleY(1);
                        }
                        else {
                            titleView.setText(R.string.ab_purchase);
                            int minusTwo = -2;
                            titleLayout.setTranslationX(minusTwo * positionOffsetPixels);
                            titleView.setAlpha(1);
                            titleView.setScaleX(1);
                            titleView.setScaleY(1);
                        }
                        purchaseTab.setColorFilter(inActiveColor, PorterDuff.Mode.SRC_IN);
                        settingTab.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        purchaseTab.setAlpha(alphaZoomOutFactor);
                        settingTab.setAlpha(alphaZoomInFactor);
                        purchaseTab.setScaleX(sizeZoomOutFactor);
                        purchaseTab.setScaleY(sizeZoomOutFactor);
                        settingTab.setScaleX(sizeZoomInFactor);
                        settingTab.setScaleY(sizeZoomInFactor);
                        if (positionOffsetPixels > 0) {
                            tabIndicator.setTranslationX(3 * tabWidth + positionOffsetPixels / 5);
                        }
                    }
                    break;
                // The last page has no right-hand neighbour, so only settingTab fades out here.
                case 4:
                    hideSearch();
                    if (positionOffset > 0 && positionOffset < 1) {
                        searchLayout.setVisibility(View.GONE);
                        if (positionOffsetPixels >= horizontalPadding * 2) {
                            titleView.setText(R.string.ab_purchase);
                            titleLayout.setTranslationX(screenWidth - positionOffsetPixels);
                            titleView.setAlpha(alpha);
                            titleView.setScaleX(1);
                            titleView.setScaleY(1);
                        }
                        else {
                            titleView.setText(R.string.ab_settings);
                            int minusTwo = -2;
                            titleLayout.setTranslationX(minusTwo * positionOffsetPixels);
                            titleView.setAlpha(1);
                            titleView.setScaleX(1);
                            titleView.setScaleY(1);
                        }
                        settingTab.setColorFilter(inActiveColor, PorterDuff.Mode.SRC_IN);
                        settingTab.setAlpha(alphaZoomOutFactor);
                        settingTab.setScaleX(sizeZoomOutFactor);
                        settingTab.setScaleY(sizeZoomOutFactor);
                        if (positionOffsetPixels > 0) {
                            tabIndicator.setTranslationX(4 * tabWidth + positionOffsetPixels / 5);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Left empty: when the scroll state becomes idle, the settled page is taken from
     * currentPosition.
     */
    @Override
    public void onPageSelected(int position) {
    }

    // Once the pager is idle, highlights the selected tab, updates the title and the discount banner.
    @Override
    public void onPageScrollStateChanged(int state) {
        // Only the idle state is handled; the dragging and settling states are ignored.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            isSettling = true;

            // Puts all five tabs back to grey, alpha 0.75 and scale 1 before the selected one is
            // raised again below.
            resetTabIcons();
            showTitleBar();
            updateDiscountBanner(currentPosition);

            switch (currentPosition) {
                case 0:
                    titleView.setText(R.string.ab_add_contact_star);
                    favoriteTab.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    favoriteTab.setAlpha(1f);
                    // 1.1449275 is 1 + 1/6.9, the sizeZoomInFactor reached at offset 1, so the
                    // highlight matches the end of the swipe animation.
                    favoriteTab.setScaleX(1.1449275f);
                    favoriteTab.setScaleY(1.1449275f);
                    tabIndicator.setTranslationX(0);
                    break;
                case 1:
                    titleView.setText(R.string.ab_contacts);
                    contactTab.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    contactTab.setAlpha(1f);
                    contactTab.setScaleX(1.1449275f);
                    contactTab.setScaleY(1.1449275f);
                    tabIndicator.setTranslationX(tabWidth);
                    break;
                case 2:
                    titleView.setText(R.string.ab_phone);
                    dialpadTab.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    dialpadTab.setAlpha(1f);
                    dialpadTab.setScaleX(1.1449275f);
                    dialpadTab.setScaleY(1.1449275f);
                    tabIndicator.setTranslationX(2 * tabWidth);
                    break;
                case 3:
                    titleView.setText(R.string.ab_purchase);
                    purchaseTab.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    purchaseTab.setAlpha(1f);
                    purchaseTab.setScaleX(1.1449275f);
                    purchaseTab.setScaleY(1.1449275f);
                    tabIndicator.setTranslationX(3 * tabWidth);
                    break;
                case 4:
                    titleView.setText(R.string.ab_settings);
                    settingTab.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    settingTab.setAlpha(1f);
                    settingTab.setScaleX(1.1449275f);
                    settingTab.setScaleY(1.1449275f);
                    tabIndicator.setTranslationX(4 * tabWidth);
                    break;
            }
            // Lets the activity rebuild its options menu for the newly selected page.
            activity.invalidateOptionsMenu();
            isSettling = false;
            // Removing the pending message first debounces it: the message reaches the handler
            // only if no other idle state follows within 2.5 seconds.
            handler.removeMessages(EventCode.SEND_GA_ACTIVITY.ordinal());
            handler.sendEmptyMessageDelayed(EventCode.SEND_GA_ACTIVITY.ordinal(), 2500);
        }
    }

    /**
     * Called with the settled page; the parameter shadows the field of the same name. bannerFormat
     * is chosen first, so a countdown started below formats with the right pattern.
     */
    public void updateDiscountBanner(int currentPosition) {
        // Reads the invoice count straight from the default shared preferences; any positive count
        // selects the follow-up banner text.
        if (preferences.getInt("INVOICE_COUNT", 0) > 0) {
            bannerFormat = activity.getResources().getString(R.string.banner_topup_next);
        } else {
            bannerFormat = activity.getResources().getString(R.string.banner_topup);
        }
        // Pages 0 and 1 get the free-call banner and pages 2 to 4 the top-up banner; for any other
        // position the box keeps its current state.
        switch (currentPosition) {
            case 0:
            case 1:
                // The free-call banner is shown only to customers flagged as new.
                if (AppPreferences.isNewCustomer()) {
                    if (!AppPreferences.isDismissedFreeCall()) {
                        showDiscount(DiscountType.FREE_CALL_DISCOUNT);
                    } else {
                        discountBox.setVisibility(View.GONE);
                    }

                    // The first-call dialog appears at most once; its flag is written after the
                    // dialog is shown.
                    if (!AppPreferences.isFreeCallDialogDisplayed()) {
                        FirstCallDialog firstCallDialog = new FirstCallDialog(activity, handler);
                        firstCallDialog.build();
                        firstCallDialog.show();
                        AppPreferences.setFreeCallDialogDisplayed(activity.getApplicationContext(), true);
                    }
                } else {
                    discountBox.setVisibility(View.GONE);
                }
                break;
            case 3:
                // The top-up dialog needs the offer enabled and unexpired and an invoice count of
                // zero, as AppPreferences reports them; its flag is written before the dialog is
                // built and shown.
                if (!AppPreferences.isTopupDiscountDialogDisplayed() && AppPreferences.isOfferEnabled()
                        && AppPreferences.getOfferExpire() > System.currentTimeMillis()
                        && AppPreferences.getInvoiceCount() == 0) {
                    AppPreferences.setTopupDiscountDialogDisplayed(activity.getApplicationContext(), true);
                    TopUpDiscountDialog topUpDiscountDialog = new TopUpDiscountDialog(activity, handler);
                    topUpDiscountDialog.buildDialog();
                    topUpDiscountDialog.show();
                }
                // falls through to the top-up banner
            case 2:
            case 4:
                if (isTopupDiscountActive()) {
                    showDiscount(DiscountType.TOPUP_DISCOUNT);
                } else {
                    discountBox.setVisibility(View.GONE);
                }
                break;
        }
    }


    /**
     * Closes search mode only if it is open, that is, while the title row is hidden, which keeps
     * it cheap enough for every scroll frame. The keyboard is hidden only for a focused view
     * attached to a window, and the query text is cleared.
     */
    public void hideSearch() {
        if (titleLayout.getVisibility() != View.VISIBLE) {
            if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
                AppUtils.hideKeyboard(activity.getApplicationContext(), activity.getCurrentFocus());
            }
            searchEditText.setText("");
            searchLayout.setVisibility(View.GONE);
            titleLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Baseline look of an unselected tab: opaque grey 0xffbdbdbd tint, alpha 0.75 and scale 1.
     * onPageScrolled and the idle highlight both start from these values.
     */
    void resetTabIcons() {
        favoriteTab.setColorFilter(0xffbdbdbd, PorterDuff.Mode.SRC_IN);
        contactTab.setColorFilter(0xffbdbdbd, PorterDuff.Mode.SRC_IN);
        dialpadTab.setColorFilter(0xffbdbdbd, PorterDuff.Mode.SRC_IN);
        purchaseTab.setColorFilter(0xffbdbdbd, PorterDuff.Mode.SRC_IN);
        settingTab.setColorFilter(0xffbdbdbd, PorterDuff.Mode.SRC_IN);

        favoriteTab.setAlpha(0.75f);
        contactTab.setAlpha(0.75f);
        dialpadTab.setAlpha(0.75f);
        purchaseTab.setAlpha(0.75f);
        settingTab.setAlpha(0.75f);

        favoriteTab.setScaleX(1);
        favoriteTab.setScaleY(1);
        contactTab.setScaleX(1);
        contactTab.setScaleY(1);
        dialpadTab.setScaleX(1);
        dialpadTab.setScaleY(1);
        purchaseTab.setScaleX(1);
        purchaseTab.setScaleY(1);
        settingTab.setScaleX(1);
        settingTab.setScaleY(1);
    }
}
