/*
 * Lets the user run a speed test with a chosen size, shows the stored download, upload and latency
 * values, and refreshes them when the test reports back. A click on the start button parses the
 * size field, starts a SpeedTestTask on the thread-pool executor with this fragment's handler,
 * then shows a loading dialog. The task's result arrives as a Message on BandwidthHandler, which
 * dismisses the dialog and either shows a failure toast or rereads the stored values through
 * updateLabels. KilobyteInputFilter on the size field lets only an empty field or a whole number
 * from 1 to 2048 be typed. The handler reaches the fragment through a WeakReference and skips
 * messages once it has been collected.
 */
package com.bravirio.de.gui.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.gui.dialogs.LoadingDialog;
import com.bravirio.de.sip.R;
import com.bravirio.de.tasks.SpeedTestTask;
import com.bravirio.de.utils.ActivityUtils;

import java.lang.ref.WeakReference;

public class BandwidthTestFragment extends Fragment
        implements View.OnClickListener 
{
    private static final String TAG = BandwidthTestFragment.class.getSimpleName();

    /**
     * Receives the speed test's result messages; it is handed to each SpeedTestTask so results can
     * reach this fragment's views.
     */
    BandwidthHandler handler = new BandwidthHandler(this);

    private Activity activity;
    private EditText kilobyteInput;
    private Button   startButton;
    private TextView downloadLabel;
    private TextView uploadLabel;
    private TextView latencyLabel;
	
	/**
	 * Shown while a test runs; dismissed by BandwidthHandler on any accepted result message, and
	 * by onDestroy.
	 */
	private LoadingDialog progressDialog;
	


    //~ Methods ------------------------------------------------------------------------------------------------------

    private void updateLabels()
    {
        // A stored value of zero or less counts as no measurement, so 0.0 gives "No measurement
        // exists" while 12.5 gives "Bandwidth Download: 12.5 Mbps". This runs on view creation and
        // again after each successful test.
        double dlResult = AppPreferences.getDownloadSpeed();

        if (dlResult > 0)
        {
            downloadLabel.setText(
                new StringBuilder("Bandwidth Download: ").append(dlResult).append(" Mbps").toString());
        }
        else
        {
            downloadLabel.setText("Bandwidth Download: No measurement exists");
        }

        double ulResult = AppPreferences.getUploadSpeed();

        if (ulResult > 0)
        {
            uploadLabel.setText(
                new StringBuilder("Bandwidth Upload: ").append(ulResult).append(" Mbps").toString());
        }
        else
        {
            uploadLabel.setText("Bandwidth Upload: No measurement exists");
        }

        // Latency is read as an int and shown in milliseconds, with the same zero-or-less rule as
        // the speeds.
        int latResult = AppPreferences.getLatency();

        if (latResult > 0)
        {
            latencyLabel.setText(new StringBuilder("Latency: ").append(latResult).append(" ms").toString());
        }
        else
        {
            latencyLabel.setText("Latency: No measurement exists");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v)
    {

        // A tap on the toolbar title goes back; no test is started.
        if(ActivityUtils.handleToolbarClick(activity, v))
        {
            return;
        }

        switch (v.getId())
        {
		case R.id.btBandwidthTest:

            try
            {
                // The filter still allows an empty field, so parseInt("") can throw here; the
                // catch below then marks the field with an error, and no task or dialog is
                // started.
                SpeedTestTask speedTest = new SpeedTestTask(this.activity, this.handler,
                                              Integer.parseInt(this.kilobyteInput.getText().toString()));

                // Results come back only as messages to this.handler; the dialog is created after
                // the task is queued, and any earlier dialog reference in progressDialog is
                // replaced.
                speedTest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {  });
                this.progressDialog = LoadingDialog.create(activity, "", false,null);
                progressDialog.show();
				
            }
            catch (Exception e)
            {
                e.printStackTrace();
                this.kilobyteInput.setError("Invalid file size, please make sure it is between 1 and 2048");
            }

			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Cached here for use by onClick, the toolbar setup and the handler's toast.
		activity = getActivity();
		activity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
        View rootView = inflater.inflate(R.layout.activity_bandwidth_test, container, false);

        // Passing this as the listener routes toolbar clicks into onClick, where
        // handleToolbarClick gets them first.
        ActivityUtils.setupToolbar(activity, R.string.settings_bandwidth_test, rootView, this);

        /**
         * Input field for entering the file size
         */
        this.kilobyteInput = (EditText)rootView.findViewById(R.id.etKilobyte);
        // Each edit is checked against the text it would produce. Edits that give anything other
        // than a whole number from 1 to 2048 are refused, except clearing the field.
        this.kilobyteInput.setFilters(new InputFilter[] {
            new KilobyteInputFilter(1, 2048),
        });

        this.startButton = (Button)rootView.findViewById(R.id.btBandwidthTest);
        this.startButton.setOnClickListener(this);

        this.downloadLabel = (TextView)rootView.findViewById(R.id.tvBandwidthDownload);
        this.uploadLabel   = (TextView)rootView.findViewById(R.id.tvBandwidthUpload);
        this.latencyLabel  = (TextView)rootView.findViewById(R.id.tvBandwidthLatency);

        // Fills the labels with the stored values as soon as the view exists, before any test
        // runs.
        this.updateLabels();

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		// Dismissing here keeps the dialog from outliving the fragment that opened it.
		if ((progressDialog != null) && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

    /**
     * Inner InputFilter whose filter method checks the would-be field text against the literal
     * range 1 to 2048.
     */
    public class KilobyteInputFilter
    implements InputFilter
    {
		//~ Constructors -------------------------------------------------------------------------------------------------

        public KilobyteInputFilter(int min, int max)
        {
        }

        //~ Methods ------------------------------------------------------------------------------------------------------

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // Incoming text replaces the edited range of the current field text and the result is
            // parsed; an emptied field is kept. Returning null keeps
            // the edit, and returning "" drops it. For example, "20" plus "5" gives 205, which is
            // kept, while "204" plus "9" gives 2049, which is dropped.
            try
            {
                // Deleting the last character of "205" gives "20", which is kept; clearing the
                // field entirely gives "" and is kept by the check below.
                String result = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()).toString();

                if (result.isEmpty())
                {
                    return null;
                }

                // Inserting "0" before "7" gives "07", which parses to 7 and is kept, but typing
                // "0" into an empty field gives 0 and is dropped. "-5" parses but is out of range,
                // and letters or numbers too large for an int throw and are dropped.
                int input = Integer.parseInt(result);

                if (
                    (input >= 1)
                    && (input <= 2048))
                {
                    return null;
                }
            }
            catch (NumberFormatException nfe)
            {
            }

            return "";
        }
    }

    /**
     * Static, so it holds no implicit reference to the fragment; only the weak reference below
     * links them.
     */
    public static class BandwidthHandler
    extends Handler
    {
        WeakReference<BandwidthTestFragment> fragmentRef;
        
        BandwidthHandler(BandwidthTestFragment fragment)
        {
            fragmentRef = new WeakReference<BandwidthTestFragment>(fragment);
        }

        @Override
        public void handleMessage(final Message msg)
        {
            BandwidthTestFragment fragment = fragmentRef.get();
            // The message is ignored when the fragment has been collected or isNonNegative is false for
            // msg.what. EventCode.fromCode is only reached after this check.
            if ((!com.bravirio.de.utils.Helpers.isNonNegative(msg.what)) || (fragment==null))
            {
                return;
            }

            final EventCode evtCd = EventCode.fromCode(msg.what);

            // Runs for every accepted code, including ones the switch does not handle, so any
            // reply ends the loading state.
            if ((fragment.progressDialog != null) && (fragment.progressDialog.isShowing()))
            {
				fragment.progressDialog.dismiss();
            }

            switch (evtCd)
            {
                case BANDWIDTH_TEST_NOK:
                    Toast.makeText(fragment.activity, "Bandwidth Test failed", Toast.LENGTH_LONG).show();

                    break;

                case BANDWIDTH_TEST_OK:
                    // updateLabels rereads AppPreferences, so the labels show whatever values are
                    // stored when this message arrives.
                    fragment.updateLabels();

                    break;

                // Other codes only dismiss the dialog.
                default:
                    break;
            }
        }
    }
}
