/*
 * Binds a contact entry form found under a given root view: name, first and last name, phone and
 * email fields, an expand icon, and two spinners whose adapters map list positions to the
 * PhoneType and EmailType enums. Selecting a spinner item stores the matching enum in phoneType or
 * emailType. Giving a spinner focus hides the keyboard and opens its dropdown. toggleExtraFields
 * shows or hides the first and last name fields while a CountDownTimer slides restLayout by
 * extraOffset pixels, and the animating flag blocks overlapping toggles. Expand icon clicks go to
 * the listener passed in, so the caller decides when to toggle.
 */
package com.bravirio.de.gui.fragments.views;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.widgets.MaterialEditText;

import java.util.ArrayList;

public class ContactFormView implements View.OnFocusChangeListener, AdapterView.OnItemSelectedListener {

    Activity activity;
    public View rootView;
    public MaterialEditText nameField;
    public MaterialEditText firstNameField;
    public MaterialEditText lastNameField;
    public MaterialEditText phoneNumberField;
    public MaterialEditText emailField;
    public ImageView expandIcon;
    public Spinner phoneTypeSpinner;
    public PhoneTypeAdapter phoneTypeAdapter;
    public Spinner emailTypeSpinner;
    public EmailTypeAdapter emailTypeAdapter;
    /**
     * Starts as Home, the item at position 0 of EmailTypeAdapter, so it agrees with the spinner's
     * initial selection even before onItemSelected runs.
     */
    public EmailType emailType = EmailType.Home;
    /**
     * Starts as Mobile, position 0 of PhoneTypeAdapter, for the same reason.
     */
    public PhoneType phoneType = PhoneType.Mobile;

    public RelativeLayout restLayout;
    private View.OnClickListener clickListener;
    /**
     * Vertical distance in pixels that restLayout moves between collapsed (-extraOffset) and
     * expanded (0); toggleExtraFields also derives the animation length from it.
     */
    public int extraOffset = 0;
    /**
     * Set by toggleExtraFields and cleared only in a timer's onFinish; while it is true, further
     * toggles are ignored.
     */
    private boolean animating = false;

    /**
     * Each constant pairs a ContactsContract phone type code, returned by getCode, with the string
     * resource that labels it in the spinner.
     */
    public static enum PhoneType {
        Mobile(Phone.TYPE_MOBILE, R.string.add_contact_phone_type_mobile),
        Work(Phone.TYPE_WORK, R.string.add_contact_phone_type_work),
        Home(Phone.TYPE_HOME, R.string.add_contact_phone_type_home),
        Main(Phone.TYPE_MAIN, R.string.add_contact_phone_type_main),
        Work_Fax(Phone.TYPE_FAX_WORK, R.string.add_contact_phone_type_work_fax),
        Home_Fax(Phone.TYPE_FAX_HOME, R.string.add_contact_phone_type_home_fax),
        Pager(Phone.TYPE_PAGER, R.string.add_contact_phone_type_pager),
        Other(Phone.TYPE_OTHER, R.string.add_contact_phone_type_other);

        private int code;
        private int labelResId;

        private PhoneType(int code, int labelResId) {
            this.code = code;
            this.labelResId = labelResId;
        }

        public int getCode() { return code; }
        public int getLabelResId() { return labelResId; }
    }

    /**
     * Same pairing for email type codes; the labels reuse the phone type strings.
     */
    public static enum EmailType {
        Home(Email.TYPE_HOME, R.string.add_contact_phone_type_home),
        Work(Email.TYPE_WORK, R.string.add_contact_phone_type_work),
        Other(Email.TYPE_OTHER, R.string.add_contact_phone_type_other);

        private int code;
        private int labelResId;

        private EmailType(int code, int labelResId) {
            this.code = code;
            this.labelResId = labelResId;
        }

        public int getCode() { return code; }
        public int getLabelResId() { return labelResId; }
    }

