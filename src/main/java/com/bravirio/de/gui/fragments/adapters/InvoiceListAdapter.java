/*
 * Lists invoices newest first, grouped under one header row per formatted invoice date, and acts
 * as a SectionIndexer over those headers. setEntries sorts the given entries by their parsed date,
 * fills in timestamp and time on each one, and inserts header entries that carry only sectionDate.
 * getView shows headers as labels and invoices as description and id, and a click on a content row
 * is passed to the external listener.
 */
package com.bravirio.de.gui.fragments.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.RippleDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.CurrencyFormatter;
import com.bravirio.de.json.entities.GetInvoiceListEntry;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressWarnings("CStyleArrayDeclaration")
public class InvoiceListAdapter extends BaseAdapter implements SectionIndexer {

	private final AdapterView.OnItemClickListener itemClickListener;
	private final ListView listView;

	private ArrayList<GetInvoiceListEntry> entries = null;

	private LayoutInflater inflater;

	@SuppressWarnings("FieldCanBeLocal")
	private Activity activity;

	private String[] sectionTitles;
	private final ArrayList<Integer> sectionPositions;

	public InvoiceListAdapter(Activity activity, AdapterView.OnItemClickListener itemClickListener,
			ListView listView) {
		super();

		this.activity = activity;
		this.itemClickListener = itemClickListener;
		this.listView = listView;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.entries = new ArrayList<>();
		// The return values of both currency lookups are discarded here.
		CurrencyFormatter.getCurrencyFormat(activity.getApplicationContext());
		CurrencyFormatter.findCurrency(AppPreferences.getCurrency());

		sectionPositions = new ArrayList<>();
	}

	public void clear() {
		entries.clear();
	}

	@Override
	public GetInvoiceListEntry getItem(int position) {
		if (entries.size() > position) {
			return entries.get(position);
		}
		return null;
	}

