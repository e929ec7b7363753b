/*
 * A ViewPager whose swipe handling can be turned off: while swipeEnabled is false, both touch
 * overrides return false, so the pager neither intercepts nor consumes drags.
 */
package com.bravirio.de.gui.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager{

    /**
     * Starts true, so by default the pager behaves like a plain ViewPager.
     */
    private boolean swipeEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (swipeEnabled){
            return super.onInterceptTouchEvent(event);
        }else {
            // Returning false here leaves the gesture to the child views.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (swipeEnabled){
            return super.onTouchEvent(event);
        }else{
            return false;
        }
    }
}
