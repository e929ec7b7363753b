/*
 * Hosts a five-page swipeable pager whose current page is steered by tab-bar clicks, deep-link
 * hosts and the "CURRENT_TAB" preference, with tabListener.currentPosition as the shared record of
 * the page shown. onCreate reads the preferences, starts a push-token task and a contact lookup,
 * shows one-time dialogs, builds the pager and then applies any deep link. onPause stores the page
 * and onResume puts it back. Background results arrive through MainHandler, which holds the
 * activity weakly. The options menu is rebuilt per page, and event-bus handlers restart the SIP
 * service, refresh a banner or rebuild the menu.
 */
package com.bravirio.de.gui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.bravirio.de.api.request.PushTokenRequest;
import com.bravirio.billing.PaymentCatalog;
import com.bravirio.de.callbacks.BooleanCallback;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.FinishAction;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.core.MenuAction;
import com.bravirio.de.core.PermissionType;
import com.bravirio.de.core.TabType;
import com.bravirio.de.errors.ApiException;
import com.bravirio.de.events.FlagEvent;
import com.bravirio.de.events.ResultEvent;
import com.bravirio.de.events.Sentinel;
import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.dialogs.RatingDialog;
import com.bravirio.de.gui.fragments.ContactListFragment;
import com.bravirio.de.gui.fragments.DialpadFragment;
import com.bravirio.de.gui.fragments.FPurchaseSelection;
import com.bravirio.de.gui.fragments.MoreFragment;
import com.bravirio.de.gui.fragments.activities.AccountLocked;
import com.bravirio.de.gui.tasks.LoadContactTask;
import com.bravirio.de.gui.tasks.LoadData;
import com.bravirio.de.gui.viewpager.NavigationTabsController;
import com.bravirio.de.model.Contact;
import com.bravirio.de.tasks2.PushConfigureTask;
import com.bravirio.de.sip.R;
import com.bravirio.de.services.SipService;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AnalyticsTracker;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.CallHelper;
import com.bravirio.de.utils.ListPositionStore;
import com.bravirio.de.utils.PermissionUtils;
import com.bravirio.de.utils.UpdateDialogs;
import com.bravirio.de.widgets.CustomViewPager;