	@SuppressWarnings("Convert2Diamond")
	public void setEntries(ArrayList<GetInvoiceListEntry> entries) {
		if (entries == null) {
			return;
		}
		this.entries.clear();
		sectionPositions.clear();

		Collections.sort(entries, new Comparator<GetInvoiceListEntry>() {
			@Override
			public int compare(GetInvoiceListEntry left, GetInvoiceListEntry right) {
				if (left == null || right == null) {
					return 0;
				}
				left.timestamp = AppUtils.parseIsoToMillis(left.getInvoiceDate());
				right.timestamp = AppUtils.parseIsoToMillis(right.getInvoiceDate());

				Long valLeft = left.timestamp;
				Long valRight = right.timestamp;

				if (Helpers.isPresent(valLeft) && Helpers.isPresent(valRight)) {
					return valRight.compareTo(valLeft);
				}
				return 0;
			}
		});

		// Entries arrive sorted by date, so each date forms one run. A header is added before the
		// first entry of each run, and null entries are skipped.
		String lastDate = null;
		String section;
		String action;
		int sectionCount = 0;

		final ArrayList<String> sectionTitles = new ArrayList<>();
		for (GetInvoiceListEntry r : entries) {
			if (r == null) {
				continue;
			}
			r.timestamp = AppUtils.parseIsoToMillis(r.getInvoiceDate());

			section = AppUtils.formatDate(r.timestamp);
			// For example, three invoices on two dates give the rows [header, inv, inv, header,
			// inv] with sectionPositions [0, 3].
			if (!Helpers.equal(section, lastDate)) {
				lastDate = section;
				GetInvoiceListEntry newSection = new GetInvoiceListEntry();
				newSection.sectionDate = section;
				action = AppUtils.formatDayMonth(r.timestamp);
				sectionTitles.add(action);
				// Unlike ContactListAdapter, this list holds the row index of each header, not one
				// section index per row.
				sectionPositions.add(this.entries.size());
				this.entries.add(newSection);
			}

			r.time = AppUtils.formatTime(r.timestamp);
			this.entries.add(r);
		}
		// The titles are always replaced, so a list without entries gives an empty array rather
		// than null.
		this.sectionTitles = sectionTitles.toArray(new String[sectionTitles.size()]);
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		GetInvoiceListEntry item = getItem(position);
		if (item != null && Helpers.isNotEmpty(item.sectionDate)) {
			return InvoiceRowType.GROUP.ordinal();
		}

		return InvoiceRowType.USER.ordinal();
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		if (sectionPositions.size() > sectionIndex) {
			return sectionPositions.get(sectionIndex);
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		for (int i = sectionPositions.size() - 1; i >= 0; i--) {
			if (sectionPositions.get(i) <= position) {
				return i;
			}
		}
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sectionTitles;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		GetInvoiceListEntry invoice = getItem(position);
		InvoiceRowHolder invoiceHolder = null;
		SectionHeaderHolder headerHolder = null;

		GetInvoiceListEntry nextInvoice = entries.size() > position + 1 ? entries
				.get(position + 1) : null;

		// The holder is kept as the view's plain tag; the reused view's holder class tells which
		// row kind it was built for.
		if (convertView == null) {
			switch (InvoiceRowType.values()[getItemViewType(position)]) {
				case USER:
					convertView = inflater.inflate(R.layout.adapter_invoicelist_user, null);
					invoiceHolder = new InvoiceRowHolder(convertView);
					convertView.setTag(invoiceHolder);
					break;
				case GROUP:
					convertView = inflater.inflate(R.layout.adapter_calllist_section, null);
					headerHolder = new SectionHeaderHolder(convertView);
					convertView.setTag(headerHolder);
					break;
				default:
					break;
			}
		} else if (convertView.getTag() instanceof SectionHeaderHolder) {
			headerHolder = (SectionHeaderHolder) convertView.getTag();
		} else if (convertView.getTag() instanceof InvoiceRowHolder) {
			invoiceHolder = (InvoiceRowHolder) convertView.getTag();
		}

		if (invoice != null) {
			if (headerHolder != null) {
				if (Helpers.isNotEmpty(invoice.sectionDate)) {
					headerHolder.label.setText(invoice.sectionDate);
				}
			} else if (invoiceHolder != null) {

				// Texts are set only when all four values pass, and cleared otherwise. The number shown is
				// getId, not the external id.
				if (Helpers.isNotEmpty(invoice.getExternalId())
						&& Helpers.isNotEmpty(invoice.time) && Helpers.isNotEmpty(invoice
								.getDescription())
						&& Helpers.isPresent(invoice.getAmountInclVat())) {

					invoiceHolder.typeText.setText(invoice.getDescription());
					invoiceHolder.numberText.setText("" + invoice.getId());
				} else {
					invoiceHolder.typeText.setText("");
					invoiceHolder.numberText.setText("");
				}

				// The divider is removed from layout when the next row is a header.
				if (nextInvoice != null && Helpers.isNotEmpty(nextInvoice.sectionDate)) {
					invoiceHolder.divider.setVisibility(View.GONE);
				} else {
					// normal divider
					invoiceHolder.divider.setVisibility(View.VISIBLE);
				}

				// Only content rows that have an entry get a click handler, and the row position
				// is passed as both position and id.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						itemClickListener.onItemClick(listView, view, position, position);
					}
				});
			}
		}
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return InvoiceRowType.values().length;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == InvoiceRowType.USER.ordinal();
	}

	private enum InvoiceRowType {

		GROUP,
		USER;
	}

	public class SectionHeaderHolder {

		TextView label;

		public SectionHeaderHolder(View topview) {

			label = (TextView) topview.findViewById(R.id.tvGroupName);
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	private class InvoiceRowHolder {

		TextView typeText;
		TextView numberText;
		View divider;

		public InvoiceRowHolder(final View topView) {
			typeText = (TextView) topView.findViewById(R.id.tvType);
			numberText = (TextView) topView.findViewById(R.id.tvNumber);
			divider = topView.findViewById(R.id.vDivider);

			topView.setOnTouchListener(new View.OnTouchListener() {
				// Moves the ripple hotspot to the touch point and returns false so the click still
				// reaches the row's click handler; this requires a RippleDrawable background.
				@Override
				public boolean onTouch(View v, final MotionEvent event) {
					((RippleDrawable) v.getBackground()).setHotspot(event.getX(), event
							.getY());
					return false;

				}
			});
		}
	}
}
