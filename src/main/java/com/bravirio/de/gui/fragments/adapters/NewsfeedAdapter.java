/*
 * Displays a list of newsfeed entries. Each Newsfeed is bound to a recycled row, and the header,
 * body, media, countdown and action sections are shown or hidden according to which fields are
 * filled. Clicks are wired to intents, a web view, a network dialog or a background hide task. A
 * MessageHandler that holds only a weak reference to the adapter runs a one-second tick: the
 * constructor starts it and stopTimer cancels it. Each tick decrements the remaining seconds
 * stored in the tags of the counter TextViews that getView registered in countdownViews, keyed by
 * list position. The same handler reloads the items from the session singleton and redraws when a
 * hide succeeds.
 */
package com.bravirio.de.gui.fragments.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.credit.CreditUrls;
import com.bravirio.billing.SessionContacts;
import com.bravirio.de.gui.dialogs.NetworkSettingsDialog;
import com.bravirio.de.gui.fragments.activities.WebViewActivity;
import com.bravirio.de.gui.tasks.HideNewsfeedTask;
import com.bravirio.de.model.Newsfeed;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.widgets.WidthAspectRatioImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class NewsfeedAdapter extends BaseAdapter {

	private final static String TAG = NewsfeedAdapter.class.getName();

	private final Activity activity;
	private final LayoutInflater inflater;
	/**
	 * Owned list that setItems refills in place; getCount, getItem and getView all read from it by
	 * position.
	 */
	private final ArrayList<Newsfeed> items;
	/**
	 * Counters still ticking, keyed by list position; only rows with time left are added, and the
	 * tick handler removes them at zero.
	 */
	private final HashMap<Integer, TextView> countdownViews;
	
	private final com.nostra13.universalimageloader.core.ImageLoader imageLoader;
	private final SharedPreferences prefs;
	
	/**
	 * Field initializers run before the constructor body, so the handler already exists when the
	 * constructor posts the first tick.
	 */
	MessageHandler handler = new MessageHandler(this);

	
	
	
	public NewsfeedAdapter(Activity activity) {
		this.activity = activity;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = new ArrayList<Newsfeed>();
		this.countdownViews = new HashMap<Integer, TextView>();
		// The first tick fires after 1000 ms and then re-posts itself each second until stopTimer
		// runs. The message code is the enum ordinal, which handleMessage decodes through
		// EventCode.fromCode.
		this.handler.sendEmptyMessageDelayed(EventCode.AAPP_NEWSFEED_TIMER_TICK.ordinal(), 1000L);
		this.imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
		this.prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
	}
	
	
	
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	
	
	@Override
	public int getCount() {
		return this.items.size();
	}


	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public Newsfeed getItem(int position) {
		// Returns null instead of throwing for an empty list or a position past the end. For
		// example, with 3 items, position 3 gives null and getView returns the row unbound.
		return Helpers.isNotEmptyList(this.items) && (this.items.size() > position) ? this.items.get(position) : null;
	}
	
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	
	/**
	 * newsfeeds must be non-null because addAll dereferences it. Watched counters are dropped
	 * because their position keys no longer match the new list. No redraw is triggered here, so
	 * callers follow with notifyDataSetChanged, as the handler does.
	 */
	public void setItems(final ArrayList<Newsfeed> newsfeeds){
		if(this.items != null)
			this.items.clear();
		if(this.countdownViews != null)
			this.countdownViews.clear();
		this.items.addAll(newsfeeds);
	}
	
	
	/**
	 * Removing pending ticks ends the loop; otherwise the handler keeps re-posting every second
	 * for as long as the adapter is reachable.
	 */
	public void stopTimer(){
		if(this.handler != null)
			this.handler.removeMessages(EventCode.AAPP_NEWSFEED_TIMER_TICK.ordinal());
	}
	
	
	private static boolean isAccountHostUrl(final String url){
		final Uri target = Uri.parse(url);
		final Uri account = Uri.parse(CreditUrls.getAddCreditUrl());
		final String host = target.getHost();
		return "https".equalsIgnoreCase(target.getScheme()) && (host != null) && host.equalsIgnoreCase(account.getHost());
	}

	
	
	/**
	 * Caches the findViewById lookups once per inflated row; it is stored as the row's tag and
	 * read back when the row is recycled.
	 */
	private class ViewHolder {
		
		// Header
		final LinearLayout headerContainer;
		final TextView subject;
		final TextView receiveDate;
	
		// Body
		final TextView body;
		
		// Media
		final RelativeLayout mediaContainer;
		final WidthAspectRatioImageView media;
		final ImageView mediaVideo;
		final TextView mediaText;
		
		// Footer
		final LinearLayout counterContainer;
		final TextView counter;
		
		final LinearLayout actionContainer;
		final Button action;
		final View actionLine;
		
		final ImageView delete;
		
		
		public ViewHolder(View view){
			
			// Header
			this.headerContainer = (LinearLayout) view.findViewById(R.id.headerContainer);
			this.subject = (TextView) view.findViewById(R.id.subject);
			this.receiveDate = (TextView) view.findViewById(R.id.receiveDate);
			
			// Body
			this.body = (TextView) view.findViewById(R.id.body);
			
			// Media
			this.mediaContainer = (RelativeLayout) view.findViewById(R.id.mediaContainer);
			this.media = (WidthAspectRatioImageView) view.findViewById(R.id.media);
			this.mediaVideo = (ImageView) view.findViewById(R.id.mediaVideo);
			this.mediaText = (TextView) view.findViewById(R.id.mediaText);
			
			// Footer
			this.counterContainer = (LinearLayout) view.findViewById(R.id.counterContainer);
			this.counter = (TextView) view.findViewById(R.id.counter);
			
			this.actionContainer = (LinearLayout) view.findViewById(R.id.actionContainer);
			this.action = (Button) view.findViewById(R.id.action);
			this.actionLine = view.findViewById(R.id.actionLine);
			
			this.delete = (ImageView) view.findViewById(R.id.delete);
		}
	}

	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final Newsfeed newsfeed = getItem(position);
		
		ViewHolder holder = null;
		View view = convertView;
		
		if(view == null){
			
			// Inflated without a parent, so the row is not attached here; the list attaches it
			// after getView returns.
			view = this.inflater.inflate(R.layout.adapter_newsfeed, null);
			
			holder = new ViewHolder(view);
		
				view.setTag(holder);
			
		} else {
			holder = (ViewHolder) view.getTag();
        }
		
		// A null item, from an out-of-range position, or a missing holder leaves the row as it was
		// and returns it unchanged.
		if((newsfeed != null) && (holder != null)){
			
			// *****************************************************************
			// Delete button
			// *****************************************************************
			
			holder.delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Each click starts a new task on the thread pool, so hides for different rows
					// can overlap. The task receives this adapter's handler, whose
					// APP_NEWSFEED_HIDE_OK case reloads and redraws the list.
					new HideNewsfeedTask(NewsfeedAdapter.this.activity.getApplicationContext(), NewsfeedAdapter.this.handler, newsfeed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
				}
			});
			
			// *****************************************************************
			// Header with subject and receive date
			// *****************************************************************
			
			// We only show this part of the item
			// if we have a subject
			// and a receive date
			if(Helpers.isNotEmpty(newsfeed.subject) && newsfeed.receiveDate != 0){
				
				// Set header visible
				holder.headerContainer.setVisibility(View.VISIBLE);
				
				// Set values
				holder.subject.setText(newsfeed.subject);
				// receiveDate is in seconds, so it is scaled to milliseconds for formatting.
				holder.receiveDate.setText(AppUtils.formatDate((newsfeed.receiveDate * 1000)));
				
			// If header is not visible
			} else {
				holder.headerContainer.setVisibility(View.GONE);
			}
			
			// *****************************************************************
			// Body
			// *****************************************************************
			
			// Set body text and visibility of body text container
			// If is body text not empty
			if(Helpers.isNotEmpty(newsfeed.body)){
				holder.body.setVisibility(View.VISIBLE);
				holder.body.setText(newsfeed.body);
			// If body text is empty
			} else {
				holder.body.setVisibility(View.GONE);
			}
			
			// *****************************************************************
			// Media
			// *****************************************************************
			
			// Hide media container and video icon by default
			holder.mediaContainer.setVisibility(View.GONE);
			holder.mediaVideo.setVisibility(View.GONE);
			
			// If we have a media url
			if(Helpers.isNotEmpty(newsfeed.mediaImage)){
			
				// Load media
				this.imageLoader.displayImage(newsfeed.mediaImage, new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(holder.media), null, null, null);
				
				// Make media visible
				holder.mediaContainer.setVisibility(View.VISIBLE);
			}
			
			// Media link
			// If we have a media link
			if(Helpers.isNotEmpty(newsfeed.mediaVideo)){
				
				// Set media visible
				holder.mediaContainer.setVisibility(View.VISIBLE);
				
				// The listener captures this bind's newsfeed, so a recycled row opens the link of
				// the item it currently shows.
				holder.mediaContainer.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// Open link
						final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						intent.setData(Uri.parse(newsfeed.mediaVideo));
						NewsfeedAdapter.this.activity.startActivity(intent);
					}
				});
			} else {
				// Clearing is needed on recycled rows; otherwise a row reused for an item without
				// a video would still open the previous item's link.
				holder.mediaContainer.setOnClickListener(null);
			}
			
			// Media description
			// If we have a media description
			if(Helpers.isNotEmpty(newsfeed.mediaText)){
				
				holder.mediaText.setText(newsfeed.mediaText);
				
				// Make media visible
				holder.mediaContainer.setVisibility(View.VISIBLE);
			} else {
				// Emptied rather than hidden, so a recycled row does not keep the previous item's
				// description.
				holder.mediaText.setText("");
			}
			
			// ******************************************************************
			// Counter
			// ******************************************************************
			
			// Drop any watch entry left on this view from the item it showed before
			this.countdownViews.values().remove(holder.counter);
			
			// If the counter for this item is set
			// and we have a valid receive date
			if((newsfeed.expiresIn != 0) && (newsfeed.receiveDate != 0)){
				
				// Set counter visible
				holder.counterContainer.setVisibility(View.VISIBLE);
				
				// Calculate finish time
				final long finishTime = newsfeed.receiveDate + newsfeed.expiresIn;
				// All counter arithmetic is in whole seconds. For example, with receiveDate 1000,
				// expiresIn 3600 and now 2000, finishTime is 4600 and remainingTime is 2600, shown
				// as formatTimeHMS(2600000).
				final long currentTime = System.currentTimeMillis() / 1000;
				
				long remainingTime = finishTime - currentTime;
				
				// The currently counting time is still ok
				if(remainingTime > 0){
					
					holder.counter.setText(AppUtils.formatTimeHMS(remainingTime * 1000));
					// The tag holds the remaining seconds as a boxed Long, which the tick handler
					// reads, decrements and writes back.
					holder.counter.setTag(remainingTime);
					
					// Add this item to the watching list
					this.countdownViews.put(position, holder.counter);
					
				// Timeout reached
				} else {
					// An expired counter keeps its container visible, shows zeros and is not
					// registered, so ticks never touch it.
					holder.counter.setText("00:00:00");
				}
			
			// Counter is not set
			} else {
				// The watch entry for this view was already removed above, so a hidden counter is
				// never updated by a tick.
				holder.counterContainer.setVisibility(View.GONE);
			}
			
			// ******************************************************************
			// Action button
			// ******************************************************************
			
			// Action text is added
			// and action reference string is added
			if(Helpers.isNotEmpty(newsfeed.actionText) && Helpers.isNotEmpty(newsfeed.actionType)){
				
				// Get action for this action text
				final String actionReference = newsfeed.actionType;
				
				// If we can show the action text
			    final boolean show = ((actionReference.equalsIgnoreCase("goto_contacts"))
			    		|| (actionReference.equalsIgnoreCase("goto_topuppage"))
			    		|| (actionReference.equalsIgnoreCase("open_ratedialog"))
			    		|| (actionReference.equalsIgnoreCase("open_invitiedialog"))
			    		|| (actionReference.startsWith("http://"))
			    		|| (actionReference.startsWith("https://")));
			    
			    // Show this option
			    if(show){
			    
			    	// Both the container and its separator line are switched together here and in
			    	// both hide branches.
			    	holder.actionContainer.setVisibility(View.VISIBLE);
			    	holder.actionLine.setVisibility(View.VISIBLE);
			    	
			    	holder.action.setText(newsfeed.actionText);
			    	
					// The listener is replaced on every bind and captures this item's
					// actionReference. The branches follow the same order as the show test above,
					// and the URL prefixes are matched case-sensitively while the keywords are
					// matched ignoring case.
					holder.action.setOnClickListener(new View.OnClickListener() {
					
						@Override
						public void onClick(View v) {
							
							if(actionReference.equalsIgnoreCase("goto_contacts")){
							    
								// The tab index is written before the activity finishes, using
								// apply so the write does not block the click.
								NewsfeedAdapter.this.prefs.edit().putInt("CURRENT_TAB", 0).apply();
							    
								NewsfeedAdapter.this.activity.finish();
								
							} else if(actionReference.equalsIgnoreCase("goto_topuppage")){
								
								// Without a connection, the settings dialog is shown instead of
								// opening the web view.
								if(AppUtils.isNetworkConnected(NewsfeedAdapter.this.activity.getApplicationContext())){

									final Intent intent = new Intent(NewsfeedAdapter.this.activity, WebViewActivity.class);
									
									intent.putExtra(IntentExtra.WEBVIEW_URL.toString(), CreditUrls.getAddCreditUrl());
									// Login parameters are sent as POST data with the add-credit
									// page.
									intent.putExtra(IntentExtra.WEBVIEW_POST.toString(), CreditUrls.buildLoginParams(NewsfeedAdapter.this.activity.getApplicationContext()));
									// The title is passed as a string resource id, not as text.
									intent.putExtra(IntentExtra.WEBVIEW_TITLE.toString(), R.string.ab_purchase);
									
									NewsfeedAdapter.this.activity.startActivity(intent);
									
								} else {
									
									// The dialog is built before it is shown, in the same order as
									// in the URL branch below.
									final NetworkSettingsDialog dialog = new NetworkSettingsDialog(NewsfeedAdapter.this.activity, R.string.network_message, R.string.network_btn_ok_settings);
									dialog.build();
									dialog.show();
								}
							
							} else if(actionReference.equalsIgnoreCase("open_ratedialog")){
								
								final Bundle trackingData = new Bundle();
								trackingData.putString("Action", "Ok");
								// The rating event is logged before the store page is opened.
								Helpers.logEvent("Rating", trackingData);
									
								final Context context = NewsfeedAdapter.this.activity.getApplicationContext();
								// The market URI is built from this app's own package name.
								NewsfeedAdapter.this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
									
							} else if(actionReference.equalsIgnoreCase("open_invitiedialog")){
								ActivityUtils.inviteFriends(NewsfeedAdapter.this.activity.getApplicationContext());
									
							} else if((actionReference.startsWith("http://")) || (actionReference.startsWith("https://"))){
								
								if(AppUtils.isNetworkConnected(NewsfeedAdapter.this.activity.getApplicationContext())){

									final Intent intent = new Intent(NewsfeedAdapter.this.activity.getApplicationContext(), WebViewActivity.class);
									
									intent.putExtra(IntentExtra.WEBVIEW_URL.toString(), actionReference);
									// Login parameters are attached only for https links on the
									// add-credit host, as checked by isAccountHostUrl; any other
									// URL opens without POST data.
									if(isAccountHostUrl(actionReference)){
										intent.putExtra(IntentExtra.WEBVIEW_POST.toString(), CreditUrls.buildLoginParams(NewsfeedAdapter.this.activity.getApplicationContext()));
									}
									intent.putExtra(IntentExtra.WEBVIEW_TITLE.toString(), R.string.settings_newsfeed);
									
									NewsfeedAdapter.this.activity.startActivity(intent);
									
								} else {
									
									final NetworkSettingsDialog dialog = new NetworkSettingsDialog(NewsfeedAdapter.this.activity, R.string.network_message, R.string.network_btn_ok_settings);
									dialog.build();
									dialog.show();
								}
							}
						}
					});

			    // Hide this option
			    } else {
			    	
			    	// The button keeps any listener from an earlier bind, but it cannot be clicked
			    	// while its container is gone.
			    	holder.actionContainer.setVisibility(View.GONE);
			    	holder.actionLine.setVisibility(View.GONE);
			    }
			    
			// There is no action for this action text
			// set this item invisible
			} else {
				
				// Set action item invisible
				holder.actionContainer.setVisibility(View.GONE);
		    	holder.actionLine.setVisibility(View.GONE);
			}
		}
		
		return view;
	}
	
	
	
	/**
	 * The class is static and holds only a weak reference, so queued ticks do not keep the adapter
	 * alive. The no-argument Handler constructor binds it to the looper of the thread that creates
	 * the adapter.
	 */
	public static class MessageHandler extends Handler {

		WeakReference<NewsfeedAdapter> activityRef;
		
		
		
		
		MessageHandler(NewsfeedAdapter activity) {
			this.activityRef = new WeakReference<NewsfeedAdapter>(activity);
		}
		
		
		@Override
		public void handleMessage(Message msg) {
			
			// If the adapter has been collected, the message is dropped and no new tick is posted,
			// which ends the loop.
			final NewsfeedAdapter activity = this.activityRef.get();
			
			if(Helpers.isNonNegative(msg.what) && (activity != null)){

				// On APP_NEWSFEED_HIDE_OK the list is reloaded from the session singleton, which
				// also clears the watched counters, and then redrawn.
				switch(EventCode.fromCode(msg.what)){

					// Update data: an item was hidden (HideNewsfeedTask)
					case APP_NEWSFEED_HIDE_OK:
						((NewsfeedAdapter) activity).setItems(SessionContacts.getInstance().getContacts());
						((NewsfeedAdapter) activity).notifyDataSetChanged();
					break;
					
					// Countdown tick
					case AAPP_NEWSFEED_TIMER_TICK:
						
						// We have elements to watch
						if(activity.countdownViews.size() > 0){
							
							// Iterate over watching items
							for(final Iterator<Integer> iterator = activity.countdownViews.keySet().iterator(); iterator.hasNext();){
								
								// Each registered counter loses one second per tick, measured by
								// tick count rather than by the clock.
								final Integer key = iterator.next();
								
								// Get view reference
								TextView view = (TextView) activity.countdownViews.get(key); 
								
								// Get old counter value and decrease it by one second
								long oldValue = (Long) view.getTag();
								// This cast relies on getView having stored a Long tag before
								// registering the view.
								long newValue = oldValue - 1;
								
								// New value is still ok
								if(newValue > 0){
									
									// Show new value and save it back to view tag
									view.setText(AppUtils.formatTimeHMS(newValue * 1000));
									// Replacing the value for an existing key is not a structural
									// change, so it does not break the running key iterator;
									// removal, however, has to go through iterator.remove.
									view.setTag(newValue);
									
									// Save view back to map
									activity.countdownViews.put(key, view);
									
								// New value has reach the end
								} else {
									
									// Set timer for the finished view to finish
									view.setText("00:00:00");
									
									// Remove view from map, it is not necessary anymore
									// to update the timer
									iterator.remove();
								}
							}
						}
						
						// Countdown is running 
						sendEmptyMessageDelayed(EventCode.AAPP_NEWSFEED_TIMER_TICK.ordinal(), 1000L);
					// The tick is re-posted even when nothing is watched, so counters bound later
					// start ticking without restarting the timer.
					break;
					
					// Any other event code is ignored.
					default:
					break;
				}
			}
		}
	}
}
