/*
 * Click handler for the debug row of ApiSettingsDialog. It moves the checkmark to that row, points
 * the static ServerConfig hosts at the api3/my3 pair, shows a toast and saves "debug" as the
 * APIType preference.
 */
package com.bravirio.de.gui.dialogs;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.bravirio.de.core.ServerConfig;

class DebugApiListener implements View.OnClickListener {
    final ApiSettingsDialog settingsDialog;

    DebugApiListener(ApiSettingsDialog settingsDialog) {
        this.settingsDialog = settingsDialog;
    }

    @Override
    public void onClick(View view) {
        ApiSettingsDialog.hideCheckmarks(settingsDialog);

        settingsDialog.debugCheck.setVisibility(View.VISIBLE);

        // These static fields change at once for the running process. The preference stores only
        // the type name, not these host strings.
        ServerConfig.apiHost = "api3.backend.example";
        ServerConfig.myHost = "my3.backend.example";

        Toast.makeText(settingsDialog.activity, "API3 Enabled", Toast.LENGTH_SHORT).show();
        PreferenceManager
                .getDefaultSharedPreferences(settingsDialog.getContext())
                .edit()
                .putString("APIType", ApiType.debug.toString())
                .apply();
    }
}
