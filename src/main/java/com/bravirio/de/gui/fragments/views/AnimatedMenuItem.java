/*
 * Runs the help overlay of the registration screen. Touching an info icon or the email-list icon
 * fills one shared content container with the matching help view, fades the overlay in, and
 * records the touch point. The OK button, an account row or a link in the help text closes it
 * again by shrinking the dialog toward that point. The constructor looks up the views, inflates
 * the three help layouts once and binds their texts, so the same view objects are reused each time
 * help opens. Anchors in some texts become clickable spans that open support or password recovery.
 * pendingHint carries a hint queued by the number watcher until the number help is next opened.
 */
package com.bravirio.de.gui.fragments.views;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravirio.de.gui.fragments.RegistrationFragment;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.widgets.MaterialEditText;

/**
 * Serves as the touch listener for the five help controls and as the image getter that resolves
 * img tags in the verify help text.
 */
@SuppressWarnings("deprecation")
public class AnimatedMenuItem implements View.OnTouchListener, Html.ImageGetter {
    final Activity activity;
    final RegistrationFragment fragment;
    public final ImageView infoNumberIcon;
    public final ImageView infoDataIcon;
    public final ImageView infoVerifyIcon;
    public final ImageView emailListIcon;
    /**
     * Its visibility is what hideHelp tests to decide whether help is open; it only becomes GONE
     * at the end of the closing fade.
     */
    public final RelativeLayout helpContainer;
    /**
     * Shrunk by hideHelp and set GONE when that shrink ends.
     */
    final LinearLayout helpDialog;
    /**
     * Holds only the help view currently shown; onTouch empties it before adding another.
     */
    private final RelativeLayout helpContent;
    private final Button helpOkButton;
    private final View numberHelpView;
    private final View dataHelpView;
    private final LinearLayout loginDataLayout;
    private final LinearLayout registrationDataLayout;
    private final View verifyHelpView;
    private final View contentView;
    /**
     * Pixel height subtracted from the vertical touch offset in onTouch.
     */
    private final int actionBarHeight;
    public LinearLayout optionsLayout;
    public final LinearLayout numberNotValidLayout;
    public final LinearLayout autoNumberLayout;
    /**
     * Hint layout to reveal the next time the number help opens; set by the number watcher and
     * cleared once played.
     */
    public View pendingHint;
    /**
     * Last icon touch relative to the content view, used as the pivot of the closing scale; both
     * values stay 0 until the first icon touch.
     */
    float touchOffsetX = 0;
    float touchOffsetY = 0;

    /**
     * Every view is looked up in the activity, so the activity's layout must already be set; a
     * missing id gives null and fails at the first listener call below.
     */
    public AnimatedMenuItem(Activity activity,
                            final RegistrationFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        this.infoNumberIcon = (ImageView) activity
                .findViewById(R.id.ivInfoNumber);
        this.infoDataIcon = (ImageView) activity
                .findViewById(R.id.ivInfoData);
        this.infoVerifyIcon = (ImageView) activity
                .findViewById(R.id.ivInfoVerify);
        this.emailListIcon = (ImageView) activity
                .findViewById(R.id.ivEmailList);
        this.helpContainer = (RelativeLayout) activity
                .findViewById(R.id.rlHelpContainer);
        this.helpDialog = (LinearLayout) activity
                .findViewById(R.id.llHelpDialog);
        this.helpContent = (RelativeLayout) activity
                .findViewById(R.id.rlHelpContent);
        this.helpOkButton = (Button) activity.findViewById(R.id.btHelpOk);
        final TextView passwordRecoveryLink = (TextView) activity.findViewById(R.id.tvPasswordRecovery);

        // Set touch listeners
        this.infoDataIcon.setOnTouchListener(this);
        this.infoNumberIcon.setOnTouchListener(this);
        this.infoVerifyIcon.setOnTouchListener(this);
        this.emailListIcon.setOnTouchListener(this);
        this.helpOkButton.setOnTouchListener(this);

        // Inflate help layouts
        LayoutInflater inflater = LayoutInflater.from(activity
                .getApplicationContext());
        this.numberHelpView = inflater.inflate(
                R.layout.view_register_help_number, null, false);
        this.dataHelpView = inflater.inflate(
                R.layout.view_register_help_data, null, false);
        // Both sections live in the data help view; showLoginData decides which one is visible.
        this.loginDataLayout = (LinearLayout) this.dataHelpView
                .findViewById(R.id.llHelpDataLogin);
        this.registrationDataLayout = (LinearLayout) this.dataHelpView
                .findViewById(R.id.llHelpDataRegistration);
        this.verifyHelpView = inflater.inflate(
                R.layout.view_register_help_verify, null, false);
        // Its position on screen turns raw touch coordinates into offsets in onTouch.
        this.contentView = activity.findViewById(android.R.id.content);
        this.actionBarHeight = activity.getResources().getDimensionPixelSize(R.dimen.actionBarHeight);


        // autoNumberLayout is the hint that the number watcher makes visible and queues as
        // pendingHint.
        this.numberNotValidLayout = (LinearLayout) this.numberHelpView.findViewById(R.id.llHelpNumberNotValid);
        this.autoNumberLayout = (LinearLayout) this.numberHelpView.findViewById(R.id.llHelpAutoNumber);

        // bindHelpTexts is public, and running it again re-reads every string and rebuilds the
        // link spans.
        bindHelpTexts();
    }

