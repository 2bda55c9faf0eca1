package common;

import com.example.takvot.MainActivity;

/**
 * The one deferred attempt of applyWindowInsets when the content view was not attached yet; it
 * runs as a retry, so it posts no further attempt.
 */
public final class ApplyInsetsRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean requestApply;
    public final int kind;

    public ApplyInsetsRunnable(MainActivity activity, boolean requestApply, int kind) {
        this.activity = activity;
        this.requestApply = requestApply;
        this.kind = kind;
    }

    @Override
    public final void run() {
        activity.applyWindowInsets(requestApply, true);
    }
}
