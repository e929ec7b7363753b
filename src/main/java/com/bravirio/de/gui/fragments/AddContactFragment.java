package com.bravirio.de.gui.fragments;

import android.Manifest;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.events.FinishRequest;
import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.fragments.views.ContactFormView;
import com.bravirio.de.gui.tasks.AddContactTask;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.PermissionUtils;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;

/**
 * Form for a new contact. It rejects an empty name or number, saves in a background task, and
 * reacts to the result through the handler.
 */
public class AddContactFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = AddContactFragment.class.getName();
    public Button changeButton;
    /**
     * Read when saveContact starts the task. It must be set before the save button is tapped to
     * take effect.
     */
    public boolean forceSave = false;
    private BaseActivity activity;
    private Context context;
    private View rootView;
    private ContactFormView presenter;
    /**
     * The handler holds the fragment only weakly, so a result arriving late does not keep a
     * destroyed fragment alive.
     */
    AddContactHandler handler = new AddContactHandler(this);

    /**
     * Both fields are checked before anything is saved. If isBlank holds for either field, a toast is
     * shown, the activity is finished and false is returned without starting a task. True only
     * means the task was started; the outcome arrives later through the handler.
     */
    public boolean saveContact() {

        boolean isSaveAllowed = true;

        if (com.bravirio.de.utils.Helpers.isBlank(presenter.nameField.getText())) {
            isSaveAllowed = false;
        }

        // Save is forbidden if phone number is not valid
        if (com.bravirio.de.utils.Helpers.isBlank(presenter.phoneNumberField.getText())) {
            isSaveAllowed = false;
        }

        if (!isSaveAllowed) {
            Toast.makeText(context, R.string.add_contact_save_contact_nok, Toast.LENGTH_LONG).show();
            activity.finish();
            return false;
        }

        // Add new contact to contact list...
        // ...in background task
        new AddContactTask(context, handler, presenter, null, forceSave).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Created here, not in onCreate, because the presenter needs rootView from onCreateView.
        presenter = new ContactFormView(rootView, this, activity);

        changeButton = (Button) rootView.findViewById(R.id.btChange);
        changeButton.setOnClickListener(this);

        if (getArguments() != null) {
            // The number is prefilled only when Helpers.isNotEmpty accepts the value passed in the arguments.
            if (com.bravirio.de.utils.Helpers.isNotEmpty(getArguments().getString(IntentExtra.ADD_CONTACT_PHONE_NUMBER.toString()))) {
                presenter.phoneNumberField.setText(getArguments().getString(IntentExtra.ADD_CONTACT_PHONE_NUMBER.toString()));
            }
        }

        // Permission request is made with the hosting activity
        PermissionUtils.requestPermissions(activity, null, new String[] {Manifest.permission.WRITE_CONTACTS} ,
                R.string.permission_add_contact_text, 2, true, true);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btChange:
                saveContact();
                break;

            case R.id.ivNameExpand:
                presenter.toggleExtraFields();
                break;

            case R.id.actionBarTitle:
                activity.finish();
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        activity = (BaseActivity) getActivity();
        // Toasts and the save task get the application context, not the activity.
        context = activity.getApplicationContext();



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_add_contact, container, false);

        String title = context.getResources().getString(R.string.ab_add_contact);
        ActivityUtils.setupToolbar(activity, title, rootView, this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    static class AddContactHandler extends Handler {

        WeakReference<AddContactFragment> fragmentRef;

        AddContactHandler(AddContactFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            AddContactFragment fragment = fragmentRef.get();

            // Messages that fail isNonNegative are dropped, as are messages arriving after the fragment has
            // been collected.
            if (!com.bravirio.de.utils.Helpers.isNonNegative(inputMessage.what) || (fragment == null)) {
                return;
            }

            EventCode code = EventCode.fromCode(inputMessage.what);
            String logMessage = "HANDLER MESSAGE RECEIVED: " + code;

            switch (code) {

                // If new contact has been added ...
                case ADD_CONTACT_OK:
                    // ... show toast
                    Toast.makeText(fragment.context, R.string.add_contact_added_successfully, Toast.LENGTH_SHORT).show();
                    // Notify reload client
                    EventBus.getDefault().post(new FinishRequest(FinishRequest.FinishRequestKind.FINISH));
                    // ... and exit
                    fragment.activity.finish();
                    break;

                // If new contact has been added, but permission is missing to display it on screen
                case ADD_CONTACT_OK_NOT_DISPLAYED:
                    // ... show toast
                    Toast.makeText(fragment.context, R.string.add_contact_added_successfully_not_displayed, Toast.LENGTH_LONG).show();
                    // ... and exit
                    fragment.activity.finish();
                    break;

                // If new contact has not been added ...
                case ADD_CONTACT_NOK:
                    // ... show toast
                    Toast.makeText(fragment.context, R.string.add_contact_added_error, Toast.LENGTH_LONG).show();
                    // On failure the form stays open, so the user can correct it and save again.
                    break;

                default:
                    break;
            }
        }


    }

}
