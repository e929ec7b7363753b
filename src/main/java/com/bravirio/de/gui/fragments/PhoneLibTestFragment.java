/*
 * Test screen for phone numbers: the user picks a country in a spinner, types a number and taps
 * OK, and libphonenumber results (validity, type, several formats) fill a result panel. onCreate
 * starts SpinnerUpdateTask, which sends the country list back through TestResultHandler. The
 * handler fills the adapter, attaches it to the spinner, and only then registers the fragment as
 * item listener, and spinner selections are what set selectedCountryCode. onClick does nothing
 * until both a number and a country are present, and any edit to the number hides the panel again.
 */
package com.bravirio.de.gui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravirio.de.utils.Helpers;
import androidx.fragment.app.Fragment;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.gui.fragments.adapters.ItemListAdapter;
import com.bravirio.de.gui.tasks.SpinnerUpdateTask;
import com.bravirio.de.model.Country;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.PhoneNumberUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class PhoneLibTestFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, TextWatcher
{
    private static final String TAG = PhoneLibTestFragment.class.getSimpleName();

    /**
     * Application context, set in onCreate and used for the adapter, the background task and the
     * handler.
     */
    private Context            context;
    private Activity           activity;

    private Spinner            countrySpinner;
    private ItemListAdapter    countryAdapter;
    /**
     * Null until a spinner item with a non-empty isoCode is selected; it is never reset, and it is
     * the default region for parsing numbers typed without a leading '+'.
     */
    private String             selectedCountryCode;
    private EditText           numberInput;
    private Button             okButton;
    private LinearLayout       resultLayout;
    private TextView           validResultView;
    private TextView           registrationResultView;
    private TextView           callResultView;
    private TextView           smsResultView;
    private TextView           localResultView;
    private TextView           mobileDialingView;
    private TextView           e164View;
    private TextView           internationalView;
    private TextView           nationalView;
    private TextView           countryCodeView;
    private TextView           numberTypeView;
    private TextView           countryView;

    /**
     * Created during field initialisation, so it exists before onCreate hands it to the task. A
     * Handler built without a Looper binds to the constructing thread's looper, and handleMessage
     * runs on that thread.
     */
    protected TestResultHandler resultHandler = new TestResultHandler(this);

    @Override
    public void afterTextChanged(Editable s)
    {
        // Hides results after any edit, so a visible panel always belongs to the current text.
        // Changing the spinner does not hide it.
        resultLayout.setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onClick(View v)
    {
        // A tap on the toolbar title goes back before any parsing.
        if(ActivityUtils.handleToolbarClick(activity, v))
        {
            return;
        }
        switch(v.getId())
        {
            // The only id that is handled. Any other view falls through to the default branch and
            // does nothing.
            case R.id.btNumberOK:

                boolean isNumberValid = true;
                boolean isCountryValid = true;

                String number = numberInput.getText().toString();
                // An empty number or a missing country shows no error. The tap is simply ignored.
                if(Helpers.isEmpty(number))
                {
                    isNumberValid = false;
                }
                if(Helpers.isEmpty(selectedCountryCode))
                {
                    isCountryValid = false;
                }
                if(isNumberValid && isCountryValid)
                {
                	String country = selectedCountryCode;

                	String e164Format = "";
                	String intlFormat = "";
                	String natlFormat = "";
                	String mobilFormat = "";
                	int countryCode = 0;
                	String numberType = "";
                	String country_ = "";

                	PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                	PhoneNumber pn;

                	try
                	{
                		//Parse the number
                		pn = phoneUtil.parse(number, country);

                		// Stays false unless the character check passes and validation succeeds,
                		// so an exception in this block shows "NO".
                		boolean isValid = false;
                		try
                		{
                			// only numbers made of digits and dialing characters are checked
                			if(Helpers.isNotEmpty(number) && !Pattern.compile("[^0-9\\+  ,\\/\\(\\)\\-\\*\\#]").matcher(number).find())
                			{
                				PhoneNumberUtil validationUtil = PhoneNumberUtil.getInstance();
                				try
                				{
                					PhoneNumber validationNumber = validationUtil.parse(number, country);
                					// Validity is judged for the region the number itself resolves
                					// to, not for the selected one. With DE selected, "+33 1 23 45
                					// 67 89" is checked as a French number.
                					isValid = validationUtil.isValidNumberForRegion(validationNumber, validationUtil.getRegionCodeForNumber(validationNumber));
                				}
                				catch(NumberParseException e)
                				{
                					e.printStackTrace();
                					isValid = false;
                				}
                			}
                		}
                		catch (Exception e) {}
                		// These helpers receive the raw input and the selected region rather than
                		// the parsed pn.
                		boolean isMobile = PhoneNumberUtils.isMobileNumber(number, country);
                		boolean isLocalNumber = PhoneNumberUtils.isValidNumberInRegion(number, country);
                		boolean isOutbound = PhoneNumberUtils.isAcceptableNumberInRegion(number, country);
                		boolean canCall = PhoneNumberUtils.isNumberInRegion(number, country);

                		e164Format = phoneUtil.format(pn, PhoneNumberUtil.PhoneNumberFormat.E164);
                		intlFormat = phoneUtil.format(pn, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                		natlFormat = phoneUtil.format(pn, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                		// Formats the number as dialed from a mobile in the selected region,
                		// keeping formatting characters. libphonenumber returns an empty string
                		// when the number cannot be dialed from there.
                		mobilFormat = phoneUtil.formatNumberForMobileDialing(pn, country, true);
                		// The numeric calling code. For example, "+49 30 123456" yields 49, and
                		// the region on the next lines resolves to "DE".
                		countryCode = pn.getCountryCode();
                		// Name of the libphonenumber type enum, such as MOBILE, FIXED_LINE or
                		// UNKNOWN.
                		numberType = phoneUtil.getNumberType(pn).name();
                		country_ = phoneUtil.getRegionCodeForNumber(pn);

                		// Shown only after every parse and format call above has succeeded. The
                		// texts below are then all set in this same pass.
                		resultLayout.setVisibility(View.VISIBLE);

                		// Rows and values are paired as follows: registration shows isMobile, call
                		// shows canCall, SMS shows isOutbound and local shows isLocalNumber.
                		validResultView.setText((isValid) ? "YES" : "NO");
                		registrationResultView.setText((isMobile) ? "YES" : "NO");
                		callResultView.setText((canCall) ? "YES" : "NO");
                		smsResultView.setText((isOutbound) ? "YES" : "NO");
                		localResultView.setText((!isLocalNumber) ? "NO" : "YES");
                		e164View.setText(e164Format);
                		internationalView.setText(intlFormat);
                		nationalView.setText(natlFormat);
                		mobileDialingView.setText(mobilFormat);
                		// Converted to a String because setText(int) would treat the number as a
                		// resource id.
                		countryCodeView.setText(""+countryCode);
                		numberTypeView.setText(numberType);
                		countryView.setText(country_);
                	}
                	catch(NumberParseException e)
                	{
                		// number could not be parsed, no result is shown
                	}
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        context = activity.getApplicationContext();

        // Starts empty. TestResultHandler fills it once the task delivers the countries.
        countryAdapter = new ItemListAdapter(context, new ArrayList<Country>());

        // load the countries in the background
        SpinnerUpdateTask task = new SpinnerUpdateTask(context, resultHandler);
        // Runs on the thread pool rather than the default serial executor, so the country load
        // does not wait behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.activity_phonelib_test, container, false);

        ActivityUtils.setupToolbar(activity, R.string.settings_phonelib_test, rootView, this);

        countrySpinner = (Spinner) rootView.findViewById(R.id.spinnerCountry);

        numberInput = (EditText) rootView.findViewById(R.id.etNumber);
        // Each edit then reaches afterTextChanged, which hides the previous result.
        numberInput.addTextChangedListener(this);

        okButton = (Button) rootView.findViewById(R.id.btNumberOK);
        okButton.setOnClickListener(this);

        resultLayout = (LinearLayout) rootView.findViewById(R.id.llTestResult);
        validResultView = (TextView) rootView.findViewById(R.id.tvTestValid);
        registrationResultView = (TextView) rootView.findViewById(R.id.tvTestRegistration);
        callResultView = (TextView) rootView.findViewById(R.id.tvTestCall);
        smsResultView = (TextView) rootView.findViewById(R.id.tvTestSMS);
        localResultView = (TextView) rootView.findViewById(R.id.tvTestLocal);
        mobileDialingView = (TextView) rootView.findViewById(R.id.tvNumberForMobileDialing);
        e164View = (TextView) rootView.findViewById(R.id.tvE164);
        internationalView = (TextView) rootView.findViewById(R.id.tvInternational);
        nationalView = (TextView) rootView.findViewById(R.id.tvNational);
        countryCodeView = (TextView) rootView.findViewById(R.id.tvCountryCode);
        numberTypeView = (TextView) rootView.findViewById(R.id.tvNumberType);
        countryView = (TextView) rootView.findViewById(R.id.tvCountry);

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Positions refer to the list that the handler passed to setItems.
        Country country = countryAdapter.getItem(position);

        if(country != null)
        {
            // A row with an empty isoCode leaves the previous selection in place.
            if(Helpers.isNotEmpty(country.isoCode))
            {
                selectedCountryCode = country.isoCode;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    @Override
    public void onTextChanged(CharSequence cs, int start, int before, int count)
    {

    }

    //
    // INNER CLASS
    //

    protected static class TestResultHandler extends Handler
    {
        /**
         * Weak, so a message still queued after the fragment is gone does not keep it alive. get()
         * then returns null and the message is dropped.
         */
        protected WeakReference<PhoneLibTestFragment> fragmentRef;

        protected TestResultHandler(PhoneLibTestFragment fragment)
        {
            this.fragmentRef = new WeakReference<PhoneLibTestFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            PhoneLibTestFragment fragment = fragmentRef.get();
            // Negative message ids are ignored, as are messages that arrive after the fragment has
            // been collected.
            if(Helpers.isNonNegative(msg.what) && fragment != null)
            {
                Context context = fragment.context;
                Activity activity = fragment.activity;
                // Message ids are mapped back to EventCode. Only SPINNER_UPDATE has an
                // effect.
                EventCode code = EventCode.fromCode(msg.what);

                String message = "HANDLER MESSAGE RECEIVED: " + code;

                switch(code)
                {
                    case SPINNER_UPDATE:
                        // add countries
                        @SuppressWarnings("unchecked")
                        ArrayList<Country> countries = (ArrayList<Country>) msg.obj;
                        // An empty or null list leaves the spinner without an adapter, so no
                        // country can be chosen and OK never produces a result.
                        if(Helpers.isNotEmptyList(countries))
                        {
                            // Items are set before the adapter is attached, and the listener is
                            // registered last. Selections, including the spinner's initial one,
                            // then fill selectedCountryCode from the new items.
                            fragment.countryAdapter.setItems(countries);
                            fragment.countrySpinner.setAdapter(fragment.countryAdapter);
                            fragment.countrySpinner.setOnItemSelectedListener(fragment);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
