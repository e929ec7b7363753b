/*
 * Loads the recent call and message history of one contact off the UI thread and builds the rows
 * of a contact detail screen from it. doInBackground fills two instance lists, callEntries and
 * contactEntries, which onPostExecute turns into inflated rows in callContainer, while
 * phoneContainer is rebuilt from the contact's phone numbers. The two methods share state only
 * through these lists, and AsyncTask runs onPostExecute after doInBackground, once per instance.
 * Every row forwards clicks to the single clickListener passed in, with tags that tell the rows
 * apart. The end of the work is always signalled to the handler with CONTACT_DETAIL_LOADED.
 */
package com.bravirio.de.gui.tasks;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravirio.de.utils.Helpers;
import com.bravirio.billing.CallHistoryCache;
import com.bravirio.billing.PurchaseHistory;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.database.ContactsRepository;
import com.bravirio.de.model.Contact;
import com.bravirio.de.model.PhoneNumber;
import com.bravirio.de.model.RecordInfo;
import com.bravirio.de.model.Section;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

public class ContactDetailLoadTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Section entries collected from PurchaseHistory for every phone number of the contact and
     * sorted newest first. onPostExecute shows at most three of them.
     */
    private final ArrayList<Section> contactEntries = new ArrayList<>();
    /**
     * Call records from the repository and CallHistoryCache, sorted newest first and cut to at
     * most three in doInBackground.
     */
    private final ArrayList<RecordInfo> callEntries = new ArrayList<>();
    private final Activity activity;
    private final Context context;
    private final Contact contact;
    private final Handler handler;
    private final LinearLayout callContainer;
    private final LinearLayout phoneContainer;
    private final LinearLayout logContainer;
    private final OnClickListener clickListener;
    /**
     * Captured once at construction, so formatDate keeps comparing against the day start of the
     * moment the task was built.
     */
    private final long startTime;
    /**
     * Applied with PorterDuff SRC_IN to the row icons, which replaces their color while keeping
     * their shape.
     */
    private final int tintColor;

    public ContactDetailLoadTask(Activity activity, Contact contact, Handler handler, LinearLayout callContainer, LinearLayout phoneContainer, LinearLayout logContainer, int tintColor, OnClickListener clickListener) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.contact = contact;
        this.handler = handler;
        this.callContainer = callContainer;
        this.phoneContainer = phoneContainer;
        this.tintColor = tintColor;
        this.logContainer = logContainer;
        this.clickListener = clickListener;

        long todayStartMillis = AppUtils.todayStartMillis();
        this.startTime = todayStartMillis;
        Helpers.dpToPx(5.0F, context);
    }

    // Entries from today show only the time, older ones date and time.
    private String formatDate(long timestamp) {
        // The comparison is strict, so a timestamp exactly at the day start gets the date-and-time
        // format.
        if (timestamp > startTime) {
            return AppUtils.formatTime(timestamp);
        }
        int dateFormat = AppUtils.NONE;
        // Day, month and four-digit year followed by 24-hour time, in the default locale.
        DateFormat outputFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        String date = null;
        try {
            // The long is boxed and passed as a Number, which DateFormat formats as epoch
            // milliseconds. A rejected argument leaves date null.
            date = outputFormat.format(timestamp);

        } catch (IllegalArgumentException e) {
        }
        return date;
    }

    @Override
    protected Boolean doInBackground(Void[] params) {
        ContactsRepository repository = new ContactsRepository(context);
        ArrayList<RecordInfo> items = new ArrayList<>();
        try {
            // Failures while reading the repository's call log are swallowed, and items stays
            // empty.
            items.addAll(repository.getCallLogs(contact));
        } catch (Exception e) {
        }
        // Call history is used only while CallHistoryCache is loaded and not syncing. Otherwise
        // callEntries stays empty even if the repository returned records, and only message rows
        // can appear.
        if (CallHistoryCache.getInstance().isLoaded() && !CallHistoryCache.getInstance().isSyncing()) {
            callEntries.addAll(items);
            callEntries.addAll(CallHistoryCache.getInstance().findCallLogs(contact));

            if (Helpers.isNotEmptyList(callEntries)) Collections.sort(callEntries, new CallDateComparator(this));
            // Keep only the three most recent calls.
            if (callEntries.size() > 3) {
                // Removes from the end down to index 3. With 5 entries it removes index 4 and then
                // 3, leaving indices 0 to 2, the three newest.
                for (int i = callEntries.size(); --i >= 3; ) callEntries.remove(i);
            }
        }
        // Entries are looked up by each phone's number field, not by rawNumber.
        for (PhoneNumber phone : contact.phones) {
            contactEntries.addAll(PurchaseHistory.getInstance().getEntries(phone.number));
        }
        // Sorting happens across all phones together, so the rows shown first are the newest for
        // the contact as a whole.
        if (Helpers.isNotEmptyList(contactEntries)) Collections.sort(contactEntries, new SmsDateComparator(this));

        // onPostExecute does not read this return value.
        return false;
    }

    @Override
    protected void onPostExecute(Boolean unused) {
        super.onPostExecute(unused);

        if (callEntries.size() > 0 || contactEntries.size() > 0) {
            logContainer.setVisibility(View.VISIBLE);

            ImageView ioType;
            // Cleared first so that rows from an earlier load on the same container are not kept.
            callContainer.removeAllViews();

            View view;
            int callCount = 0;
            // Message rows may hide the divider of their last row only when no call rows follow
            // them.
            boolean showAdditionalLink = callEntries.size() == 0;

            if (Helpers.isNotEmptyList(contactEntries)) {
                for (Section entry : contactEntries) {
                    if (entry != null) {
                        callCount++;
                        // The last message row is the third one shown or the last one in the list.
                        // With 2 entries and no calls, the second row has callCount 2, which
                        // equals the size, so its divider is hidden.
                        boolean last = showAdditionalLink && (callCount >= 3 || callCount == contactEntries.size());
                        view = activity.getLayoutInflater().inflate(R.layout.row_message_log, null);
                        (view.findViewById(R.id.llTopMessageLog)).setOnClickListener(clickListener);
                        ((TextView) view.findViewById(R.id.tvMessage)).setText(entry.sectionName);
                        TextView tvNumber = view.findViewById(R.id.tvNumber);
                        // The number line is shown only when the contact has several phones, where
                        // it tells which one the entry belongs to.
                        if (contact.phones.size() > 1) {
                            tvNumber.setText(entry.title);
                        } else {
                            tvNumber.setVisibility(View.GONE);
                        }
                        ((TextView) view.findViewById(R.id.tvDate)).setText(formatDate(entry.createdAt));
                        ioType = view.findViewById(R.id.ivIOType);
                        // rowCount values 1 and 2 pick one of two icons. Any other value leaves
                        // ivIOType as the layout defines it.
                        switch (entry.rowCount) {
                            case 1:
                                ioType.setImageResource(2131165721);
                                ioType.setVisibility(View.VISIBLE);
                                break;

                            case 2:
                                ioType.setImageResource(2131165814);
                                ioType.setVisibility(View.VISIBLE);
                                break;
                        }
                        ((ImageView) view.findViewById(R.id.ivMessage)).getDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                        if (last) (view.findViewById(R.id.vDivider)).setVisibility(View.GONE);

                        // The row view's tag holds a PhoneNumber built from the entry's title and
                        // description, for code that reads the tag of a message row.
                        PhoneNumber item = new PhoneNumber();
                        item.rawNumber = entry.title;
                        item.number = entry.description;
                        view.setTag(item);
                        callContainer.addView(view);
                        // Caps the message rows at three, counting only non-null entries.
                        if (callCount >= 3) {
                            break;
                        }
                    }
                }
            }

            if (Helpers.isNotEmptyList(callEntries)) {
                // Call rows follow the message rows in the same container. The counter restarts so
                // that last is judged within callEntries alone.
                callCount = 0;
                for (RecordInfo entry : callEntries) {
                    if (entry != null) {
                        callCount++;
                        boolean last = callCount == callEntries.size();
                        view = activity.getLayoutInflater().inflate(R.layout.row_phone_log, null);
                        (view.findViewById(R.id.llTopCallLog)).setOnClickListener(clickListener);
                        ((TextView) view.findViewById(R.id.tvNumber)).setText(entry.label);
                        ((TextView) view.findViewById(R.id.tvDate)).setText(formatDate(entry.timestamp));
                        ioType = view.findViewById(R.id.ivIOType);
                        switch (entry.count) {
                            case 1:
                                ioType.setImageResource(2131165721);
                                ioType.setVisibility(View.VISIBLE);
                                break;

                            case 2:
                                ioType.setImageResource(2131165814);
                                ioType.setVisibility(View.VISIBLE);
                                break;
                        }
                        ((ImageView) view.findViewById(R.id.ivPhone)).getDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                        if (last) (view.findViewById(R.id.vDivider)).setVisibility(View.GONE);

                        // Call rows are tagged with the label String, while message rows carry a
                        // PhoneNumber, so the tag type differs by row kind.
                        view.setTag(entry.label);
                        callContainer.addView(view);
                    }
                }
            }
        } else {
            logContainer.setVisibility(View.GONE);
        }
        if (Helpers.isNotEmptyList(contact.phones)) {
            // Rebuilt from scratch on every run. A contact without phones leaves phoneContainer as
            // it was.
            phoneContainer.removeAllViews();

            View view;
            int phoneCount = 0;
            Drawable icon;
            for (PhoneNumber dataItem : contact.phones) {
                if (dataItem != null) {
                    phoneCount++;
                    boolean last = phoneCount == contact.phones.size();
                    view = activity.getLayoutInflater().inflate(R.layout.row_phone_number, null);
                    TextView tvType = view.findViewById(R.id.tvType);
                    TextView tvNumber = view.findViewById(R.id.tvNumber);
                    RelativeLayout rlPhone = view.findViewById(R.id.rlPhone);
                    ImageView ivSMS = view.findViewById(R.id.ivSMS);
                    icon = context.getResources().getDrawable(2131165675);
                    icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    ivSMS.setImageDrawable(icon);
                    ImageView ivPhone = view.findViewById(R.id.ivPhone);
                    ivPhone.getDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    ivPhone.setVisibility(View.VISIBLE);
                    // Labels "1", "2" and "3" select the home, mobile and work text. Any other
                    // non-null label shows the other text, and a null label leaves tvType as
                    // inflated.
                    if (dataItem.label != null) {
                        if (dataItem.label.equals("2")) {
                            tvType.setText(context.getString(R.string.options_call_mobile));
                        } else if (dataItem.label.equals("1")) {
                            tvType.setText(context.getString(R.string.options_call_home));
                        } else if (dataItem.label.equals("3")) {
                            tvType.setText(context.getString(R.string.options_call_work));
                        } else {
                            tvType.setText(context.getString(R.string.options_call_other));
                        }
                    }

                    tvNumber.setText(dataItem.rawNumber);
                    if (last) (view.findViewById(R.id.vDivider)).setVisibility(View.GONE);
                    // The row area is tagged with the raw number String and the SMS icon with the
                    // PhoneNumber object. Both use the same clickListener, which can tell them
                    // apart by view or by tag type.
                    rlPhone.setTag(dataItem.rawNumber);
                    rlPhone.setOnClickListener(clickListener);
                    ivSMS.setTag(dataItem);
                    ivSMS.setOnClickListener(clickListener);

                    phoneContainer.addView(view);
                }
            }
        }
        // Sent whether or not any rows were added. The handler is not null-checked here, so it
        // must be non-null.
        handler.sendMessage(handler.obtainMessage(EventCode.CONTACT_DETAIL_LOADED.ordinal()));
    }
}
