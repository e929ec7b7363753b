/*
 * A vertical container holding an EditText with a tinted underline background and an error label
 * below it. The constructor reads colors, paddings and a blue flag from styled attributes. It
 * builds an error and a normal ColorStateDrawable, creates both children from the same attribute
 * set and installs the normal background. setError and setErrorForced swap the background and show
 * or hide the label, while the drawable also reads errorText and errorForced on each state change.
 * Text, focus, enabled and input-type calls go to the inner EditText, not to the container.
 */
package com.bravirio.de.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravirio.de.sip.R;
import com.bravirio.de.utils.UpdateDialogs;

@SuppressWarnings("deprecation")
public class MaterialEditText extends LinearLayout {
    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.MaterialEditText, 0, 0);

        // The indices are positions within the R.styleable.MaterialEditText array, and each
        // default comes from an app color resource.
        errorColor = styledAttrs.getColor(2, context.getResources().getColor(R.color.classic_textColorError));
        primaryColor = styledAttrs.getColor(0, context.getResources().getColor(R.color.classic_primaryColor));
        hintColor = styledAttrs.getColor(1, context.getResources().getColor(R.color.classic_textColorHint));

        paddingRight = styledAttrs.getDimensionPixelSize(6, 0);
        paddingLeft = styledAttrs.getDimensionPixelSize(5, 0);
        paddingTop = styledAttrs.getDimensionPixelSize(7, 0);
        // Only the bottom padding has a non-zero default, 3dp converted to pixels; the other sides
        // default to 0.
        paddingBottom = styledAttrs.getDimensionPixelSize(4, (int) com.bravirio.de.utils.Helpers.dpToPx(3.0F, context));

        boolean blueBackground = styledAttrs.getBoolean(3, false);

        // Every attribute has been read into fields before this point, because the TypedArray must
        // not be read after recycle.
        styledAttrs.recycle();

        errorBackground = new ColorStateDrawable();

        Drawable nonFocusedDarkNinepatchDrawable = context.getResources().getDrawable(R.drawable.dmk_input_line_focused);
        Drawable nonFocusedDarkNinepatchDrawableShadow = context.getResources().getDrawable(R.drawable.dmk_input_line_nf);

        // Both error drawables get errorColor, so the state only picks which nine-patch shape is
        // shown.
        nonFocusedDarkNinepatchDrawable.setColorFilter(errorColor, PorterDuff.Mode.SRC_IN);
        nonFocusedDarkNinepatchDrawableShadow.setColorFilter(errorColor, PorterDuff.Mode.SRC_IN);

        // A StateListDrawable uses the first entry that matches. The window-unfocused entries
        // therefore win over pressed or focused, and the empty set at the end catches everything
        // else.
        errorBackground.addState(new int[]{-android.R.attr.state_window_focused, android.R.attr.state_enabled}, nonFocusedDarkNinepatchDrawableShadow);
        errorBackground.addState(new int[]{-android.R.attr.state_window_focused, -android.R.attr.state_enabled}, nonFocusedDarkNinepatchDrawableShadow);
        errorBackground.addState(new int[]{android.R.attr.state_pressed}, nonFocusedDarkNinepatchDrawable);
        errorBackground.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, nonFocusedDarkNinepatchDrawable);
        errorBackground.addState(new int[]{android.R.attr.state_enabled}, nonFocusedDarkNinepatchDrawableShadow);
        errorBackground.addState(new int[]{android.R.attr.state_focused}, nonFocusedDarkNinepatchDrawable);
        errorBackground.addState(new int[]{}, nonFocusedDarkNinepatchDrawableShadow);

        normalBackground = new ColorStateDrawable();

        NinePatchDrawable nonFocusedNinepatchDrawable;
        NinePatchDrawable focusedNinepatchDrawable;

        // With the blue flag both states use the same resource. Otherwise the variable named
        // nonFocused holds the focused line, which the states below use when pressed or focused.
        if (blueBackground) {
            nonFocusedNinepatchDrawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.dmk_input_line_blue);
            focusedNinepatchDrawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.dmk_input_line_blue);
        } else {
            nonFocusedNinepatchDrawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.dmk_input_line_focused);
            focusedNinepatchDrawable = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.dmk_input_line_nf);
        }

        // The casts need both resources to be nine-patches, or construction fails with
        // ClassCastException.
        nonFocusedNinepatchDrawable.setColorFilter(new PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN));
        focusedNinepatchDrawable.setColorFilter(new PorterDuffColorFilter(hintColor, PorterDuff.Mode.SRC_IN));

        normalBackground.addState(new int[]{-android.R.attr.state_window_focused, android.R.attr.state_enabled}, focusedNinepatchDrawable);
        normalBackground.addState(new int[]{-android.R.attr.state_window_focused, -android.R.attr.state_enabled}, focusedNinepatchDrawable);
        normalBackground.addState(new int[]{android.R.attr.state_pressed}, nonFocusedNinepatchDrawable);
        normalBackground.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused}, nonFocusedNinepatchDrawable);
        normalBackground.addState(new int[]{android.R.attr.state_enabled}, focusedNinepatchDrawable);
        normalBackground.addState(new int[]{android.R.attr.state_focused}, nonFocusedNinepatchDrawable);
        normalBackground.addState(new int[]{}, focusedNinepatchDrawable);

        // Init EditText
        editText = new EditText(context, attrs);
        LayoutParams editParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        editText.setLayoutParams(editParams);

        // Init error label
        errorLabel = new TextView(context, attrs);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.setMargins(0, (int) com.bravirio.de.utils.Helpers.dpToPx(5.0F, context), 0, 0);

        errorLabel.setLayoutParams(textParams);

        errorLabel.setHint("");
        errorLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.textSizeSecondary));
        errorLabel.setTextColor(errorColor);
        errorLabel.setSingleLine(false);
        // The label starts hidden and only setError with a non-empty text shows it.
        errorLabel.setVisibility(View.GONE);

        addView(editText);
        addView(errorLabel);

        // This is the private overload, so the underline goes on the inner EditText, not the
        // container.
        setBackground(normalBackground);

    }

    /**
     * Non-static, so it reads the outer error state and colors. It re-tints on every state change,
     * so the tint follows press and focus. When the isEmpty check on errorText fails or an error is
     * forced, it uses the error color whatever the state.
     */
    public class ColorStateDrawable extends StateListDrawable {
        @Override
        public boolean onStateChange(int[] states) {
        	int[] currentState = getState();
        	boolean pressed = false;
        	boolean enabled = false;
        	boolean focused = false;
        	for (int a : currentState) {
        		if (a == android.R.attr.state_pressed) {
        			pressed = true;
        		} else if (a == android.R.attr.state_enabled) {
        			enabled = true;
        		} else if (a == android.R.attr.state_focused) {
        			focused = true;
        		}
            }
        	if(com.bravirio.de.utils.Helpers.isEmpty(errorText) && !errorForced){
	            // The active tint is used when pressed, or when both enabled and focused; a
	            // focused but disabled field gets hintColor.
	            if (pressed || (enabled && focused)) {
	                setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	            } else {
	                setColorFilter(hintColor, PorterDuff.Mode.SRC_IN);
	            }
        	}else{
        		setColorFilter(errorColor, PorterDuff.Mode.SRC_IN);
        	}
            // The super call picks the matching child drawable and reports whether the drawable
            // changed.
            return super.onStateChange(states);
        }
    }

    /**
     * Uses setBackground from API 16 on and the older setBackgroundDrawable before. The padding is
     * set again afterwards because a background with padding, as a nine-patch has, replaces the
     * view's padding.
     */
    private void setBackground(ColorStateDrawable background) {
        if (UpdateDialogs.isSdkAtLeast(16)) {
            editText.setBackground(background);
        } else {
            editText.setBackgroundDrawable(background);
        }
        editText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Both drawables are built once in the constructor and swapped, never rebuilt.
     */
    private ColorStateDrawable errorBackground;
    private ColorStateDrawable normalBackground;

    private final int primaryColor;
    private final int hintColor;
    private int errorColor;

    private EditText editText;
    private TextView errorLabel;

    /**
     * A null or empty value means no error; the drawable tests it with isEmpty.
     */
    private String errorText = null;
    private boolean errorForced = false;

    private int paddingRight;
    private int paddingLeft;
    private int paddingTop;
    private int paddingBottom;

    @Override
    public void clearFocus() {
        editText.clearFocus();
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        editText.addTextChangedListener(textWatcher);
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Returns -1 when the EditText has no cursor or selection.
     */
    public int getCursorPosition() {
        return editText.getSelectionStart();
    }

    public Editable getText() {
        return editText.getText();
    }


    public void removeTextWatcher(TextWatcher textWatcher) {
        editText.removeTextChangedListener(textWatcher);
    }

    /**
     * A non-empty text shows the label and the error background. Null or empty hides the label,
     * clears its text and puts back normalBackground. That happens even while errorForced is set,
     * and the drawable then keeps tinting with errorColor on its state changes.
     */
    public void setError(String error) {
        errorText = error;

        if (com.bravirio.de.utils.Helpers.isNotEmpty(error)) {
            errorLabel.setVisibility(View.VISIBLE);
            errorLabel.setText(error);
            setBackground(errorBackground);
        } else {
            errorLabel.setVisibility(View.GONE);
            errorLabel.setText("");
            setBackground(normalBackground);
        }
    }

    /**
     * Turning forcing off puts back normalBackground even if errorText is still set, so the label
     * stays visible and the drawable still tints with errorColor.
     */
    public void setErrorForced(boolean forced){
    	errorForced = forced;
    	if(forced){
    		setBackground(errorBackground);
    	}else{
    		setBackground(normalBackground);
    	}
    }

    public void setHintResource(int resid){
        editText.setHint(resid);
    }

    public void setInputType(int inputType) {
        editText.setInputType(inputType);
    }

    /**
     * Only the left padding can change after construction. It is stored so that setBackground
     * applies it again after each swap.
     */
    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
        editText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public void setSelection(int index) {
        editText.setSelection(index);
    }

    public void setText(CharSequence charSequence) {
        editText.setText(charSequence);
    }

    public void setText(String string) {
        editText.setText(string);
    }

    /**
     * Only the EditText changes state, and the background drawable follows that child's enabled
     * state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        editText.setEnabled(enabled);
    }

    @Override
    public void setFocusable(boolean focusable) {
        editText.setFocusable(focusable);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        editText.setFocusableInTouchMode(focusableInTouchMode);
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        editText.setOnFocusChangeListener(onFocusChangeListener);
    }

    /**
     * The label follows the container only when isNotEmpty holds for its current text.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        editText.setVisibility(visibility);
        // After setError with an empty text the label text is "", so a later VISIBLE keeps the
        // label hidden.
        if(com.bravirio.de.utils.Helpers.isNotEmpty(errorLabel.getText()))
        	errorLabel.setVisibility(visibility);
    }

}
