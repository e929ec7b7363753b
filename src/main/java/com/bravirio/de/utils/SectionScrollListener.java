/*
 * Shows a floating section header over an AbsListView. On each scroll it takes the header text
 * from the first visible row's tag and slides the header up as the next row approaches. While the
 * list scrolls, the scroll bar and fast-scroll thumb are shown; ScrollHandler hides the thumb 500
 * ms after scrolling stops. The position of the first visible row can be saved to and restored
 * from the shared ListPositionStore under a list type. The one-argument constructor sets up only
 * the scroll-bar behaviour, and the section and position methods return early for it.
 */
package com.bravirio.de.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.bravirio.de.core.EventCode;
import com.bravirio.de.sip.R;

import java.lang.ref.WeakReference;


public class SectionScrollListener implements AbsListView.OnScrollListener {
	private static final String TAG = SectionScrollListener.class
			.getSimpleName();

	/**
	 * The handler holds its listener through a WeakReference, so a delayed message still waiting
	 * in the queue does not keep the listener and its views alive.
	 */
	static class ScrollHandler extends Handler {
		WeakReference<SectionScrollListener> owner;

		ScrollHandler(SectionScrollListener owner) {
			this.owner = new WeakReference<>(owner);
		}

		@Override
		public void handleMessage(Message message) {
			SectionScrollListener activity = owner.get();
			// The message code is the EventCode ordinal sent by onScrollStateChanged. Negative
			// codes, and a listener that has already been collected, are ignored.
			if (!com.bravirio.de.utils.Helpers.isNonNegative(message.what) || activity == null) {
				return;
			}
			EventCode code = EventCode.fromCode(message.what);
			switch (code) {
			case HIDE_SCROLL_BAR:
				activity.listView.setFastScrollAlwaysVisible(false);
				break;

			}
		}
	}

	private final AbsListView listView;
	private final View sectionView;
	private final TextView sectionText;
	private final ListPositionStore.ListType positionKey;
	private final ListPositionStore positionCache;
	/**
	 * Header height in pixels, converted from the dp value given to the constructor.
	 */
	private final int headerHeight;
	private boolean sectionVisible;
	/**
	 * Rows whose view holder cannot be cast to this class reset the header translation to 0
	 * instead of pushing it up.
	 */
	private Class viewHolderClass;

	/**
	 * Each listener gets its own handler, so removeMessages only cancels this list's pending hide.
	 */
	ScrollHandler handler = new ScrollHandler(this);

	public SectionScrollListener(Context context, AbsListView listView,
			View sectionView, int headerHeight, Class viewHolderClass,
			ListPositionStore.ListType positionKey, boolean sectionVisible) {
		this.sectionView = sectionView;
		this.listView = listView;
		this.viewHolderClass = viewHolderClass;
		this.positionKey = positionKey;
		this.sectionVisible = sectionVisible;
		// A header that starts hidden is set to GONE at once, so it takes no space before the
		// first scroll.
		if (!sectionVisible) {
			sectionView.setVisibility(View.GONE);
		}
		// Below Honeycomb, onScrollStateChanged never toggles the scroll bar, so it is switched on
		// here and stays on.
		if (!UpdateDialogs.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
			listView.setVerticalScrollBarEnabled(true);
		}
		this.headerHeight = (int) com.bravirio.de.utils.Helpers
				.dpToPx(headerHeight, context);
		sectionText = (TextView) sectionView.findViewById(R.id.tvGroupName);
		listView.setOnScrollListener(this);
		positionCache = ListPositionStore.getInstance();
		// ListPositionStore is a shared instance, and it is initialised from the default
		// preferences only the first time any listener needs it.
		if (!positionCache.isReady()) {
			positionCache.init(PreferenceManager
					.getDefaultSharedPreferences(context));
		}
	}

	public SectionScrollListener(AbsListView listView) {
		this.listView = listView;
		listView.setOnScrollListener(this);
		if (!UpdateDialogs.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
			listView.setVerticalScrollBarEnabled(true);
		}
		// absent section data
		positionCache = null;
		sectionText = null;
		sectionView = null;
		viewHolderClass = null;
		positionKey = null;
		sectionVisible = false;
		this.headerHeight = 0;
	}

