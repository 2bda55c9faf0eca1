package app.insets;

import com.example.takvot.MainActivity;

/**
 * Posted on the decor view after window focus (kind 0) or resume (kind 1) to request the insets
 * again once the view has laid out.
 */
public final class WindowInsetsRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public WindowInsetsRunnable(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        activity.applyWindowInsets(true, false);
    }
}
