package com.bravirio.de.gui.fragments;

import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravirio.billing.ContactRegistry;
import com.bravirio.de.api.request.SendSmsRequest;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.gui.fragments.adapters.ContactsAdapter;
import com.bravirio.de.gui.fragments.adapters.MessageDetailAdapter;
import com.bravirio.de.model.Contact;
import com.bravirio.de.model.PhoneNumber;
import com.bravirio.de.sip.R;

/**
 * One conversation: the messages with a number and a field to send a new SMS to it. Sending
 * slides the controls (AnimatedCountDownTimer), which then starts VerifyNumberTask.
 */
public class MessageDetailFragment extends Fragment {

    Context appContext;
    ListView messageList;
    MessageDetailAdapter messageAdapter;
    ContactsAdapter contactsAdapter;
    EditText chatText, toContacts;
    ListView contactsList;
    View footerView, controlContainer;
    TextView footerText;
    Button sendButton;
    int footerMinHeight;
    PhoneNumber contact;
    Contact selectedContactInfo;

    /** What VerifyNumberTask posts: 50 SEND_SMS_NOK, 51 SEND_SMS_OK. */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 51 && chatText != null) {
                chatText.setText("");
            }
            if (sendButton != null) {
                updateSendButton();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();
        if (getArguments() != null) {
            setContact((PhoneNumber) getArguments().getParcelable(IntentExtra.PHONE_TO_SMS.toString()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_message_detail, container, false);
        messageList = rootView.findViewById(R.id.lvMessageDetail);
        footerView = rootView.findViewById(R.id.llMessageFooter);
        footerText = rootView.findViewById(R.id.tvMessageFooter);
        controlContainer = rootView.findViewById(R.id.llMessageControls);
        chatText = rootView.findViewById(R.id.etMessageText);
        sendButton = rootView.findViewById(R.id.btMessageSend);
        toContacts = rootView.findViewById(R.id.etMessageTo);
        contactsList = rootView.findViewById(R.id.lvMessageContacts);

        messageAdapter = new MessageDetailAdapter(getActivity(), this, null, selectedContactInfo,
                getResources().getColor(R.color.classic_primaryColor));
        messageList.setAdapter(messageAdapter);

        // Without a recipient the user picks one: typing lists the matching numbers.
        contactsAdapter = new ContactsAdapter(getActivity());
        contactsList.setAdapter(contactsAdapter);
        contactsList.setOnItemClickListener(new ItemSelectListener(this));
        if (contact != null) {
            toContacts.setVisibility(View.GONE);
            contactsList.setVisibility(View.GONE);
        }
        toContacts.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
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
        updateSendButton();
        return rootView;
    }

    void setContact(PhoneNumber phone) {
        contact = phone;
        if (footerText != null) {
            footerText.setText(phone == null ? null : phone.rawNumber);
        }
    }

    /** Sending needs a recipient and some text. */
    void updateSendButton() {
        sendButton.setEnabled(contact != null && contact.number != null && chatText.length() > 0);
    }

    /** Leaves selection mode once nothing is selected; otherwise shows how many rows are. */
    public void updateActionModeCount() {
        if (messageAdapter.selectedCount == 0) {
            messageAdapter.selectionMode = false;
            getActivity().setTitle(R.string.app_name);
        } else {
            getActivity().setTitle(String.valueOf(messageAdapter.selectedCount));
        }
    }

    private void sendMessage() {
        SendSmsRequest request = new SendSmsRequest(appContext);
        request.recipient = contact.number;
        request.meta = contact;
        request.type = SendSmsRequest.SmsType.user;
        request.text = chatText.getText().toString();
        sendButton.setEnabled(false);
        int width = footerText.getWidth();
        new AnimatedCountDownTimer(this, 200, 20, false, footerView.getPaddingTop(), width, width, request).start();
    }
}
