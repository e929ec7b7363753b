/*
 * Binds the account-settings screen's views and drives its panels: password, email, CLI number,
 * CLI verification, billing and auto top-up. The constructor looks up every view, wires the text
 * watchers and the shared click listener, and prefills the country and stored CLI. The panels take
 * turns with a chooser list. showContainerForId fades the chooser out and slides a panel in, and
 * hideActiveContainer reverses this. The validate methods read the inputs, show errors inline, and
 * feed AppPreferences state, such as the verification attempt count.
 */
package com.bravirio.de.gui.fragments.views;

import android.animation.AnimatorInflater;
import android.app.Activity;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import app.text.TextHelpers;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.EmailValidator;
import com.bravirio.de.utils.PhoneNumberUtils;
import com.bravirio.de.utils.UpdateDialogs;
import com.bravirio.de.widgets.MaterialEditText;

import java.util.Locale;

public class FragmentViewHolder {

    public RelativeLayout waitContainer;
    public LinearLayout chooserContainer;
    public LinearLayout passwordContainer;
    public RelativeLayout emailContainer;
    public RelativeLayout cliContainer;
    public LinearLayout cliVerifyContainer;
    public LinearLayout billingContainer;
    public RelativeLayout autotopupContainer;
    public SwitchCompat autotopupSwitch;
    public CardView autotopupDataCard;
    public TextView autotopupDataHead;
    public TextView autotopupDataText;
    public RelativeLayout autotopupTextbox;
    public View rootView;

    /**
     * oldPassword is hidden in the constructor and is only ever error-cleared, never checked.
     */
    public MaterialEditText oldPassword, newPassword, confirmPassword, emailInput, numberInput;
    public EditText cliCodeDigit1, cliCodeDigit2, cliCodeDigit3, cliCodeDigit4;
    public TextView verifyError, numberError, cliChangeHeader, countryCode, cliPrefix;
    public ImageView passwordShowIcon, cliEditIcon;
    public Button emailButton, cliButton, passwordButton, cliVerifyButton;
    /**
     * Package-private so the watcher and listener classes in this package can reach resources and
     * focus through it.
     */
    Activity activity;
    /**
     * One listener shared by every clickable view; it has to tell clicks apart by view id.
     */
    private final View.OnClickListener clickListener;

