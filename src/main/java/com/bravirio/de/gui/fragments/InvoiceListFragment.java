/*
 * Lists the account's invoices in a sectioned ListFragment and opens InvoiceListDetail for a
 * tapped row. onCreate keeps the hosting BaseActivity, onCreateView inflates and finds the
 * layouts, and onActivityCreated builds the adapter and scroll helper, then starts the load. The
 * load runs an InvoiceListTask on the AsyncTask thread pool that reports back through
 * InvoiceHandler. The handler hides the wait layout and either shows an error dialog or fills the
 * adapter. When registration is still needed or there is no network, no task is started.
 */
package com.bravirio.de.gui.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bravirio.de.api.request.GetInvoiceListRequest;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.dialogs.ErrorDialog;
import com.bravirio.de.gui.dialogs.NetworkSettingsDialog;
import com.bravirio.de.gui.fragments.activities.InvoiceListDetail;
import com.bravirio.de.gui.fragments.adapters.InvoiceListAdapter;
import com.bravirio.de.json.entities.GetInvoiceListEntry;
import com.bravirio.de.sip.R;
import com.bravirio.de.tasks2.InvoiceListTask;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.ListPositionStore;
import com.bravirio.de.utils.SectionScrollListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class InvoiceListFragment extends androidx.fragment.app.ListFragment
  implements AdapterView.OnItemClickListener
{
  private static final String TAG = InvoiceListFragment.class.getName();
  private LinearLayout sectionLayout;
  private RelativeLayout waitLayout;
  private RelativeLayout invoiceListLayout;
  private RelativeLayout emptyInvoiceLayout;

  private View rootView;
  private ListView invoiceList;
  private SectionScrollListener listHelper;
  private BaseActivity activity;
  private InvoiceListAdapter invoiceAdapter;
  /**
   * Results from the background task arrive here on the main thread, holding the fragment only
   * weakly.
   */
  InvoiceHandler handler = new InvoiceHandler(this);

  @Override
  public void onActivityCreated(Bundle paramBundle) {
    super.onActivityCreated(paramBundle);
    // getListView is only valid after onCreateView has returned a layout containing the list.
    this.invoiceList = getListView();
    if (this.invoiceAdapter == null)
      this.invoiceAdapter = new InvoiceListAdapter(this.activity, this, this.invoiceList);
    else {
      // A reused adapter is cleared so stale entries are not shown while the new request runs.
      this.invoiceAdapter.clear();
    }
    this.listHelper = new SectionScrollListener(this.activity.getApplicationContext(), this.invoiceList, this.sectionLayout, 32, InvoiceListAdapter.SectionHeaderHolder.class,
      ListPositionStore.ListType.INVOICELIST, true);
    setListAdapter(this.invoiceAdapter);
    // A row opens its detail through onItemClick.
    this.invoiceList.setOnItemClickListener(this);
    // Until registration is done no request is sent, and the empty layout is shown instead of the
    // list.
    if (!AppPreferences.needsRegistration()) {
      if (AppUtils.isNetworkConnected(this.activity.getApplicationContext())) {
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the serial executor.
        InvoiceListTask task = new InvoiceListTask(this.activity.getApplicationContext(), this.handler, new GetInvoiceListRequest(this.activity.getApplicationContext()));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
      } else {
        NetworkSettingsDialog localNetworkSettingsDialog = new NetworkSettingsDialog(this.activity, R.string.network_message, R.string.network_btn_ok_settings);
        localNetworkSettingsDialog.build();
        localNetworkSettingsDialog.show();
        // No task will post a result, so the wait layout is hidden here rather than by the
        // handler.
        this.waitLayout.setVisibility(View.GONE);
      }
    }
    else
    {
      this.emptyInvoiceLayout.setVisibility(View.VISIBLE);
      this.invoiceListLayout.setVisibility(View.GONE);
    }
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.activity = ((BaseActivity)getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
    this.rootView = paramLayoutInflater.inflate(R.layout.activity_invoicelist, paramViewGroup, false);
    ActivityUtils.setupToolbar(this.activity, R.string.settings_invoicelist, this.rootView, null);
    this.waitLayout = ((RelativeLayout)this.rootView.findViewById(R.id.rlWait));
    this.emptyInvoiceLayout = ((RelativeLayout)this.rootView.findViewById(R.id.emptyInvoicelist));
    this.sectionLayout = ((LinearLayout)this.rootView.findViewById(R.id.rlSection));
    this.invoiceListLayout = ((RelativeLayout)this.rootView.findViewById(R.id.rlInvoiceList));
    return (View)(this.rootView);
  }

  @Override
  public void onListItemClick(ListView paramListView, View paramView, int paramInt, long paramLong)
  {
  }

  @Override
  public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    if (this.invoiceAdapter != null) {
      // A null entry or a missing adapter makes the click do nothing.
      GetInvoiceListEntry localGetInvoiceListEntry = (GetInvoiceListEntry)this.invoiceAdapter.getItem(paramInt);
      if (localGetInvoiceListEntry != null) {
        Intent localIntent = new Intent(this.activity, InvoiceListDetail.class);
        // The entry goes into the Intent as an extra, so its type must match one of putExtra's
        // Serializable or Parcelable overloads.
        localIntent.putExtra(IntentExtra.INVOICE_DETAIL.toString(), localGetInvoiceListEntry);
        startActivity(localIntent);
      }
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // listHelper is created in onActivityCreated, so pause and resume depend on that having run.
    this.listHelper.saveScrollPosition();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    this.listHelper.restoreScrollPosition(this.invoiceAdapter.getCount());
  }

  /**
   * Static with a weak reference so a request finishing after the fragment is gone neither keeps
   * it alive nor touches its views.
   */
  static class InvoiceHandler extends Handler
  {
    WeakReference<InvoiceListFragment> activityRef;

    InvoiceHandler(InvoiceListFragment paramInvoiceListActivity)
    {
      this.activityRef = new WeakReference<>(paramInvoiceListActivity);
    }

    @Override
    public void handleMessage(Message paramMessage) {
      InvoiceListFragment localInvoiceListActivity = this.activityRef.get();
      if ((com.bravirio.de.utils.Helpers.isNonNegative(paramMessage.what)) && (localInvoiceListActivity != null)) {
        // The wait layout is hidden for every accepted message, including codes the switch does
        // not handle.
        localInvoiceListActivity.waitLayout.setVisibility(View.GONE);
        EventCode localEventCode = EventCode.fromCode(paramMessage.what);
        String str1 = InvoiceListFragment.TAG;
        String str2 = "HANDLER MESSAGE RECEIVED: " + localEventCode;
        // Ordinals other than 23 and 24 only have the wait-layout effect above.
        switch (localEventCode.ordinal())
        {
          case 23:
            // For case 23, obj carries the Exception. The generic error dialog appears only when
            // handleSessionError returns false.
            Exception localException = (Exception)paramMessage.obj;
            if (!com.bravirio.de.utils.Helpers.handleSessionError(localInvoiceListActivity.activity.getApplicationContext(), localException, true)) {
              ErrorDialog localErrorDialog = new ErrorDialog(localInvoiceListActivity.activity, R.string.paypal_error);
              localErrorDialog.buildDialog();
              localErrorDialog.show();
            }
            break;
          case 24:
            // For case 24, obj carries the entry list. A list failing isNotEmptyList or a missing adapter
            // shows the empty layout instead.
            ArrayList localArrayList = (ArrayList)paramMessage.obj;
            if ((localInvoiceListActivity.invoiceAdapter != null) && (com.bravirio.de.utils.Helpers.isNotEmptyList(localArrayList))) {
              localInvoiceListActivity.invoiceAdapter.setEntries(localArrayList);
              localInvoiceListActivity.invoiceAdapter.notifyDataSetChanged();
            }
            else {
              localInvoiceListActivity.emptyInvoiceLayout.setVisibility(View.VISIBLE);
              localInvoiceListActivity.invoiceListLayout.setVisibility(View.GONE);
            }
            break;
        }

      }
    }
  }
}
