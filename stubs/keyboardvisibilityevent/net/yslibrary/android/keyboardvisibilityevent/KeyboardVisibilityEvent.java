// Stands in for KeyboardVisibilityEvent (net.yslibrary.android:keyboardvisibilityevent), which no registry
// here serves: tells a listener each time the soft keyboard opens or closes over an activity.
package net.yslibrary.android.keyboardvisibilityevent;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public final class KeyboardVisibilityEvent {

    private KeyboardVisibilityEvent() {
    }

    /** Calls listener with the keyboard's state now and on each change, while the activity's window lays out. */
    public static void setEventListener(Activity activity, KeyboardVisibilityEventListener listener) {
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getRootView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private Boolean open;

            @Override
            public void onGlobalLayout() {
                boolean now = isKeyboardVisible(activity);
                if (open == null || open != now) {
                    open = now;
                    listener.onVisibilityChanged(now);
                }
            }
        });
    }

    /** True while the keyboard covers more than 15% of the window's height. */
    public static boolean isKeyboardVisible(Activity activity) {
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getRootView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int height = root.getHeight();
        return height - visible.height() > height * 0.15;
    }
}