    /**
     * Every cast assumes the layout behind root holds the listed ids with matching view types. A
     * missing id returns null from findViewById, and the next call on that view throws.
     */
    public FragmentViewHolder(View root, Activity activityParam, View.OnClickListener clickListener) {
        this.rootView = root;
        this.clickListener = clickListener;
        activity = activityParam;

        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        waitContainer = (RelativeLayout) rootView.findViewById(R.id.rlWait);
        chooserContainer = (LinearLayout) rootView.findViewById(R.id.llChooserContainer);
        passwordContainer = (LinearLayout) rootView.findViewById(R.id.llPasswordContainer);
        emailContainer = (RelativeLayout) rootView.findViewById(R.id.rlEmailContainer);
        cliContainer = (RelativeLayout) rootView.findViewById(R.id.rlCliContainer);
        cliVerifyContainer = (LinearLayout) rootView.findViewById(R.id.llCliVerifyContainer);
        billingContainer = (LinearLayout) rootView.findViewById(R.id.llBillingContainer);
        autotopupContainer = (RelativeLayout) rootView.findViewById(R.id.rlAutotopup);
        autotopupSwitch = (SwitchCompat) rootView.findViewById(R.id.sAutotopup);
        autotopupDataCard = (CardView) rootView.findViewById(R.id.cvAutotopupData);
        autotopupDataHead = (TextView) rootView.findViewById(R.id.tvAutotopupDataTextHead);
        autotopupDataText = (TextView) rootView.findViewById(R.id.tvAutotopupDataText);
        autotopupTextbox = (RelativeLayout) rootView.findViewById(R.id.rlAutotopupTextbox);
        autotopupTextbox.setOnClickListener(clickListener);
        oldPassword = (MaterialEditText) rootView.findViewById(R.id.etPasswordChangeOld);
        oldPassword.setVisibility(View.GONE);
        newPassword = (MaterialEditText) rootView.findViewById(R.id.etPasswordChangeNew);
        // MaterialEditText takes watchers through addTextWatcher, while the plain digit EditTexts
        // below use addTextChangedListener.
        newPassword.addTextWatcher(new NewPasswordWatcher(this));
        confirmPassword = (MaterialEditText) rootView.findViewById(R.id.etPasswordChangeConfirm);
        confirmPassword.addTextWatcher(new ConfirmPasswordWatcher(this));

        emailInput = (MaterialEditText) rootView.findViewById(R.id.etEmailChange);
        numberInput = (MaterialEditText) rootView.findViewById(R.id.etNumberWithoutCountry);

        cliCodeDigit1 = (EditText) rootView.findViewById(R.id.etCliVerifyNumber1);
        cliCodeDigit2 = (EditText) rootView.findViewById(R.id.etCliVerifyNumber2);
        cliCodeDigit3 = (EditText) rootView.findViewById(R.id.etCliVerifyNumber3);
        cliCodeDigit4 = (EditText) rootView.findViewById(R.id.etCliVerifyNumber4);


        // Each digit field gets its own watcher, which moves focus between the four single-digit
        // boxes as digits are typed or deleted.
        cliCodeDigit1.addTextChangedListener(new CliDigitOneWatcher(this));
        cliCodeDigit2.addTextChangedListener(new CliNumberOneWatcher(this));
        cliCodeDigit3.addTextChangedListener(new CliNumberTwoWatcher(this));
        cliCodeDigit4.addTextChangedListener(new CliDigitFourWatcher(this));

        verifyError = (TextView) rootView.findViewById(R.id.tvVerifyError);
        numberError = (TextView) rootView.findViewById(R.id.tvNumberError);
        TextView emailChangeHeader = (TextView) rootView.findViewById(R.id.tvEmailChangeHeader);
        cliChangeHeader = (TextView) rootView.findViewById(R.id.tvCliChangeHeader);
        countryCode = (TextView) rootView.findViewById(R.id.tvCountryCode);
        cliChangeHeader.setText(R.string.account_change_cli_header);
        cliPrefix = (TextView) rootView.findViewById(R.id.tvChangeCliPrefix);

        passwordShowIcon = (ImageView) rootView.findViewById(R.id.ivPasswordShow);
        // The icon's tag holds its show/hide state as a string and starts at "hide".
        passwordShowIcon.setTag("hide");
        cliEditIcon = (ImageView) rootView.findViewById(R.id.ivCliEdit);

        emailButton = (Button) rootView.findViewById(R.id.btEmail);
        cliButton = (Button) rootView.findViewById(R.id.btCli);
        passwordButton = (Button) rootView.findViewById(R.id.btPassword);
        cliVerifyButton = (Button) rootView.findViewById(R.id.btCliVerify);

        AppUtils.setClickListeners(clickListener, passwordShowIcon, cliEditIcon, emailButton, cliButton, passwordButton, cliVerifyButton);
        rootView.findViewById(R.id.rlPassword).setOnClickListener(clickListener);
        rootView.findViewById(R.id.rlEmail).setOnClickListener(clickListener);
        rootView.findViewById(R.id.rlCli).setOnClickListener(clickListener);
        rootView.findViewById(R.id.rlBilling).setOnClickListener(clickListener);

        // setElevation and setStateListAnimator exist only from API 21, so older devices keep flat
        // buttons.
        if (UpdateDialogs.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            passwordShowIcon.setElevation(activity.getResources().getInteger(R.integer.elevationFab));
            passwordShowIcon.setStateListAnimator(AnimatorInflater.loadStateListAnimator(activity.getApplicationContext(), R.anim.fab_anim));
            emailButton.setElevation(activity.getResources().getInteger(R.integer.elevationFab));
            emailButton.setStateListAnimator(AnimatorInflater.loadStateListAnimator(activity.getApplicationContext(), R.anim.fab_anim));
            cliButton.setElevation(activity.getResources().getInteger(R.integer.elevationFab));
            cliButton.setStateListAnimator(AnimatorInflater.loadStateListAnimator(activity.getApplicationContext(), R.anim.fab_anim));
            passwordButton.setElevation(activity.getResources().getInteger(R.integer.elevationFab));
            passwordButton.setStateListAnimator(AnimatorInflater.loadStateListAnimator(activity.getApplicationContext(), R.anim.fab_anim));
            cliVerifyButton.setElevation(activity.getResources().getInteger(R.integer.elevationFab));
            cliVerifyButton.setStateListAnimator(AnimatorInflater.loadStateListAnimator(activity.getApplicationContext(), R.anim.fab_anim));
        }

        // A Locale built with only a country turns the stored two-letter code into a display name.
        // For example "DE" shows as "Germany" in an English UI.
        Locale l = new Locale("", AppPreferences.getCountry2LetterCode());
        cliPrefix.setText(l.getDisplayCountry());
        cliPrefix.setOnClickListener(new CliErrorClickListener(this));
        // Shows the dialing prefix with a plus, e.g. stored "49" becomes "+49".
        countryCode.setText(TextHelpers.builderOf("+").append(AppPreferences.getCliPrefix()).toString());

        String cli = null;
        try {
            // If reading the stored CLI throws, cli stays null and the prefill below is skipped
            // instead of failing construction.
            cli = AppPreferences.getCli();
        } catch (Exception e) {
        }
        if (com.bravirio.de.utils.Helpers.isNotEmpty(cli)) {
            // The number is formatted for the account's country before it goes into the field. An
            // empty formatting result leaves the field as it is.
            String number = PhoneNumberUtils.formatNumber(cli, AppPreferences.getCountry2LetterCode(), false, false);
            if (com.bravirio.de.utils.Helpers.isNotEmpty(number)) {
                numberInput.setText(number);
            }
        }
    }

