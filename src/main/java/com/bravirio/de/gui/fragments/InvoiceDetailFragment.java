/*
 * Renders one invoice from the fragment arguments into a detail layout. onCreate captures the host
 * activity and its application context, and onCreateView then uses the activity for the toolbar.
 * onCreateView looks up each label and row, fills them from the entry and hides rows whose
 * optional values are missing. When the fragment has no arguments at all, the host activity is
 * finished instead. The other lifecycle overrides only call through to the superclass.
 */
package com.bravirio.de.gui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravirio.de.core.CurrencyFormatter;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.json.entities.GetInvoiceListEntry;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import static com.bravirio.de.utils.Helpers.isNotEmpty;

/**
 * Shows one invoice entry passed in the arguments. Each optional field hides its whole row when isNotEmpty
 * rejects the value, so missing fields leave no empty label.
 */
public class InvoiceDetailFragment extends Fragment {
	private Context appContext;

	private Activity activity;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = getActivity();
		// onCreateView relies on activity being set here, since onCreate runs before it.
		appContext = activity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_invoicelist_detail, container, false);
		ActivityUtils.setupToolbar(activity, R.string.invoice_detail, view, null);

		if (getArguments() != null) {
			// getSerializable returns null when the key is absent, and a value of another type
			// would fail the cast.
			GetInvoiceListEntry item = (GetInvoiceListEntry) getArguments().getSerializable(IntentExtra.INVOICE_DETAIL.toString());

			final ScrollView svTop = (ScrollView) view.findViewById(R.id.svTop);

			final LinearLayout llInvoiceNumber = (LinearLayout) view
					.findViewById(R.id.llInvoiceNumber);
			final TextView tvInvoiceNumber = (TextView) view
					.findViewById(R.id.tvInvoiceNumber);

			final LinearLayout llTransactionId = (LinearLayout) view
					.findViewById(R.id.llTransactionId);
			final TextView tvTransactionId = (TextView) view
					.findViewById(R.id.tvTransactionId);

			final LinearLayout llInvoiceDate = (LinearLayout) view
					.findViewById(R.id.llInvoiceDate);
			final TextView tvInvoiceDate = (TextView) view
					.findViewById(R.id.tvInvoiceDate);

			final LinearLayout llDescription = (LinearLayout) view
					.findViewById(R.id.llDescription);
			final TextView tvDescription = (TextView) view
					.findViewById(R.id.tvDescription);

			final LinearLayout llAmount = (LinearLayout) view
					.findViewById(R.id.llAmount);
			final TextView tvAmount = (TextView) view
					.findViewById(R.id.tvAmount);

			final LinearLayout llTax = (LinearLayout) view
					.findViewById(R.id.llTax);
			final TextView tvTax = (TextView) view
					.findViewById(R.id.tvTax);

			final LinearLayout llTotal = (LinearLayout) view
					.findViewById(R.id.llTotal);
			final TextView tvTotal = (TextView) view
					.findViewById(R.id.tvTotal);

			final LinearLayout statusRow = (LinearLayout) view
					.findViewById(R.id.llStatus);
			final TextView statusField = (TextView) view
					.findViewById(R.id.tvStatus);

			final LinearLayout llColumn1 = (LinearLayout) view
					.findViewById(R.id.llColumn1);
			final TextView tvColumn1 = (TextView) view
					.findViewById(R.id.tvColumn1);

			final LinearLayout llColumn2 = (LinearLayout) view
					.findViewById(R.id.llColumn2);
			final TextView tvColumn2 = (TextView) view
					.findViewById(R.id.tvColumn2);

			final LinearLayout llColumn3 = (LinearLayout) view
					.findViewById(R.id.llColumn3);
			final TextView tvColumn3 = (TextView) view
					.findViewById(R.id.tvColumn3);

			final LinearLayout llColumn4 = (LinearLayout) view
					.findViewById(R.id.llColumn4);
			final TextView tvColumn4 = (TextView) view
					.findViewById(R.id.tvColumn4);

			final LinearLayout llColumn5 = (LinearLayout) view
					.findViewById(R.id.llColumn5);
			final TextView tvColumn5 = (TextView) view
					.findViewById(R.id.tvColumn5);

			final LinearLayout llSource = (LinearLayout) view
					.findViewById(R.id.llSource);
			final TextView tvSource = (TextView) view
					.findViewById(R.id.tvSource);

			final LinearLayout llCurrency = (LinearLayout) view
					.findViewById(R.id.llCurrency);
			final TextView tvCurrency = (TextView) view
					.findViewById(R.id.tvCurrency);

			final LinearLayout llWebsite = (LinearLayout) view
					.findViewById(R.id.llWebsite);
			final TextView tvWebsite = (TextView) view
					.findViewById(R.id.tvWebsite);

			final LinearLayout llBonusCredit = (LinearLayout) view
					.findViewById(R.id.llBonusCredit);
			final TextView tvBonusCredit = (TextView) view
					.findViewById(R.id.tvBonusCredit);

			// If arguments exist but hold no entry under the key, nothing is filled and each row
			// keeps the text and visibility it was inflated with.
			if (item != null) {
				// The invoice number and transaction id are converted to text and their rows are
				// never hidden.
				tvInvoiceNumber.setText(new StringBuilder("").append(item.getId()).toString());

				tvTransactionId.setText(""+item.getTransactionId());

				long timestamp = item.timestamp;
				// A negative timestamp hides the date row, while zero still formats as the epoch
				// start.
				if (timestamp >= 0) {
					String date = null;
					try {
						// The pattern is day.month.year with 24-hour time, in the default locale
						// and time zone, so the shown time depends on device settings.
						DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
						try {
							// If formatting throws, date stays null, and that null is what isNotEmpty
							// receives.
							date = df.format(Long.valueOf(timestamp));
						} catch (IllegalArgumentException iaex) {

						}
						if(isNotEmpty(date))	{
							tvInvoiceDate.setText(date);
						} else {
							llInvoiceDate.setVisibility(View.GONE);
						}
					} catch (NumberFormatException nfex) {
						// A NumberFormatException anywhere in the block also hides the date row,
						// matching the negative-timestamp case.
						llInvoiceDate.setVisibility(View.GONE);
					}
				} else {
					llInvoiceDate.setVisibility(View.GONE);
				}

				String text = item.getDescription();
				if(isNotEmpty(text))	{
					tvDescription.setText(text);
				} else {
					llDescription.setVisibility(View.GONE);
				}

				// The three amounts are cast to float and formatted in the entry's currency, and
				// their rows are never hidden, even when the currency is empty.
				tvAmount.setText(CurrencyFormatter.formatCurrency((float) item
						.getAmountExclVat(), item.getCurrency()));

				tvTax.setText(CurrencyFormatter.formatCurrency((float) item.getAmountVat(), item.getCurrency()));

				tvTotal.setText(CurrencyFormatter.formatCurrency((float) item
						.getAmountInclVat(), item.getCurrency()));

				// The bonus row is made visible explicitly, so whether it shows depends only on isNotEmpty
				// and not on the layout default.
				text = CurrencyFormatter.formatCurrency((float) item.getExtraCredit(), item.getCurrency());
				if(isNotEmpty(text))	{
					llBonusCredit.setVisibility(View.VISIBLE);
					tvBonusCredit.setText(text);
				} else {
					llBonusCredit.setVisibility(View.GONE);
				}

				// A missing state hides the status row.
				text = item.getState();
				if(isNotEmpty(text))	{
					statusField.setText(text);
				} else {
					statusRow.setVisibility(View.GONE);
				}

				text = item.getLine1();
				if(isNotEmpty(text))	{
					tvColumn1.setText(text);
				} else {
					llColumn1.setVisibility(View.GONE);
				}

				text = item.getLine2();
				if(isNotEmpty(text))	{
					tvColumn2.setText(text);
				} else {
					llColumn2.setVisibility(View.GONE);
				}

				text = item.getLine3();
				if(isNotEmpty(text))	{
					tvColumn3.setText(text);
				} else {
					llColumn3.setVisibility(View.GONE);
				}

				text = item.getLine4();
				if(isNotEmpty(text))	{
					tvColumn4.setText(text);
				} else {
					llColumn4.setVisibility(View.GONE);
				}

				text = item.getLine5();
				if(isNotEmpty(text))	{
					tvColumn5.setText(text);
				} else {
					llColumn5.setVisibility(View.GONE);
				}

				text = item.getPaymentSource();
				if(isNotEmpty(text))	{
					tvSource.setText(text);
				} else {
					llSource.setVisibility(View.GONE);
				}
				// Currency also gets its own row, separate from its use in formatting the amounts
				// above.
				text = item.getCurrency();
				if(isNotEmpty(text))	{
					tvCurrency.setText(text);
				} else {
					llCurrency.setVisibility(View.GONE);
				}
				text = item.getWebsite();
				if(isNotEmpty(text))	{
					tvWebsite.setText(text);
				} else {
					llWebsite.setVisibility(View.GONE);
				}

				text = item.getLine1();
				text = item.getLine2();
				text = item.getLine3();
				text = item.getLine4();
				text = item.getLine5();
				}
		} else {
			// Without arguments the host activity is closed, but the inflated view is still
			// returned below.
			activity.finish();
		}

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume() {
		super.onResume();

	}

}
