/*
 * Shows the call history from CallHistoryCache in an expandable list, loads or syncs it, lets the
 * user pick and delete entries in an action mode, and starts a call or opens the message screen
 * from an entry. onResume calls loadCallList, which either refreshes the adapter from the cache or
 * runs CallListTask; results return as Messages to CallListHandler, which switches the wait, empty
 * and list layouts. Deletion goes from the delete icon to DeleteElementsDialog, then
 * DIALOG_DELETE_ELEMENTS_OK in the handler, then DeleteCallListEntriesTask, and ends in
 * refreshAdapter. The fragment is registered with EventBus from onCreate to onDestroy, and its two
 * events clear the wait overlay. Views are bound in onCreateView and the adapter and scroll helper
 * in onActivityCreated, which onResume and onPause rely on.
 */
package com.bravirio.de.gui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravirio.de.api.request.GetCallListRequest;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.events.FinishEvent;
import com.bravirio.de.events.FinishReasonEvent;
import com.bravirio.de.gui.dialogs.DeleteElementsDialog;
import com.bravirio.de.gui.dialogs.ErrorDialog;
import com.bravirio.de.gui.fragments.activities.CallList;
import com.bravirio.de.gui.fragments.activities.MessageDetail;
import com.bravirio.de.gui.fragments.adapters.CallListAdapter;
import com.bravirio.de.gui.tasks.DeleteCallListEntriesTask;
import com.bravirio.billing.CallHistoryCache;
import com.bravirio.de.model.PhoneNumber;
import com.bravirio.de.sip.R;
import com.bravirio.de.tasks2.CallListTask;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AnalyticsTracker;
import com.bravirio.de.utils.CallHelper;
import com.bravirio.de.utils.ListPositionStore;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.SectionScrollListener;
import com.bravirio.de.utils.UpdateDialogs;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CallListFragment extends Fragment
        implements View.OnClickListener 
{
    private static final String TAG = CallListFragment.class.getName();

    /**
     * Set in onCreate by casting the host activity; context is its application context, used for
     * tasks, the error check and tracking.
     */
    private CallList     activity;
    private Context      context;
    private View         rootView;
    private RelativeLayout waitLayout;
    private RelativeLayout emptyLayout;
    private RelativeLayout listContainer;

    private ExpandableListView listView;

    public CallListAdapter adapter;

    private LinearLayout     sectionLayout;
    private SectionScrollListener   listHelper;

    public  LinearLayout     actionModeLayout;
    private TextView         actionModeCount;
    private String selectedNumber;

    /**
     * Set when a call is started and cleared by every accepted handler message and by
     * FinishReasonEvent; while true, further call taps are ignored.
     */
    private boolean  callInProgress = false;
    public  CallHelper callHandler   = null;

    /**
     * Receives list-load results, the delete dialog's confirmation and the delete task's results,
     * all in one switch.
     */
    CallListHandler handler = new CallListHandler(this);
    
    /**
     * Static with a weak reference, so queued messages do not keep the fragment alive; messages
     * arriving after it is collected are dropped.
     */
    static class CallListHandler
    extends Handler
    {
        WeakReference<CallListFragment> fragmentRef;
        
        CallListHandler(CallListFragment fragment)
        {
            fragmentRef = new WeakReference<CallListFragment>(fragment);
        }


        @Override
        public void handleMessage(final Message msg)
        {
            CallListFragment fragment = fragmentRef.get();
            if ((!com.bravirio.de.utils.Helpers.isNonNegative(msg.what)) || (fragment == null))
            {
                return;
            }


            final EventCode evtCd = EventCode.fromCode(msg.what);

            // Every accepted code first hides the overlay and clears callInProgress; the
            // delete-confirmation case may show the overlay again.
            fragment.waitLayout.setVisibility(View.GONE);

            fragment.callInProgress = false;

            switch (evtCd)
            {
                case CALLLIST_NOK:
                    // The sender must put an Exception in msg.obj for this code, or the cast
                    // fails.
                    Exception error = ((Exception)msg.obj);

                    // The error dialog is shown only when handleSessionError returns false for this error.
                    if (!com.bravirio.de.utils.Helpers.handleSessionError(fragment.context, error, true))
                    {
                        ErrorDialog errorDialog = new ErrorDialog(fragment.activity, R.string.paypal_error);
                        errorDialog.buildDialog();
                        errorDialog.show();
                    }

                    break;

                case CALLLIST_OK:
                    // A count below 1 shows the empty view without reloading the adapter.
                    if (CallHistoryCache.getInstance().getCallCount() < 1)
                    {
                        fragment.showEmptyState();
                    }
                    else
                    {
                        fragment.adapter.reload();
                        fragment.adapter.notifyDataSetChanged();
                        fragment.emptyLayout.setVisibility(View.GONE);
                        fragment.listContainer.setVisibility(View.VISIBLE);
                    }
                    // Any finished load leaves selection mode, which also redraws the rows.
                    fragment.setActionMode(false);

                    fragment.waitLayout.setVisibility(View.GONE);

                    break;

                case CALLLIST_ENTRIES_DELETE_OK:
                    // refreshAdapter rereads the cache and hides the overlay.
                    fragment.refreshAdapter();

                    break;

                case CALLLIST_ENTRIES_DELETE_NOK:
                    fragment.waitLayout.setVisibility(View.GONE);

                    break;

                case DIALOG_DELETE_ELEMENTS_OK:
                    // Ids are read from the adapter when the dialog is confirmed; with none
                    // selected nothing runs and the overlay stays hidden.
                    ArrayList<Long> selectedIds = fragment.adapter.getSelectedIds();

                    if (com.bravirio.de.utils.Helpers.isNotEmptyList(selectedIds))
                    {
                        fragment.waitLayout.setVisibility(View.VISIBLE);

                        // The handler itself is passed in, so the task's result messages are
                        // handled by this same switch.
                        DeleteCallListEntriesTask deleteTask = new DeleteCallListEntriesTask(fragment.context, this, selectedIds);

                        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {  });
                    }

                    break;

                default:
                    break;
            }
        }
    }


    //~ Methods ------------------------------------------------------------------------------------------------------

    public  void  collapseAllGroups()
    {
        // Does nothing until onActivityCreated has created the adapter.
        if (adapter != null)
        {
            for (int i = 0; i < adapter.getGroupCount(); i++)
            {
                listView.collapseGroup(i);
            }
        }
    }

    /**
     * Safe to call before the adapter exists, since it returns early; the deleteMode flag is read
     * by the adapter, and notifyDataSetChanged redraws rows in the new mode.
     */
    public void setActionMode(boolean enabled)
    {
        if (adapter == null)
        {
            return;
        }

        if (enabled)
        {
            // With three rows selected the bar reads "3 " followed by the delete-selected string.
            actionModeCount.setText(adapter.selectedCount + " " + getString(R.string.ab_delete_selected));
            actionModeLayout.setVisibility(View.VISIBLE);
            adapter.deleteMode = true;
        }
        else
        {
            actionModeLayout.setVisibility(View.GONE);
            adapter.deleteMode = false;
        }

        adapter.notifyDataSetChanged();
    }

    public void updateActionModeTitle()
    {
        // Unlike setActionMode, this needs a non-null adapter.
        actionModeCount.setText(adapter.selectedCount + " " + getString(R.string.ab_delete_selected));
    }

    /**
     * With sync true and no sync running, loaded is reset so the cache is fetched again. If
     * loaded, syncing or registration is needed, a non-sync call only refreshes the adapter and a
     * sync call does nothing, for example while a sync is already running. Otherwise the network
     * is checked and CallListTask is started.
     */
    public void loadCallList(boolean sync)
    {
        if (sync
            && !CallHistoryCache.getInstance().isSyncing())
        {
            CallHistoryCache.getInstance().setLoaded(false);
        }

        if (CallHistoryCache.getInstance().isLoaded()
            || CallHistoryCache.getInstance().isSyncing()
            || AppPreferences.needsRegistration())
        {
            if (!sync
                && (CallHistoryCache.getInstance().isLoaded()
                    || AppPreferences.needsRegistration()))
            {
                refreshAdapter();

                return;
            }
        }
        else
        {
            // Without a connection the method returns before showing the overlay or starting a
            // task.
            if (!AppUtils.checkNetworkConnected(activity, R.string.network_message))
            {
                return;
            }

            this.waitLayout.setVisibility(View.VISIBLE);

            // The task reports through this.handler, landing in CALLLIST_OK or CALLLIST_NOK above.
            CallListTask task = new CallListTask(this.handler, new GetCallListRequest(this.context),this.context);
            com.bravirio.de.utils.Helpers.executeIfOnline(context, task, new Void[0]);

            return;
        }
    }

    public void showEmptyState() {
        this.emptyLayout.setVisibility(View.VISIBLE);
        this.listContainer.setVisibility(View.GONE);
    }

    /**
     * Does nothing before the adapter exists; otherwise the group count picks the empty or list
     * view, and the overlay is always hidden.
     */
    public void refreshAdapter()
    {
        if (adapter != null)
        {
            adapter.reload();
            adapter.notifyDataSetChanged();

            if (adapter.getGroupCount() > 0)
            {
                this.emptyLayout.setVisibility(View.GONE);
                listContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                emptyLayout.setVisibility(View.VISIBLE);
                listContainer.setVisibility(View.GONE);
            }

            waitLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Built here because listView is bound in onCreateView, which runs before this method.
        adapter = new CallListAdapter(this.activity, this, this, listView);
        listView.setAdapter(adapter);

        // Hide the default group indicator
        listView.setGroupIndicator(null);
        // Group clicks are consumed, so tapping a header does not expand or collapse it.
        listView.setOnGroupClickListener(new GroupClickBlocker(CallListFragment.this));

        // Kept for onPause and onResume, which save and restore the list position under the
        // CALLLIST type.
        this.listHelper = new SectionScrollListener((Context)this.context, this.listView,
                                                      this.sectionLayout, 32, CallListAdapter.SectionViewHolder.class,
                                                      ListPositionStore.ListType.CALLLIST, true);
    }

    @Override
    public void onClick(View v)
    {

        switch (v.getId())
        {
            case R.id.ivActionModeBack:
                setActionMode(false);

                break;

            case R.id.ivActionModeAll:
                if (adapter != null)
                {
                    adapter.setAllSelected(true);
                }

                break;

            case R.id.ivActionDelete:
                if ((adapter != null)
                    && (adapter.selectedCount > 0))
                {
                    if (adapter == null)
                    {
                        return;
                    }

                    // The dialog gets this handler and the count; confirming it is handled as
                    // DIALOG_DELETE_ELEMENTS_OK.
                    DeleteElementsDialog dialog = new DeleteElementsDialog(activity, this.handler, adapter.selectedCount);
                    dialog.build();
                    dialog.show();
                }

                break;

            case R.id.btnSms:

                // Groups are collapsed before the message screen opens; this case needs a non-null
                // adapter.
                for (int i = 0; i < adapter.getGroupCount(); i++)
                {
                    listView.collapseGroup(i);
                }

                // The tapped button's tag is read as the entry's PhoneNumber.
                PhoneNumber number = (PhoneNumber)v.getTag();
                Intent      sms = new Intent(this.context, MessageDetail.class);
                sms.putExtra(IntentExtra.PHONE_TO_SMS.toString(), number);
                this.activity.startActivity(sms);

                break;

            case R.id.btnCall:

                for (int i = 0; i < adapter.getGroupCount(); i++)
                {
                    listView.collapseGroup(i);
                }

                PhoneNumber numberCall = (PhoneNumber)v.getTag();

                // Groups are already collapsed when this guard returns, so a blocked tap still
                // closes them.
                if ((callInProgress)
                    || (numberCall == null)
                    || !com.bravirio.de.utils.Helpers.isNotEmpty(numberCall.rawNumber))
                {
                    return;
                }

                this.selectedNumber = numberCall.rawNumber;

                // Stays empty unless isNotEmpty is true for the entry's extension.
                String cliPrefix = "";

                if (com.bravirio.de.utils.Helpers.isNotEmpty(numberCall.extension))
                {
                    cliPrefix = numberCall.extension;
                }

                // Any extension is passed as the first text argument; the helper is kept in
                // callHandler, and the overlay stays until a handler message or FinishReasonEvent
                // clears it.
                this.callHandler = new CallHelper(this.activity, cliPrefix, this.selectedNumber, false);

                this.waitLayout.setVisibility(View.VISIBLE);
                this.callInProgress = true;

                AnalyticsTracker.getInstance(this.context)
                                    .trackCall(AnalyticsTracker.CallSource.HISTORY);
                break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // The cast fails if the fragment is hosted by any activity other than CallList.
        activity = (CallList)getActivity();
        context  = activity.getApplicationContext();
        // Paired with unregister in onDestroy, so both onEvent methods receive events across that
        // whole span.
        EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		
        this.rootView = inflater.inflate(R.layout.activity_calllist, container, false);

        // No listener is passed, so toolbar clicks never reach onClick here.
        ActivityUtils.setupToolbar(activity, R.string.settings_calllist, rootView, null);

        /**
         * Bind the action mode bar
         */
        this.actionModeLayout = (LinearLayout)rootView.findViewById(R.id.llActionMode);
        this.actionModeCount  = (TextView)rootView.findViewById(R.id.tvActionModeCount);

        rootView.findViewById(R.id.ivActionModeBack)
                .setOnClickListener(this);
        rootView.findViewById(R.id.ivActionModeAll)
                .setOnClickListener(this);
        rootView.findViewById(R.id.ivActionDelete)
                .setOnClickListener(this);

        this.waitLayout   = (RelativeLayout)rootView.findViewById(R.id.rlWait);
        this.emptyLayout  = (RelativeLayout)rootView.findViewById(R.id.emptyCalllist);
        this.listView     = (ExpandableListView)rootView.findViewById(R.id.list);
        this.listContainer= (RelativeLayout)rootView.findViewById(R.id.rlListContainer);
        this.sectionLayout= (LinearLayout)rootView.findViewById(R.id.rlSection);
        this.sectionLayout.setVisibility(View.GONE);

        // The vertical scrollbar is switched on only when isSdkAtLeast(11) is false.
        if (!UpdateDialogs.isSdkAtLeast(11))
        {
            this.listView.setVerticalScrollBarEnabled(true);
        }

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
        EventBus.getDefault().unregister(this);
	}

    @Subscribe
    public void onEvent(FinishEvent event)
    {
    	// Rebuilds the list from the cache and hides the overlay whatever the event carries.
    	refreshAdapter();
        this.waitLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stores the position so onResume can restore it.
        this.listHelper.saveScrollPosition();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();

        // With a non-empty CLI stored, the list is synced; otherwise cached data is shown when
        // already loaded.
        this.listHelper.restoreScrollPosition(adapter.getGroupCount());
        if ((AppPreferences.getCli() != null) && !AppPreferences.getCli().isEmpty())
        {
            this.loadCallList(true);
        }
        else
        {
            this.loadCallList(false);
        }
    }

    @Subscribe
    public void onEvent(FinishReasonEvent event)
    {
        // Ends the call state, so the next call tap is accepted.
        this.waitLayout.setVisibility(View.GONE);
        this.callInProgress = false;
    }
}
