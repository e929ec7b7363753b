/*
 * Lets the user send an invitation by email. onCreate fills the description from the inviter bonus
 * and routes clicks on the back arrow, the OK button and the history icon to onClick. On OK, both
 * fields must pass Helpers.isEmpty and the receiver must pass EmailValidator before a
 * SendInviteTask runs. Its result string is parsed as an integer status code that picks the dialog
 * to show. After a 200, an InviteListTask fetches the list again and stores the raw result in
 * AppPreferences.pendingNumber, which InviteManager parses when the history screen asks for it.
 */
package com.bravirio.de.gui.fragments.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.CurrencyFormatter;
import com.bravirio.de.gui.dialogs.NetworkDialog;
import com.bravirio.de.gui.fragments.invite.InviteManager;
import com.bravirio.de.tasks2.InviteListTask;
import com.bravirio.de.tasks2.SendInviteTask;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.EmailValidator;
import com.bravirio.de.widgets.MaterialEditText;


public class InviteFriendsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the last string delivered by SendInviteTask; it is written in onPostExecute on the UI
     * thread and read only there.
     */
    private String responseCode;

    // Views
    private ImageView prevButton;
    private MaterialEditText senderInput;
    private MaterialEditText receiverInput;
    private Button okButton;
    /**
     * The warning labels under the sender and receiver fields are toggled between VISIBLE and
     * INVISIBLE, so they keep their layout space while hidden.
     */
    private TextView userNullText;
    private TextView addressNullText;
    private ImageView historyIcon;
    private TextView descriptionText;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.invite_prev_button:
                finish();
                break;
            case R.id.btn_ok_invite:
                if (!com.bravirio.de.utils.Helpers.isEmpty(senderInput.getText().toString())
                        && !com.bravirio.de.utils.Helpers.isEmpty(receiverInput.getText().toString())) {
                    // Only the receiver is checked as an email address. The sender only has to
                    // pass the isEmpty check.
                    boolean isValidEmail = EmailValidator.isValidEmail(receiverInput.getText().toString());
                    // For an invalid receiver only the address warning is shown, with its text
                    // replaced by the valid-email message. Nothing resets that text, so a later
                    // empty-field warning shows the same message.
                    if (!isValidEmail) {
                        userNullText.setVisibility(View.INVISIBLE);
                        addressNullText.setVisibility(View.INVISIBLE);
                        addressNullText.setText(getResources().getString(R.string.kPleaseEnterValidEmail));
                        addressNullText.setVisibility(View.VISIBLE);
                    } else {
                        addressNullText.setVisibility(View.INVISIBLE);
                        userNullText.setVisibility(View.INVISIBLE);

                        // The answer is handled when the task ends, on the UI thread, so the tap
                        // does not wait for the request.
                        new SendInviteTask(InviteFriendsActivity.this, senderInput.getText().toString(),
                                receiverInput.getText().toString()) {
                            @Override
                            protected void onPostExecute(String value) {
                                super.onPostExecute(value);
                                responseCode = value;
                                // The string is parsed with Integer.valueOf, so a result that is
                                // not a number throws NumberFormatException here instead of
                                // reaching the default case.
                                switch (Integer.valueOf(responseCode)) {
                                    // A 200 shows the success dialog and then fetches the
                                    // invitation list again.
                                    case 200:
                                        NetworkDialog dialog = new NetworkDialog(InviteFriendsActivity.this,
                                                getResources().getString(R.string.kInvitationSentSuccess));
                                        dialog.build();
                                        dialog.show();
                                        // After successful request :
                                        // Request the list again with the new invitation included.
                                        new InviteListTask(InviteFriendsActivity.this) {
                                            @Override
                                            protected void onPostExecute(String value) {
                                                // The raw list response is stored unparsed;
                                                // InviteManager parses it on its next getInstance
                                                // call.
                                                AppPreferences.pendingNumber = value;
                                            }
                                        }.execute();
                                        break;
                                    // 409 and 403 each show their own message, and any other code
                                    // shows the generic server-error dialog.
                                    case 409:
                                        NetworkDialog existingDialog = new NetworkDialog(InviteFriendsActivity.this, getResources().getString(R.string.kUserAlreadyInvited));
                                        existingDialog.build();
                                        existingDialog.show();
                                        break;
                                    case 403:
                                        NetworkDialog alreadyWithBravirioDialog = new NetworkDialog(InviteFriendsActivity.this,
                                                getResources().getString(R.string.kUserAlreadyWithBravirio));
                                        alreadyWithBravirioDialog.build();
                                        alreadyWithBravirioDialog.show();
                                        break;
                                    default:
                                        NetworkDialog failDialog = new NetworkDialog(InviteFriendsActivity.this, getResources().getString(R.string.update_rest_api_server_error));
                                        failDialog.build();
                                        failDialog.show();
                                }
                            }
                        }.execute();
                    }
                } else {
                    // If either field fails the isEmpty check, both warnings are shown together.
                    addressNullText.setVisibility(View.VISIBLE);
                    userNullText.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.friend_history_icon:
                // The history screen reads InviteManager, which parses pendingNumber at that
                // moment, so it shows whatever the last InviteListTask stored.
                startActivity(new Intent(InviteFriendsActivity.this, InviteFriendsHistoryActivity.class));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);

        prevButton = (ImageView) findViewById(R.id.invite_prev_button);
        senderInput = (MaterialEditText) findViewById(R.id.invite_sender);
        receiverInput = (MaterialEditText) findViewById(R.id.invite_receiver);
        okButton = (Button) findViewById(R.id.btn_ok_invite);
        userNullText = (TextView) findViewById(R.id.check_null_under_user);
        addressNullText = (TextView) findViewById(R.id.check_null_under_adress);
        historyIcon = (ImageView) findViewById(R.id.friend_history_icon);
        descriptionText = (TextView) findViewById(R.id.invite_description);

        // Tints the history icon with the background_white colour through a colour filter.
        historyIcon.setColorFilter(ContextCompat.getColor(InviteFriendsActivity.this, R.color.background_white));

        // The layout text serves as a template: every occurrence of the literal s1 is replaced
        // with the formatted bonus. For example, a bonus string "3.5" becomes
        // CurrencyFormatter.formatAmount(this, 3.5f).
        String description = descriptionText.getText().toString();
        String inviterBonus = InviteManager.getInstance().getInviterBonus();

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(InviteFriendsActivity.this);
        preferences.getString("CURRENCY", "");

        // A null bonus falls back to 5.0, as when pendingNumber did not parse or lacked
        // inviter_bonus. A non-numeric bonus string throws NumberFormatException from
        // Float.valueOf.
        if (inviterBonus != null) {
            descriptionText.setText(description.replace("s1",
                    CurrencyFormatter.formatAmount(InviteFriendsActivity.this, (Float.valueOf(inviterBonus)))));
        } else {
            descriptionText.setText(description.replace("s1",
                    CurrencyFormatter.formatAmount(InviteFriendsActivity.this, 5.0F)));
        }

        // Both warnings start hidden; only onClick shows them.
        userNullText.setVisibility(View.INVISIBLE);
        addressNullText.setVisibility(View.INVISIBLE);

        // All three views share this activity as their listener, and onClick tells them apart by
        // view id.
        prevButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        historyIcon.setOnClickListener(this);
    }
}
