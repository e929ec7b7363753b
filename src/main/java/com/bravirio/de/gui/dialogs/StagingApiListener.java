/*
 * Click handler for the staging row of ApiSettingsDialog. It moves the checkmark to that row,
 * points the static ServerConfig hosts at the api4/my4 pair, shows a toast and saves "staging" as
 * the APIType preference.
 */
package com.bravirio.de.gui.dialogs;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.bravirio.de.core.ServerConfig;

class StagingApiListener implements View.OnClickListener {
    final ApiSettingsDialog settingsDialog;

    StagingApiListener(ApiSettingsDialog settingsDialog) {
        this.settingsDialog = settingsDialog;
    }

    @Override
    public void onClick(View view) {
        ApiSettingsDialog.hideCheckmarks(settingsDialog);

        settingsDialog.stagingCheck.setVisibility(View.VISIBLE);

        // These static fields change at once for the running process. The preference stores only
        // the type name, not these host strings.
        ServerConfig.apiHost = "api4.backend.example";
        ServerConfig.myHost = "my4.backend.example";

        Toast.makeText(settingsDialog.activity, "API4 Enabled", Toast.LENGTH_SHORT).show();
        PreferenceManager
                .getDefaultSharedPreferences(settingsDialog.getContext())
                .edit()
                .putString("APIType", ApiType.staging.toString())
                .apply();
    }
}