    /**
     * Fails when either the country code label or the national number is blank, and shows one
     * shared error under the number.
     */
    public boolean validateNumber() {
        if (com.bravirio.de.utils.Helpers.isBlank(countryCode.getText())
                || com.bravirio.de.utils.Helpers.isBlank(numberInput.getText())) {
            numberError.setText(activity.getResources().getString(R.string.registration_error_6));
            numberError.setVisibility(View.VISIBLE);
            return false;
        } else {
            numberError.setVisibility(View.GONE);
            return true;
        }
    }

    public boolean validateCliCode() {
        String cliCode = getCliCode();
        // The expected codes are looked up by the full number without "+" (see
        // getCountryCodeDigits). The check fails on an empty code, an unknown number, or a code
        // absent from that number's entry.
        if (!com.bravirio.de.utils.Helpers.isNotEmpty(cliCode) || !AppPreferences.getValidationNumberMap().containsKey(getCountryCodeDigits())
                || !AppPreferences.getValidationNumberMap().get(getCountryCodeDigits()).contains(cliCode)) {

            // Every failed attempt raises the stored verification count by one, so repeated wrong
            // codes accumulate across calls.
            AppPreferences.setValidationCheckCount(activity.getApplicationContext(), AppPreferences.getValidationCheckCount() + 1);

            verifyError.setText(R.string.validation_code_error);
            verifyError.setVisibility(View.VISIBLE);
            return false;
        } else {
            verifyError.setVisibility(View.GONE);
            return true;
        }
    }

    public boolean validateEmail() {
        String email = emailInput.getText().toString();
        // Format is checked before length, so an address of 51 or more characters only gets the
        // length error once its format is valid.
        if (!EmailValidator.isValidEmail(email)) {
            emailInput.setError(activity.getString(R.string.registration_error_8));
            return false;
        } else if (email.length() > 50) {
            emailInput.setError(activity.getString(R.string.registration_error_20));
            return false;
        } else {
            emailInput.setError(null);
            return true;
        }
    }

    /**
     * The length bounds apply to the confirm field only: 5 to 50 characters, inclusive. Too short
     * or too long flags both new and confirm. Otherwise the pair goes through equal, and a failing
     * result flags only confirm. Errors on all three fields are cleared only when every check
     * passes.
     */
    public boolean validatePasswords() {
        boolean valid = true;
        String passwordConfirm = confirmPassword.getText().toString();
        String passwordNew = newPassword.getText().toString();
        String passwordPrev = oldPassword.getText().toString();

        if (passwordConfirm.length() < 5 || passwordConfirm.length() > 50) {
            confirmPassword.setError(activity.getString(R.string.registration_error_19));
            newPassword.setError(activity.getString(R.string.registration_error_19));
            valid = false;
        } else {
            // Reached only when the confirmation is 5 to 50 characters long. The new password's
            // own length is not checked.
            if (!com.bravirio.de.utils.Helpers.equal(passwordNew, passwordConfirm)) {
                confirmPassword.setError(activity.getResources().getString(R.string.account_change_password_confirm_error));
                valid = false;
            } else {
                newPassword.setError(null);
                confirmPassword.setError(null);
                oldPassword.setError(null);
            }
        }
        return valid;
    }

