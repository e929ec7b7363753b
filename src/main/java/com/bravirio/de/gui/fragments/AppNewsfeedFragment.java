/*
 * Shows the news items that SessionContacts holds in a list. onCreate keeps the activity and its
 * application context and registers with the EventBus. onCreateView inflates the layout and finds
 * the loading and empty views. onActivityCreated builds the adapter and shows what is already
 * held, then starts a NewsFeedTask only when a network is connected. That task answers through
 * NewsfeedHandler, which hides the loading view and refreshes the list for both outcomes, and on
 * failure also shows an error dialog, but only while the fragment is resumed.
 */
package com.bravirio.de.gui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.bravirio.de.api.request.GetNewsItemsRequest;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.events.Beacon;
import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.dialogs.ErrorDialog;
import com.bravirio.de.gui.fragments.adapters.NewsfeedAdapter;
import com.bravirio.de.model.Newsfeed;
import com.bravirio.de.tasks2.NewsFeedTask;
import com.bravirio.billing.SessionContacts;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.SectionScrollListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * News list fed from SessionContacts. When offline it shows a dismissable warning header and skips
 * the network fetch.
 */
public class AppNewsfeedFragment extends ListFragment {

    private final static String TAG = AppNewsfeedFragment.class.getSimpleName();

    private BaseActivity activity;
    private Context context;
    private RelativeLayout loadingView;
    private RelativeLayout emptyView;
    private View warningView;
    private NewsfeedAdapter adapter;
    /**
     * Set in onResume and cleared in onPause; the handler shows the load error dialog only while
     * this is true, so a failure that arrives while the screen is paused shows no dialog.
     */
    private boolean resumed;

    /**
     * Holds the fragment only weakly, so a task that finishes after the fragment has been
     * collected has its message dropped instead of touching dead views.
     */
    NewsfeedHandler handler = new NewsfeedHandler(this);

    /**
     * Copies the items SessionContacts currently holds into the adapter and switches between the
     * list and the empty view; it never fetches anything itself.
     */
    public void refreshList() {
        // Retrieve Newsfeed
        if (this.adapter == null || !SessionContacts.getInstance().isReady()) {
            // Before onActivityCreated has built the adapter, or while SessionContacts is not
            // ready, nothing changes and the loading view keeps its current visibility.
            return;
        }

        // Newsfeed retrieved successfully
        ArrayList<Newsfeed> newsfeedItems = SessionContacts.getInstance().getContacts();
        // Zero items show the empty view; one or more show the list, for example 3 held items make
        // the list visible and hide the empty view.
        if (newsfeedItems.size() > 0) {
            // Refresh Adapter
            adapter.setItems(newsfeedItems);
            adapter.notifyDataSetChanged();
            // Showing list, hiding empty view
            emptyView.setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);

        } else {
            // Showing empty view, hiding list
            emptyView.setVisibility(View.VISIBLE);
            getListView().setVisibility(View.GONE);
        }

        // Reached on both branches, so every refresh that gets past the early return ends the
        // loading state.
        loadingView.setVisibility(View.GONE);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Checked only once, here; in this fragment a connection that comes back later neither
        // starts a fetch nor removes the warning header.
        boolean networkConnected = AppUtils.isNetworkConnected(activity.getApplicationContext());

        if (!networkConnected) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            warningView = inflater.inflate(R.layout.adapter_newsfeed_network_warning, null);

            // Message
            TextView warningTextView = (TextView)warningView.findViewById(R.id.subject);
            warningTextView.setText(R.string.app_newsfeed_warning);

