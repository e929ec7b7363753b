/*
 * Shows the device contacts from the ContactRegistry singleton in a sectioned ListView, or only
 * flagged contacts when favoritesMode is set, with a search bar that lives in the activity's
 * toolbar area. updateContactList picks between the permission prompt, the wait layout, the empty
 * layout and the list. It runs from onActivityCreated and from the FinishRequest and Signal events
 * on the EventBus, which the fragment joins in onCreate and leaves in onDestroy. Typing refilters
 * through afterTextChanged, and toggleSearch swaps title and search bar with animations that
 * SearchExpandListener and SearchCollapseListener finish. Tapping a row binds that contact into
 * the ContactDetailHeader overlay.
 */
package com.bravirio.de.gui.fragments;

import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.bravirio.de.callbacks.BooleanCallback;
import com.bravirio.billing.ContactRegistry;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.events.FinishReasonEvent;
import com.bravirio.de.events.FinishRequest;
import com.bravirio.de.events.Signal;
import com.bravirio.de.events.Token;
import com.bravirio.de.gui.Main;
import com.bravirio.de.gui.fragments.adapters.ContactListAdapter;
import com.bravirio.de.gui.fragments.views.ContactDetailHeader;
import com.bravirio.de.model.Contact;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AnalyticsTracker;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.ListPositionStore;
import com.bravirio.de.utils.MaterialColors;
import com.bravirio.de.utils.PermissionUtils;
import com.bravirio.de.utils.SectionScrollListener;
import com.bravirio.de.utils.UpdateDialogs;
import com.bravirio.de.widgets.MaterialEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.text.TextHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ContactListFragment extends Fragment
  implements View.OnClickListener, AdapterView.OnItemClickListener, BooleanCallback, TextWatcher
{
  private static final String TAG = ContactListFragment.class.getSimpleName();
  private Context context;
  /**
   * Read on every refresh to pick flagged contacts and the matching empty text, and once in
   * onActivityCreated to pick the overlay's call source, so a later change does not alter the call
   * source.
   */
  public boolean favoritesMode = false;
  private ImageButton dialpadFab;
  public LinearLayout activityTitleLayout;
  private MaterialEditText searchEditText;
  public ImageView closeButton;
  private ContactListAdapter contactsAdapter;

  private Contact selectedContact;
  public ContactDetailHeader overlayView;
  private LinearLayout sectionLayout;
  private RelativeLayout contactListContainer;
  private RelativeLayout missingPermissionLayout;
  private RelativeLayout emptyContactLayout;
  private ListView contactList;
  private TextView emptyContactText;
  Main mainActivity;
  private SectionScrollListener listHelper;
  public BooleanCallback listener;
  private RelativeLayout waitLayout;
  private Animation searchFadeOutAnimation;
  private Animation shrinkFabAnimation;
  Animation titleFadeInAnimation;
  private Animation titleFadeOutAnimation;

  public RelativeLayout searchLayout;
  private SharedPreferences preferences;
  /**
   * Baseline of root height minus top-layout height, captured on the first global layout pass;
   * zero means not yet measured.
   */
  private int keyboardHeight = 0;
  /**
   * Delayed messages from the layout listener go through this handler, which holds the fragment
   * only weakly.
   */
  ContactsHandler handler = new ContactsHandler(this);

  @Override
  public void afterTextChanged(Editable editable)
  {
    String str = this.searchEditText.getText().toString();
    if (this.contactsAdapter != null)
    {
      // Only a filter that passes isNotEmpty and has at least one character is searched. Clearing the
      // field falls back to the full list for the current mode.
      if (com.bravirio.de.utils.Helpers.isNotEmpty(str) && str.length() >= 1)
        this.contactsAdapter.setContacts(ContactRegistry.getInstance().searchContacts(str, false, this.favoritesMode));
      else if (this.favoritesMode)
        this.contactsAdapter.setContacts(ContactRegistry.getInstance().listFlaggedContacts(false));
      else {
        this.contactsAdapter.setContacts(ContactRegistry.getInstance().listContacts(false));
      }

      // The adapter is told its data changed after every replacement so the ListView redraws with
      // the new rows.
      this.contactsAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
  {
  }

  @Override
  public void onActivityCreated(Bundle paramBundle)
  {
    super.onActivityCreated(paramBundle);
    // The search bar, title and close button are looked up in the activity, not in this fragment's
    // view, because they sit in the shared toolbar area.
    this.searchLayout = ((RelativeLayout)this.mainActivity.findViewById(R.id.rlSearch));
    this.activityTitleLayout = ((LinearLayout)this.mainActivity.findViewById(R.id.llActivityTitle));
    this.searchEditText = ((MaterialEditText)this.mainActivity.findViewById(R.id.etSearch));
    this.searchEditText.addTextWatcher(this);
    this.closeButton = ((ImageView)this.mainActivity.findViewById(R.id.ivCloseSearch));
    this.closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View paramAnonymousView) {
        // Clearing the text first fires afterTextChanged, which restores the unfiltered list
        // before the bar collapses.
        ContactListFragment.this.searchEditText.setText("");
        ContactListFragment.this.toggleSearch(false);
      }
    });
    this.searchFadeOutAnimation = AnimationUtils.loadAnimation(this.context, R.anim.fade_out);
    this.titleFadeOutAnimation = AnimationUtils.loadAnimation(this.context, R.anim.fade_out);
    this.titleFadeInAnimation = AnimationUtils.loadAnimation(this.context, R.anim.fade_in);
    // Each fade-out ends in a listener that completes the swap: collapsing the search bar brings
    // the title back, and fading out the title brings the search bar in.
    this.searchFadeOutAnimation.setAnimationListener(new SearchCollapseListener(this));
    this.titleFadeOutAnimation.setAnimationListener(new SearchExpandListener(this));
    // Built here rather than in onCreateView because it needs contactList and sectionLayout, which
    // onCreateView has already looked up.
    this.listHelper = new SectionScrollListener(this.context, this.contactList, this.sectionLayout, 32, ContactListAdapter.GroupHeaderHolder.class, ListPositionStore.ListType.CONTACT,
      true);
    this.contactsAdapter = new ContactListAdapter(this.mainActivity, this, this.contactList, this.listHelper);
    this.contactList.setAdapter(this.contactsAdapter);
    // The adapter must exist before this call, or updateContactList would switch layouts without
    // filling any rows.
    updateContactList();
    // The call source is fixed from favoritesMode as it stands now: FAVORITE when set, otherwise
    // DIALPAD.
    this.overlayView = new ContactDetailHeader(getView(), getActivity(), this.waitLayout, this, this.favoritesMode ? AnalyticsTracker.CallSource.FAVORITE : AnalyticsTracker.CallSource.DIALPAD);
    this.shrinkFabAnimation = AnimationUtils.loadAnimation(this.context, R.anim.shrink_fab);
    this.shrinkFabAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationEnd(Animation paramAnonymousAnimation) {
      }

      @Override
      public void onAnimationRepeat(Animation paramAnonymousAnimation)
      {
      }

      @Override
      public void onAnimationStart(Animation paramAnonymousAnimation) {
      }
    });
  }

  @Override
  public void onClick(View paramView)
  {
    // Clicks are matched by view id, and only the permission button starts a request. Request code
    // 3 identifies it in the activity's permission-result callback.
    if (paramView.getId() == R.id.btRequestPermissions)
      ActivityCompat.requestPermissions(this.mainActivity, new String[] { "android.permission.READ_CONTACTS" }, 3);
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.mainActivity = ((Main)getActivity());
    this.context = this.mainActivity.getApplicationContext();
    // Registered here and unregistered in onDestroy, so events still arrive while the fragment is
    // stopped but not yet destroyed.
    EventBus.getDefault().register(this);
    this.preferences = PreferenceManager.getDefaultSharedPreferences(this.mainActivity.getApplicationContext());
  }

  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    View localView = paramLayoutInflater.inflate(R.layout.activity_contacts, paramViewGroup, false);
    this.waitLayout = ((RelativeLayout)localView.findViewById(R.id.rlWait));
    this.emptyContactLayout = ((RelativeLayout)localView.findViewById(R.id.emptyContactlist));
    this.emptyContactText = ((TextView)localView.findViewById(R.id.emptyContactText));
    // The wait layout stays visible until updateContactList finds the registry loaded or the
    // permission missing.
    this.waitLayout.setVisibility(View.VISIBLE);
    this.missingPermissionLayout = ((RelativeLayout)localView.findViewById(R.id.rlMissingPermission));
    Button localButton = (Button)localView.findViewById(R.id.btRequestPermissions);
    this.dialpadFab = ((ImageButton)localView.findViewById(R.id.fabDialpad));
    AppUtils.setClickListeners(this, new View[] { localButton, this.dialpadFab });
    // State-list animators and elevation exist only from API level 21, so older devices keep the
    // button's default look.
    if (UpdateDialogs.isSdkAtLeast(21))
    {
      localButton.setStateListAnimator(AnimatorInflater.loadStateListAnimator(this.context, R.anim.fab_anim));
      localButton.setElevation(this.mainActivity.getResources().getInteger(R.integer.elevationFab));
    }
    final LinearLayout localLinearLayout = (LinearLayout)localView.findViewById(R.id.llContent);
    final RelativeLayout localRelativeLayout = (RelativeLayout)localView.findViewById(R.id.rlTop);
    localRelativeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    {
      @Override
      public void onGlobalLayout() {
        // Example: root 1920 and top 1800 give 120, stored as the baseline. A later pass with top
        // 1100 gives 820, which is larger and is ignored. Returning to 120 is not larger, so the
        // show-FAB message is queued.
        int i = localRelativeLayout.getRootView().getHeight() - localRelativeLayout.getHeight();
        if (keyboardHeight == 0)
          keyboardHeight = i;
        if (i > keyboardHeight)
        {
          // layout shrunk, e.g. by the soft keyboard: nothing to do
        }
        else {
          // Removing any pending message before posting debounces rapid layout passes: three
          // passes 30 ms apart leave one message, due 100 ms after the last.
          ContactListFragment.this.handler.removeMessages(EventCode.CONTACTS_SHOW_FAB.ordinal());
          // While the overlay header is expanded nothing is queued, and the removal above has
          // already cancelled any earlier message.
          if (!overlayView.isExpanded())
            ContactListFragment.this.handler.sendMessageDelayed(ContactListFragment.this.handler.obtainMessage(EventCode.CONTACTS_SHOW_FAB.ordinal()), 100L);
        }
      }
    });
    this.sectionLayout = ((LinearLayout)localView.findViewById(R.id.rlSection));
    this.contactListContainer = ((RelativeLayout)localView.findViewById(R.id.rlContactListContainer));
    this.contactList = ((ListView)localView.findViewById(R.id.contactList));
    return (View)(localView);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Subscribe
  public void onEvent(FinishRequest paramFinishRequest)
  {
    String message = "LoadContactEvent: " + FinishRequest.FinishRequestKind.FINISH;
    // The list is rebuilt first, so the registry counts read below come from the same load.
    updateContactList();
    // The international-contacts count is logged only once: the flag written to the default
    // preferences right after blocks every later logging.
    if (!this.preferences.getBoolean("GA_INTERNATIONAL_NUMBERS_EVENT", false))
    {
      Bundle localBundle1 = TextHelpers.bundleOf("Action", "International contacts");
      localBundle1.putInt("Count", ContactRegistry.getInstance().getInternationalCount());
      com.bravirio.de.utils.Helpers.logEvent("Phonebook", localBundle1);
      this.preferences.edit().putBoolean("GA_INTERNATIONAL_NUMBERS_EVENT", true).apply();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    // The keyboard is hidden before the overlay opens so it does not cover the header.
    if (this.mainActivity.getCurrentFocus() != null)
      AppUtils.hideKeyboard(this.context, this.mainActivity.getCurrentFocus());
    // Only contacts with a sort name and at least one phone open the overlay, the same rule
    // ContactClickListener applies for the dialpad.
    if (paramInt >= 0) {
      this.selectedContact = ((Contact)this.contactsAdapter.getItem(paramInt));
      if ((this.selectedContact != null) && (com.bravirio.de.utils.Helpers.isNotEmpty(this.selectedContact.sortName)) && (com.bravirio.de.utils.Helpers.isNotEmptyList(this.selectedContact.phones))) {
        this.overlayView.setHeaderState(true);
        this.overlayView.bindContact(this.selectedContact, MaterialColors.getShadeColor(this.contactsAdapter.getPlaceholderColor(paramInt), 500));
      }
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // onPause and onResume both rely on onActivityCreated having built listHelper and the adapter.
    this.listHelper.saveScrollPosition();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // The current item count is passed so the stored position can be applied to a list of this
    // size.
    this.listHelper.restoreScrollPosition(this.contactsAdapter.getCount());
  }

  @Override
  public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3)
  {
  }

  @Override
  public void onToggle(boolean paramBoolean)
  {
    // BooleanCallback toggles are forwarded only when an outside listener has been set; otherwise
    // they are dropped.
    if (this.listener != null)
      this.listener.onToggle(paramBoolean);
  }

  public void toggleSearch(boolean paramBoolean) {
    if (paramBoolean) {
      this.searchEditText.setHintResource(R.string.ab_search);
      // Toolbar items 11 and 6 are removed while searching; SearchCollapseListener adds them back
      // when the bar closes.
      this.mainActivity.binding.toolbar.getMenu().removeItem(11);
      this.mainActivity.binding.toolbar.getMenu().removeItem(6);
      // Only the fade-out starts here; SearchExpandListener shows the search bar when it ends.
      this.activityTitleLayout.startAnimation(this.titleFadeOutAnimation);
      this.searchEditText.requestFocus();
      ((InputMethodManager)this.context.getSystemService("input_method")).showSoftInput(this.mainActivity.getCurrentFocus(), 2);
    }
    else {
      // Hiding is likewise finished by SearchCollapseListener once this fade-out ends.
      this.searchLayout.startAnimation(this.searchFadeOutAnimation);
      AppUtils.hideKeyboard(this.context, this.mainActivity.getCurrentFocus());
    }
  }

  public void updateContactList()
  {
    // Until onActivityCreated looks up the search field, there is nothing to update. That method
    // calls this one again once the field is set.
    if (this.searchEditText == null)
      return;
    String filter = this.searchEditText.getText().toString();

    // Without READ_CONTACTS only the permission layout remains visible, and the method stops
    // before touching the registry.
    boolean bool = PermissionUtils.hasAllPermissions(this.mainActivity, new String[] { android.Manifest.permission.READ_CONTACTS });
    if (!bool) {
      this.missingPermissionLayout.setVisibility(View.VISIBLE);
      this.emptyContactLayout.setVisibility(View.GONE);
      this.contactListContainer.setVisibility(View.GONE);
      this.waitLayout.setVisibility(View.GONE);
    }
    else
    {
      this.missingPermissionLayout.setVisibility(View.GONE);
    }
    if (!bool)
      return;
    ArrayList<Contact> localArrayList;
    // While the registry is not loaded, the wait layout shown by onCreateView stays up, and the
    // Signal or FinishRequest event calls this method again.
    if (ContactRegistry.getInstance().isLoaded()) {
      this.waitLayout.setVisibility(View.GONE);
      // An empty registry shows the empty text for the current mode and hides the list, without
      // consulting the adapter.
      if (ContactRegistry.getInstance().isEmpty()) {
        if (this.favoritesMode)
          this.emptyContactText.setText(R.string.favorites_no);
        else {
          this.emptyContactText.setText(R.string.contacts_no);
        }
        this.emptyContactLayout.setVisibility(View.VISIBLE);
        this.contactListContainer.setVisibility(View.GONE);
      } else if (this.contactsAdapter != null) {
        this.emptyContactLayout.setVisibility(View.GONE);
        this.contactListContainer.setVisibility(View.VISIBLE);
        // Example: favorites mode with filter "an" and a non-empty flagged list calls
        // searchContacts("an", false, true); with an empty filter the flagged list itself is
        // shown.
        if (this.favoritesMode) {
          localArrayList = ContactRegistry.getInstance().listFlaggedContacts(false);
          // In favorites mode a flagged list that fails isNotEmptyList shows the "no favorites" text even if
          // the registry has contacts.
          if (com.bravirio.de.utils.Helpers.isNotEmptyList(localArrayList)) {
            if (com.bravirio.de.utils.Helpers.isNotEmpty(filter))
              this.contactsAdapter.setContacts(ContactRegistry.getInstance().searchContacts(filter, false, this.favoritesMode));
            else
              this.contactsAdapter.setContacts(localArrayList);
          }
          else {
            this.emptyContactText.setText(R.string.favorites_no);
            this.emptyContactLayout.setVisibility(View.VISIBLE);
            this.contactListContainer.setVisibility(View.GONE);
          }
        } else if (com.bravirio.de.utils.Helpers.isNotEmpty(filter)) {
          this.contactsAdapter.setContacts(ContactRegistry.getInstance().searchContacts(filter, false, this.favoritesMode));
        } else {
          this.contactsAdapter.setContacts(ContactRegistry.getInstance().listContacts(false));
        }
        // This also runs when the favorites branch shows the empty layout, in which case the
        // adapter keeps its previous rows.
        this.contactsAdapter.notifyDataSetChanged();
      }
    }
  }

  @Subscribe
  public void onEvent(Token token) {
    new StringBuilder().append("LoadServerContactEvent: ");
    throw null;
  }

  @Subscribe
  public void onEvent(Signal signal) {
    // Each Signal event reruns the full refresh, including the permission and loaded checks.
    updateContactList();
  }

  @Subscribe
  public void onEvent(FinishReasonEvent paramCancelCallEvent) {
    // A FinishReasonEvent only takes down the wait layout; the list is left as it is.
    this.waitLayout.setVisibility(View.GONE);
  }

  /**
   * Static with a weak reference so queued delayed messages do not keep a destroyed fragment in
   * memory.
   */
  public static class ContactsHandler extends Handler
  {
    WeakReference<ContactListFragment> fragmentRef;

    ContactsHandler(ContactListFragment paramTestFragment)
    {
      this.fragmentRef = new WeakReference<>(paramTestFragment);
    }

    @Override
    public void handleMessage(Message paramMessage) {
      ContactListFragment fragment = this.fragmentRef.get();
      // Messages with a negative what, or arriving after the fragment has been collected, are
      // dropped.
      if ((com.bravirio.de.utils.Helpers.isNonNegative(paramMessage.what)) && (fragment != null)) {
        EventCode localEventCode = EventCode.fromCode(paramMessage.what);
        switch (localEventCode.ordinal()) {
        case 88:
          // Only the code with ordinal 88 acts, and only while debugEnabled is set. Clearing the
          // flag first makes the position check run once per setting of the flag.
          if (AppPreferences.debugEnabled) {
            AppPreferences.debugEnabled = false;
            fragment.contactsAdapter.validatePosition(fragment.contactsAdapter.getSelectedPosition());
          }
      }
      }
    }
  }
}
