/*
 * Shows one conversation, stored in PurchaseHistory under the contact's formatted number. The
 * contact is set from the fragment arguments or, on send, from the typed recipient. onEvent
 * reloads the list, and it is called both by EventBus and directly after a delete or when the view
 * is built. A main-looper Handler receives results from the dialogs and tasks, and after every
 * message it checks the send button again. The fragment stays registered on the bus from onCreate
 * to onDestroy.
 */
package com.bravirio.de.gui.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravirio.billing.ContactRegistry;
import com.bravirio.billing.PurchaseHistory;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.errors.ApiException;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.events.FinishNotice;
import com.bravirio.de.gui.dialogs.DeleteElementsDialog;
import com.bravirio.de.gui.dialogs.SmsErrorDialog;
import com.bravirio.de.gui.dialogs.SmsTooLongDialog;
import com.bravirio.de.gui.dialogs.WrongSmsNumberDialog;
import com.bravirio.de.gui.tasks.DeleteSmsListEntriesTask;
import com.bravirio.de.gui.tasks.SaveSmsTask;
import com.bravirio.de.model.Section;
import com.bravirio.de.utils.PhoneNumberUtils;
import com.bravirio.de.utils.SmsSegmentCounter;
import com.bravirio.de.api.request.SendSmsRequest;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.gui.fragments.adapters.ContactsAdapter;
import com.bravirio.de.gui.fragments.adapters.MessageDetailAdapter;
import com.bravirio.de.model.Contact;
import com.bravirio.de.model.PhoneNumber;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * One conversation: the messages with a number and a field to send a new SMS to it. Sending
 * slides the controls (AnimatedCountDownTimer), which then starts VerifyNumberTask. MessageDetail's
 * Delete item opens the action mode, whose selected messages are deleted after DeleteElementsDialog.
 */
