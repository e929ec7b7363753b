/*
 * Shows a switch that saves each change as soon as the user toggles it. onCreate reads the state
 * from the default-preferences key "check", true when absent, and shows it. The listener is
 * attached after setChecked, so loading that value does not write it back. Each toggle writes to
 * AppPreferences.setMessageSwitch and to "check", so the two stay in step only through this
 * listener.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.sip.R;

public class MessageNumberDialog extends Dialog implements CompoundButton.OnCheckedChangeListener {
    private boolean checked;
    private TextView detailsText;
    private TextView messageHead;
    private Context context;
    private SwitchCompat switchView;

    public MessageNumberDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.checked = isChecked;
        AppPreferences.setMessageSwitch(this.context, this.checked);
        // apply() saves in the background, unlike commit().
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("check", this.checked).apply();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView; Android throws otherwise.
        requestWindowFeature(1);
        setContentView(R.layout.message_number_dialog);
        this.messageHead = (TextView) findViewById(R.id.message_number_text);
        this.switchView = (SwitchCompat) findViewById(R.id.message_switch);
        this.detailsText = (TextView) findViewById(R.id.message_number_info);
        this.messageHead.setText(R.string.message_head);
        this.detailsText.setText(R.string.message_number_details);
        // Read before the listener exists, so this value is only displayed, not saved again.
        this.checked = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("check", true);
        this.switchView.setChecked(this.checked);
        this.switchView.setOnCheckedChangeListener(this);
    }
}
