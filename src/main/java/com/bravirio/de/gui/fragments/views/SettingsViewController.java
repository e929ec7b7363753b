/*
 * Wires up and styles the rows of the settings screen inside a given root view. The constructor
 * attaches the caller's click listener to each row and the caller's touch listener to the debug
 * image. It hides the app-settings row below SDK 23 and keeps the wait layout. applyIconTints
 * colours the row icons, and the account and logout texts, according to whether registration is
 * still needed and the SDK level. applyTexts fills every heading and description. All lookups go
 * through rootView, so each id used must exist in that layout.
 */
package com.bravirio.de.gui.fragments.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.MaterialColors;
import com.bravirio.de.utils.UpdateDialogs;

public class SettingsViewController {
    /**
     * Application context used only for colour lookups in applyIconTints.
     */
    private final Context appContext;
    /**
     * Public and not final, so any later call acts on whatever root is assigned at that time.
     */
    public View rootView;
    public RelativeLayout waitLayout;

    /**
     * Both listeners come from the caller; this class only attaches them and keeps the references.
     */
    private final View.OnClickListener clickListener;
    private final View.OnTouchListener touchListener;

    public SettingsViewController(View rootView, Activity activity,
                                  View.OnClickListener clickListener, View.OnTouchListener touchListener) {
        this.rootView = rootView;
        this.clickListener = clickListener;
        this.touchListener = touchListener;

        PreferenceManager.getDefaultSharedPreferences(activity
                .getApplicationContext());

        this.appContext = activity.getApplicationContext();

        // Add click listeners
        this.rootView.findViewById(R.id.rlLogout).setOnClickListener(clickListener);
        this.rootView.findViewById(R.id.rlMicValue).setOnClickListener(clickListener);
        this.rootView.findViewById(R.id.rlBTMicValue).setOnClickListener(clickListener);
        this.rootView.findViewById(R.id.rlResetAudio).setOnClickListener(clickListener);
        this.rootView.findViewById(R.id.rlLanguage).setOnClickListener(clickListener);
        this.rootView.findViewById(R.id.rlAccount).setOnClickListener(clickListener);
        this.rootView.findViewById(R.id.rlAppSettings).setOnClickListener(clickListener);
        // The debug image gets the touch listener instead of the click listener, plus a
        // transparent background.
        this.rootView.findViewById(R.id.sip_image_debug).setOnTouchListener(touchListener);
        this.rootView.findViewById(R.id.sip_image_debug).setBackgroundColor(Color.TRANSPARENT);


        // Below SDK 23 the app-settings row is GONE; applyIconTints checks the same level in its
        // non-registration branch.
        if (!UpdateDialogs.isSdkAtLeast(23)) {
            this.rootView.findViewById(R.id.rlAppSettings).setVisibility(View.GONE);
        }

        this.waitLayout = (RelativeLayout) this.rootView.findViewById(R.id.rlWait);
    }