    /**
     * Sets each help text from its string resource. The tvHelpNoCodeText string is parsed with
     * this object as the ImageGetter, so its img tags resolve through getDrawable. The three
     * linked texts go through setLinkedText.
     */
    public void bindHelpTexts() {
        // registration_help_data_login headline
        ((TextView) dataHelpView.findViewById(R.id.tvHelpDataForgotLogin))
                .setText(R.string.registration_help_data_login_head_1);
        // registration_help_data_reg_head_1
        ((TextView) dataHelpView.findViewById(R.id.tvHelpDataEmail))
                .setText(R.string.registration_help_data_reg_head_1);
        // registration_help_data_reg_1
        ((TextView) dataHelpView.findViewById(R.id.tvHelpDataEmailText))
                .setText(R.string.registration_help_data_reg_1);
        // registration_help_data_reg_head_2
        ((TextView) dataHelpView.findViewById(R.id.tvHelpDataAddNumber))
                .setText(R.string.registration_help_data_reg_head_2);
        // registration_help_data_reg_2
        ((TextView) dataHelpView.findViewById(R.id.tvHelpDataAddNumberText))
                .setText(R.string.registration_help_data_reg_2);
        // REQUEST_LOGIN_DATA
        TextView requestLoginDataView = ((TextView) dataHelpView.findViewById(R.id.tvHelpDataRequestLogin));
        // Without LinkMovementMethod the ClickableSpans added by setLinkedText would not react to
        // taps.
        requestLoginDataView.setLinksClickable(true);
        requestLoginDataView.setMovementMethod(LinkMovementMethod.getInstance());
        // %s formatting writes each enum's toString into the string, and setLinkedText then
        // searches anchor URLs for those same strings, so the two must stay in step.
        setLinkedText(requestLoginDataView, String.format(activity.getString(R.string.registration_help_data_login_1), HelpLink.REQUEST_LOGIN_DATA, HelpLink.SUPPORT));
        // registration_help_verfiy_head_1
        ((TextView) verifyHelpView.findViewById(R.id.tvHelpWhichCodeHead))
                .setText(R.string.registration_help_verfiy_head_1);
        // registration_help_verfiy_1
        ((TextView) verifyHelpView.findViewById(R.id.tvHelpWhichCodeText))
                .setText(R.string.registration_help_verfiy_1);
        // registration_help_verfiy_head_2
        ((TextView) verifyHelpView.findViewById(R.id.tvHelpNoCodeHead))
                .setText(R.string.registration_help_verfiy_head_2);
        // registration_help_verfiy_head_3
        ((TextView) verifyHelpView.findViewById(R.id.tvHelpNoCodeLastHead))
                .setText(R.string.registration_help_verfiy_head_3);
        // registration_help_verfiy_2
        ((TextView) verifyHelpView.findViewById(R.id.tvHelpNoCodeText))
                .setText(Html.fromHtml(activity.getResources().getString(R.string.registration_help_verfiy_2), this, null));
        // registration_help_verfiy_3
        TextView registrationHelpVerify3 = ((TextView) verifyHelpView.findViewById(R.id.tvHelpNoCodeLastText));
        registrationHelpVerify3.setLinksClickable(true);
        registrationHelpVerify3.setMovementMethod(LinkMovementMethod.getInstance());
        // Only SUPPORT is passed, so the anchors here can only become support links.
        setLinkedText(registrationHelpVerify3, String.format(activity.getString(R.string.registration_help_verfiy_3), HelpLink.SUPPORT));
        // registration_help_number_head
        ((TextView) numberHelpView.findViewById(R.id.tvHelpNumberHeadline))
                .setText(R.string.registration_help_number_head);
        // registration_help_number_head_1
        ((TextView) numberHelpView.findViewById(R.id.tvHelpNumberWhichHead))
                .setText(R.string.registration_help_number_head_1);
        // registration_help_number_1
        ((TextView) numberHelpView.findViewById(R.id.tvHelpNumberWhichText))
                .setText(R.string.registration_help_number_1);
        // registration_help_number_head_2
        ((TextView) numberHelpView.findViewById(R.id.tvHelpNumberNotValidHead))
                .setText(R.string.registration_help_number_head_2);
        // registration_help_number_head_3
        ((TextView) numberHelpView.findViewById(R.id.tvHelpHint))
                .setText(R.string.registration_help_number_head_3);
        // registration_help_number_3
        ((TextView) numberHelpView.findViewById(R.id.tvHelpAutoNumber))
                .setText(R.string.registration_help_number_3);

        // registration_help_number_2
        TextView helpNumberNotValidView = ((TextView) numberHelpView.findViewById(R.id.tvHelpNumberNotValid));
        helpNumberNotValidView.setLinksClickable(true);
        helpNumberNotValidView.setMovementMethod(LinkMovementMethod.getInstance());
        setLinkedText(helpNumberNotValidView, String.format(activity.getString(R.string.registration_help_number_2), HelpLink.SUPPORT));
    }

