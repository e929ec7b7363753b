/*
 * Drives a multi-step registration screen with three cards, all looked up from the activity's
 * layout in the constructor: a phone number card, a data card for email and password, and a
 * verification card for a four-digit code. Getters build the number and email from the widgets and
 * the static RegistrationState. The validators turn their checks into error text and state icons
 * through setFieldError, and onFocusChange runs them when a field loses focus. Card changes are
 * chained slide animations whose listeners start the next step, while animateNumberButton shrinks
 * or grows the number OK button with a CountDownTimer before or after a card switch. The
 * transitioning flag, set when a card starts hiding and cleared when a card show is requested or
 * the grow-back timer ends, makes animateNumberButton ignore calls while a change runs.
 */
package com.bravirio.de.gui.fragments.views;

import android.animation.AnimatorInflater;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.LoginType;
import com.bravirio.de.gui.dialogs.LoadingDialog;
import com.bravirio.de.model.Country;
import com.bravirio.de.api.request.AccountAvailabilityBuilder;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.EmailValidator;
import com.bravirio.de.utils.PhoneNumberUtils;
import com.bravirio.de.widgets.MaterialEditText;

import java.util.ArrayList;


import static com.bravirio.de.utils.AppUtils.hideKeyboard;
import static com.bravirio.de.utils.UpdateDialogs.isSdkAtLeast;

/**
 * Acts as focus listener for the number, email and password fields and as click listener for the
 * password show and hide icons; the OK buttons, edit icon and Facebook button report to the click
 * listener passed into the constructor instead.
 */
