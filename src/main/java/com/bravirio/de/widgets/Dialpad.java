/*
 * Dialpad view whose twelve key buttons send DTMF tones through SipService and echo each key into
 * a text field. toggleVisibility fades a surrounding layout in or out. The id-to-character table
 * drives both the click wiring in onFinishInflate and the lookup in onClick.
 */
package com.bravirio.de.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bravirio.de.services.SipService;
import com.bravirio.de.sip.R;

import java.util.HashMap;
import java.util.Map;

public class Dialpad extends LinearLayout implements View.OnClickListener {

    private final Context context;
    private EditText digitsInput;
    private SipService service;

    /**
     * Anonymous HashMap subclass filled in an instance initializer; it carries a serialVersionUID
     * because it is Serializable through HashMap.
     */
    private static final Map<Integer, Character> keyCharacters = new HashMap<Integer, Character>() {

        private static final long serialVersionUID = -6640726621906396734L;

        {
            put(R.id.button0, '0');
            put(R.id.button1, '1');
            put(R.id.button2, '2');
            put(R.id.button3, '3');
            put(R.id.button4, '4');
            put(R.id.button5, '5');
            put(R.id.button6, '6');
            put(R.id.button7, '7');
            put(R.id.button8, '8');
            put(R.id.button9, '9');
            put(R.id.buttonPound, '#');
            put(R.id.buttonStar, '*');
        }
    };

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.dialpad, this, true);
    }

    public void setService(SipService service) {
        this.service = service;
    }

    /**
     * Fading out keeps the layout visible until the animation ends and only then sets GONE, or the
     * fade would not be seen. Fading in sets VISIBLE first for the same reason.
     */
    public void toggleVisibility(final RelativeLayout dialpadLayout) {
        if (dialpadLayout.getVisibility() == VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_out_300);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dialpadLayout.setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            dialpadLayout.startAnimation(anim);
        } else {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in_image);
            dialpadLayout.setVisibility(VISIBLE);
            dialpadLayout.startAnimation(anim);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks from views that are not in the table are ignored.
        if (!keyCharacters.containsKey(id)) {
            return;
        }
        // Without a service the key is dropped and not shown either, so the field lists only
        // digits that were queued.
        if (service != null) {
            service.queueDtmf(keyCharacters.get(id));
            digitsInput.setText(digitsInput.getText().toString() + keyCharacters.get(id));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every id in the table must exist in the dialpad layout, otherwise findViewById returns
        // null and setting the listener throws.
        for (int id : keyCharacters.keySet()) {
            ImageView button = findViewById(id);
            button.setOnClickListener(this);
        }
        digitsInput = findViewById(R.id.etDigits);
    }
}
