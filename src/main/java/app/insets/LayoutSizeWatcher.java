/*
 * Watches layout passes and asks the activity to apply window insets again, with the request flag
 * set and the retry flag clear, when the laid-out size changes.
 */
package app.insets;

import android.view.View;
import android.view.ViewGroup;

import com.example.takvot.MainActivity;

/**
 * Requests the insets again whenever the content view's width or height changes.
 */
public final class LayoutSizeWatcher implements View.OnLayoutChangeListener {
    public final MainActivity activity;
    public final ViewGroup container;

    public LayoutSizeWatcher(MainActivity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Compares sizes, not positions: a view shifted 10 px keeps its width and height, so
        // nothing is requested, while a height going from 2000 to 1900 px requests insets.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            activity.applyWindowInsets(true, false);
        }
    }
}