    /**
     * Returns false and does nothing unless the container is VISIBLE (0). Otherwise it shrinks
     * helpDialog over 300 ms, then sets the dialog GONE and fades the container out, and returns
     * true.
     */
    public boolean hideHelp() {
        if (helpContainer.getVisibility() == 0) {
            // The pivot is ABSOLUTE, in the dialog's own pixels: with touchOffsetX 120 and
            // touchOffsetY 300 the dialog collapses toward (120, 300).
            ScaleAnimation scaleOut = new ScaleAnimation(1.0f, 0.0f, 1.0f,
                    0.0f, Animation.ABSOLUTE, touchOffsetX,
                    Animation.ABSOLUTE, touchOffsetY);
            // The scale is not kept after it ends, so the dialog is back at full size for the next
            // opening; it is set GONE in onAnimationEnd first.
            scaleOut.setFillAfter(false);
            scaleOut.setDuration(300);
            scaleOut.setInterpolator(new DecelerateInterpolator());
            scaleOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // 8 is View.GONE; the dialog is hidden before the fade starts, so the
                    // container fades without it.
                    helpDialog.setVisibility(8);
                    Animation fadeOut = AnimationUtils.loadAnimation(
                            activity.getApplicationContext(),
                            R.anim.fade_out);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation fadeAnimation) {
                            // Only here does the container become GONE, which is what makes later
                            // hideHelp calls return false.
                            helpContainer.setVisibility(View.GONE);

                        }

                        @Override
                        public void onAnimationRepeat(Animation fadeAnimation) {

                        }

                        @Override
                        public void onAnimationStart(Animation fadeAnimation) {

                        }
                    });
                    helpContainer.startAnimation(fadeOut);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationStart(Animation animation) {

                }
            });

            this.helpDialog.startAnimation(scaleOut);
            return true;
        }

        return false;
    }

    @Override
    public Drawable getDrawable(String source) {
        int drawableToLoad;
        int iconSize = (int) com.bravirio.de.utils.Helpers.dpToPx(16.0f, this.activity
                .getApplicationContext());
        if (source.equals("ic_edit.png")) {
            drawableToLoad = 2131165642;
        } else {
            drawableToLoad = 0;
        }
        LevelListDrawable levelListDrawable = new LevelListDrawable();
        // Resources.getDrawable(int) and getColor(int) are deprecated overloads, covered by the
        // class-level SuppressWarnings.
        Drawable retDrawable = this.activity.getResources().getDrawable(
                drawableToLoad);
        retDrawable
                .setColorFilter(this.activity.getResources().getColor(R.color.classic_primaryColor),
                        PorterDuff.Mode.SRC_IN);
        // The range 0..0 holds the tinted drawable, and a new LevelListDrawable sits at level 0,
        // so it is the one drawn.
        levelListDrawable.addLevel(0, 0, retDrawable);
        levelListDrawable.setBounds(0, 0, iconSize, iconSize);

        return levelListDrawable;
    }

    /**
     * Builds a new optionsLayout from RegistrationState.accountList, one tappable row per account
     * string. Orientation 1 makes it vertical. An empty list gives an empty padded layout. The
     * list is read only at call time, so it must run again to pick up changes, and it must run
     * before the email-list icon is touched.
     */
    public void buildOptionsList() {
        this.optionsLayout = new LinearLayout(activity.getApplicationContext());
        // The same 12 dp value pads the list on all sides and each row above and below.
        final int scaledPadding = (int) com.bravirio.de.utils.Helpers.dpToPx(12.0f, activity.getApplicationContext());
        this.optionsLayout.setPadding(scaledPadding, scaledPadding, scaledPadding,
                scaledPadding);
        this.optionsLayout.setOrientation(1);
        for (String accountString : RegistrationFormView.RegistrationState.accountList) {
            final TextView optionView = new TextView(activity
                    .getApplicationContext());
            optionView.setPadding(0, scaledPadding, 0, scaledPadding);
            optionView.setText(accountString);
            optionView.setTextColor(activity.getResources().getColor(R.color.classic_textColorPrimary));
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches getDimension, since that already
            // returns pixels.
            optionView.setTextSize(0,
                    activity.getResources().getDimension(R.dimen.textSizePrimary));
            optionView.setBackgroundResource(R.drawable.background_adapter_user_orange);
            optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap copies the row's text into the form's email field and closes the
                    // overlay.
                    fragment.views.emailField.setText(optionView
                            .getText());
                    hideHelp();
                }
            });
            this.optionsLayout.addView(optionView);
        }
    }

    /**
     * Attaches one watcher to both fields. After any edit it checks the hidden field against "+"
     * plus expectedNumber and the registration field against cliNumber. For example,
     * expectedNumber "123" matches only "+123". When either differs, it shows and queues
     * autoNumberLayout, blinks the number icon and detaches itself from both fields, so it fires
     * at most once.
     */
    public void watchNumberField(final TextView hiddenNumberField, final MaterialEditText registrationField,
                                 final String expectedNumber, final String cliNumber) {
        TextWatcher numberWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                if ((!android.text.TextUtils.equals("+" + expectedNumber, hiddenNumberField
                        .getText()))
                        || (!android.text.TextUtils.equals(cliNumber, registrationField
                        .getText()))) {
                    AnimatedMenuItem.this.pendingHint = autoNumberLayout;
                    autoNumberLayout.setVisibility(View.VISIBLE);
                    blinkIcon(infoNumberIcon, true);
                    hiddenNumberField.removeTextChangedListener(this);
                    registrationField.removeTextWatcher(this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence sequence,
                                          int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence,
                                      int start, int before, int count) {
            }
        };
        // MaterialEditText takes watchers through its own addTextWatcher and removeTextWatcher,
        // used here and in the callback.
        hiddenNumberField.addTextChangedListener(numberWatcher);
        registrationField.addTextWatcher(numberWatcher);
    }

    /**
     * Exactly one of the two data-help sections is visible: true shows the login section, false
     * the registration section (8 is GONE).
     */
    public void showLoginData(boolean shouldDisplay) {
        if (shouldDisplay) {
            this.loginDataLayout.setVisibility(View.VISIBLE);
            this.registrationDataLayout.setVisibility(8);
        } else {
            this.loginDataLayout.setVisibility(8);
            this.registrationDataLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Parses the HTML, then swaps each anchor whose URL contains SUPPORT for a SupportLinkSpan and
     * each containing REQUEST_LOGIN_DATA for a PasswordRecoverySpan, keeping its range and flags.
     * Anchors for which Helpers.isNotEmpty is false, or that match neither name, keep their
     * URLSpan. SUPPORT is tested first, so a URL containing both names becomes a support link.
     */
    public void setLinkedText(TextView targetView, String textWithAnchors) {
        Spanned source = Html.fromHtml(textWithAnchors);
        // Spans are replaced on this mutable copy, not on the parsed Spanned.
        SpannableStringBuilder convertedText = new SpannableStringBuilder(source);
        // The span array is fetched once, so the loop walks a fixed array while spans are added
        // and removed.
        URLSpan[] urls = convertedText.getSpans(0, source.length(), URLSpan.class);

        for (URLSpan url : urls) {
            if (!com.bravirio.de.utils.Helpers.isNotEmpty(url.getURL())) {
                continue;
            }
            if (url.getURL().contains(HelpLink.SUPPORT.toString())) {
                int start = convertedText.getSpanStart(url);
                int end = convertedText.getSpanEnd(url);
                int flags = convertedText.getSpanFlags(url);
                convertedText.setSpan(new SupportLinkSpan(this), start, end,
                        flags);
                // The URLSpan is removed so the new span is the only clickable span over that
                // text.
                convertedText.removeSpan(url);
            } else if (url.getURL().contains(
                    HelpLink.REQUEST_LOGIN_DATA.toString())) {
                int start = convertedText.getSpanStart(url);
                int end = convertedText.getSpanEnd(url);
                int flags = convertedText.getSpanFlags(url);
                convertedText.setSpan(new PasswordRecoverySpan(this), start,
                        end,
                        flags);
                convertedText.removeSpan(url);
            }
        }
        targetView.setText(convertedText);

    }

    /**
     * With blink false it only clears the icon's animation. With true it plays blink_anim, tinting
     * the icon with the error colour at the start and restoring the primary colour and VISIBLE at
     * the end.
     */
    public void blinkIcon(final ImageView icon, boolean blink) {
        if (!blink) {
            icon.clearAnimation();
        } else {
            final Animation blinkAnim = AnimationUtils.loadAnimation(
                    activity.getApplicationContext(),
                    R.anim.blink_anim);
            blinkAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation anim) {
                    icon.setColorFilter(activity.getResources().getColor(R.color.classic_textColorError),
                            PorterDuff.Mode.SRC_IN);
                }

                @Override
                public void onAnimationRepeat(Animation anim) {

                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    icon.setVisibility(View.VISIBLE);
                    icon.setColorFilter(activity.getResources().getColor(R.color.classic_primaryColor),
                            PorterDuff.Mode.SRC_IN);

                }
            });

            icon.startAnimation(blinkAnim);
        }
    }

    /**
     * Acts only on ACTION_DOWN and consumes it for any view; other actions return false. An icon
     * press records the touch offset and empties helpContent. It hides the keyboard if a view has
     * focus, stops that icon's blink and adds its help view. It then makes the container VISIBLE
     * and fades it in with a ScaleInAnimationListener. The OK button only closes help.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            switch (view.getId()) {
                case R.id.ivInfoNumber:
                case R.id.ivInfoData:
                case R.id.ivInfoVerify:
                case R.id.ivEmailList:
                    int[] contentLocation = new int[2];
                    this.contentView.getLocationOnScreen(contentLocation);
                    // Example: a raw touch at (200, 500), with the content view at (0, 80) on
                    // screen and actionBarHeight 56, gives offsets (200, 364).
                    touchOffsetX = event.getRawX() - contentLocation[0];
                    touchOffsetY = event.getRawY() - contentLocation[1] - actionBarHeight;

                    // Emptying first matters because each reused help view can have only one
                    // parent, and adding it while still attached would throw.
                    helpContent.removeAllViews();
                    if (this.activity.getCurrentFocus() != null) {
                        AppUtils.hideKeyboard(this.activity.getApplicationContext(),
                                this.activity.getCurrentFocus());
                    }

                    switch (view.getId()) {
                        case R.id.ivInfoNumber:
                            blinkIcon(this.infoNumberIcon, false);
                            this.helpContent.addView(this.numberHelpView);
                            // A hint queued by watchNumberField blinks and is made VISIBLE at the
                            // end by ViewRevealListener; it is cleared so it plays only once.
                            if (this.pendingHint != null) {
                                final View hintToAnimate = this.pendingHint;
                                final Animation animation = AnimationUtils.loadAnimation(
                                        this.activity.getApplicationContext(),
                                        R.anim.blink_anim);

                                animation.setAnimationListener(new ViewRevealListener(this, hintToAnimate));

                                hintToAnimate.startAnimation(animation);
                                this.pendingHint = null;
                            }
                            break;
                        case R.id.ivInfoData:
                            blinkIcon(this.infoDataIcon, false);
                            this.helpContent.addView(this.dataHelpView);
                            break;
                        case R.id.ivInfoVerify:
                            blinkIcon(this.infoVerifyIcon, false);
                            this.helpContent.addView(this.verifyHelpView);
                            break;
                        case R.id.ivEmailList:
                            // optionsLayout is set only by buildOptionsList, which must have run
                            // by now.
                            this.helpContent.addView(this.optionsLayout);
                            break;
                        default:
                            break;
                    }

                    Animation fadeInContainer = AnimationUtils.loadAnimation(
                            this.activity.getApplicationContext(),
                            R.anim.fade_in);

                    fadeInContainer
                            .setAnimationListener(new ScaleInAnimationListener(this));
                    // The container is set VISIBLE before the fade starts, so hideHelp treats help
                    // as open from this moment.
                    this.helpContainer.setVisibility(View.VISIBLE);
                    this.helpContainer.startAnimation(fadeInContainer);

                    break;
                case R.id.btHelpOk:
                    this.hideHelp();
                    break;
            }

            return true;
        }

        return false;
    }

    /**
     * Link markers: their toString values are written into help strings and searched for in anchor
     * URLs by setLinkedText.
     */
    public enum HelpLink {
        REQUEST_LOGIN_DATA, SUPPORT, EXCEPTION
    }
}
