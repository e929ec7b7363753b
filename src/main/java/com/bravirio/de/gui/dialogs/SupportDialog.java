/*
 * Two-button dialog that offers support after an error. The constructor captures the title, error
 * code and error text, where the dialog was opened from, and the device's first non-loopback IPv4
 * address. The support button cancels the dialog and opens the Support activity, passing those
 * values as intent extras along with the CLI and e-mail from AppPreferences. The other button only
 * cancels. Every cancel path just dismisses the dialog; nothing else is finished or notified.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.gui.fragments.activities.Support;
import com.bravirio.de.sip.R;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class SupportDialog extends MaterialDialog implements View.OnClickListener,
        DialogInterface.OnCancelListener {
    private final String title;

    private final Activity activity;
    private final String errorCode;
    private final String errorText;
    private final String openedFrom;
    private final String ipAddress;

    public SupportDialog(Activity activity, int _title_res_id, String _ipAddress,
                         String _errorCode, String _errorText, String _openedFrom) {
        super(activity, R.style.NewDialog);
        this.activity = activity;
        this.title = activity.getResources().getString(_title_res_id);
        this.errorCode = _errorCode;
        this.errorText = _errorText;
        // Read once at construction, so Support receives the address from when the dialog was
        // created, not from when the button is pressed.
        this.ipAddress = getLocalIpAddress();
        this.openedFrom = _openedFrom;
    }

    public SupportDialog(Activity activity, String _title, String _ipAddress,
                         String _errorCode, String _errorText, String _openedFrom) {
        super(activity, R.style.NewDialog);
        this.activity = activity;
        this.title = _title;
        this.errorCode = _errorCode;
        this.errorText = _errorText;
        this.ipAddress = getLocalIpAddress();
        this.openedFrom = _openedFrom;
    }

    /**
     * Registered in buildDialog, so it runs for both buttons and for back or outside-touch
     * cancels.
     */
    public void onCancel(DialogInterface dialog) {

        dismiss();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btNOk:
                cancel();
                break;
            // cancel() runs first, but this only dismisses, so the activity is still there to
            // start Support.
            case R.id.btOk:
                cancel();
                Intent intent = new Intent(activity.getApplicationContext(),
                        Support.class);
                intent.putExtra(IntentExtra.ERROR_CODE.toString(), errorCode);
                intent.putExtra(IntentExtra.ERROR_TEXT.toString(), errorText);
                intent.putExtra(IntentExtra.ERROR_IP_ADDRESS.toString(), ipAddress);

                intent.putExtra(IntentExtra.SUPPORT_OPENED_FROM.toString(),
                        openedFrom);
                // The CLI extra is the prefix and the number combined with + into one value.
                intent.putExtra(IntentExtra.SUPPORT_CLI.toString(),
                        AppPreferences.getCliPrefix() + AppPreferences.getCli());
                intent.putExtra(IntentExtra.SUPPORT_EMAIL.toString(), AppPreferences.getEmail());

                activity.startActivity(intent);
                break;
            default:
                break;
        }

    }

    public Dialog buildDialog() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(this);

        // The title is passed where the other dialogs pass their message text, with the support
        // and cancel labels on the buttons.
        super.buildStringDialog(activity.getApplicationContext(), R.string.settings_support,
                R.string.acf_btn_cancel_error, this.title, false, this);
        return this;
    }

    // first non-loopback IPv4 address of this device, or "" if none
    public String getLocalIpAddress() {
        // Walks the interfaces in the order NetworkInterface returns them, and each interface's
        // addresses in order, returning on the first match. Any exception is printed and falls
        // through to the empty string. That includes the NullPointerException a null interface
        // enumeration would cause.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // isIPv4Address checks the textual form, so IPv6 addresses such as fe80::1 are
                    // skipped.
                    if (!inetAddress.isLoopbackAddress()
                            && InetAddressUtils.isIPv4Address(inetAddress
                            .getHostAddress())) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }
}