    public ContactFormView(View rootView, View.OnClickListener clickListener, Activity  activity) {
        this.activity = activity;
        this.rootView = rootView;
        this.clickListener = clickListener;

        nameField = this.rootView.findViewById(R.id.etName);
        firstNameField = this.rootView.findViewById(R.id.etNameFirst);
        lastNameField = this.rootView.findViewById(R.id.etNameLast);
        phoneNumberField = this.rootView.findViewById(R.id.etPhoneNumber);
        emailField = this.rootView.findViewById(R.id.etEmail);
        expandIcon = this.rootView.findViewById(R.id.ivNameExpand);
        phoneTypeSpinner = this.rootView.findViewById(R.id.sPhoneNumberType);
        emailTypeSpinner = this.rootView.findViewById(R.id.sEmailType);
        restLayout = rootView.findViewById(R.id.rlRest);

        // Derived by Helpers.dpToPx from 80.0F and truncated to an int; the same value sets both
        // the collapsed offset and the animation length.
        extraOffset = (((int) com.bravirio.de.utils.Helpers.dpToPx(80.0F, this.activity.getApplicationContext())));

        // The form begins collapsed, with restLayout sitting extraOffset pixels higher;
        // toggleExtraFields detects the collapsed state by firstNameField being INVISIBLE.
        restLayout.setTranslationY(-extraOffset);

        // Expand icon clicks go to the caller's listener, not to this class.
        AppUtils.setClickListeners(this.clickListener, expandIcon);
        nameField.addTextWatcher(new FullNameWatcher(this));
        firstNameField.addTextWatcher(new FirstNameWatcher(this));
        lastNameField.addTextWatcher(new LastNameWatcher(this));
        phoneTypeSpinner.setOnFocusChangeListener(this);
        emailTypeSpinner.setOnFocusChangeListener(this);

        phoneTypeAdapter = new PhoneTypeAdapter(this.activity.getApplicationContext());
        emailTypeAdapter = new EmailTypeAdapter(this.activity.getApplicationContext());

        phoneTypeSpinner.setAdapter(phoneTypeAdapter);
        phoneTypeSpinner.setOnItemSelectedListener(this);
        // Focusable in touch mode so a tap gives the spinner focus, which onFocusChange turns into
        // an open dropdown.
        phoneTypeSpinner.setFocusable(true);
        phoneTypeSpinner.setFocusableInTouchMode(true);
        phoneTypeSpinner.setOnFocusChangeListener(this);

        emailTypeSpinner.setAdapter(emailTypeAdapter);
        emailTypeSpinner.setOnItemSelectedListener(this);
        emailTypeSpinner.setFocusable(true);
        emailTypeSpinner.setFocusableInTouchMode(true);
        emailTypeSpinner.setOnFocusChangeListener(this);
    }

    /**
     * Expands when firstNameField is INVISIBLE and collapses otherwise. A call made while a
     * previous slide is still running returns without effect.
     */
    public void toggleExtraFields() {
        if (!animating) {
            animating = true;

            // Both timers run for offset*2 milliseconds and map the remaining time t to a
            // translation of t/2, so the slide moves one pixel every 2 ms; with offset 200 it
            // lasts 400 ms.
            final int offset = extraOffset;
            if (firstNameField.getVisibility() == View.INVISIBLE) {
                // The fields are shown before the slide starts so they are already visible while
                // restLayout moves down.
                firstNameField.setVisibility(View.VISIBLE);
                lastNameField.setVisibility(View.VISIBLE);
                new CountDownTimer(offset*2, 1) {
                    public void onTick(long millisUntilFinished) {
                        // Moves from -offset toward 0: with offset 200, t=400 gives -200 and t=100
                        // gives -50.
                        restLayout.setTranslationY(-millisUntilFinished / 2.0F);
                    }

                    public void onFinish() {
                        // Ticks need not land on t=0, so the final position is set exactly here.
                        restLayout.setTranslationY(0);
                        expandIcon.setImageResource(R.drawable.all_contacts_arrow_up);
                        animating = false;
                    }
                }.start();

            } else {
                new CountDownTimer(offset*2, 1) {
                    public void onTick(long millisUntilFinished) {
                        // Moves from 0 toward -offset: with offset 200, t=400 gives 0 and t=100
                        // gives -150.
                        restLayout.setTranslationY(-offset + millisUntilFinished / 2.0F);
                    }
                    public void onFinish() {
                        restLayout.setTranslationY(-offset);
                        // The fields are hidden only after the slide ends so they stay visible
                        // while restLayout moves back up.
                        firstNameField.setVisibility(View.INVISIBLE);
                        lastNameField.setVisibility(View.INVISIBLE);
                        expandIcon.setImageResource(R.drawable.all_contacts_arrow_down);
                        animating = false;
                    }
                }.start();
            }
        }
    }