    /**
     * Tints each row icon's background with SRC_IN at MaterialColors shade 200: blue for all but
     * logout, which is pink. When AppPreferences.needsRegistration() is true, the account and
     * logout texts get the secondary and tertiary colours; otherwise they get primary and
     * secondary. Mic, Bluetooth mic, reset-audio and language icons are tinted in both cases.
     */
    public void applyIconTints() {
        // One colour and shade shared by every blue tint; logout uses PINK at the same shade.
        final MaterialColors.MaterialColor PRIMARY_COLOR = MaterialColors.MaterialColor.BLUE;
        final int shade = 200;
        this.rootView
                .findViewById(R.id.ivMicValue).getBackground()
                .setColorFilter(MaterialColors.getColor(PRIMARY_COLOR, shade), PorterDuff.Mode.SRC_IN);
        this.rootView
                .findViewById(R.id.ivBTMicValue).getBackground()
                .setColorFilter(MaterialColors.getColor(PRIMARY_COLOR, shade), PorterDuff.Mode.SRC_IN);
        this.rootView
                .findViewById(R.id.ivResetAudio).getBackground()
                .setColorFilter(MaterialColors.getColor(PRIMARY_COLOR, shade), PorterDuff.Mode.SRC_IN);

        // Here all three of account, app-settings and logout are tinted without an SDK check.
        if (AppPreferences.needsRegistration()) {
            this.rootView.findViewById(R.id.ivAccount)
                    .getBackground().setColorFilter(MaterialColors.getColor(PRIMARY_COLOR,
                    shade), PorterDuff.Mode.SRC_IN);
            this.rootView.findViewById(R.id.ivAppSettings)
                    .getBackground().setColorFilter(MaterialColors.getColor(PRIMARY_COLOR,
                    shade), PorterDuff.Mode.SRC_IN);
            this.rootView.findViewById(R.id.ivLogout)
                    .getBackground().setColorFilter(MaterialColors.getColor(MaterialColors.MaterialColor.PINK,
                    shade), PorterDuff.Mode.SRC_IN);
            ((TextView) this.rootView.findViewById(R.id.tvAccountHead))
                    .setTextColor(this.appContext.getResources().getColor(R.color.classic_textColorSecondary));
            ((TextView) this.rootView.findViewById(R.id.tvAccountDescription))
                    .setTextColor(this.appContext.getResources().getColor(R.color.classic_textColorTertiary));
            ((TextView) this.rootView.findViewById(R.id.tvLogoutHead))
                    .setTextColor(this.appContext.getResources().getColor(R.color.classic_textColorSecondary));
            ((TextView) this.rootView.findViewById(R.id.tvLogoutDescription))
                    .setTextColor(this.appContext.getResources().getColor(R.color.classic_textColorTertiary));
        } else {
            // Tint account icon
            this.rootView.findViewById(R.id.ivAccount)
                    .getBackground().setColorFilter(MaterialColors.getColor(PRIMARY_COLOR,
                    shade), PorterDuff.Mode.SRC_IN);

            // Below SDK 23 the app-settings row is hidden, so only the logout icon is tinted in
            // this branch.
            if (!UpdateDialogs.isSdkAtLeast(23)) {
                this.rootView.findViewById(R.id.ivLogout)
                        .getBackground().setColorFilter(MaterialColors.getColor(MaterialColors.MaterialColor.PINK,
                        shade), PorterDuff.Mode.SRC_IN);
            } else {
                // Tint app settings and logout icons
                this.rootView.findViewById(R.id.ivAppSettings)
                        .getBackground().setColorFilter(MaterialColors.getColor(PRIMARY_COLOR,
                        shade), PorterDuff.Mode.SRC_IN);
                this.rootView.findViewById(R.id.ivLogout)
                        .getBackground().setColorFilter(MaterialColors.getColor(MaterialColors.MaterialColor.PINK,
                        shade), PorterDuff.Mode.SRC_IN);
            }

            ((TextView) this.rootView.findViewById(R.id.tvAccountHead))
                    .setTextColor(this.appContext.getResources().getColor(R.color.classic_textColorPrimary));
            ((TextView) this.rootView
                    .findViewById(R.id.tvAccountDescription))
                    .setTextColor(this.appContext.getResources().getColor(R.color.classic_textColorSecondary));
            ((TextView) this.rootView.findViewById(R.id.tvLogoutHead))
                    .setTextColor(this.appContext.getResources().getColor(R.color.classic_textColorPrimary));
            ((TextView) this.rootView.findViewById(R.id.tvLogoutDescription))
                    .setTextColor(this.appContext.getResources().getColor(R.color.classic_textColorSecondary));
        }

        this.rootView
                .findViewById(R.id.ivLanguage).getBackground()
                .setColorFilter(MaterialColors.getColor(PRIMARY_COLOR, shade), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets each heading and description from string resources, plus the action bar title. It keeps
     * no state, so running it again re-reads the strings from the current resources.
     */
    public void applyTexts() {
        ((TextView) this.rootView.findViewById(R.id.tvMicValueHead))
                .setText(R.string.settings_mic_value_header);
        ((TextView) this.rootView.findViewById(R.id.tvMicValueDescription))
                .setText(R.string.settings_mic_value_text);
        ((TextView) this.rootView.findViewById(R.id.tvBTMicValueHead))
                .setText(R.string.settings_bt_mic_value_header);
        ((TextView) this.rootView.findViewById(R.id.tvBTMicValueDescription))
                .setText(R.string.settings_bt_mic_value_text);
        ((TextView) this.rootView.findViewById(R.id.tvResetAudioHead))
                .setText(R.string.settings_reset_audio_header);
        ((TextView) this.rootView
                .findViewById(R.id.tvResetAudioDescription))
                .setText(R.string.settings_reset_audio_text);
        ((TextView) this.rootView.findViewById(R.id.tvAccountHead))
                .setText(R.string.settings_account_header);
        ((TextView) this.rootView.findViewById(R.id.tvAccountDescription))
                .setText(R.string.settings_account_text);
        ((TextView) this.rootView.findViewById(R.id.tvLanguageHead))
                .setText(R.string.settings_language_header);
        ((TextView) this.rootView
                .findViewById(R.id.tvLanguageDescription))
                .setText(R.string.settings_language_text);
        ((TextView) this.rootView.findViewById(R.id.tvLogoutHead))
                .setText(R.string.settings_logout_header);
        ((TextView) this.rootView.findViewById(R.id.tvLogoutDescription))
                .setText(R.string.settings_logout_text);
        ((TextView) this.rootView.findViewById(R.id.tvAppSettingsHead))
                .setText(R.string.settings_app_settings_header);
        ((TextView) this.rootView
                .findViewById(R.id.tvAppSettingsDescription))
                .setText(R.string.settings_app_settings_text);
        ((TextView) this.rootView.findViewById(R.id.actionBarTitle)).setText(R.string.settings_settings);

    }
}
