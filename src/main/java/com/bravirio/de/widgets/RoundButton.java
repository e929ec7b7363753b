/*
 * An ImageButton with a circle drawable as background, tinted with a base color and darkened while
 * pressed. The constructor and setBaseColor both build a fresh two-state list from the current
 * color.
 */
package com.bravirio.de.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.bravirio.de.sip.R;
import com.bravirio.de.utils.UpdateDialogs;

public class RoundButton extends ImageButton {
    private int baseColor = 0xFFB400;

    public RoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must be assigned before updateBackground, which loads its drawables through this field.
        this.context = context;
        updateBackground();
    }

    private final Context context;

    private void updateBackground() {
        float[] hsv = new float[3];

        Color.colorToHSV(baseColor, hsv);
        // Scales only the HSV value: a value of 1.0 becomes 0.8 while hue and saturation stay the
        // same.
        hsv[2] *= 0.80f;
        int pressedColor = Color.HSVToColor(hsv);

        StateListDrawable stateList = new StateListDrawable();

        Drawable pressedBackground = context.getResources().getDrawable(R.drawable.orange_circle_button);
        // SRC_ATOP keeps the drawable's own alpha shape and replaces its color with the tint.
        pressedBackground.setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);

        // Two separate loads, so each copy can carry its own color filter.
        Drawable defaultBackground = context.getResources().getDrawable(R.drawable.orange_circle_button);
        defaultBackground.setColorFilter(baseColor, PorterDuff.Mode.SRC_ATOP);

        // Pressed is added first because the first matching entry wins; the empty set is the
        // fallback.
        stateList.addState(new int[] { android.R.attr.state_pressed }, pressedBackground);
        stateList.addState(new int[] {  }, defaultBackground);

        if (UpdateDialogs.isSdkAtLeast(16)) {
            setBackground(stateList);
        } else {
            setBackgroundDrawable(stateList);
        }
    }

    public void setBaseColor(int baseColor) {
        this.baseColor = baseColor;
        updateBackground();
    }
}