    /**
     * Reacts only to gaining focus. For either spinner it hides the keyboard from the view that
     * currently has focus, then opens the dropdown with performClick. Both steps are skipped when
     * the activity is null or paused. The activity must be a BaseActivity, or the cast throws.
     */
    @Override
    public void onFocusChange(View view, boolean gotFocus) {

        if (gotFocus) {
            switch (view.getId()) {
                case R.id.sPhoneNumberType:
                    if (activity != null && !((BaseActivity)activity).isPaused() && activity.getCurrentFocus() != null) {
                        AppUtils.hideKeyboard(activity.getApplicationContext(), activity.getCurrentFocus());
                    }
                    if (activity != null && !((BaseActivity)activity).isPaused())
                        phoneTypeSpinner.performClick();
                    break;
                case R.id.sEmailType:
                    if (activity != null && !((BaseActivity)activity).isPaused() && activity.getCurrentFocus() != null) {
                        AppUtils.hideKeyboard(activity.getApplicationContext(), activity.getCurrentFocus());
                    }
                    if (activity != null && !((BaseActivity)activity).isPaused())
                        emailTypeSpinner.performClick();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Looks up the enum at position i in the adapter's own list, so the stored value follows the
     * adapter order; events from any other view are ignored.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        switch (adapterView.getId()) {
            case R.id.sPhoneNumberType:
                phoneType = phoneTypeAdapter.getTypeAt(i);
                break;
            case R.id.sEmailType:
                emailType = emailTypeAdapter.getTypeAt(i);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Lists all eight PhoneType constants in declaration order. That order defines the spinner
     * positions, so reordering it changes which type each position selects and which type appears
     * first.
     */
    private class PhoneTypeAdapter extends BaseAdapter implements SpinnerAdapter {
        private Context context;
        private final ArrayList<PhoneType> types = new ArrayList<PhoneType>();


        public PhoneTypeAdapter(Context context) {

            this.context = context;
            types.add(PhoneType.Mobile);
            types.add(PhoneType.Work);
            types.add(PhoneType.Home);
            types.add(PhoneType.Main);
            types.add(PhoneType.Work_Fax);
            types.add(PhoneType.Home_Fax);
            types.add(PhoneType.Pager);
            types.add(PhoneType.Other);
        }

        public PhoneType getTypeAt(int position) {
            return types.get(position);
        }

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            PhoneType type = (PhoneType) types.get(position);

            DropDownItemHolder holder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.adapter_country_spinner_overlay, null);
                holder = new DropDownItemHolder(convertView);
            }
            else {
                holder = (DropDownItemHolder) convertView.getTag();
            }
            if (type != null) {
                holder.label.setText(type.getLabelResId());
            }
            convertView.setTag(holder);
            return convertView;
        }

        @Override
        public Object getItem(int position) {
            return (PhoneType) types.get(position);
        }

        /**
         * Position doubles as the id, which is why hasStableIds reports false.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhoneType type = (PhoneType) types.get(position);
            SelectedItemHolder holder;

            if (convertView == null) {
                convertView = View.inflate(context, R.layout.adapter_country_spinner, null);
                holder = new SelectedItemHolder(convertView);
            } else {
                holder = (SelectedItemHolder) convertView.getTag();
            }

            if (type == null) {
                holder.label.setText(R.string.add_contact_phone_type_mobile);
            } else {
                holder.label.setText(type.getLabelResId());
            }

            convertView.setTag(holder);
            return convertView;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean isEnabled(int arg0) {
            return true;
        }

        /**
         * Caches the label TextView so recycled views skip findViewById.
         */
        class SelectedItemHolder {

            public TextView label;

            public SelectedItemHolder(View view) {
                label = (TextView) view.findViewById(R.id.tvSpinner);
            }

        }

        /**
         * Caches both option TextViews, though this adapter writes only label.
         */
        class DropDownItemHolder {

            public TextView label;
            public TextView countryCode;

            public DropDownItemHolder(View view) {
                label = (TextView) view.findViewById(R.id.tvSpinnerOptions);
                countryCode = (TextView) view.findViewById(R.id.tvSpinnerOptionsCountryCode);
            }
        }
    }

    /**
     * Same design as PhoneTypeAdapter with the three EmailType constants Home, Work and Other;
     * position 0 is Home, which matches the emailType default.
     */
    private class EmailTypeAdapter extends BaseAdapter implements SpinnerAdapter {
        private Context context;
        private final ArrayList<EmailType> types = new ArrayList<EmailType>();


        public EmailTypeAdapter(Context context) {

            this.context = context;
            types.add(EmailType.Home);
            types.add(EmailType.Work);
            types.add(EmailType.Other);
        }

        public EmailType getTypeAt(int position) {
            return types.get(position);
        }

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            EmailType type = (EmailType) types.get(position);

            DropDownItemHolder holder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.adapter_country_spinner_overlay, null);
                holder = new DropDownItemHolder(convertView);
            }
            else {
                holder = (DropDownItemHolder) convertView.getTag();
            }
            if (type != null) {
                holder.label.setText(type.getLabelResId());
            }
            convertView.setTag(holder);
            return convertView;
        }

        @Override
        public Object getItem(int position) {
            return (EmailType) types.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EmailType type = (EmailType) types.get(position);
            SelectedItemHolder holder;

            if (convertView == null) {
                convertView = View.inflate(context, R.layout.adapter_country_spinner, null);
                holder = new SelectedItemHolder(convertView);
            } else {
                holder = (SelectedItemHolder) convertView.getTag();
            }

            if (type == null) {
                holder.label.setText(R.string.add_contact_phone_type_home);
            } else {
                holder.label.setText(type.getLabelResId());
            }

            convertView.setTag(holder);
            return convertView;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public boolean isEnabled(int arg0) {
            return true;
        }

        class SelectedItemHolder {

            public TextView label;

            public SelectedItemHolder(View view) {
                label = (TextView) view.findViewById(R.id.tvSpinner);
            }

        }

        class DropDownItemHolder {

            public TextView label;
            public TextView countryCode;

            public DropDownItemHolder(View view) {
                label = (TextView) view.findViewById(R.id.tvSpinnerOptions);
                countryCode = (TextView) view.findViewById(R.id.tvSpinnerOptionsCountryCode);
            }
        }
    }
}
