/*
 * Lists conversation summaries from PurchaseHistory and opens MessageDetail for a tapped row or
 * for a new message. onCreate keeps the activity and application context and registers with
 * EventBus, and onDestroy unregisters. onCreateView wires the toolbar, buttons and status layouts,
 * and onActivityCreated then builds the adapter and a SectionScrollListener over the list.
 * refreshEmptyState chooses between the wait, empty and list layouts. It runs both on resume and
 * when a FinishNotice arrives, so the list fills whichever of the two happens after loading
 * completes.
 */
package com.bravirio.de.gui.fragments;

import android.animation.AnimatorInflater;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.ListFragment;

import com.bravirio.de.core.IntentExtra;
import com.bravirio.billing.ContactRegistry;
import com.bravirio.billing.PurchaseHistory;
import com.bravirio.de.events.FinishNotice;
import com.bravirio.de.gui.dialogs.MessageNumberDialog;
import com.bravirio.de.gui.fragments.activities.MessageDetail;
import com.bravirio.de.gui.fragments.adapters.MessageListAdapter;
import com.bravirio.de.model.Contact;
import com.bravirio.de.model.PhoneNumber;
import com.bravirio.de.model.Section;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.ListPositionStore;
import com.bravirio.de.utils.MaterialColors;
import com.bravirio.de.utils.SectionScrollListener;
import com.bravirio.de.utils.UpdateDialogs;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import static com.bravirio.de.utils.Helpers.isNotEmpty;

public class MessageListFragment extends ListFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String LOG_TAG = MessageListFragment.class.getSimpleName();
    public MessageListAdapter adapter;
    private ImageButton settingsButton;
    private ImageButton newMessageButton;
    private Context context;
    private Activity activity;
    private ListView listView;
    private RelativeLayout waitLayout;
    private RelativeLayout listContainer;
    private SectionScrollListener listPaginator;
    private RelativeLayout emptyListLayout;
    private LinearLayout sectionLayout;
    private ImageView prevMessagesButton;

    /**
     * Does nothing until history is loaded and the view exists. After that the wait layout is
     * hidden, and the list is shown only when history has entries and the adapter exists; a null
     * adapter with loaded entries still shows the empty layout.
     */
    public void refreshEmptyState() {
        if (!PurchaseHistory.getInstance().isHistoryLoaded() ||
                waitLayout == null ||
                emptyListLayout == null ||
                listContainer == null) {
            return;
        } else {
            waitLayout.setVisibility(View.GONE);

            if (PurchaseHistory.getInstance().getHistory().size() > 0 && adapter != null) {
                adapter.setGroupedEntries(PurchaseHistory.getInstance().getHistory());
                adapter.notifyDataSetChanged();

                emptyListLayout.setVisibility(View.GONE);
                listContainer.setVisibility(View.VISIBLE);
            } else {
                emptyListLayout.setVisibility(View.VISIBLE);
                listContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = getListView();
        // onPause and onResume use this listener to save and restore the scroll position, so they
        // depend on it being built here first.
        listPaginator = new SectionScrollListener(
                context,
                listView,
                sectionLayout,
                32,
                MessageListAdapter.SectionViewHolder.class,
                ListPositionStore.ListType.MESSAGE,
                true);
        // The adapter is created here rather than in onCreateView because it needs the ListView
        // from getListView().
        adapter = new MessageListAdapter(activity, this, listView);
        setListAdapter(adapter);
    }

    @Override
    public void onClick(final View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.actionBarSettings:
                // The dialog is shown only while the host activity is not finishing.
                if (!getActivity().isFinishing()) {
                    new MessageNumberDialog(getContext()).show();
                }
                break;
            case R.id.fabNewMessage:
                // MessageDetail is started with no extras here, unlike onItemClick, which passes a
                // phone number and a row colour.
                intent = new Intent(activity, MessageDetail.class);

                activity.startActivity(intent);
                break;
            case R.id.prev_messages:
                // The keyboard is hidden for the focused view, if there is one, before the
                // activity is finished.
                if (activity.getCurrentFocus() != null) {
                    AppUtils.hideKeyboard(context, activity.getCurrentFocus());
                }
                activity.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        context = activity.getApplicationContext();
        // This registration lets onEvent receive FinishNotice posts, and it is paired with
        // unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_messages, container, false);

        ActivityUtils.setupToolbar(activity,
                context.getResources().
                        getString(R.string.ab_message),
                view, this);

        waitLayout = (RelativeLayout) view.findViewById(R.id.rlWait);
        sectionLayout = (LinearLayout) view.findViewById(R.id.rlSection);
        emptyListLayout = (RelativeLayout) view.findViewById(R.id.rlEmptyMessageList);
        listContainer = (RelativeLayout) view.findViewById(R.id.rlListContainer);
        settingsButton = (ImageButton) view.findViewById(R.id.actionBarSettings);
        prevMessagesButton = (ImageView) view.findViewById(R.id.prev_messages);
        newMessageButton = (ImageButton) view.findViewById(R.id.fabNewMessage);
        // All three buttons route their clicks to onClick, which switches on the view id.
        AppUtils.setClickListeners(this, settingsButton, newMessageButton, prevMessagesButton);

        // Background, press animator and elevation for the floating button are set only on
        // Lollipop and above, where setStateListAnimator and setElevation exist.
        if (UpdateDialogs.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            newMessageButton.setBackground(activity.getResources().getDrawable(R.drawable.fab_blue));
            newMessageButton.setStateListAnimator(
                    AnimatorInflater.loadStateListAnimator(context, R.anim.fab_anim));
            newMessageButton.setElevation(
                    activity.getResources().getInteger(R.integer.elevationFab));
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(final FinishNotice notice) {
        String message = "LoadMessagesEvent: " + FinishNotice.FinishNoticeKind.FINISH;
        PurchaseHistory.getInstance().isHistoryLoaded();
        // The notice's kind is not checked, because refreshEmptyState itself returns early until
        // history is loaded.
        refreshEmptyState();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, int position, final long id) {
        if (adapter != null) {
            // The row title becomes the raw number and the description the normalised number. A
            // contact found for that number supplies its sortName as the extension.
            Section item = adapter.getItem(position);

            Intent intent = new Intent(context, MessageDetail.class);
            PhoneNumber pn = new PhoneNumber();
            pn.rawNumber = item.title;
            pn.number = item.description;
            if (isNotEmpty(item.description)) {
                Contact c = ContactRegistry.getInstance().findContactByNumber(item.description);
                if (c != null) {
                    pn.extension = c.sortName;
                }
            }
            intent.putExtra(IntentExtra.PHONE_TO_SMS.toString(), pn);
            // The row colour passed on is the 500 shade of the placeholder colour at this
            // position.
            intent.putExtra(IntentExtra.ROW_COLOR.toString(),  MaterialColors.getShadeColor(
                            adapter.getPlaceholderColor(position), 500));
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position so onResume can restore it.
        listPaginator.saveScrollPosition();
    }

    @Override
    public void onResume() {
        super.onResume();

        PurchaseHistory.getInstance().isHistoryLoaded();
        refreshEmptyState();
        // The restore uses the adapter count after refreshEmptyState has had a chance to load
        // entries.
        listPaginator.restoreScrollPosition(adapter.getCount());
    }
}