	public void saveScrollPosition() {
		if (listView == null || positionKey == null) {
			return;
		}
		// Stores the first visible position with the pixel top of its row, which is 0 when the
		// list has no children yet.
		final View v = listView.getChildAt(0);
		final int top = v == null ? 0 : v.getTop();
		positionCache.savePosition(positionKey,
				listView.getFirstVisiblePosition(), top);
	}

	public void restoreScrollPosition(final int listCount) {
		if (positionCache == null || listView == null || positionKey == null) {
			return;
		}
		final int savedPosition = positionCache.getPosition(positionKey);
		final boolean visible = sectionVisible;

		// A saved position beyond the current data is dropped: saved row 12 with 10 items does
		// nothing. A list that has not laid out any child also returns here.
		if (savedPosition >= listCount || sectionText == null || listView == null
				|| listView.getChildAt(0) == null) {
			return;
		}
		// The restore is delayed by 100 ms. The header text is read from the first child after
		// setSelection has moved the list.
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// From Lollipop on, the saved pixel offset is restored along with the position.
				// Older versions restore only the position.
				if (UpdateDialogs.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
					listView.setSelectionFromTop(savedPosition,
							positionCache.getPositionOffset(positionKey));
					if (visible) {
						sectionText.setText((String) listView.getChildAt(0)
								.getTag(R.string.tag_id_section_text));
						sectionView.setVisibility(View.VISIBLE);
					}
				} else {
					listView.setSelection(savedPosition);
					if (visible) {
						sectionText.setText((String) listView.getChildAt(0)
								.getTag(R.string.tag_id_section_text));
						sectionView.setVisibility(View.VISIBLE);
					}
				}
			}
		}, 100);
	}

	public void setSectionVisible(boolean visible) {
		if (sectionView == null) {
			return;
		}
		sectionVisible = visible;
		if (visible) {
			sectionView.setVisibility(View.VISIBLE);
		} else {
			sectionView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The header shows only when there are at least two children and the first child carries a
		// section-text tag. Otherwise it is hidden.
		if (sectionVisible && view != null && visibleItemCount > 0
				&& view.getChildAt(0) != null) {
			if (view.getChildAt(1) != null
					&& view.getChildAt(0).getTag(R.string.tag_id_section_text) != null) {
				sectionView.setVisibility(View.VISIBLE);
			} else {
				sectionView.setVisibility(View.GONE);
				return;
			}
			int yFirst = view.getChildAt(0).getTop();
			int ySecond = view.getChildAt(1).getTop();
			boolean valid = true;
			try {
				// Class.cast throws only for a non-null tag of another type, so a missing holder
				// tag still counts as valid.
				viewHolderClass.cast(view.getChildAt(1).getTag(
						R.string.tag_id_view_holder));
			} catch (Exception e) {
				valid = false;
			}
			sectionText.setText((String) view.getChildAt(0).getTag(
					R.string.tag_id_section_text));
			// At the top of the list, the header appears only once the first row has begun to
			// scroll off the top.
			if (firstVisibleItem == 0) {
				if (yFirst < 0) {
					sectionView.setVisibility(View.VISIBLE);
				} else {
					sectionView.setVisibility(View.GONE);
				}
			} else {
				if (valid) {
					// While the second row's top is within the header height, the header is pushed
					// up by the overlap: headerHeight 40 and ySecond 10 move it to -30. Below the
					// header height the header returns to 0; above the top the translation stays.
					if (ySecond <= headerHeight && ySecond >= 0) {
						sectionView.setTranslationY(ySecond - headerHeight);
					} else if (ySecond > headerHeight) {
						sectionView.setTranslationY(0.0F);
					}
				} else {
					sectionView.setTranslationY(0.0F);
				}
			}
		} else {
			if (sectionView != null) {
				sectionView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (UpdateDialogs.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
			// Going idle hides the vertical bar at once and schedules the fast-scroll thumb to
			// hide after 500 ms. Any other scroll state cancels that pending hide and shows both
			// again.
			if (scrollState == SCROLL_STATE_IDLE) {
				listView.setVerticalScrollBarEnabled(false);
				handler.sendMessageDelayed(
						handler.obtainMessage(EventCode.HIDE_SCROLL_BAR.ordinal()), 500);
			} else {
				handler.removeMessages(EventCode.HIDE_SCROLL_BAR.ordinal());
				listView.setVerticalScrollBarEnabled(true);
				listView.setFastScrollAlwaysVisible(true);
			}
		}
	}
}
