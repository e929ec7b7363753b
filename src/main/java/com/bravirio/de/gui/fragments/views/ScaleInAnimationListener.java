/*
 * Chains a second animation onto a first. When the animation it listens to ends, the host's
 * helpDialog is made visible and grows from nothing to full size around the host's touch offset.
 */
package com.bravirio.de.gui.fragments.views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;

class ScaleInAnimationListener implements Animation.AnimationListener{

    final AnimatedMenuItem host;
    ScaleInAnimationListener(AnimatedMenuItem host){
        this.host = host;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // ABSOLUTE pivots read touchOffsetX and touchOffsetY as pixels from helpDialog's own
        // top-left corner.
        ScaleAnimation scaleAnim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                Animation.ABSOLUTE, host.touchOffsetX,
                Animation.ABSOLUTE, host.touchOffsetY);
        // Without fill-after, the dialog would snap back to its pre-animation transform after 300
        // ms.
        scaleAnim.setFillAfter(true);

        scaleAnim.setDuration(300);
        scaleAnim.setInterpolator(new DecelerateInterpolator());

        // The dialog is made visible before the animation starts, so it is drawn from its first
        // scaled frame.
        host.helpDialog.setVisibility(View.VISIBLE);
        host.helpDialog.startAnimation(scaleAnim);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