            // Settings button
            Button goToSettings = (Button)warningView.findViewById(R.id.action);
            goToSettings.setText(R.string.network_btn_ok_settings);
            goToSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent networkIntent = new Intent(Settings.ACTION_SETTINGS);
                    // Settings open only when ActivityUtils.isIntentAvailable accepts the intent;
                    // otherwise the tap does nothing.
                    if (ActivityUtils.isIntentAvailable(context, networkIntent)) {
                        activity.startActivity(networkIntent);
                    }
                }
            });

            // Delete button
            ImageView deleteButton = (ImageView)warningView.findViewById(R.id.delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing removes only the header; the adapter and its items stay as they
                    // are.
                    getListView().removeHeaderView(warningView);
                }
            });

            // Added before setListAdapter is called further down; on older Android releases a
            // ListView accepts header views only before an adapter is set.
            getListView().addHeaderView(warningView);
        }

        // Offline path: the adapter shows whatever SessionContacts already holds, the loading view
        // is hidden at once, and no task is started.
        if (!networkConnected) {
            adapter = new NewsfeedAdapter(activity);
            setListAdapter(adapter);
            new SectionScrollListener(getListView());
            refreshList();
            loadingView.setVisibility(View.GONE);
            return;
        }
        // Retrieving and displaying Newsfeeds
        adapter = new NewsfeedAdapter(activity);
        setListAdapter(adapter);
        new SectionScrollListener(getListView());
        // Shows already held items right away; the task result then refreshes the list again
        // through the handler.
        refreshList();
        // Start Newsfeed retrieval task
        new NewsFeedTask(handler, new GetNewsItemsRequest(context), context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (BaseActivity) getActivity();
        context = activity.getApplicationContext();



        // Paired with the unregister in onDestroy, so the bus holds no reference to the fragment
        // after it is destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_app_newsfeed, container, false);

        ActivityUtils.setupToolbar(activity, R.string.settings_newsfeed, rootView, null);

        loadingView = (RelativeLayout)rootView.findViewById(R.id.rlWait);
        emptyView = (RelativeLayout)rootView.findViewById(R.id.emptyNewsfeed);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Beacon beacon) {
        new StringBuilder().append("LoadAppNewsfeedEvent: ");
        throw null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Resets the stored APP_NEWSFEED_NEW_COUNT value to 0 each time the screen is left; commit
        // writes it synchronously.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("APP_NEWSFEED_NEW_COUNT", 0).commit();

        // adapter is still null if the fragment pauses before onActivityCreated has run.
        if (adapter != null) {
            adapter.stopTimer();
        }
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    public static class NewsfeedHandler extends Handler {

        WeakReference<AppNewsfeedFragment> fragmentRef;

        NewsfeedHandler(AppNewsfeedFragment fragment) {
            fragmentRef = new WeakReference<AppNewsfeedFragment>(fragment);
        }

        @Override
        public void handleMessage(Message inputMessage) {

            AppNewsfeedFragment fragment = fragmentRef.get();

            // Messages whose what fails Helpers.isNonNegative, and any message arriving after the
            // fragment is collected, are dropped.
            if (!com.bravirio.de.utils.Helpers.isNonNegative(inputMessage.what) || (fragment == null)) {
                return;
            }

            final EventCode code = EventCode.fromCode(inputMessage.what);
            String logMessage = "HANDLER MESSAGE RECEIVED: " + code;
            // Hidden for every message that gets past the check, including codes with no case
            // below.
            fragment.loadingView.setVisibility(View.GONE);

            switch (code) {

                case APP_NEWSFEED_LOAD_OK:
                    fragment.refreshList();
                    break;

                case APP_NEWSFEED_LOAD_NOK:
                    if (fragment.activity != null && fragment.resumed) {
                        // The task must put an Exception in obj for this cast to hold.
                        Exception e = (Exception)inputMessage.obj;
                        // A generic newsfeed error dialog is shown only when Helpers.handleSessionError returns false
                        // for the exception.
                        boolean shown = com.bravirio.de.utils.Helpers.handleSessionError(fragment.context, e, true);

                        if (!shown) {
                            ErrorDialog errorDialog = new ErrorDialog(fragment.activity, fragment.activity.getResources().getString(R.string.app_newsfeed_error));
                            errorDialog.buildDialog();
                            errorDialog.show();
                        }
                    }
                    // Runs after a failure too, so items already held stay on screen and the list
                    // and empty views are updated.
                    fragment.refreshList();
                    break;

            }
        }
    }

}