public class RegistrationFormView
        implements View.OnFocusChangeListener, View.OnClickListener {

    /**
     * Owner that supplies the invalid-number hint layout, pendingHint, blinkIcon, setLinkedText
     * and buildOptionsList used below.
     */
    private final AnimatedMenuItem host;
    /**
     * How far slide-out animations move a card downward in pixels, computed once in the
     * constructor.
     */
    private final float translationDistance;
    public MaterialEditText numberField, emailField, passwordField;
    public final Spinner countryCodeSpinner;
    public final Activity activity;
    public final RelativeLayout facebookButtonContainer, emailContainer;
    public final Handler handler;
    public final ImageView numberEditIcon, numberStateIcon, passwordStateIcon,
            emailStateIcon, emailListIcon, passwordShowIcon, passwordHideIcon;
    public final CardView numberCard, dataCard;
    public final CheckedTextView newsletterCheckbox;
    public final Button dataOkButton;
    public final ProgressBar numberProgress, emailProgress;
    public final TextView numberErrorText, passwordRecoveryText, dialCodeText;
    private final TextView dataHeadText;

    // verify stuff
    public final TextView verifyErrorText;
    /**
     * Four single-character code boxes whose watchers move focus between them and whose trimmed
     * texts getVerificationCode joins in order.
     */
    public final EditText verifyDigit1, verifyDigit2, verifyDigit3, verifyDigit4;
    public final CardView verifyCard;
    public Button numberOkButton;
    public final Button verifyOkButton;
    /**
     * Geometry written by saveOkButtonGeometry and read by the shrink, grow and jump-to-end paths;
     * these stay zero until that method runs, so sizes computed before it would be zero.
     */
    private int numberFieldHeight = 0;
    private int okButtonWidth = 0;
    private int okButtonHeight = 0;
    /**
     * Upward shift in pixels that moves the shrunken OK button next to the number field;
     * saveOkButtonGeometry shows how the sum is formed.
     */
    private int okButtonOffset = 0;
    // general internals
    private boolean transitioning = false;
    /**
     * Set only in the constructor, right after a non-null activity is stored.
     */
    public boolean initialized = false;
    public LoadingDialog dialog;
    /**
     * Mirror the last setButtonsEnabled call for the Facebook and data OK buttons so callers can
     * read it through the two getters at the end of the class.
     */
    private boolean dataButtonsDisabled = false, facebookButtonDisabled = false;

    /**
     * Looks up every widget from the activity by id, so the activity's layout must already hold
     * all of them; a null activity throws NullPointerException before any lookup happens.
     */
    @SuppressWarnings("ConstantConditions")
    public RegistrationFormView(Activity pActivity,
                                View.OnClickListener pClickListener,
                                Handler pHandler, AnimatedMenuItem behavior) {
        // get activity
        if (pActivity != null) {
            activity = pActivity;
            initialized = true;
        } else throw new NullPointerException("activity cannot be null");

        handler = pHandler;
        host = behavior;
        // number stuff
        final float screenHeight = AppUtils.getScreenHeight(pActivity);
        // 100 dp in pixels is added to the screen height so a sliding card ends fully below the
        // screen; with a 1920 px screen at density 3 the distance is 1920 + 300 = 2220 px.
        final float pixel =
                com.bravirio.de.utils.Helpers.dpToPx(100.0F,
                        pActivity.getApplicationContext());
        translationDistance = screenHeight + pixel;
        // The number OK button, the edit icon, the data OK button, the verify OK button and the
        // Facebook container all send clicks to pClickListener, not to this class.
        numberOkButton = activity.findViewById(R.id.btNumberOK);
        numberOkButton.setOnClickListener(pClickListener);
        emailField = activity.findViewById(R.id.etEmail);
        emailField.setOnFocusChangeListener(this);
        emailContainer = activity.findViewById(R.id.rlEmail);
        newsletterCheckbox = activity.findViewById(R.id.ctSubscribeNewsletter);
        newsletterCheckbox.setOnClickListener(new CheckToggleListener(this));
        emailStateIcon = activity.findViewById(R.id.ivEmailState);
        emailListIcon = activity.findViewById(R.id.ivEmailList);
        passwordField = activity.findViewById(R.id.etPassword);
        passwordField.setOnFocusChangeListener(this);
        // Starts in hidden-password mode; onClick switches between this and the visible-password
        // variation.
        passwordField.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordStateIcon = activity.findViewById(R.id.ivPasswordState);
        countryCodeSpinner = activity.findViewById(R.id.sCountryCode);
        dialCodeText = activity.findViewById(R.id.tvDialcode);
        numberField = activity.findViewById(R.id.etNumberWithoutCountry);
        numberField.setOnFocusChangeListener(this);
        numberErrorText = activity.findViewById(R.id.tvNumberError);
        numberStateIcon = activity.findViewById(R.id.ivNumberState);
        passwordRecoveryText = activity.findViewById(R.id.tvPasswordRecovery);
        // The recovery text is a format string filled with the help link constant and rendered
        // through the host's setLinkedText; LinkMovementMethod makes the links inside it respond
        // to taps.
        final String html =
                String.format(activity.getResources().getString(R.string.passwort_recover_text),
                        AnimatedMenuItem.HelpLink.REQUEST_LOGIN_DATA);
        passwordRecoveryText.setLinksClickable(true);
        passwordRecoveryText.setMovementMethod(LinkMovementMethod.getInstance());
        behavior.setLinkedText(passwordRecoveryText, html);
        passwordShowIcon = activity.findViewById(R.id.ivPasswordShow);
        passwordHideIcon = activity.findViewById(R.id.ivPasswordHide);
        numberCard = activity.findViewById(R.id.cvNumber);
        dataCard = activity.findViewById(R.id.cvData);
        numberEditIcon = activity.findViewById(R.id.ivNumberEdit);
        numberEditIcon.setOnClickListener(pClickListener);
        final RelativeLayout fTarget = activity.findViewById(R.id.rlContentContainer);
        dataOkButton = activity.findViewById(R.id.btDataOK);
        dataOkButton.setOnClickListener(pClickListener);
        numberProgress = activity.findViewById(R.id.pbNumberState);
        ProgressBar progressBar = activity.findViewById(R.id.pbEmailState);
        emailProgress = progressBar;
        // Passes this object and the two password icons to AppUtils.setClickListeners; onClick
        // handles exactly those two icon ids.
        AppUtils.setClickListeners(this, passwordHideIcon, passwordShowIcon);
        // verification stuff
        verifyCard = activity.findViewById(R.id.cvVerify);
        verifyDigit1 = activity.findViewById(R.id.etVerifyNumber1);
        verifyDigit2 = activity.findViewById(R.id.etVerifyNumber2);
        verifyDigit3 = activity.findViewById(R.id.etVerifyNumber3);
        verifyDigit4 = activity.findViewById(R.id.etVerifyNumber4);
        // Digit watchers move focus along the four code boxes: a box that now holds one character
        // sends focus to the next one, and boxes two and three send focus back to the previous one
        // when their text becomes anything else, such as after a delete.
        verifyDigit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the forward step is handled here, since there is no earlier box to go back
                // to.
                if (s.length() == 1) {
                    verifyDigit2.requestFocus();
                    verifyDigit1.setSelection(verifyDigit1.length());
                }
            }
        });
        verifyDigit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any length other than one, including zero after a delete, moves focus back to
                // the first box.
                if (s.length() == 1) {
                    verifyDigit3.requestFocus();
                    verifyDigit3.setSelection(verifyDigit3.length());
                } else {
                    verifyDigit1.requestFocus();
                    verifyDigit1.setSelection(verifyDigit1.length());
                }
            }
        });
        verifyDigit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    verifyDigit4.requestFocus();
                    verifyDigit4.setSelection(verifyDigit4.length());
                } else {
                    verifyDigit2.requestFocus();
                    verifyDigit2.setSelection(verifyDigit2.length());
                }
            }
        });
        verifyDigit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The last box only steps back when emptied; filling it leaves focus where it is.
                if (s.length() == 0) {
                    verifyDigit3.requestFocus();
                    verifyDigit3.setSelection(verifyDigit3.length());
                }
            }
        });
        verifyOkButton = activity.findViewById(R.id.btVerifyOK);
        verifyOkButton.setOnClickListener(pClickListener);
        verifyErrorText = activity.findViewById(R.id.tvVerifyError);
        // Created up front with empty text and no listener, and kept in the public field for
        // callers to show.
        dialog = LoadingDialog.create(activity, "", false, null);
        // misc
        dataHeadText = activity.findViewById(R.id.tvDataHead);
        facebookButtonContainer = activity.findViewById(R.id.btFacebookOK);
        facebookButtonContainer.setOnClickListener(pClickListener);
        // Elevation and state list animators are only set from Lollipop on; on older versions
        // these calls are skipped.
        if (isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            numberCard.setElevation(2.0f);
            numberOkButton.setStateListAnimator(
                    AnimatorInflater.loadStateListAnimator(activity.getApplicationContext(), R.anim.fab_anim));
            numberOkButton.setElevation(
                    activity.getResources().getInteger(R.integer.elevationFab));
            dataOkButton.setStateListAnimator(
                    AnimatorInflater.loadStateListAnimator(activity.getApplicationContext(), R.anim.fab_anim));
            dataOkButton.setElevation(
                    activity.getResources().getInteger(R.integer.elevationFab));
            verifyOkButton.setStateListAnimator(
                    AnimatorInflater.loadStateListAnimator(activity.getApplicationContext(), R.anim.fab_anim));
            verifyOkButton.setElevation(
                    activity.getResources()
                            .getInteger(R.integer.elevationFab));
            facebookButtonContainer.setStateListAnimator(
                    AnimatorInflater.loadStateListAnimator(activity.getApplicationContext(), R.anim.fab_anim));
            facebookButtonContainer.setElevation(
                    activity.getResources()
                            .getInteger(R.integer.elevationFab));
        }
    }

    /**
     * Checks the current number and reports the result through setFieldError. On error, the host's
     * invalid-number hint layout is shown and recorded as pendingHint, the info icon blinks, and
     * the method returns false. On success, the state icon is shown only when RegistrationState
     * already holds a valid result for the same full number.
     */
    public boolean validateNumberField() {
        final String normalNumber = getRawNumber();
        // isNumberValid also resets numberState to NOT_VALIDATED when the full number differs from
        // lastNumber, so running this validator after an edit clears the stored result.
        boolean alreadyValidated = RegistrationState.isNumberValid(getFullNumber());
        String error = null;
        // A missing raw number or incomplete country data gives the first error. Otherwise the
        // number is checked as "+", dial code and raw number, so dial code 49 and raw number
        // 1701234567 give +491701234567, and a number isMobileNumber rejects for the ISO code
        // gives the second error.
        if (com.bravirio.de.utils.Helpers.isEmpty(normalNumber) || RegistrationState.countryInfo == null ||
                com.bravirio.de.utils.Helpers.isEmpty(RegistrationState.countryInfo.isoCode) ||
                com.bravirio.de.utils.Helpers.isEmpty(RegistrationState.countryInfo.dialCode))
            error = activity.getString(R.string.registration_error_14);
        else if (!PhoneNumberUtils.isMobileNumber(
                new StringBuilder("+").append(
                        RegistrationState.countryInfo.dialCode).append(normalNumber).toString(),
                RegistrationState.countryInfo.isoCode))
            error = activity.getString(R.string.registration_error_6);
        if (com.bravirio.de.utils.Helpers.isNotEmpty(error)) {
            host.numberNotValidLayout.setVisibility(View.VISIBLE);
            host.pendingHint = host.numberNotValidLayout;
            host.blinkIcon(host.infoNumberIcon, true);
            setFieldError(numberField, error, true);
            return false;
        } else setFieldError(numberField, null, alreadyValidated);
        return true;
    }

    /**
     * Local email check: the validator must accept the address, and a valid address longer than 50
     * characters gets its own error. The success icon depends on isEmailValid, which also resets
     * emailState when the address differs from lastEmail.
     */
    public boolean validateEmailField() {
        final String normalEmail = getEmail();
        boolean alreadyValidated = RegistrationState.isEmailValid(normalEmail);
        String error = null;
        if (!EmailValidator.isValidEmail(normalEmail))
            error = activity.getString(R.string.registration_error_8);
        else if (normalEmail.length() > 50)
            error = activity.getString(R.string.registration_error_20);
        if (com.bravirio.de.utils.Helpers.isNotEmpty(error)) {
            setFieldError(emailField, error, true);
            return false;
        } else setFieldError(emailField, null, alreadyValidated);
        return true;
    }

    /**
     * The password must be non-empty and 5 to 50 characters long inclusive, so 4 or 51 characters
     * give the length error. alreadyValidated stays false, so a passing password leaves its state
     * icon hidden.
     */
    public boolean validatePasswordField() {
        final String normalPassword = getPassword();
        boolean alreadyValidated = false;
        String error = null;
        if (com.bravirio.de.utils.Helpers.isEmpty(normalPassword)) error = activity.getString(R.string.registration_error_7);
        else if (normalPassword.length() < 5 || normalPassword.length() > 50)
            error = activity.getString(R.string.registration_error_19);
        if (com.bravirio.de.utils.Helpers.isNotEmpty(error)) {
            setFieldError(passwordField, error, true);
            return false;
        } else setFieldError(passwordField, null, alreadyValidated);
        return true;
    }

    /**
     * onFocusChange uses this instead of validateEmailField when the number is
     * VALIDATED_VALID_USED. The error text comes from RegistrationState.getEmailError, and the
     * success icon depends on isEmailServerValid, which resets emailServerState when the address
     * differs from lastEmailServer.
     */
    public boolean validateEmailWithServer() {
        final String normalEmail = getEmail();
        boolean alreadyValidated = RegistrationState.isEmailServerValid(normalEmail);
        final String error = RegistrationState.getEmailError(activity, normalEmail);
        if (com.bravirio.de.utils.Helpers.isNotEmpty(error)) {
            setFieldError(emailField, error, true);
            return false;
        } else setFieldError(emailField, null, alreadyValidated);
        return true;
    }

    /**
     * Same input and checks as getFullNumber but without the extra "+" prefix. The result is null
     * when formatting yields a value that fails isNotEmpty.
     */
    public String getNormalizedNumber() {
        String normalized = null;
        final String isoCode;
        // Every guard must hold, including a dial code that is still non-empty after trimming;
        // otherwise null is returned without formatting.
        if (RegistrationState.countryInfo != null &&
                com.bravirio.de.utils.Helpers.isNotEmpty(numberField.getText()) &&
                com.bravirio.de.utils.Helpers.isNotEmpty(RegistrationState.countryInfo.dialCode) &&
                com.bravirio.de.utils.Helpers.isNotEmpty(RegistrationState.countryInfo.dialCode.trim()) &&
                com.bravirio.de.utils.Helpers.isNotEmpty(RegistrationState.countryInfo.isoCode)) {
            isoCode = RegistrationState.countryInfo.isoCode;
            // The input is "+", the trimmed dial code and the trimmed field text; the last
            // argument is true here, while getRawNumber passes false.
            normalized = PhoneNumberUtils.formatNumber(
                    new StringBuilder("+").append(RegistrationState.countryInfo.dialCode.trim()).append(
                            numberField.getText().toString().trim()).toString(), isoCode, false, true);
            if (!com.bravirio.de.utils.Helpers.isNotEmpty(normalized)) normalized = null;
        }
        return normalized;
    }

    /**
     * Returns the selected country's dial code trimmed, or null when no country is set or its dial
     * code fails isNotEmpty; a dial code of " 49 " becomes "49".
     */
    public String getCountryCode() {
        String countryCode = null;
        if (RegistrationState.countryInfo != null &&
                com.bravirio.de.utils.Helpers.isNotEmpty(RegistrationState.countryInfo.dialCode))
            countryCode = RegistrationState.countryInfo.dialCode.trim();
        return countryCode;
    }

    /**
     * Builds a fresh 300 ms decelerating slide that moves straight down by translationDistance, so
     * each caller can attach its own listener to its own instance.
     */
    private TranslateAnimation createSlideOutAnimation() {
        TranslateAnimation hideAnimation =
                new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
                        0, Animation.ABSOLUTE, translationDistance);
        hideAnimation.setInterpolator(new DecelerateInterpolator());
        hideAnimation.setDuration(300);
        return hideAnimation;
    }

    /**
     * Records the number field height and the OK button size and pivots the button at its top
     * right corner, then derives okButtonOffset. The offset is an 18 dp margin plus the field
     * height plus half the difference between button and field height: with a 36 px margin, a 100
     * px field and a 121 px button it is 36 + 100 + 21 / 2 = 146 under integer division.
     */
    private void saveOkButtonGeometry() {
        numberFieldHeight = numberField.getHeight();
        okButtonWidth = numberOkButton.getWidth();
        okButtonHeight = numberOkButton.getHeight();
        final boolean useProxy = !isSdkAtLeast(11);
        if (useProxy) {
            numberOkButton.setPivotX(okButtonWidth);
        } else {
            numberOkButton.setPivotX(okButtonWidth);
        }
        if (useProxy) {
            numberOkButton.setPivotY(0.0f);
        } else {
            numberOkButton.setPivotY(0.0f);
        }
        final Context context = activity.getApplicationContext();
        final int margin = (int) com.bravirio.de.utils.Helpers.dpToPx(18.0F, context);
        // This local holds only the height difference; the field gets the full sum on the next
        // line.
        int okButtonOffset = okButtonHeight - numberFieldHeight;
        this.okButtonOffset = (margin + numberFieldHeight) + okButtonOffset / 2;
    }

    /**
     * Shows or clears an error on one of four views, chosen by id: the number field, the password
     * field, the email field or the verify error text. A non-empty errorText sets the error and
     * the image used in the error branch, while a null or empty one clears the error and sets the
     * other image. In both branches showGreenHint only decides whether the state icon is visible,
     * and any other id does nothing.
     */
    public void setFieldError(final View field, final String errorText,
                              final boolean showGreenHint) {
        if (com.bravirio.de.utils.Helpers.isNotEmpty(errorText)) {
            switch (field.getId()) {
                case R.id.etNumberWithoutCountry:
                    // The number field uses setErrorForced together with its separate error text
                    // view, where password and email use setError on the field itself.
                    numberField.setErrorForced(true);
                    numberErrorText.setText(errorText);
                    numberErrorText.setVisibility(View.VISIBLE);
                    numberStateIcon.setImageResource(2131165722);
                    if (showGreenHint) {
                        numberStateIcon.setVisibility(View.VISIBLE);
                    } else {
                        numberStateIcon.setVisibility(View.GONE);
                    }
                    break;
                case R.id.etPassword:
                    passwordField.setError(errorText);
                    passwordStateIcon.setImageResource(2131165722);
                    if (showGreenHint) {
                        passwordStateIcon.setVisibility(View.VISIBLE);
                    } else {
                        passwordStateIcon.setVisibility(View.GONE);
                    }
                    break;
                case R.id.etEmail:
                    emailField.setError(errorText);
                    emailStateIcon.setImageResource(2131165722);
                    if (showGreenHint) {
                        emailStateIcon.setVisibility(View.VISIBLE);
                    } else {
                        emailStateIcon.setVisibility(View.GONE);
                    }
                    break;
                // This id belongs to verifyErrorText, so the verify case is reached by passing
                // that text view as the field.
                case R.id.tvVerifyError:
                    verifyErrorText.setText(errorText);
                    verifyErrorText.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            switch (field.getId()) {
                case R.id.etNumberWithoutCountry:
                    numberField.setErrorForced(false);
                    numberErrorText.setText("");
                    numberErrorText.setVisibility(View.GONE);
                    numberStateIcon.setImageResource(2131165290);
                    if (showGreenHint) {
                        numberStateIcon.setVisibility(View.VISIBLE);
                    } else {
                        numberStateIcon.setVisibility(View.GONE);
                    }
                    break;
                case R.id.etPassword:
                    passwordField.setError(null);
                    passwordStateIcon.setImageResource(2131165290);
                    if (showGreenHint) {
                        passwordStateIcon.setVisibility(View.VISIBLE);
                    } else {
                        passwordStateIcon.setVisibility(View.GONE);
                    }
                    break;
                case R.id.etEmail:
                    emailField.setError(null);
                    emailStateIcon.setImageResource(2131165290);
                    if (showGreenHint) {
                        emailStateIcon.setVisibility(View.VISIBLE);
                    } else {
                        emailStateIcon.setVisibility(View.GONE);
                    }
                    break;
                case R.id.tvVerifyError:
                    verifyErrorText.setText("");
                    verifyErrorText.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Showing slides the data card in from the bottom when the visibility and number state guard
     * passes, and the listener fills it in as the slide starts. Hiding acts only on a visible
     * card: it marks transitioning, slides the card out, then returns focus and the OK button to
     * the number card and starts the given timer, so timer must be non-null on that path.
     */
    public void setDataCardVisible(boolean visible, final CountDownTimer timer) {
        if (visible) {
            if ((dataCard.getVisibility() == View.GONE && RegistrationState.numberState == RegistrationState.ValidationState.VALIDATED_VALID_NOT_USED || RegistrationState.numberState == RegistrationState.ValidationState.VALIDATED_VALID_USED)) {
                final Animation slideAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.bottom_in);
                slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // VALIDATED_VALID_USED picks the registration_new_login heading and hides
                        // the newsletter box; any other state picks registration_new_reg and shows
                        // it.
                        if (RegistrationState.numberState == RegistrationState.ValidationState.VALIDATED_VALID_USED) {
                            dataHeadText.setText(R.string.registration_new_login);
                            newsletterCheckbox.setVisibility(View.GONE);
                        } else {
                            dataHeadText.setText(R.string.registration_new_reg);
                            newsletterCheckbox.setVisibility(View.VISIBLE);
                        }

                        emailContainer.setVisibility(View.VISIBLE);
                        emailField.requestFocus();
                        setButtonsEnabled(true);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                dataCard.setVisibility(View.VISIBLE);
                dataCard.startAnimation(slideAnimation);
            }
            // Cleared even when the guard skipped the slide-in, so any show request ends a
            // transition.
            transitioning = false;
        } else if (dataCard.getVisibility() == View.VISIBLE) {
            transitioning = true;
            final Animation slideAnimation = createSlideOutAnimation();
            slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    // do nothing
                }

                public void onAnimationEnd(Animation animation) {
                    numberField.requestFocus();
                    dataCard.setVisibility(View.GONE);
                    numberEditIcon.setVisibility(View.INVISIBLE);
                    numberOkButton.setVisibility(View.VISIBLE);
                    // The timer handed over by animateNumberButton's reverse path grows the OK
                    // button back only now that the card is gone.
                    timer.start();
                }

                public void onAnimationRepeat(Animation animation) {
                    // do nothing
                }
            });
            dataCard.startAnimation(slideAnimation);
        }
    }

    /**
     * Showing puts the number card straight into its confirmed state: the OK button gets its
     * shrunken end geometry but stays hidden, the edit icon is shown, the field and spinner are
     * disabled, the card slides in, and the verify card follows when that ends. Hiding is a chain:
     * the verify card slides out, then the number card slides out, then the data card is shown.
     */
    public void setNumberCardVisible(boolean visible) {
        if (visible) {
            final Animation slideAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.bottom_in);
            slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    setVerifyCardVisible(true, null);
                }

                public void onAnimationRepeat(Animation animation) {
                    // do nothing
                }

                public void onAnimationStart(Animation animation) {
                    // do nothing
                }
            });
            numberCard.setVisibility(View.VISIBLE);
            // The sizes captured here feed the layout params set just below and the later
            // grow-back animation.
            saveOkButtonGeometry();
            RelativeLayout.LayoutParams buttonParams =
                    (RelativeLayout.LayoutParams) numberOkButton.getLayoutParams();
            // This reproduces the end state of the forward animateNumberButton timer without
            // animating it. The button is square at the field height and shifted up by
            // okButtonOffset.
            buttonParams.width = buttonParams.height = numberFieldHeight;
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            numberOkButton.setLayoutParams(buttonParams);
            numberOkButton.setTranslationY(-okButtonOffset);
            numberOkButton.setVisibility(View.GONE);
            numberEditIcon.setVisibility(View.VISIBLE);
            numberField.setEnabled(false);
            // Both the selected item view and the spinner itself are disabled so the country
            // cannot be changed while the number card is in this state.
            countryCodeSpinner.getSelectedView().setEnabled(false);
            countryCodeSpinner.setEnabled(false);
            numberCard.startAnimation(slideAnimation);
        } else {
            // The spinner stops taking focus and loses its focus listener, so onFocusChange can no
            // longer open it by focus.
            countryCodeSpinner.setFocusable(false);
            countryCodeSpinner.setFocusableInTouchMode(false);
            countryCodeSpinner.setOnFocusChangeListener(null);
            final Animation hideAnimationPin = createSlideOutAnimation();
            hideAnimationPin.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    // do nothing
                }

                public void onAnimationEnd(Animation animation) {
                    numberCard.setVisibility(View.GONE);
                    setDataCardVisible(true, null);
                }

                public void onAnimationRepeat(Animation animation) {
                    // do nothing
                }
            });
            // The verify card's slide is started first; its end starts the number card's slide,
            // whose end shows the data card.
            final Animation verifyAnim = createSlideOutAnimation();
            verifyAnim.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                    // do nothing
                }

                public void onAnimationEnd(Animation animation) {
                    verifyCard.setVisibility(View.GONE);
                    numberCard.startAnimation(hideAnimationPin);
                }

                public void onAnimationRepeat(Animation animation) {
                    // do nothing
                }
            });
            verifyCard.startAnimation(verifyAnim);
        }
    }

    /**
     * Showing clears all four digit boxes and hides the error text before the card slides in, then
     * focuses the first box once the slide ends. Hiding mirrors setDataCardVisible: only a visible
     * card slides out, after which the number field regains focus, the OK button returns and the
     * timer, which must be non-null, starts.
     */
    public void setVerifyCardVisible(boolean visible, final CountDownTimer timer) {
        if (visible) {
            if ((verifyCard.getVisibility() == View.GONE && RegistrationState.numberState == RegistrationState.ValidationState.VALIDATED_VALID_NOT_USED || RegistrationState.numberState == RegistrationState.ValidationState.VALIDATED_VALID_USED)) {
                // The verify OK button is enabled again on each slide-in.
                verifyOkButton.setEnabled(true);
                final Animation slideAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.bottom_in);
                slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        verifyDigit1.requestFocus();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                verifyDigit1.setText("");
                verifyDigit2.setText("");
                verifyDigit3.setText("");
                verifyDigit4.setText("");
                verifyErrorText.setVisibility(View.GONE);
                verifyCard.setVisibility(View.VISIBLE);
                verifyCard.startAnimation(slideAnimation);
            }
            transitioning = false;
        } else if (verifyCard.getVisibility() == View.VISIBLE) {
            transitioning = true;
            final Animation slideAnimation = createSlideOutAnimation();
            slideAnimation.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                    // do nothing
                }

                public void onAnimationEnd(Animation animation) {
                    numberField.requestFocus();
                    verifyCard.setVisibility(View.GONE);
                    numberEditIcon.setVisibility(View.INVISIBLE);
                    numberOkButton.setVisibility(View.VISIBLE);
                    timer.start();
                }

                public void onAnimationRepeat(Animation animation) {
                    // do nothing
                }
            });
            verifyCard.startAnimation(slideAnimation);
        }
    }

    /**
     * Does nothing unless the data card is visible. Otherwise it enables the verify OK button,
     * stops the spinner from taking focus, slides the data card out and shows the verify card when
     * that slide ends.
     */
    public void switchToVerify() {
        if (dataCard.getVisibility() == View.VISIBLE) {
            verifyOkButton.setEnabled(true);
            countryCodeSpinner.setFocusable(false);
            countryCodeSpinner.setFocusableInTouchMode(false);
            countryCodeSpinner.setOnFocusChangeListener(null);
            final Animation hideAnimationPin = createSlideOutAnimation();
            hideAnimationPin.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    // do nothing
                }

                public void onAnimationEnd(Animation animation) {
                    dataCard.setVisibility(View.GONE);
                    setVerifyCardVisible(true, null);
                }

                public void onAnimationRepeat(Animation animation) {
                    // do nothing
                }
            });
            dataCard.startAnimation(hideAnimationPin);
        }
    }

    /**
     * Enables or disables the Facebook and data OK buttons together and records the state in the
     * two flags; a null view is skipped, but its flag still changes.
     */
    public void setButtonsEnabled(boolean enabled) {
        if (enabled) {
            facebookButtonDisabled = false;
            if (facebookButtonContainer != null) facebookButtonContainer.setEnabled(true);
            dataButtonsDisabled = false;
            if (dataOkButton != null) dataOkButton.setEnabled(true);
        } else {
            facebookButtonDisabled = true;
            if (facebookButtonContainer != null) facebookButtonContainer.setEnabled(false);
            dataButtonsDisabled = true;
            if (dataOkButton != null) dataOkButton.setEnabled(false);
        }
    }

    public String getVerificationCode() {
        String code;
        if (com.bravirio.de.utils.Helpers.isNotEmpty(verifyDigit1.getText()) &&
                com.bravirio.de.utils.Helpers.isNotEmpty(verifyDigit2.getText()) &&
                com.bravirio.de.utils.Helpers.isNotEmpty(verifyDigit3.getText()) &&
                com.bravirio.de.utils.Helpers.isNotEmpty(verifyDigit4.getText())) {
            // The code is the four trimmed entries joined in order, so "1","2","3","4" gives
            // "1234". If any of the four isNotEmpty checks fails, null is returned instead of a partial
            // code.
            code = verifyDigit1.getText().toString().trim() + verifyDigit2.getText().toString().trim() + verifyDigit3.getText().toString().trim() + verifyDigit4.getText().toString().trim();
        } else code = null;
        return code;
    }

    /**
     * With no account list or a single entry, the list icon is hidden and the caret moves to the
     * start of the email field; with two or more accounts the host builds its options list
     * instead. One saved account hides the icon, three hand over to the host.
     */
    public void handleEmailList() {
        if (com.bravirio.de.utils.Helpers.isEmptyList(RegistrationState.accountList) ||
                RegistrationState.accountList.size() < 2) {
            emailListIcon.setVisibility(View.GONE);
            emailField.setSelection(0);
        } else {
            host.buildOptionsList();
        }
    }

    /**
     * Ignored while transitioning. Forward (pReverse false) shrinks the visible OK button into the
     * edit icon spot, then shows the verify card when pNumberValid is true and the data card
     * otherwise. Reverse builds a timer that grows the button back and hands it to whichever card
     * is hiding, so the growth starts only after that card has slid out.
     */
    public void animateNumberButton(final boolean pReverse, final boolean pNumberValid) {
        if (!transitioning) if (pReverse) {
            if ((numberOkButton.getVisibility() == View.GONE && RegistrationState.numberState == RegistrationState.ValidationState.VALIDATED_VALID_NOT_USED || RegistrationState.numberState == RegistrationState.ValidationState.VALIDATED_VALID_USED)) {
                transitioning = true;
                // grows the ok button back from the edit icon's size once the card is hidden
                CountDownTimer timer = new CountDownTimer(500, 1) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        // ScrollUtils.getFloat clamps to the given range. Over the 500 ms, time
                        // stays at 300 while millisUntilFinished falls from 500 to 300 and then
                        // follows it down to 0, and alpha rises from 0 at 500 ms to 1 at 300 ms,
                        // so the button fades in first and resizes second.
                        final int time = (int) ScrollUtils.getFloat(millisUntilFinished, 0,
                                500 - 200);
                        final float alpha = ScrollUtils.getFloat(1.0f
                                        - (millisUntilFinished - (500 - 200)) / 200.0f, 0.0f,
                                1.0f);
                        RelativeLayout.LayoutParams buttonParams =
                                (RelativeLayout.LayoutParams) numberOkButton.getLayoutParams();
                        // Integer blend from the field-height square toward the saved button size:
                        // time 300 gives numberFieldHeight and time 0 gives okButtonHeight; with a
                        // 100 px field and a 120 px button, time 150 gives (100*150 + 120*150) /
                        // 300 = 110.
                        buttonParams.height =
                                (numberFieldHeight * time + okButtonHeight * (500 - 200 - time)) /
                                        (500 - 200);
                        buttonParams.width =
                                (numberFieldHeight * time + okButtonWidth * (500 - 200 - time)) /
                                        (500 - 200);
                        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        numberOkButton.setLayoutParams(buttonParams);
                        // The upward shift shrinks along with time, from -okButtonOffset at time
                        // 300 to zero at time 0.
                        numberOkButton.setTranslationY((float) time / (500 - 200) * -okButtonOffset);
                        numberOkButton.setAlpha(alpha);
                    }

                    @Override
                    public void onFinish() {
                        // Ends on the exact saved button size, turns number editing and the button
                        // back on, and clears transitioning so later calls are accepted again.
                        numberField.setEnabled(true);
                        countryCodeSpinner.getSelectedView().setEnabled(true);
                        countryCodeSpinner.setEnabled(true);
                        numberOkButton.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams buttonParams =
                                (RelativeLayout.LayoutParams) numberOkButton.getLayoutParams();
                        buttonParams.height = okButtonHeight;
                        buttonParams.width = okButtonWidth;
                        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        numberOkButton.setLayoutParams(buttonParams);
                        numberEditIcon.setVisibility(View.GONE);
                        transitioning = false;
                        numberOkButton.setEnabled(true);
                    }
                };
                // The timer goes to the verify card if it is showing and to the data card
                // otherwise; either one starts it after its slide-out ends.
                if (verifyCard.getVisibility() == View.VISIBLE) {
                    setVerifyCardVisible(false, timer);
                } else setDataCardVisible(false, timer);
            }
        } else if ((numberOkButton.getVisibility() == View.VISIBLE && RegistrationState.numberState == RegistrationState.ValidationState.VALIDATED_VALID_NOT_USED || RegistrationState.numberState == RegistrationState.ValidationState.VALIDATED_VALID_USED)) {
            // The button is disabled and its geometry saved before the timer starts, so the saved
            // sizes describe the full-size button.
            numberOkButton.setEnabled(false);
            transitioning = true;
            saveOkButtonGeometry();
            numberEditIcon.setVisibility(View.INVISIBLE);
            // shrinks the ok button into the edit icon, then shows the next card
            new CountDownTimer(500, 1) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // Forward timing: time = clamp(millisUntilFinished - 200, 0, 300) runs from
                    // 300 down to 0 during the first 300 ms and stays 0 for the last 200 ms, and
                    // alpha = clamp(millisUntilFinished / 200, 0, 1) stays 1 until then and falls
                    // to 0. At 350 ms left, time is 150, so the size is halfway between the button
                    // size and the field height.
                    final int time = (int) ScrollUtils.getFloat(
                            millisUntilFinished - 200, 0,
                            500 - 200);
                    final float alpha = ScrollUtils.getFloat(millisUntilFinished / 200.0f, 0.0f,
                            1.0f);
                    RelativeLayout.LayoutParams buttonParams =
                            (RelativeLayout.LayoutParams) numberOkButton.getLayoutParams();
                    buttonParams.height =
                            (okButtonHeight * time + numberFieldHeight * (500 - 200 - time)) /
                                    (500 - 200);
                    buttonParams.width =
                            (okButtonWidth * time + numberFieldHeight * (500 - 200 - time)) /
                                    (500 - 200);
                    buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    numberOkButton.setLayoutParams(buttonParams);
                    // The shift grows from zero at time 300 to -okButtonOffset at time 0.
                    numberOkButton.setTranslationY((1 - (float) time / (500 - 200)) * -okButtonOffset);
                    // The edit icon appears as soon as the fade begins, in the last 200 ms.
                    if (alpha < 1) numberEditIcon.setVisibility(View.VISIBLE);
                    numberOkButton.setAlpha(alpha);
                }

                @Override
                public void onFinish() {
                    numberField.setEnabled(false);
                    countryCodeSpinner.getSelectedView().setEnabled(false);
                    countryCodeSpinner.setEnabled(false);
                    numberOkButton.setVisibility(View.GONE);
                    // pNumberValid picks the next card: true shows the verify card, false the data
                    // card.
                    if (pNumberValid) {
                        setVerifyCardVisible(true, null);
                    } else setDataCardVisible(true, null);
                }
            }.start();
        }
    }

    /**
     * Toggles between hidden and visible password input based on which icon is showing, reading
     * the caret position before the input type changes and setting it back afterwards.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivPasswordHide:
            case R.id.ivPasswordShow:
                final int pos = passwordField.getCursorPosition();
                if (passwordHideIcon.getVisibility() == View.GONE) {
                    passwordHideIcon.setVisibility(View.VISIBLE);
                    passwordShowIcon.setVisibility(View.GONE);
                    passwordField.setInputType(
                            InputType.TYPE_CLASS_TEXT |
                                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordHideIcon.setVisibility(View.GONE);
                    passwordShowIcon.setVisibility(View.VISIBLE);
                    passwordField.setInputType(
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                passwordField.setSelection(pos);
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Fields are validated when they lose focus, and only if they hold something according to
        // isNotEmpty. For email, a number that is already in use means a login, so the server-side check
        // is used instead of the local one.
        if (!hasFocus) {
            switch (v.getId()) {
                case R.id.etNumberWithoutCountry:
                case R.id.sCountryCode:
                    if (com.bravirio.de.utils.Helpers.isNotEmpty(getFullNumber())) {
                        // display icon after cursor focus!
                        validateNumberField();
                    }
                    break;
                case R.id.etEmail:
                    if (com.bravirio.de.utils.Helpers.isNotEmpty(getEmail())) {
                        // display icon after cursor focus!
                        if (RegistrationState.numberState ==
                                RegistrationState.ValidationState.VALIDATED_VALID_USED)
                            validateEmailWithServer();
                        else validateEmailField();
                    }
                    break;
                case R.id.etPassword:
                    if (com.bravirio.de.utils.Helpers.isNotEmpty(getPassword())) {
                        // display icon after cursor focus!
                        validatePasswordField();
                    }
                    break;
            }
        } else {
            // Gaining focus on the country spinner hides the soft keyboard for the focused view
            // and opens the spinner's list through performClick.
            if (v.getId() == R.id.sCountryCode) {
                if (activity != null && activity.getCurrentFocus() != null)
                    hideKeyboard(
                            activity.getApplicationContext(), activity.getCurrentFocus());
                countryCodeSpinner.performClick();
            }
        }
    }

    /**
     * Formats "+", the trimmed dial code and the trimmed field text for the selected ISO code,
     * then puts "+" before a non-empty result; an empty result or any failed guard gives null.
     * isNumberValid compares this value with lastNumber, and onFocusChange checks it before
     * validating.
     */
    public String getFullNumber() {
        String fullNumber = null;
        final String isoCode;
        if (RegistrationState.countryInfo != null &&
                com.bravirio.de.utils.Helpers.isNotEmpty(numberField.getText()) &&
                com.bravirio.de.utils.Helpers.isNotEmpty(RegistrationState.countryInfo.dialCode) &&
                com.bravirio.de.utils.Helpers.isNotEmpty(RegistrationState.countryInfo.dialCode.trim()) &&
                com.bravirio.de.utils.Helpers.isNotEmpty(RegistrationState.countryInfo.isoCode)) {
            isoCode = RegistrationState.countryInfo.isoCode;
            fullNumber = PhoneNumberUtils.formatNumber(
                    new StringBuilder("+").append(RegistrationState.countryInfo.dialCode.trim()).append(
                            numberField.getText().toString().trim()).toString(), isoCode, false, true);
            if (com.bravirio.de.utils.Helpers.isNotEmpty(fullNumber))
                fullNumber = "+" + fullNumber;
            else fullNumber = null;
        }
        return fullNumber;
    }

    public String getEmail() {
        String email;
        if (com.bravirio.de.utils.Helpers.isNotEmpty(emailField.getText()))
            email = emailField.getText().toString().trim();
        else email = null;
        return email;
    }

    /**
     * Same guards and input as getFullNumber, but formatNumber gets false as its last argument and
     * no "+" is added; validateNumberField uses this value for its empty check and its mobile
     * number check.
     */
    public String getRawNumber() {
        String rawNumber = null;
        final String isoCode;
        if (RegistrationState.countryInfo != null &&
                com.bravirio.de.utils.Helpers.isNotEmpty(numberField.getText()) &&
                com.bravirio.de.utils.Helpers.isNotEmpty(RegistrationState.countryInfo.dialCode) &&
                com.bravirio.de.utils.Helpers.isNotEmpty(RegistrationState.countryInfo.dialCode.trim()) &&
                com.bravirio.de.utils.Helpers.isNotEmpty(RegistrationState.countryInfo.isoCode)) {
            isoCode = RegistrationState.countryInfo.isoCode;
            rawNumber = PhoneNumberUtils.formatNumber(
                    new StringBuilder("+").append(RegistrationState.countryInfo.dialCode.trim()).append(
                            numberField.getText().toString().trim()).toString(), isoCode, false, false);
            if (!com.bravirio.de.utils.Helpers.isNotEmpty(rawNumber)) rawNumber = null;
        }
        return rawNumber;
    }

    /**
     * Unlike getEmail, the password is not trimmed, so leading and trailing spaces count toward
     * the 5 to 50 length check.
     */
    public String getPassword() {
        String password;
        if (com.bravirio.de.utils.Helpers.isNotEmpty(passwordField.getText()))
            password = passwordField.getText().toString();
        else password = null;
        return password;
    }

    /**
     * Returns two lines of text; a null number or email is appended by StringBuilder as the word
     * null.
     */
    public String getDebugInfo() {
        return new StringBuilder("RegistrationNew:\nnumber: ")
                .append(getFullNumber())
                .append(" ")
                .append(RegistrationState.numberState)
                .append("\nemail: ")
                .append(getEmail())
                .append(" ")
                .append(RegistrationState.emailState)
                .toString();
    }

    /**
     * Sets texts again from string resources on labels, hints and buttons found by id, including
     * btHelpOk and a Facebook button label taken from the Facebook SDK resources. The email hint
     * depends on numberState: the username-email hint for a used number, the plain email hint for
     * an unused one, and no change in other states.
     */
    public void applyLocalizedStrings() {
        final TextView infoNumber = activity.findViewById(R.id.tvInfoNumber);
        infoNumber.setText(R.string.registration_new_number);
        TextView daTextView = activity.findViewById(R.id.tvDataHead);
        // The data heading is set to the login text here whatever numberState is;
        // setDataCardVisible picks the heading by state when the card slides in.
        daTextView.setText(R.string.registration_new_login);
        String string0 =
                String.format(activity.getResources().getString(R.string.passwort_recover_text),
                        AnimatedMenuItem.HelpLink.REQUEST_LOGIN_DATA);
        passwordRecoveryText.setLinksClickable(true);
        passwordRecoveryText.setMovementMethod(LinkMovementMethod.getInstance());
        host.setLinkedText(passwordRecoveryText, string0);
        TextView faTextView = activity.findViewById(R.id.tvFacebookOK);
        faTextView.setText(R.string.support_or);
        faTextView = activity.findViewById(R.id.tvBtnFacebookOK);
        faTextView.setText(com.facebook.login.R.string.com_facebook_loginview_log_in_button_long);
        faTextView = activity.findViewById(R.id.tvVerifyHead);
        faTextView.setText(R.string.registration_new_verify);
        MaterialEditText metv = activity.findViewById(R.id.etNumberWithoutCountry);
        metv.setHintResource(R.string.word_phone_number);
        if (RegistrationState.numberState ==
                RegistrationState.ValidationState.VALIDATED_VALID_USED) {
            metv = activity.findViewById(R.id.etEmail);
            metv.setHintResource(R.string.registration_username_email);
        } else if (RegistrationState.numberState ==
                RegistrationState.ValidationState.VALIDATED_VALID_NOT_USED) {
            metv = activity.findViewById(R.id.etEmail);
            metv.setHintResource(R.string.registration_email);
        }
        metv = activity.findViewById(R.id.etPassword);
        metv.setHintResource(R.string.registration_password);
        Button okButton = activity.findViewById(R.id.btNumberOK);
        okButton.setText(R.string.registration_ok);
        okButton = activity.findViewById(R.id.btDataOK);
        okButton.setText(R.string.registration_ok);
        okButton = activity.findViewById(R.id.btVerifyOK);
        okButton.setText(R.string.registration_ok);
        okButton = activity.findViewById(R.id.btHelpOk);
        okButton.setText(R.string.registration_ok);
    }

    public boolean getDataButtonsDisabled() {
        return dataButtonsDisabled;
    }

    public boolean getFacebookButtonDisabled() {
        return facebookButtonDisabled;
    }

    /**
     * Static state shared by every RegistrationFormView instance: validation states, the selected
     * country, the last values those states belong to and the account list. Each is...Valid check
     * compares a value with its last* string and resets the matching state when they differ.
     */
    public static class RegistrationState {

        public static ValidationState numberState = ValidationState.NOT_VALIDATED;
        public static ValidationState emailState =
                ValidationState.NOT_VALIDATED;
        public static ValidationState emailServerState =
                ValidationState.NOT_VALIDATED;
        /**
         * A null country makes every number getter here return null and makes validateNumberField
         * report the missing-data error.
         */
        public static Country countryInfo = null;

        public static String lastEmail = null;
        public static String lastNumber = null;
        public static String lastEmailServer = null;
        public static String lastDialCode = null;

        public static String savedDialCode = null;
        public static String savedNumber = null;
        /**
         * Account list read by handleEmailList; fewer than two entries hide the list icon.
         */
        public static ArrayList<String> accountList = null;

        /**
         * Same pattern as isNumberValid for emailState and lastEmail: a different address resets
         * the state, and a matching one counts as valid only in the two VALIDATED_VALID states.
         */
        public static boolean isEmailValid(String pString) {
            boolean result = false;
            if (!com.bravirio.de.utils.Helpers.equal(pString, lastEmail))
                emailState = RegistrationState.ValidationState.NOT_VALIDATED;
            else
                result = emailState == RegistrationState.ValidationState.VALIDATED_VALID_USED || emailState == RegistrationState.ValidationState.VALIDATED_VALID_NOT_USED;
            return result;
        }

        public static boolean isNumberValid(final String pString) {
            boolean result = false;
            // This has a side effect: unless equal(pString, lastNumber) holds, the stored numberState
            // is reset to NOT_VALIDATED. Otherwise the result is true only for the two
            // VALIDATED_VALID states.
            if (!com.bravirio.de.utils.Helpers.equal(pString, lastNumber))
                numberState = RegistrationState.ValidationState.NOT_VALIDATED;
            else result =
                    numberState == RegistrationState.ValidationState.VALIDATED_VALID_USED || numberState == RegistrationState.ValidationState.VALIDATED_VALID_NOT_USED;
            return result;
        }

        public static boolean isEmailServerValid(String pString) {
            boolean result = false;
            if (!com.bravirio.de.utils.Helpers.equal(pString, lastEmailServer))
                emailServerState = RegistrationState.ValidationState.NOT_VALIDATED;
            else
                result = emailServerState == RegistrationState.ValidationState.VALIDATED_VALID_USED || emailServerState == RegistrationState.ValidationState.VALIDATED_VALID_NOT_USED;
            return result;
        }

        /**
         * All four stored values (cli, prefix, password, email) must pass isNotEmpty.
         */
        public static boolean isAccountDataComplete() {
            return com.bravirio.de.utils.Helpers.isNotEmpty(
                    AppPreferences.getCli()) &&
                    com.bravirio.de.utils.Helpers.isNotEmpty(
                            AppPreferences.getCliPrefix()) &&
                    com.bravirio.de.utils.Helpers.isNotEmpty(
                            AppPreferences.getPassword()) &&
                    com.bravirio.de.utils.Helpers.isNotEmpty(
                            AppPreferences.getEmail());
        }

        @SuppressWarnings("SameParameterValue")
        public static boolean isCachedNumberValid(String pString) {
            boolean result = false;
            // True only when a validated number is stored, a country is selected, and both equal
            // comparisons hold: the stored number against pString, and the stored country code
            // against the current dial code.
            if (com.bravirio.de.utils.Helpers.isNotEmpty(AppPreferences.getValidatedCliWithoutCountryCode())
                    && countryInfo != null
                    && com.bravirio.de.utils.Helpers.isNotEmpty(countryInfo.dialCode)
                    && com.bravirio.de.utils.Helpers.equal(AppPreferences.getValidatedCliWithoutCountryCode(), pString)
                    && com.bravirio.de.utils.Helpers.equal(AppPreferences.getValidatedCountryCode(), countryInfo.dialCode))
                result = true;
            return result;
        }

        public static AccountAvailabilityBuilder createRequest(String email) {
            AccountAvailabilityBuilder builder = new AccountAvailabilityBuilder();
            builder.checkField = LoginType.email;
            builder.checkValue = email;
            return builder;
        }

        /**
         * When the offending characters include a space, returns the localized whitespace message
         * followed by those characters with all whitespace removed; otherwise returns them
         * unchanged. For " #" the result is the message, a space and "#".
         */
        private static String formatWhitespaceError(Activity pActivity, String chars) {
            if (chars.contains(" ")) {
                final String cleanVersion = chars.replaceAll("\\s", "");
                return pActivity.getResources().getString(R.string.registration_error_whitespace) + " " + cleanVersion;
            }
            return chars;
        }

        public static String getEmailError(Activity activity, String pEmail) {
            String error = null;
            // The order of checks matters. The isEmpty case comes first, then a length outside 5..50
            // inclusive, then a message that names one offending character or several. If no
            // offending characters are found, the result is null even though the validator
            // rejected the address.
            if (!com.bravirio.de.utils.EmailValidator.isValidEmail(pEmail))
                if (com.bravirio.de.utils.Helpers.isEmpty(pEmail)) {
                    error = activity.getString(R.string.registration_error_15);
                } else if (!(pEmail.length() >= 5 && pEmail.length() <= 50))
                    error = activity.getString(R.string.registration_error_16);
                else {
                    if (com.bravirio.de.utils.Helpers.isNotEmpty(pEmail)) {
                        final String hits = getAllSymbolChars(pEmail);
                        if (hits != null && hits.length() > 0) {
                            if (hits.length() == 1) {
                                final String str = formatWhitespaceError(activity, hits);
                                error = String.format(activity.getString(R.string.registration_error_17), str);
                            } else {
                                final String str = formatWhitespaceError(activity, hits);
                                error = String.format(activity.getString(R.string.registration_error_18), str);
                            }
                        }
                    }
                }
            else if (pEmail.length() > 50)
                error = activity.getString(R.string.registration_error_20);
            return error;
        }

        private static String getAllSymbolChars(String pEmail) {
            String result = pEmail.replaceAll("[A-Za-z0-9\\_\\-\\.]", "");
            if (result != null) {
                // Duplicates are removed and isNonNegative filtering applies only when two or more characters
                // remain, keeping the first occurrence of each. "@@#" becomes "@#" for characters
                // that pass isNonNegative. A single leftover character is returned as it is.
                if (result.length() >= 2) {
                    String symbolString = "";
                    char symbol;
                    for (int i = 0; i < result.length(); i++) {
                        symbol = result.charAt(i);
                        if (com.bravirio.de.utils.Helpers.isNonNegative(symbol))
                            if (!symbolString.contains(String.valueOf(symbol)))
                                symbolString = symbolString + symbol;
                    }
                    result = symbolString;
                }
            }
            return result;
        }

        /**
         * NOT_VALIDATED is the reset value of the is...Valid checks, and only the two
         * VALIDATED_VALID states count as valid there; VALIDATED_VALID_USED versus
         * VALIDATED_VALID_NOT_USED also picks the login or registration texts and hints in this
         * class.
         */
        public enum ValidationState {
            NOT_VALIDATED, VALIDATION_IN_PROGRESS, VALIDATED_VALID_USED, VALIDATED_VALID_NOT_USED, VALIDATED_WRONG
        }

    }

}
