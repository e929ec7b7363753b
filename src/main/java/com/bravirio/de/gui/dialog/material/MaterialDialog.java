/*
 * A Dialog subclass whose build methods each inflate one of several material_dialog layouts, drop
 * the window title, install the view as content, fill in message, header and buttons, and return
 * the same instance for the caller to show. Most two-button variants first ask buttonsFitInRow
 * whether both upper-cased labels fit side by side, and pick a one-row layout or a
 * "two_line_buttons" layout accordingly. The checkBox and valueView fields are assigned only
 * inside build methods, so isCheckBoxChecked, setCheckBoxChecked and getValue depend on a suitable
 * build method having run first. The dialogs in the dialogs package set their cancel behaviour,
 * call one build method and tell the buttons apart by id in onClick.
 */
package com.bravirio.de.gui.dialog.material;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.text.TextHelpers;

import com.bravirio.de.gui.adapter.CountryAdapter;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;

public class MaterialDialog extends Dialog {

    //region Variables
    //-------------------------------------------
    private CheckBox checkBox;
    /**
     * Value label of the seek-bar layout. It is assigned only in buildSeekBarDialog and is read by
     * getValue and by the seek bar's change listener.
     */
    private TextView valueView;

    //endregion

    //region Public methods
    //-------------------------------------------
    public MaterialDialog(Context context, int themeResId) {
        // The theme resource styles the dialog window; every subclass shown passes
        // R.style.NewDialog.
        super(context, themeResId);
    }

    /**
     * Reads the number back from the value label rather than from the seek bar, so it returns what
     * the user last saw. For example, a label of "3.7" yields 3.7f. It needs buildSeekBarDialog to
     * have run, since valueView is set only there.
     */
    public float getValue() {
        // This fallback is returned when the label text does not parse as a float, for example
        // "abc".
        float value = 5;
        String valueString = valueView.getText().toString();
        try {
            value = Float.valueOf(valueString);
        } catch (Exception e) {

        }
        return value;
    }

    public boolean isCheckBoxChecked() {
        return checkBox.isChecked();
    }


    /**
     * Sets cancelability, cancel-on-outside-touch and the cancel listener in one call; it belongs
     * before show so that back presses and outside taps follow these settings.
     */
    public void configure(DialogInterface.OnCancelListener onCancelListener, boolean isCancelable, boolean canceledOnTouchOutside) {
        setCancelable(isCancelable);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        setOnCancelListener(onCancelListener);
    }

    /**
     * Requires a build method that looks up R.id.checkBox to have run already. buildLocationDialog
     * and buildSeekBarDialog do not look it up, so checkBox stays unassigned after them.
     */
    public void setCheckBoxChecked(boolean value) {
        checkBox.setChecked(value);
    }

    /**
     * Builds a titled dialog from resource ids: the header text, a message, two buttons and an
     * optional checkbox.
     */
    public Dialog buildHeaderDialog(Context context, int positiveButtonText,
                                    int negativeButtonText, int headerTextText, int messageText,
                                    boolean checkBoxVisible, View.OnClickListener onClickListener) {
        View dialogView;
        // A true result means both labels fit in one row, and it selects the layout without the
        // two-line suffix. For example, labels measuring 180 px against a 200 px limit give true.
        boolean forceTwoLine = buttonsFitInRow(context, positiveButtonText, negativeButtonText );
        if (forceTwoLine) {
            dialogView = View.inflate(context, R.layout.material_dialog_header, null);
        } else {
            dialogView =  View.inflate(context, R.layout.material_dialog_header_two_line_buttons, null);
        }

        checkBox = (CheckBox)dialogView.findViewById(R.id.checkBox);
        if (!checkBoxVisible) {
            // GONE rather than INVISIBLE, so the hidden checkbox takes no space in the layout.
            checkBox.setVisibility(View.GONE);
        }

        // Must come before setContentView; Android rejects window feature requests once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(dialogView);

        TextView messageTextView = (TextView) dialogView.findViewById(R.id.message);
        messageTextView.setText(messageText);

        TextView headerTextView = (TextView) dialogView.findViewById(R.id.header);
        headerTextView.setText(headerTextText);

        Button positiveButton = (Button) dialogView.findViewById(R.id.btOk);
        Button negativeButton = (Button) dialogView.findViewById(R.id.btNOk);
        // The single caller listener handles both buttons. The dialogs in this package tell them
        // apart in onClick by the ids btOk and btNOk.
        AppUtils.setClickListeners(onClickListener, positiveButton, negativeButton);
        // Upper-cased the same way buttonsFitInRow measures them, so the fit check matches the
        // text actually drawn.
        positiveButton.setText(context.getResources().getString(positiveButtonText).toUpperCase());
        negativeButton.setText(context.getResources().getString(negativeButtonText).toUpperCase());

        return this;
    }

