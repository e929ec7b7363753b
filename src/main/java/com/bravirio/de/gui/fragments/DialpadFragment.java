/*
 * Shows a dialpad view above a RecyclerView of contacts that the typed query filters. The dialpad
 * reaches back through setController, and setQuery pushes each query into DialpadContactsAdapter.
 * Selecting a row goes through ContactClickListener to the ContactDetailHeader overlay. The
 * fragment listens on the EventBus only between onStart and onStop, and it clears the dialpad's
 * dialing flag on resume and when a FinishReasonEvent arrives.
 */
package com.bravirio.de.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravirio.de.callbacks.BooleanCallback;
import com.bravirio.de.callbacks.Listable;
import com.bravirio.billing.ContactRegistry;
import com.bravirio.de.events.FinishReasonEvent;
import com.bravirio.de.events.FinishRequest;
import com.bravirio.de.gui.Main;
import com.bravirio.de.gui.fragments.adapters.DialpadContactsAdapter;
import com.bravirio.de.gui.fragments.views.ContactDetailHeader;
import com.bravirio.de.gui.fragments.views.VDialpad;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AnalyticsTracker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DialpadFragment extends Fragment implements BooleanCallback, Listable
{
  private RelativeLayout waitLayout;
  private RecyclerView contactList;
  private VDialpad dialpadView;
  DialpadContactsAdapter dialpadAdapter;
  ContactDetailHeader overlayView;


  /**
   * Needs onCreateView to have run, since it uses dialpadAdapter directly.
   */
  public void setQuery(String paramString)
  {
    // A null query is normalized to an empty string so the adapter always receives a non-null
    // filter.
    if (paramString == null)
      paramString = "";
    else if (paramString.isEmpty())
      paramString = "";
    this.dialpadAdapter.setFilter(paramString);
    this.dialpadAdapter.notifyDataSetChanged();
  }

  @Override
  public void onToggle(boolean b) {
  }

  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
    // The fragment instance is kept across configuration changes, so its fields survive an
    // activity recreation.
    setRetainInstance(true);
    // The same soft-input mode is applied again in onStart, so it holds each time the fragment
    // restarts, not only on first inflation.
    getActivity().getWindow().setSoftInputMode(2);
    View localView1 = paramLayoutInflater.inflate(R.layout.activity_fragment_dialpad, paramViewGroup, false);
    this.dialpadView = ((VDialpad)localView1.findViewById(R.id.dialpad));
    this.contactList = ((RecyclerView)localView1.findViewById(R.id.contactList));
    this.waitLayout = ((RelativeLayout)localView1.findViewById(R.id.rlWait));
    this.overlayView = new ContactDetailHeader(localView1, getActivity(), this.waitLayout, this, AnalyticsTracker.CallSource.DIALPAD);
    this.waitLayout.setVisibility(View.GONE);
    this.dialpadView.setMainActivity((Main)getActivity());
    this.dialpadView.setController(this);
    this.contactList.setLayoutManager(new LinearLayoutManager(getActivity()));
    this.dialpadAdapter = new DialpadContactsAdapter(getActivity(), ContactRegistry.getInstance().listContacts(true), new ContactClickListener(this));
    // Stable ids must be enabled before the adapter is attached with setAdapter below;
    // RecyclerView rejects the change once observers are registered.
    this.dialpadAdapter.setHasStableIds(true);
    this.contactList.setAdapter(this.dialpadAdapter);
    return (View)(localView1);
  }

  @Subscribe
  public void onEvent(FinishRequest paramFinishRequest)
  {
    ContactRegistry.getInstance().listContacts(false).size();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    this.waitLayout.setVisibility(View.GONE);
    // Cleared on every resume so a dial left in progress when the user went away does not block
    // the next one.
    this.dialpadView.dialing = false;
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Registered only while started, so events sent while the fragment is stopped never reach it.
    EventBus.getDefault().register(this);
    getActivity().getWindow().setSoftInputMode(2);
  }

  @Override
  public void onStop()
  {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  @Subscribe
  public void onEvent(FinishReasonEvent paramCancelCallEvent)
  {
    // A finished call also clears the flag, so the dialpad can dial again without waiting for a
    // resume.
    this.dialpadView.dialing = false;
  }
}
