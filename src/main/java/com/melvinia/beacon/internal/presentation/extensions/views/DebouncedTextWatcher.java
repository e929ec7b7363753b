/*
 * Reports typing activity through a boolean callback: each text edit signals true and restarts a
 * countdown, and false is signalled once delayMillis passes with no further edit.
 */
package com.melvinia.beacon.internal.presentation.extensions.views;

import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;

import kotlin.jvm.functions.Function1;

public final class DebouncedTextWatcher implements TextWatcher {
    private CountDownTimer timer;
    final Function1 callback;
    final long delayMillis;

    DebouncedTextWatcher(Function1 callback, long delayMillis) {
        this.callback = callback;
        this.delayMillis = delayMillis;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        this.callback.invoke(true);
        // Cancelling the pending timer stops an earlier countdown from sending false mid-typing;
        // with a delay of 500 and edits at 0 and 300 ms, false arrives once, at 800 ms.
        CountDownTimer countDownTimer = this.timer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        this.timer = new CountDownTimer(delayMillis, 1500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                callback.invoke(false);
            }
        }.start();
    }
}
