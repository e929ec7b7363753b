/*
 * Click handler for the production row of ApiSettingsDialog. It moves the checkmark to that row,
 * points the static ServerConfig hosts at the api/my pair, shows a toast and saves "production",
 * which is also the default when no preference exists.
 */
package com.bravirio.de.gui.dialogs;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.bravirio.de.core.ServerConfig;

class ProductionApiListener implements View.OnClickListener {
    final ApiSettingsDialog settingsDialog;

    ProductionApiListener(ApiSettingsDialog settingsDialog) {
        this.settingsDialog = settingsDialog;
    }

    @Override
    public void onClick(View view) {
        ApiSettingsDialog.hideCheckmarks(settingsDialog);

        settingsDialog.productionCheck.setVisibility(View.VISIBLE);

        // These static fields change at once for the running process. The preference stores only
        // the type name, not these host strings.
        ServerConfig.apiHost = "api.backend.example";
        ServerConfig.myHost = "my.backend.example";

        Toast.makeText(settingsDialog.activity, "Production Enabled", Toast.LENGTH_SHORT).show();
        PreferenceManager
                .getDefaultSharedPreferences(settingsDialog.getContext())
                .edit()
                .putString("APIType", ApiType.production.toString())
                .apply();
    }
}