public class MessageDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * The application context, taken in onCreate; the save and delete tasks and the send request
     * get this rather than the activity.
     */
    Context appContext;
    ListView messageList;
    public MessageDetailAdapter messageAdapter;
    ContactsAdapter contactsAdapter;
    EditText chatText, toContacts;
    ListView contactsList;
    View footerView, controlContainer;
    TextView footerText;
    Button sendButton;
    int footerMinHeight;
    LinearLayout actionModeLayout;
    TextView actionModeCount;
    /**
     * The recipient: null until one is given. Its rawNumber is shown in the footer, and its number
     * keys the conversation and is the SMS recipient.
     */
    PhoneNumber contact;
    Contact selectedContactInfo;

    /**
     * What VerifyNumberTask posts: 51 SEND_SMS_OK keeps the sent SMS (SaveSmsTask), which then
     * shows in this conversation and the message list; 50 SEND_SMS_NOK shows the error with its
     * code, unless the common handling took it (locked account, ended session). 92
     * DIALOG_DELETE_ELEMENTS_OK deletes the selected messages (DeleteSmsListEntriesTask), whose 147
     * SMS_LIST_ENTRIES_DELETE_OK shows the conversation without them.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == EventCode.SEND_SMS_OK.ordinal()) {
                SendSmsRequest sent = (SendSmsRequest) msg.obj;
                // The sent SMS is kept as a Section. The title is the number as typed, the
                // description is the formatted number, sectionName is the text, and createdAt is
                // the current time.
                Section sms = new Section();
                sms.title = sent.meta.rawNumber;
                sms.description = sent.meta.number;
                sms.sectionName = sent.text;
                sms.createdAt = System.currentTimeMillis();
                sms.rowCount = 2;
                new SaveSmsTask(appContext, sms).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // The handler can outlive the view, so the fields may be null. Clearing the text
                // fires the TextWatcher, which disables the send button.
                if (chatText != null) {
                    chatText.setText("");
                }
            } else if (msg.what == EventCode.SEND_SMS_NOK.ordinal() && getActivity() != null
                    && !com.bravirio.de.utils.Helpers.handleSessionError(appContext, (Exception) msg.obj, true)) {
                // This branch is reached only while attached and when handleSessionError did not
                // take the error. A non-ApiException leaves code null, which String.valueOf turns
                // into "null". An ApiException with code 402 shows "402".
                Exception error = (Exception) msg.obj;
                Integer code = error instanceof ApiException ? ((ApiException) error).getCode() : null;
                SmsErrorDialog dialog = new SmsErrorDialog(getActivity(), String.valueOf(code));
                dialog.build();
                dialog.show();
            } else if (msg.what == EventCode.DIALOG_DELETE_ELEMENTS_OK.ordinal()) {
                // Inside the handler, this is the handler, so the task posts
                // SMS_LIST_ENTRIES_DELETE_OK back here. The selection is taken as it stands when
                // the dialog confirms.
                new DeleteSmsListEntriesTask(appContext, this, messageAdapter.getSelectedItems())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (msg.what == EventCode.SMS_LIST_ENTRIES_DELETE_OK.ordinal()) {
                // The list is reloaded first; leaving the action mode then clears the selection
                // and hides the checkboxes.
                onEvent(new FinishNotice(FinishNotice.FinishNoticeKind.FINISH));
                setActionMode(false);
            }
            // This runs after every message, so a send that disabled the button gets it back
            // whenever text remains. sendButton is null before onCreateView.
            if (sendButton != null) {
                updateSendButton();
            }
        }
    };

    /** A sent SMS was kept (SaveSmsTask): the conversation shows it. */
    @Subscribe
    public void onEvent(FinishNotice notice) {
        // Before onCreateView the adapter is null, and without a recipient there is no
        // conversation to load, so nothing happens.
        if (messageAdapter != null && contact != null) {
            messageAdapter.setItems(PurchaseHistory.getInstance().getEntries(contact.number));
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the register call in onCreate; a fragment left registered would keep
        // receiving FinishNotice.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is non-null here, because onCreate runs only once the fragment is attached.
        appContext = getActivity().getApplicationContext();
        EventBus.getDefault().register(this);
        if (getArguments() != null) {
            // At this point footerText is still null, so setContact only stores the contact; the
            // footer is filled in onCreateView.
            setContact((PhoneNumber) getArguments().getParcelable(IntentExtra.PHONE_TO_SMS.toString()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_message_detail, container, false);
        ActivityUtils.setupToolbar(getActivity(), R.string.ab_message, rootView, null);
        actionModeLayout = rootView.findViewById(R.id.llActionMode);
        actionModeCount = rootView.findViewById(R.id.tvActionModeCount);
        rootView.findViewById(R.id.ivActionModeBack).setOnClickListener(this);
        rootView.findViewById(R.id.ivActionModeAll).setOnClickListener(this);
        rootView.findViewById(R.id.ivActionDelete).setOnClickListener(this);
        messageList = rootView.findViewById(R.id.lvMessageDetail);
        footerView = rootView.findViewById(R.id.llMessageFooter);
        footerText = rootView.findViewById(R.id.tvMessageFooter);
        controlContainer = rootView.findViewById(R.id.llMessageControls);
        chatText = rootView.findViewById(R.id.etMessageText);
        sendButton = rootView.findViewById(R.id.btMessageSend);
        toContacts = rootView.findViewById(R.id.etMessageTo);
        contactsList = rootView.findViewById(R.id.lvMessageContacts);

        // The adapter starts with no items; onEvent fills it once a contact is known.
        messageAdapter = new MessageDetailAdapter(getActivity(), this, null, selectedContactInfo,
                getResources().getColor(R.color.classic_primaryColor));
        messageList.setAdapter(messageAdapter);

        // Without a recipient the user picks one: typing lists the matching numbers.
        contactsAdapter = new ContactsAdapter(getActivity());
        contactsList.setAdapter(contactsAdapter);
        contactsList.setOnItemClickListener(new ItemSelectListener(this));
        // With a recipient preset, setContact runs again so that the footer, which now exists,
        // shows it. The recipient field and its list are hidden, and the conversation is loaded.
        if (contact != null) {
            setContact(contact);
            toContacts.setVisibility(View.GONE);
            contactsList.setVisibility(View.GONE);
            onEvent(new FinishNotice(FinishNotice.FinishNoticeKind.FINISH));
        }
        toContacts.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit runs a fresh search of the registry and replaces the list's contents.
                contactsAdapter.setContacts(ContactRegistry.getInstance().searchPhones(s.toString()));
                contactsAdapter.notifyDataSetChanged();
            }
        });

        chatText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateSendButton();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        // The text is empty at first, so the button starts disabled.
        updateSendButton();
        return rootView;
    }

    void setContact(PhoneNumber phone) {
        contact = phone;
        if (footerText != null) {
            // The footer shows the number as typed, not the formatted one.
            footerText.setText(phone == null ? null : phone.rawNumber);
        }
    }

    /** Sending needs some text; the recipient is checked on send. */
    void updateSendButton() {
        // Any character counts, so text of only a space enables sending.
        sendButton.setEnabled(chatText.length() > 0);
    }

    /** Shows how many messages are selected. */
    public void updateActionModeCount() {
        // For example, 3 selected rows show "3 " followed by the delete_selected string.
        actionModeCount.setText(messageAdapter.selectedCount + " " + getString(R.string.ab_delete_selected));
    }

    /** The rows show their checkboxes while the action mode is on; either way nothing is selected yet. */
    public void setActionMode(boolean enabled) {
        // The selection is cleared before the mode switches, so the counter shows 0 on entry and
        // on exit.
        messageAdapter.clearSelection();
        messageAdapter.selectionMode = enabled;
        actionModeLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
        updateActionModeCount();
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivActionModeBack) {
            setActionMode(false);
        } else if (v.getId() == R.id.ivActionModeAll) {
            messageAdapter.selectAll(true);
        } else if (v.getId() == R.id.ivActionDelete && messageAdapter.selectedCount > 0) {
            DeleteElementsDialog dialog = new DeleteElementsDialog(getActivity(), handler, messageAdapter.selectedCount);
            dialog.build();
            dialog.show();
        }
    }

    /**
     * Sends to the chosen number, or to the number typed as recipient. No valid number shows
     * WrongSmsNumberDialog, a text of more parts than the limit SmsTooLongDialog. The sender is the
     * own number while "show my number" (MessageNumberDialog) is on, else the app's name.
     */
    private void sendMessage() {
        // The typed number is used only while no contact is set. Once setContact has stored it,
        // later sends reuse it, even if the field is edited.
        if (contact == null && PhoneNumberUtils.isValidNumber(toContacts.getText().toString().trim())) {
            PhoneNumber typed = new PhoneNumber();
            typed.rawNumber = toContacts.getText().toString().trim();
            typed.number = PhoneNumberUtils.formatNumberDefault(typed.rawNumber);
            setContact(typed);
        }
        // A preset contact without a formatted number is rejected the same way as no contact at
        // all.
        if (contact == null || contact.number == null) {
            new WrongSmsNumberDialog(getActivity(), handler).buildDialog().show();
            return;
        }
        String text = chatText.getText().toString();
        // The first element of countSegments' result is the part count. With a limit of 3, a text
        // of 4 parts opens SmsTooLongDialog and nothing is sent.
        if (new SmsSegmentCounter().countSegments(text)[0] > getResources().getInteger(R.integer.sms_max_segments)) {
            new SmsTooLongDialog(getActivity()).build().show();
            return;
        }
        SendSmsRequest request = new SendSmsRequest(appContext);
        request.recipient = contact.number;
        request.meta = contact;
        request.type = SendSmsRequest.SmsType.user;
        request.text = text;
        // The sender joins "+", the prefix and the number. A prefix of 49 and a number of 123456
        // give "+49123456".
        request.sender = AppPreferences.isMessageSwitchEnabled()
                ? "+" + AppPreferences.getCliPrefix() + AppPreferences.getCli() : getString(R.string.app_name);
        // The button is disabled so the same text cannot be sent twice while the animation runs;
        // the handler's updateSendButton re-enables it after the result.
        sendButton.setEnabled(false);
        int width = footerText.getWidth();
        // The timer gets this fragment, the footer's top padding, the footer text width (passed
        // twice) and the request, which it carries on to sending.
        new AnimatedCountDownTimer(this, 200, 20, false, footerView.getPaddingTop(), width, width, request).start();
    }
}