    /**
     * Joins the country code label and the national number, then removes every "+". For example
     * "+49" and "1701234" give "491701234", the key used in validateCliCode.
     */
    public String getCountryCodeDigits() {
        String countryCodeDigits = TextHelpers.builderOf("").append(countryCode.getText()).append(numberInput.getText()).toString();
        if (com.bravirio.de.utils.Helpers.isNotEmpty(countryCodeDigits)) {
            countryCodeDigits = countryCodeDigits.replace("+", "");
        } else {
            countryCodeDigits = "";
        }
        return countryCodeDigits;
    }

    public String getCliCode() {
        // Concatenates the four digit boxes in order. Empty boxes add nothing, so a half-filled
        // code comes out shorter than four characters.
        return TextHelpers.builderOf("").append(cliCodeDigit1.getText()).append(cliCodeDigit2.getText()).append(cliCodeDigit3.getText()).append(cliCodeDigit4.getText()).toString();
    }

    public String getFullNumber() {
        // Unlike getCountryCodeDigits, keeps the leading "+", e.g. "+491701234".
        return TextHelpers.builderOf("").append(countryCode.getText()).append(numberInput.getText()).toString();
    }

    /**
     * The target panel stays hidden until the chooser's fade-out ends. Only then is the chooser
     * set to GONE and the panel made visible and slid in, so the two never share the screen.
     */
    public void showChooserThen(final View container) {
        Animation animOut = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.fade_out);
        final Animation animIn = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.bottom_in);
        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                chooserContainer.setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);
                container.startAnimation(animIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        chooserContainer.startAnimation(animOut);
    }

    public void hideCliVerifyContainer(int triggerId) {
        // Any other trigger id does nothing. This undoes the verify step opened by
        // showContainerForId: the edit icon fades out, the CLI header and button slide back in,
        // and the verify panel slides away.
        if (triggerId == R.id.llCliVerifyContainer) {
            Animation animCliVerifyOut = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.bottom_out);
            animCliVerifyOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cliVerifyContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

            });
            Animation animCliCheckOut = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.fade_out);
            final Animation animSlideButtonIn = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.top_in);
            animCliCheckOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cliEditIcon.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            cliEditIcon.startAnimation(animCliCheckOut);
            // Header and button are made visible before their animation starts, because an
            // animation on a GONE view would not be seen.
            cliChangeHeader.setVisibility(View.VISIBLE);
            cliButton.setVisibility(View.VISIBLE);
            cliChangeHeader.startAnimation(animSlideButtonIn);
            // The same Animation instance runs on both views, so they slide in together.
            cliButton.startAnimation(animSlideButtonIn);
            cliVerifyContainer.startAnimation(animCliVerifyOut);
        }
    }

    public void setButtonsEnabled(boolean isEnabled) {
        emailButton.setEnabled(isEnabled);
        cliButton.setEnabled(isEnabled);
        cliVerifyButton.setEnabled(isEnabled);
        passwordButton.setEnabled(isEnabled);
    }

    /**
     * Hides the first visible container other than chooserContainer
     * and shows the chooser container again once it is hidden.
     *
     * @return true if a container was visible, false if all are already hidden
     */
    public boolean hideActiveContainer() {
        final Animation animChooserIn = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.fade_in);
        Animation animContainerOut; // declare container out animation
        // Checks run in a fixed order: password, email, CLI verify, CLI, billing. Only the first
        // visible one is hidden per call.
        if (passwordContainer.getVisibility() == View.VISIBLE) {
            // Hide Password Container as it is visible
            animContainerOut = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.bottom_out);
            animContainerOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    passwordContainer.setVisibility(View.GONE);
                    // The chooser is brought back only if it is still GONE, so the fade-in does
                    // not restart on a chooser that is already showing.
                    if (chooserContainer.getVisibility() == View.GONE) {
                        // Show chooser container after password View is hidden
                        chooserContainer.setVisibility(View.VISIBLE);
                        chooserContainer.startAnimation(animChooserIn);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            passwordContainer.startAnimation(animContainerOut);
            return true;
        } else if (emailContainer.getVisibility() == View.VISIBLE) {
            // Hide Email Change Container as it is visible
            animContainerOut = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.bottom_out);
            animContainerOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    emailContainer.setVisibility(View.GONE);
                    if (chooserContainer.getVisibility() == View.GONE) {
                        // Show chooser container after email View is hidden
                        chooserContainer.setVisibility(View.VISIBLE);
                        chooserContainer.startAnimation(animChooserIn);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            emailContainer.startAnimation(animContainerOut);
            return true;
        } else if (cliVerifyContainer.getVisibility() == View.VISIBLE) {
            // Hide CliVerifyContainer as it is visible
            animContainerOut = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.bottom_out);
            animContainerOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cliVerifyContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // Animation hiding the cli container together with the verify container
            Animation animAllCliViewOut = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.bottom_out);
            animAllCliViewOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cliContainer.setVisibility(View.GONE);
                    if (chooserContainer.getVisibility() == View.GONE) {
                        // Show chooser container after both cli containers are hidden
                        chooserContainer.setVisibility(View.VISIBLE);
                        chooserContainer.startAnimation(animChooserIn);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            cliVerifyContainer.startAnimation(animContainerOut);
            cliContainer.startAnimation(animAllCliViewOut);
            return true;
        } else if (cliContainer.getVisibility() == View.VISIBLE) {
            // Hide CliContainer as it is visible
            animContainerOut = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.bottom_out);
            animContainerOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cliContainer.setVisibility(View.GONE);
                    if (chooserContainer.getVisibility() == View.GONE) {
                        // Show chooser container after cliView is hidden
                        chooserContainer.setVisibility(View.VISIBLE);
                        chooserContainer.startAnimation(animChooserIn);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            cliContainer.startAnimation(animContainerOut);
            return true;
        } else if (billingContainer.getVisibility() == View.VISIBLE) {
            // Hide billing Container as it is visible
            animContainerOut = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.bottom_out);
            animContainerOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    billingContainer.setVisibility(View.GONE);
                    if (chooserContainer.getVisibility() == View.GONE) {
                        // Show chooser container after billing View is hidden
                        chooserContainer.setVisibility(View.VISIBLE);
                        chooserContainer.startAnimation(animChooserIn);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            billingContainer.startAnimation(animContainerOut);
            return true;
        }
        return false;
    }

    /**
     * Re-enables all four action buttons first, including after a call that matches no case.
     */
    public void showContainerForId(int triggeredId) {
        setButtonsEnabled(true);
        switch (triggeredId) {
            case R.id.llPasswordContainer:
                // show password change container
                showChooserThen(passwordContainer);
                break;

            case R.id.rlEmailContainer:
                // show email change container
                showChooserThen(emailContainer);
                break;

            case R.id.rlCliContainer:
                // show cli change container
                showChooserThen(cliContainer);
                break;

            // Unlike the other cases, the chooser is not faded out. The verify panel opens under
            // the CLI panel, and the number field is locked while a code is being verified.
            case R.id.llCliVerifyContainer:
                // show cli verify container
                cliVerifyContainer.setVisibility(View.VISIBLE);
                // show cli change container together with the verify container
                numberInput.setEnabled(false);
                Animation animCliVerifyIn = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.bottom_in);
                // Captured before forcing the CLI panel visible, so it shows whether the slide-in
                // is needed.
                boolean cliWasHidden = cliContainer.getVisibility() == View.GONE;
                cliContainer.setVisibility(View.VISIBLE);
                cliEditIcon.setVisibility(View.VISIBLE);
                // Hides the CLI header and button while verifying; hideCliVerifyContainer brings
                // them back.
                cliChangeHeader.setVisibility(View.GONE);
                cliButton.setVisibility(View.GONE);
                if (cliWasHidden) {
                    // show cli container if it is hidden
                    cliContainer.setVisibility(View.VISIBLE);
                    cliContainer.startAnimation(animCliVerifyIn);
                }
                cliVerifyContainer.startAnimation(animCliVerifyIn);
                break;

            case R.id.llBillingContainer:
                // show billing container
                showChooserThen(billingContainer);
                break;
        }
    }
}
