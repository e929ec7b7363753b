/*
 * Developer dialog for picking which backend host pair the app talks to. It first shows a password
 * field and an OK button. When the typed text equals a fixed string, both are hidden and a table
 * with debug, staging and production rows appears. Each row has its own listener class in this
 * package: the listener clears all checkmarks through hideCheckmarks, shows its own mark, rewrites
 * the static ServerConfig hosts and stores its type under the "APIType" preference. onCreate reads
 * that preference to mark the current choice, and it must look up the views before any listener or
 * hideCheckmarks runs.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bravirio.de.sip.R;

public class ApiSettingsDialog extends Dialog implements View.OnClickListener {

    /**
     * Package-visible so the row listeners can show their toasts on it.
     */
    Activity activity;

    private EditText passwordInput;
    private TextView okButton;
    private TableLayout optionsTable;
    private TableRow debugRow;
    private TableRow stagingRow;
    private TableRow productionRow;
    /**
     * Read only in onCreate, where it decides which checkmark starts visible.
     */
    private ApiType currentApiType;
    /**
     * The three checkmark views are package-visible because hideCheckmarks and the row listeners
     * change them directly. After a row is tapped, only that row's mark is visible.
     */
    ImageView debugCheck;
    ImageView stagingCheck;
    ImageView productionCheck;

    public ApiSettingsDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Static helper that takes the dialog explicitly. Each row listener calls it before showing
     * its own mark.
     */
    static void hideCheckmarks(ApiSettingsDialog settingsDialog) {
        settingsDialog.debugCheck.setVisibility(View.GONE);
        settingsDialog.stagingCheck.setVisibility(View.GONE);
        settingsDialog.productionCheck.setVisibility(View.GONE);
    }

    /**
     * Handles only the OK button; the rows have their own listeners. A mismatch leaves the
     * password field in place and shows a toast, so the user can type again.
     */
    @Override
    public void onClick(View v) {
        // check password
        if (passwordInput.getText().toString().equals("DEBUG_PASSWORD_PLACEHOLDER")) {
            passwordInput.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            optionsTable.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(activity, "Wrong Password!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog_invisible);

        passwordInput = (EditText) findViewById(R.id.test_password);
        okButton = (TextView) findViewById(R.id.test_ok_button);
        okButton.setOnClickListener(this);

        // A missing key falls back to production. A stored string that is not an enum name makes
        // valueOf throw IllegalArgumentException.
        currentApiType = ApiType.valueOf(PreferenceManager
                .getDefaultSharedPreferences(getContext())
                .getString("APIType", ApiType.production.toString()));

        optionsTable = (TableLayout) findViewById(R.id.options_table);
        debugRow = (TableRow) findViewById(R.id.row_debug);
        stagingRow = (TableRow) findViewById(R.id.row_staging);
        productionRow = (TableRow) findViewById(R.id.row_production);

        debugCheck = (ImageView) findViewById(R.id.debug_imageView);
        stagingCheck = (ImageView) findViewById(R.id.staging_imageView);
        productionCheck = (ImageView) findViewById(R.id.production_imageView);

        // All marks start hidden, and the switch below reveals the one matching the stored type.
        debugCheck.setVisibility(View.GONE);
        stagingCheck.setVisibility(View.GONE);
        productionCheck.setVisibility(View.GONE);

        debugRow.setOnClickListener(new DebugApiListener(this));

        stagingRow.setOnClickListener(new StagingApiListener(this));

        productionRow.setOnClickListener(new ProductionApiListener(this));

        switch (currentApiType) {
            case debug:
                debugCheck.setVisibility(View.VISIBLE);
                break;
            case staging:
                stagingCheck.setVisibility(View.VISIBLE);
                break;
            case production:
                productionCheck.setVisibility(View.VISIBLE);
                break;
        }
    }
}