    /**
     * Same flow as buildHeaderDialog, but the message is a Spanned, so styling spans inside it are
     * kept.
     */
    public Dialog buildHeaderSpannedDialog(Context context, int positiveButtonText,
                                    int negativeButtonText, int headerTextText, Spanned message,
                                    boolean checkBoxVisible, View.OnClickListener onClickListener) {
        View dialogView;
        boolean forceTwoLine = buttonsFitInRow(context, positiveButtonText, negativeButtonText );
        if (forceTwoLine) {
             dialogView = View.inflate(context, R.layout.material_dialog_header, null);
        } else {
             dialogView =  View.inflate(context, R.layout.material_dialog_header_two_line_buttons, null);
        }

        checkBox = (CheckBox)dialogView.findViewById(R.id.checkBox);
        if (!checkBoxVisible) {
            checkBox.setVisibility(View.GONE);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(dialogView);

        TextView messageTextView = (TextView) dialogView.findViewById(R.id.message);
        messageTextView.setText(message);

        TextView headerTextView = (TextView) dialogView.findViewById(R.id.header);
        headerTextView.setText(headerTextText);

        Button positiveButton = (Button) dialogView.findViewById(R.id.btOk);
        Button negativeButton = (Button) dialogView.findViewById(R.id.btNOk);
        AppUtils.setClickListeners(onClickListener, positiveButton, negativeButton);
        positiveButton.setText(context.getResources().getString(positiveButtonText).toUpperCase());
        negativeButton.setText(context.getResources().getString(negativeButtonText).toUpperCase());

        return this;
    }

    /**
     * Headerless variant built on the plain material_dialog layouts, with the message given as a
     * string resource id.
     */
    public Dialog buildDialog(Context context, int positiveButtonText,
                                    int negativeButtonText, int messageText, boolean checkBoxVisible, View.OnClickListener onClickListener) {
        View dialogView;
        boolean forceTwoLine = buttonsFitInRow(context, positiveButtonText, negativeButtonText );
        if (forceTwoLine) {
            dialogView = View.inflate(context, R.layout.material_dialog, null);
        } else {
            dialogView =  View.inflate(context, R.layout.material_dialog_two_line_buttons, null);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(dialogView);
        // Looking the checkbox up after setContentView works here because the lookup goes through
        // dialogView, not through the window.
        checkBox = (CheckBox)dialogView.findViewById(R.id.checkBox);
        if (!checkBoxVisible) {
            checkBox.setVisibility(View.GONE);
        }


        TextView messageTextView = (TextView) dialogView.findViewById(R.id.message);
        messageTextView.setText(messageText);

        Button positiveButton = (Button) dialogView.findViewById(R.id.btOk);
        Button negativeButton = (Button) dialogView.findViewById(R.id.btNOk);
        AppUtils.setClickListeners(onClickListener, positiveButton, negativeButton);
        positiveButton.setText(context.getResources().getString(positiveButtonText).toUpperCase());
        negativeButton.setText(context.getResources().getString(negativeButtonText).toUpperCase());

        return this;
    }

    /**
     * Like buildDialog, but the message is a SpannableStringBuilder whose link spans can be
     * tapped.
     */
    public Dialog buildLinkDialog(Context context, int positiveButtonText,
                                    int negativeButtonText, SpannableStringBuilder messageText, boolean checkBoxVisible, View.OnClickListener onClickListener) {

        View dialogView;
        boolean forceTwoLine = buttonsFitInRow(context, positiveButtonText, negativeButtonText );
        if (forceTwoLine) {
            dialogView = View.inflate(context, R.layout.material_dialog, null);
        } else {
            dialogView =  View.inflate(context, R.layout.material_dialog_two_line_buttons, null);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(dialogView);
        checkBox = (CheckBox)dialogView.findViewById(R.id.checkBox);
        if (!checkBoxVisible) {
            checkBox.setVisibility(View.GONE);
        }


        TextView messageTextView = (TextView) dialogView.findViewById(R.id.message);
        messageTextView.setText(messageText);
        // Without LinkMovementMethod, link spans are drawn but do not react to taps.
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

        Button positiveButton = (Button) dialogView.findViewById(R.id.btOk);
        Button negativeButton = (Button) dialogView.findViewById(R.id.btNOk);
        AppUtils.setClickListeners(onClickListener, positiveButton, negativeButton);
        positiveButton.setText(context.getResources().getString(positiveButtonText).toUpperCase());
        negativeButton.setText(context.getResources().getString(negativeButtonText).toUpperCase());

        return this;
    }
    /**
     * Reuses the header layouts and hides the header. The message is a Spanned, and the layout
     * choice follows the same fit check as the other two-button builders.
     */
    public Dialog buildHeaderlessDialog(Context context, int positiveButtonText,
                                    int negativeButtonText,Spanned messageText, boolean checkBoxVisible, View.OnClickListener onClickListener) {
        View dialogView;
        boolean forceTwoLine = buttonsFitInRow(context, positiveButtonText, negativeButtonText );
        if (forceTwoLine) {
            dialogView = View.inflate(context, R.layout.material_dialog_header, null);
        } else {
            dialogView =  View.inflate(context, R.layout.material_dialog_header_two_line_buttons, null);
        }
        checkBox = (CheckBox)dialogView.findViewById(R.id.checkBox);
        if (!checkBoxVisible) {
            checkBox.setVisibility(View.GONE);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(dialogView);

        TextView messageTextView = (TextView) dialogView.findViewById(R.id.message);
        messageTextView.setText(messageText);

        // Typed as a plain View because only its visibility is changed; GONE removes the header's
        // space entirely.
        View headerTextView = (View) dialogView.findViewById(R.id.header);
        headerTextView.setVisibility(View.GONE);

        Button positiveButton = (Button) dialogView.findViewById(R.id.btOk);
        Button negativeButton = (Button) dialogView.findViewById(R.id.btNOk);
        AppUtils.setClickListeners(onClickListener, positiveButton, negativeButton);
        positiveButton.setText(context.getResources().getString(positiveButtonText).toUpperCase());
        negativeButton.setText(context.getResources().getString(negativeButtonText).toUpperCase());

        return this;
    }
    /**
     * Same as buildDialog but takes an already resolved String, which PermissionDialog uses for a
     * message it looked up at construction.
     */
    public Dialog buildStringDialog(Context context, int positiveButtonText,
                                    int negativeButtonText, String messageText, boolean checkBoxVisible, View.OnClickListener onClickListener) {
        View dialogView;
        boolean forceTwoLine = buttonsFitInRow(context, positiveButtonText, negativeButtonText );
        if (forceTwoLine) {
            dialogView = View.inflate(context, R.layout.material_dialog, null);
        } else {
            dialogView =  View.inflate(context, R.layout.material_dialog_two_line_buttons, null);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(dialogView);
        checkBox = (CheckBox)dialogView.findViewById(R.id.checkBox);
        if (!checkBoxVisible) {
            checkBox.setVisibility(View.GONE);
        }


        TextView messageTextView = (TextView) dialogView.findViewById(R.id.message);
        messageTextView.setText(messageText);

        Button positiveButton = (Button) dialogView.findViewById(R.id.btOk);
        Button negativeButton = (Button) dialogView.findViewById(R.id.btNOk);
        AppUtils.setClickListeners(onClickListener, positiveButton, negativeButton);
        positiveButton.setText(context.getResources().getString(positiveButtonText).toUpperCase());
        negativeButton.setText(context.getResources().getString(negativeButtonText).toUpperCase());

        return this;
    }

    /**
     * One-button variant: it skips the width check because there is a single label, and it never
     * looks up btNOk.
     */
    public Dialog buildOneButtonDialog(Context context, int positiveButtonText, int messageText, boolean checkBoxVisible, View.OnClickListener onClickListener) {
        View dialogView = View.inflate(context, R.layout.material_dialog_one_button, null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(dialogView);
        checkBox = (CheckBox)dialogView.findViewById(R.id.checkBox);
        if (!checkBoxVisible) {
            checkBox.setVisibility(View.GONE);
        }


        TextView messageTextView = (TextView) dialogView.findViewById(R.id.message);
        messageTextView.setText(messageText);

        Button positiveButton = (Button) dialogView.findViewById(R.id.btOk);
        // The listener is set directly on the only button instead of going through
        // AppUtils.setClickListeners.
        positiveButton.setOnClickListener(onClickListener);
        positiveButton.setText(context.getResources().getString(positiveButtonText).toUpperCase());

        return this;
    }

    /**
     * One-button dialog whose message carries tappable link spans, handled the same way as in
     * buildLinkDialog.
     */
    public Dialog buildOneButtonLinkDialog(Context context, int positiveButtonText, SpannableStringBuilder messageText, boolean checkBoxVisible, View.OnClickListener onClickListener) {
        View dialogView = View.inflate(context, R.layout.material_dialog_one_button, null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(dialogView);
        checkBox = (CheckBox)dialogView.findViewById(R.id.checkBox);
        if (!checkBoxVisible) {
            checkBox.setVisibility(View.GONE);
        }


        TextView messageTextView = (TextView) dialogView.findViewById(R.id.message);
        messageTextView.setText(messageText);
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

        Button positiveButton = (Button) dialogView.findViewById(R.id.btOk);
        positiveButton.setOnClickListener(onClickListener);
        positiveButton.setText(context.getResources().getString(positiveButtonText).toUpperCase());

        return this;
    }


    /**
     * One-button dialog with a plain String message.
     */
    public Dialog buildOneButtonStringDialog(Context context, int positiveButtonText, String messageText, boolean checkBoxVisible, View.OnClickListener onClickListener) {
        View dialogView = View.inflate(context, R.layout.material_dialog_one_button, null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(dialogView);
        checkBox = (CheckBox)dialogView.findViewById(R.id.checkBox);
        if (!checkBoxVisible) {
            checkBox.setVisibility(View.GONE);
        }


        TextView messageTextView = (TextView) dialogView.findViewById(R.id.message);
        messageTextView.setText(messageText);

        Button positiveButton = (Button) dialogView.findViewById(R.id.btOk);
        positiveButton.setOnClickListener(onClickListener);
        positiveButton.setText(context.getResources().getString(positiveButtonText).toUpperCase());

        return this;
    }

    /**
     * Location picker: a header, a country Spinner backed by the given CountryAdapter, and two
     * buttons. No checkbox is looked up here.
     */
    public Dialog buildLocationDialog(Context context, int positiveButtonText,
                                      int negativeButtonText, int headerTextText, CountryAdapter countryAdapter,
                                      View.OnClickListener onClickListener, AdapterView.OnItemSelectedListener onItemSelectedListener) {
        View dialogView;
        boolean forceTwoLine = buttonsFitInRow(context, positiveButtonText, negativeButtonText );
        if (forceTwoLine) {
            dialogView =  View.inflate(context, R.layout.material_dialog_location, null);
        } else {
            dialogView =  View.inflate(context, R.layout.material_dialog_location_two_line_buttons, null);
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(dialogView);

        TextView headerTextView = (TextView) dialogView.findViewById(R.id.header);
        headerTextView.setText(headerTextText);

        Spinner spinner = (Spinner) dialogView.findViewById(R.id.sCountryCode);
        countryAdapter.notifyDataSetChanged();
        spinner.setAdapter(countryAdapter);
        // Selection changes go to the caller's listener, which can read the chosen entry with
        // CountryAdapter.getCountry(position).
        spinner.setOnItemSelectedListener(onItemSelectedListener);
        spinner.setFocusable(true);
        spinner.setFocusableInTouchMode(true);

        Button positiveButton = (Button) dialogView.findViewById(R.id.btOk);
        Button negativeButton = (Button) dialogView.findViewById(R.id.btNOk);
        AppUtils.setClickListeners(onClickListener, positiveButton, negativeButton);
        positiveButton.setText(context.getResources().getString(positiveButtonText).toUpperCase());
        negativeButton.setText(context.getResources().getString(negativeButtonText).toUpperCase());

        return this;
    }

    /**
     * Lets the user pick a value between 0 and max in steps of 0.1, shown live in the value label
     * and read back later with getValue.
     */
    public Dialog buildSeekBarDialog(Context context, int positiveButtonText,
                                    int negativeButtonText, int headerTextText, int max, float currentValue, View.OnClickListener onClickListener) {
        View dialogView;
        boolean forceTwoLine = buttonsFitInRow(context, positiveButtonText, negativeButtonText );
        if (forceTwoLine) {
            dialogView =  View.inflate(context, R.layout.material_dialog_seekbar_header, null);
        } else {
            dialogView =  View.inflate(context, R.layout.material_dialog_seekbar_header_two_line_buttons, null);
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(dialogView);

        TextView headerTextView = (TextView) dialogView.findViewById(R.id.header);
        headerTextView.setText(headerTextText);

        Button positiveButton = (Button) dialogView.findViewById(R.id.btOk);
        Button negativeButton = (Button) dialogView.findViewById(R.id.btNOk);
        AppUtils.setClickListeners(onClickListener, positiveButton, negativeButton);
        positiveButton.setText(context.getResources().getString(positiveButtonText).toUpperCase());
        negativeButton.setText(context.getResources().getString(negativeButtonText).toUpperCase());

        valueView = (TextView)dialogView.findViewById(R.id.value);

        // the seek bar works in tenths of the value
        SeekBar seekBar = (SeekBar)dialogView.findViewById(R.id.seekBar);
        // For example, max 10 gives 100 steps, from 0.0 to 10.0.
        seekBar.setMax(max * 10);
        // The secondary progress is set to the full range, so the secondary track always spans the
        // whole bar.
        seekBar.setSecondaryProgress(max * 10);
        // The cast truncates: a currentValue of 2.57 becomes progress 25.
        seekBar.setProgress((int) (currentValue * 10));
        // The listener is attached after setProgress, so the initial progress does not reach it;
        // the label is filled explicitly below.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps steps back to the value: progress 37 shows 3.7.
                float value = progress / 10f;
                valueView.setText(TextHelpers.builderOf("").append(value).toString());
            }
        });
        // The initial text comes from currentValue itself, not from the truncated progress. So
        // 2.57 shows "2.57" until the bar first moves, and then shows the tenths value.
        String textValue = "" + currentValue;
        valueView.setText(textValue);

        return this;
    }
    //endregion

    //region Private methods
    //-------------------------------------------
    private boolean buttonsFitInRow (Context context, int positiveButtonText, int negativeButtonText) {
        // Measures both upper-cased labels joined with no separator, in the default typeface at
        // textSizeSecondary, and compares that width with the dialog_max_buttons_width_dp limit.
        String okString = context.getResources().getString(positiveButtonText).toUpperCase();
        String notOkString = context.getResources().getString(negativeButtonText).toUpperCase();
        String dualButtonString = okString + notOkString;

        Paint buttonPaint = new Paint();
        Rect bounds = new Rect();
        buttonPaint.setTypeface(Typeface.DEFAULT);
        buttonPaint.setTextSize(context.getResources().getDimension(R.dimen.textSizeSecondary));
        // getTextBounds gives the pixel extent of the joined text at the paint's size.
        buttonPaint.getTextBounds(dualButtonString, 0, dualButtonString.length(), bounds);
        // getDimensionPixelSize converts the dimension resource to whole pixels, so both sides of
        // the comparison are in pixels.
        int buttonWidth = context.getResources().getDimensionPixelSize(R.dimen.dialog_max_buttons_width_dp);

        // The comparison is strict: a width exactly equal to the limit gives false and selects the
        // two-line layout.
        return (bounds.width() < buttonWidth);
    }

    //endregion
}