import org.greenrobot.eventbus.Subscribe;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class Main extends BaseActivity implements View.OnClickListener, BooleanCallback {
    /**
     * Built with the activity and handed to PushConfigureTask and LoadContactTask, so their
     * results are delivered to MainHandler.handleMessage on the main thread.
     */
    MainHandler handler2 = new MainHandler(this);
    private static final String TAG = Main.class.getSimpleName();
    /**
     * Static, so it counts onCreate runs across every Main instance in the process; it is
     * incremented as the last step of onCreate.
     */
    static int launchCount = 0;
    /**
     * Taken once in onCreate; onPause writes CURRENT_TAB through it with a synchronous commit.
     */
    private SharedPreferences.Editor preferencesEditor;
    public SharedPreferences preferences;
    public NavigationTabsController tabListener;
    public CustomViewPager viewPager;
    /**
     * Created in onCreate with request code 9000, the same code onActivityResult checks before
     * cancelling it.
     */
    private Dialog playServicesDialog;
    /**
     * These four are assigned only by PageAdapter.getItem when it builds a page, so they stay null
     * until then; onBackPressed and onOptionsItemSelected null-check them for that reason.
     */
    private ContactListFragment favoritesFragment;
    private ContactListFragment contactsFragment;
    private FPurchaseSelection purchaseFragment;
    private MoreFragment settingsFragment;
    /**
     * Taken from the NUMBER_TO_DIAL extra; MainHandler passes it to the CallHelper it builds when
     * the matching Contact arrives.
     */
    private String numberToDial;
    /**
     * True when the launching intent carried RESTARTED; it keeps the rating dialog from showing.
     */
    private boolean restarted = false;
    /**
     * Set by setPermissionHandler or by MainHandler; onRequestPermissionsResult offers every
     * result to it before the default handling.
     */
    private CallHelper permissionHandler = null;
    private FragmentManager fragmentManager;
    private PageAdapter pagerAdapter;
    private boolean started;
    /**
     * True only between onResume and onPause; MainHandler builds a CallHelper only while it is
     * true.
     */
    private boolean resumed;
    private ListPositionStore preferenceStore;
    /**
     * Views of the mainpager layout that the pages reach through Main.
     */
    public final Binding binding = new Binding();

    /**
     * Holds the toolbar, which is null until onCreate has run setContentView and findViewById.
     */
    public static class Binding {
        public Toolbar toolbar;
    }

    /**
     * Lets a page register the CallHelper that gets first claim on the next permission result.
     */
    public void setPermissionHandler(CallHelper handler) {
        this.permissionHandler = handler;
    }

    /**
     * Callback from the contact list pages, which get Main as listener: true disables page
     * swiping, false enables it again.
     */
    @Override
    public void onToggle(boolean enabled) {

        this.viewPager.setSwipeEnabled(!enabled);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 re-requests the permissions of group 3 and reloads data on the shared
        // thread pool, off the main thread.
        if (requestCode == 10) {
            PermissionUtils.requestPermissionsForGroup(this.getApplicationContext(), 3);
            new LoadData(this.getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Result of the Play services resolution started from the error dialog: the dialog is
        // cancelled if it is still on screen.
        if (requestCode == 9000) {
            if (playServicesDialog != null && playServicesDialog.isShowing()) {
                playServicesDialog.cancel();
            }
        }


        // Runs for every request code, including the two handled above, so BaseActivity still sees
        // them.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // On the favorites (0) or contacts (1) page, Back first collapses that list's overlay if
        // it is visible and stops there; otherwise, and on any other page, FINISH_APP is set as
        // the result and the default Back runs.
        boolean callSuper = true;
        switch (this.tabListener.currentPosition) {
            case 0:
                if (this.favoritesFragment != null) {
                    if ((this.favoritesFragment.isAdded()) &&
                            (this.favoritesFragment.overlayView.collapseIfVisible())) {
                        callSuper = false;
                    }
                }
                break;
            case 1:
                if (this.contactsFragment != null) {
                    if ((this.contactsFragment.isAdded()) &&
                            (this.contactsFragment.overlayView.collapseIfVisible())) {
                        callSuper = false;
                    }
                }
                break;
            case 2:
                break;
        }
        if (callSuper) {
            // The ordinal of FINISH_APP is the result code handed back through setResult before
            // the default Back finishes this activity.
            this.setResult(FinishAction.FINISH_APP.ordinal());
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {

        // isSettling is set and any open search hidden before the page changes; the tab ids map to
        // pages 0 Favorites, 1 Contacts, 2 Dialpad, 3 credit overview and 4 More.
        this.tabListener.isSettling = true;
        this.tabListener.hideSearch();
        switch (v.getId()) {
            case R.id.rlTabContact:
                com.bravirio.de.utils.Helpers.logScreenView("Contacts");
                this.viewPager.setCurrentItem(1);
                break;
            case R.id.rlTabDialpad:
                com.bravirio.de.utils.Helpers.logScreenView("Dialpad");
                this.viewPager.setCurrentItem(2);
                break;
            case R.id.rlTabFavorite:
                com.bravirio.de.utils.Helpers.logScreenView("Favorites");
                this.viewPager.setCurrentItem(0);
                break;
            case R.id.rlTabSetting:
                com.bravirio.de.utils.Helpers.logScreenView("More");
                this.viewPager.setCurrentItem(4);
                break;
            case R.id.rlTabPurchase:
                com.bravirio.de.utils.Helpers.logScreenView("Creditoverview");
                this.viewPager.setCurrentItem(3);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The SIP retry setting is reset to 1 on every creation, before super.onCreate runs.
        AppPreferences.setSipRetry(this, 1);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.mainpager);
        this.binding.toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(this.binding.toolbar);

        // The default shared preferences feed the tab and dialog flags below and also initialise
        // the ListPositionStore singleton.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        this.preferencesEditor = preferences.edit();
        preferenceStore = ListPositionStore.getInstance();
        preferenceStore.init(preferences);
        // Push configuration runs only for a registered user when both Helpers.isNotEmpty checks pass; its
        // result comes back through handler2.
        if (AppPreferences.isRegistered() && com.bravirio.de.utils.Helpers.isNotEmpty(AppPreferences.appClientId)
                && com.bravirio.de.utils.Helpers.isNotEmpty(AppPreferences.getPushToken())) {
            com.bravirio.de.utils.Helpers.executeIfOnline(this.getApplicationContext(),
                    new PushConfigureTask(this.getApplicationContext(), handler2, new PushTokenRequest(this.getApplicationContext())),
                    new Void[0]);
        }
        if (this.getIntent() != null) {
            if (this.getIntent().getExtras() != null) {
                // A non-empty number starts a background contact lookup whose Contact comes back
                // to handler2 as EventCode ordinal 40.
                Bundle extras = this.getIntent().getExtras();
                this.numberToDial = extras.getString(IntentExtra.NUMBER_TO_DIAL.toString());
                this.restarted = extras.getBoolean(IntentExtra.RESTARTED.toString(), false);
                if (com.bravirio.de.utils.Helpers.isNotEmpty(numberToDial)) {
                    new LoadContactTask(this, extras.getString(IntentExtra.NUMBER_TO_DIAL.toString()), handler2)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
        // The rating dialog appears only on a fresh start (no saved state and not restarted), only
        // if DIALOG_RATING_DISPLAY is already true, and only once: both flags are flipped before
        // it shows, so later launches skip it.
        if (savedInstanceState == null && !restarted) {
            if (!preferences.getBoolean("DIALOG_RATING_SHOWN", false) && preferences.getBoolean("DIALOG_RATING_DISPLAY", false)) {
                preferences.edit().putBoolean("DIALOG_RATING_SHOWN", true).apply();
                preferences.edit().putBoolean("DIALOG_RATING_DISPLAY", false).apply();
                RatingDialog dialog = new RatingDialog(this);
                dialog.buildDialog();
                dialog.show();
            }
        }
        // Each one-time flag is set to false the first time onCreate finds it true or unset.
        if (preferences.getBoolean("FIRST_LAUNCH", true)) {
            preferences.edit().putBoolean("FIRST_LAUNCH", false).apply();
        }
        if (preferences.getBoolean("LOGGED_IN_EVENT_ONE_TIME", true)) {
            preferences.edit().putBoolean("LOGGED_IN_EVENT_ONE_TIME", false).apply();
        }
        // A non-zero GOOGLE_PLAY_SERVICES_ERROR holds a stored Play services result code, and its
        // standard error dialog is shown from it.
        if (preferences.getInt("GOOGLE_PLAY_SERVICES_ERROR", 0) != 0) {
            int code = preferences.getInt("GOOGLE_PLAY_SERVICES_ERROR", 0);
            // While Play services may be updating, code 18 (SERVICE_UPDATING) is shown in place of
            // the stored one.
            if (GooglePlayServicesUtil.isPlayServicesPossiblyUpdating(this, code)) {
                code = 18;

            }
            playServicesDialog = GoogleApiAvailability.getInstance().getErrorDialog(this, code, 9000, null);
            playServicesDialog.show();
        }
        AppUtils.checkNetworkConnected(this, R.string.network_message);

        this.findViewById(R.id.rlTabFavorite).setOnClickListener(this);
        this.findViewById(R.id.rlTabContact).setOnClickListener(this);
        this.findViewById(R.id.rlTabDialpad).setOnClickListener(this);
        this.findViewById(R.id.rlTabPurchase).setOnClickListener(this);
        this.findViewById(R.id.rlTabSetting).setOnClickListener(this);

        // The tab controller starts at the saved CURRENT_TAB (1 when unset) and gets scroll state
        // 0 (idle) before the pager is wired to it and moved to that page.
        this.fragmentManager = this.getSupportFragmentManager();
        this.pagerAdapter = this.new PageAdapter(this.fragmentManager);
        this.tabListener = new NavigationTabsController(this);
        this.tabListener.currentPosition = this.preferences.getInt("CURRENT_TAB", 1);
        this.tabListener.onPageScrollStateChanged(0);
        this.viewPager = (CustomViewPager) this.findViewById(R.id.viewpager);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setPageMargin(0);
        this.viewPager.addOnPageChangeListener(this.tabListener);
        this.viewPager.setCurrentItem(this.tabListener.currentPosition);
        // A limit of 10 is above the 5 pages, so once created every page stays attached while the
        // user swipes.
        this.viewPager.setOffscreenPageLimit(10);
        AnalyticsTracker.getInstance(this).flush();
        boolean hasAuthToken = getIntent().getBooleanExtra("AUTHTOKEN", false);
        // With an auth token extra, logoutAndFinish runs and a new Main is started.
        if (hasAuthToken) {
            com.bravirio.de.utils.Helpers.logoutAndFinish(this);

            Intent restart = new Intent(this, Main.class);
            this.startActivity(restart);
        }

        // The deep-link host picks a page: each known host sets a fresh controller to that page,
        // adds it as a page-change listener and switches the pager 100 ms later through a posted
        // Runnable; other hosts leave the page as it is.
        if (this.getIntent().getData() != null) {
            String evt = this.getIntent().getData().getHost();
            switch (evt) {
                case "invite":
                    this.tabListener = new NavigationTabsController(this);
                    this.tabListener.currentPosition = 4;
                    this.tabListener.onPageScrollStateChanged(0);
                    this.viewPager.addOnPageChangeListener(this.tabListener);

                    this.viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Main.this.viewPager.setCurrentItem(4);
                        }
                    }, 100);
                    // The More page reads showInvite when getItem builds it; "settings" below
                    // clears it instead.
                    this.pagerAdapter.showInvite = true;
                    break;
                case "favorites":
                    this.tabListener = new NavigationTabsController(this);
                    this.tabListener.currentPosition = 0;
                    this.tabListener.onPageScrollStateChanged(0);
                    this.viewPager.addOnPageChangeListener(this.tabListener);

                    this.viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Main.this.viewPager.setCurrentItem(0);
                        }
                    }, 100);
                    break;
                case "contacts":
                    this.tabListener = new NavigationTabsController(this);
                    this.tabListener.currentPosition = 1;
                    this.tabListener.onPageScrollStateChanged(0);
                    this.viewPager.addOnPageChangeListener(this.tabListener);
                    this.viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Main.this.viewPager.setCurrentItem(1);
                        }
                    }, 100);
                    break;
                case "dialpad":
                    this.tabListener = new NavigationTabsController(this);
                    this.tabListener.currentPosition = 2;
                    this.viewPager.addOnPageChangeListener(this.tabListener);
                    this.tabListener.onPageScrollStateChanged(0);
                    this.viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Main.this.viewPager.setCurrentItem(2);
                        }
                    }, 100);
                    break;
                case "credit":
                    this.tabListener = new NavigationTabsController(this);
                    this.tabListener.currentPosition = 3;
                    this.tabListener.onPageScrollStateChanged(0);
                    this.viewPager.addOnPageChangeListener(this.tabListener);
                    this.viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Main.this.viewPager.setCurrentItem(3);
                        }
                    }, 100);
                    break;
                case "settings":
                    this.tabListener = new NavigationTabsController(this);
                    this.tabListener.currentPosition = 4;
                    this.tabListener.onPageScrollStateChanged(0);
                    this.viewPager.addOnPageChangeListener(this.tabListener);
                    this.pagerAdapter.showInvite = false;
                    this.viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Main.this.viewPager.setCurrentItem(4);
                        }
                    }, 100);
                    break;
            }
            // The adapter is notified of the showInvite change, and the data is cleared so this
            // intent's link is handled only once.
            this.viewPager.getAdapter().notifyDataSetChanged();
            this.getIntent().setData(null);
        }
        launchCount++;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu depends on the page: pages 0 and 1 get search (id 6) and add contact (id 11),
        // page 3 drops those two and may add package search (id 14), and page 4 drops 6 and 11.
        // The ids are read back through MenuAction.fromMenuId.
        switch (this.tabListener.currentPosition) {
            case 0:
            case 1:
                menu.add(0, 6, 0, this.getString(R.string.ab_search)).setIcon(2131165203).setShowAsAction(2);
                menu.add(0, 11, 0, this.getString(R.string.ab_add_contact)).setIcon(2131165197).setShowAsAction(2);
                menu.removeItem(0);
                break;
            case 2:
                menu.removeItem(0);
                break;
            case 3:
                menu.removeItem(6);
                menu.removeItem(11);
                // Package search is added only once options are loaded and no load is running, with
                // more than one country. ResultEvent rebuilds this menu.
                if (!PaymentCatalog.getInstance().isOptionsLoading() && PaymentCatalog.getInstance().isOptionsLoaded() && PaymentCatalog.getInstance().countCountries() > 1) {
                    menu.add(0, 14, 0, this.getString(R.string.ab_search_packages)).setIcon(2131165203).setShowAsAction(2);
                } else {
                    menu.removeItem(14);
                }
                break;
            case 4:
                menu.removeItem(6);
                menu.removeItem(11);
                break;
        }

        return true;
    }

    @Subscribe
    public void onEvent(Sentinel event) {
        // Stopping the SIP service before the preference reload and starting it after makes the
        // new service run with the values loadPreferences has just read.
        this.stopService(new Intent(this, SipService.class));
        AppPreferences.loadPreferences(this);
        this.startService(new Intent(this, SipService.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // SEARCH opens the in-list search of the favorites or contacts page if that fragment
        // exists and is added. ID_CALL_HISTORY and ADD_CONTACT are consumed without action, and
        // any other action goes to ActivityUtils.handleMenuItem, whose result is returned.
        switch (MenuAction.fromMenuId(item.getItemId())) {
            case SEARCH: {
                switch (this.tabListener.currentPosition) {

                    case 0:
                        if (this.favoritesFragment != null) {
                            if (this.favoritesFragment.isAdded()) {
                                this.favoritesFragment.toggleSearch(true);
                            }
                        }
                        break;
                    case 1:
                        if (this.contactsFragment != null) {
                            if (this.contactsFragment.isAdded()) {
                                this.contactsFragment.toggleSearch(true);
                            }
                        }
                }
                break;
            }
            case SEARCH_PACKAGES:
                // The credit tab filters its package rows by the text typed into the toolbar's
                // search field; FPurchaseSelection.clearSearchState closes it again.
                this.findViewById(R.id.llActivityTitle).setVisibility(View.GONE);
                this.findViewById(R.id.rlSearch).setVisibility(View.VISIBLE);
                this.findViewById(R.id.etSearch).requestFocus();
                break;
            case ID_CALL_HISTORY:
            case ADD_CONTACT:
                break;
            default:
                return ActivityUtils.handleMenuItem(this, item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // commit writes synchronously, so onResume and the next onCreate read the page that was
        // just left.
        this.preferencesEditor.putInt("CURRENT_TAB", this.tabListener.currentPosition).commit();
        if (this.getCurrentFocus() != null)
            AppUtils.hideKeyboard(this.getApplicationContext(), this.getCurrentFocus());
        this.resumed = false;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If a registered CallHelper handles this request code in startCallFlow, nothing more
        // happens; otherwise the permission group for the code is requested again.
        if ((this.permissionHandler != null) && (this.permissionHandler.startCallFlow(requestCode))) {
        } else {
            PermissionUtils.requestPermissionsForGroup(this.getApplicationContext(), requestCode);

            switch (PermissionType.fromIndex(requestCode)) {
                case CONTACTS:

                    // Only the first grant result is checked; an empty array, as from a cancelled
                    // request, skips the reload.
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        new LoadData(this.getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The update dialog is scheduled 2 s after resume, and only when an update is due, no
        // update dialog is showing and the force check passes.
        if (AppPreferences.shouldUpdate() && !UpdateDialogs.isUpdateDialogShowing() && UpdateDialogs.shouldForceUpdate(this.getApplicationContext())) {
            Handler handler = new Handler();
            handler.postDelayed(new DelayedAppCheck(this), 2000);
        }

        this.resumed = true;
        boolean checkAccountLock = false;
        // A locked account opens AccountLocked, sets FINISH_APP as the result and finishes this
        // screen.
        if (AppPreferences.isAccountLocked()) {
            checkAccountLock = true;
        }

        if (checkAccountLock) {
            Intent accountLocked = new Intent(this, AccountLocked.class);
            this.startActivity(accountLocked);
            this.setResult(FinishAction.FINISH_APP.ordinal());
            this.finish();

        }
        // Moves the pager to the stored CURRENT_TAB (1 when unset) whenever it no longer matches
        // currentPosition.
        if ((this.tabListener.currentPosition != this.preferences.getInt("CURRENT_TAB", 1))) {
            this.tabListener.currentPosition = this.preferences.getInt("CURRENT_TAB", 1);
            this.viewPager.setCurrentItem(this.tabListener.currentPosition);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // started is true only between onStart and onStop.
        this.started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        this.started = false;
    }

    @Subscribe
    public void onEvent(FlagEvent event) {

        // The discount banner is refreshed for whichever page is current when the event arrives.
        this.tabListener.updateDiscountBanner(this.tabListener.currentPosition);
    }

    @Subscribe
    public void onEvent(ResultEvent event) {

        (new StringBuilder("GetPaymentProductsEvent: ").append(event.outcome)).toString();
        // Rebuilding the menu makes onCreateOptionsMenu check the payment catalog again, so page
        // 3's package search can appear once the options have loaded.
        this.invalidateOptionsMenu();
    }

    /**
     * FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment for a
     * position; each call builds a new page and stores the list, purchase and settings fragments
     * in Main's fields.
     */
    public class PageAdapter extends FragmentPagerAdapter implements View.OnClickListener {
        /**
         * Passed to MoreFragment.setInvitePending when getItem builds the SETTINGS page.
         */
        public boolean showInvite;

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Positions 0 to 5 index TabType.values(), and anything else falls back to EXCEPTION;
            // getCount limits requests to 0 to 4.
            TabType mPosition = position >= 0 && position < 6 ? TabType.values()[position] : TabType.EXCEPTION;
            switch (mPosition) {
                case MESSAGES: {
                    Fragment fragment = new DialpadFragment();
                    // setRetainInstance(true) keeps the same fragment instance across
                    // configuration changes instead of recreating it.
                    fragment.setRetainInstance(true);
                    return fragment;
                }
                case CONTACTS:
                    // The contacts and favorites pages share ContactListFragment and differ only
                    // in favoritesMode; each gets Main as listener, so it can call onToggle.
                    Main.this.contactsFragment = new ContactListFragment();
                    Main.this.contactsFragment.favoritesMode = false;
                    Objects.requireNonNull(Main.this.contactsFragment);

                    Main.this.contactsFragment.setRetainInstance(true);
                    Main.this.contactsFragment.listener = Main.this;
                    return Main.this.contactsFragment;
                case PURCHASE:
                    Main.this.purchaseFragment = new FPurchaseSelection();
                    Main.this.purchaseFragment.setRetainInstance(true);
                    return Main.this.purchaseFragment;
                case SETTINGS:
                    Main.this.settingsFragment = new MoreFragment();
                    Main.this.settingsFragment.setRetainInstance(true);
                    // The current showInvite value is read only here, when this page is created.
                    Main.this.settingsFragment.setInvitePending(this.showInvite);
                    return Main.this.settingsFragment;
                case FAVORITS:
                    Main.this.favoritesFragment = new ContactListFragment();
                    Main.this.favoritesFragment.favoritesMode = true;
                    Main.this.favoritesFragment.setRetainInstance(true);
                    Main.this.favoritesFragment.listener = Main.this;
                    return Main.this.favoritesFragment;
                case EXCEPTION:
                default:
                    // EXCEPTION and any other value build the same non-favorites contact list as
                    // CONTACTS.
                    Main.this.contactsFragment = new ContactListFragment();
                    Main.this.contactsFragment.favoritesMode = false;
                    Main.this.contactsFragment.setRetainInstance(true);
                    Main.this.contactsFragment.listener = Main.this;
                    return Main.this.contactsFragment;
            }
        }

        @Override
        public int getCount() {
            // Five pages, matching the page indices 0 to 4 used by the tab clicks, the deep-link
            // hosts and onCreateOptionsMenu.
            return 5;
        }

        @Override
        public void onClick(View v) {
            v.getId();
        }
    }

    /**
     * The weak reference keeps a pending task message from holding on to a destroyed Main; when
     * get() returns null the event handling below is skipped.
     */
    static class MainHandler extends Handler {
        WeakReference<Main> activityRef;

        MainHandler(Main main) {
            activityRef = new WeakReference<>(main);
        }

        @Override
        public void handleMessage(Message message) {
            // Read once so the null check and every use below refer to the same instance.
            Main main = activityRef.get();
            // obj is the task's error, or its result (the Contact of ordinal 40).
            Exception error = message.obj instanceof Exception ? (Exception) message.obj : null;
            // A 403 from the API ends the session
            if (com.bravirio.de.utils.Helpers.isApiError(error)) {
                ApiException apiException = (ApiException) error;
                if (com.bravirio.de.utils.Helpers.isNonNegative(apiException.getCode()) && apiException.getCode().intValue() == 403) {
                    com.bravirio.de.utils.Helpers.logoutAndFinish(activityRef.get());
                }
            }
            // Only non-negative what codes go through EventCode.fromCode: ordinal 31 clears the
            // GCM push-token-changed flag, and ordinal 40 carries the looked-up Contact.
            if (com.bravirio.de.utils.Helpers.isNonNegative(message.what) && main != null) {
                EventCode eventCode = EventCode.fromCode(message.what);
                int ordinal = eventCode.ordinal();
                if (ordinal != 31) {
                    if (ordinal == 40) {
                        Contact contact = (Contact) message.obj;
                        if (main.resumed) {
                            // The new CallHelper, built from the contact's sortName and
                            // numberToDial, replaces any earlier handler and so gets the next
                            // permission result.
                            main.permissionHandler = new CallHelper(main, contact.sortName, main.numberToDial, false);
                        }
                    }
                } else {
                    AppPreferences.setGcmPushTokenChanged(main.getApplicationContext(), false);
                }
            }
        }
    }
}
