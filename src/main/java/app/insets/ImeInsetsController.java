/*
 * Holds the IME state shared by the animation callback and the insets listener for a single view,
 * and decides which IME insets that view may see. The constructor builds hideRunnable and both
 * helper objects around this instance. adjustInsets keeps the reported IME inset only when it
 * agrees, within a tolerance, with how much of the window's height is actually covered. Otherwise
 * it strips the IME inset and, the first time after the keyboard was seen, hides the soft input.
 * applyPendingInsets is the delayed fallback that ends an IME animation state.
 */
package app.insets;

import android.content.Context;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public final class ImeInsetsController {
    public final View view;
    /**
     * Set in onPrepare and cleared by onEnd or applyPendingInsets; while it is true the listener
     * consumes every insets dispatch.
     */
    public boolean imeVisible;
    /**
     * Set in onPrepare; cleared once the listener stores lastInsets or when the fallback runs.
     */
    public boolean pendingApply;
    /**
     * Insets captured by the listener on its first dispatch after onPrepare; used as the base for
     * the insets applied on each animation frame.
     */
    public WindowInsets lastInsets;
    /**
     * One-shot trigger: set whenever an IME inset is seen, and consumed by adjustInsets when it
     * hides the soft input.
     */
    public boolean imeShownOnce;

    public final Runnable hideRunnable;
    public final ImeAnimationCallback animationCallback;
    public final InsetsListenerAdapter insetsListener;

    public ImeInsetsController(View view) {
        this.view = view;
        // Created once and kept, because removeCallbacks can cancel a posted Runnable only when
        // given that same object.
        this.hideRunnable = this::applyPendingInsets;
        this.animationCallback = new ImeAnimationCallback(this);
        this.insetsListener = new InsetsListenerAdapter(this);
    }

    // Keeps IME insets only when they match the space the window actually lost; otherwise strips them.
    public final WindowInsets adjustInsets(WindowInsets insets) {
        int imeBottomInset = insets.getInsets(WindowInsets.Type.ime()).bottom;

        if (imeBottomInset > 0) {
            int rootViewHeight = view.getRootView().getHeight();
            // Before layout the root height is 0 and nothing can be measured, so the reported
            // insets are kept.
            if (rootViewHeight <= 0) {
                imeShownOnce = true;
                return insets;
            }

            float density = view.getResources().getDisplayMetrics().density;
            // The 48 dp tolerance; at density 2.75 it is 132 px.
            float tapThreshold = 48.0F * density;
            int navBottomInset = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
            int imeMinusNav = imeBottomInset - navBottomInset;
            if (imeMinusNav < 0) {
                imeMinusNav = 0;
            }

            Rect visibleDisplayFrame = new Rect();
            view.getWindowVisibleDisplayFrame(visibleDisplayFrame);

            // Height of the root view below the visible display frame. For example, a root height
            // of 2400 with a visible bottom of 1500 gives 900, which matches an IME bottom of 900
            // exactly.
            int keyboardTop = rootViewHeight - visibleDisplayFrame.bottom;
            if (keyboardTop < 0) {
                keyboardTop = 0;
            }

            boolean matchesImeInset = Math.abs(keyboardTop - imeBottomInset) <= tapThreshold;
            boolean matchesNavCompensatedInset =
                    Math.abs(keyboardTop - navBottomInset - imeBottomInset) <= tapThreshold;
            boolean matchesImeMinusNav =
                    Math.abs(keyboardTop - imeMinusNav) <= tapThreshold;

            // Any of the three comparisons passing keeps the insets, with or without the nav bar
            // counted.
            if (matchesImeInset || matchesNavCompensatedInset || matchesImeMinusNav) {
                imeShownOnce = true;
                return insets;
            }

            // Second test for windows shorter than the maximum window bounds, for example bounds
            // height 2400 minus root height 1500 gives a strip of 900.
            WindowManager windowManager = view.getContext().getSystemService(WindowManager.class);
            if (windowManager != null) {
                int desktopBottomStrip = windowManager
                        .getMaximumWindowMetrics()
                        .getBounds()
                        .height()
                        - rootViewHeight;
                // Used only when that strip is at least 96 dp.
                if (!(desktopBottomStrip < density * 96.0F)) {
                    // Tolerance is the larger of 48 dp and a fifth of the IME height; an IME
                    // bottom of 900 gives 180 px, which beats 132.
                    float stripThreshold = Math.max(tapThreshold, imeBottomInset / 5.0F);
                    boolean matchesStripImeInset =
                            Math.abs(desktopBottomStrip - imeBottomInset) <= stripThreshold;
                    boolean matchesStripImeMinusNav =
                            Math.abs(desktopBottomStrip - imeMinusNav) <= stripThreshold;

                    if (matchesStripImeInset || matchesStripImeMinusNav) {
                        imeShownOnce = true;
                        return insets;
                    }
                }
            }
        }

        // Reached when the IME inset is zero or matched nothing. The flag is reset first, so the
        // keyboard is hidden only once until an IME inset is seen again.
        if (imeShownOnce) {
            imeShownOnce = false;

            View currentView = view;
            Object serviceObject = currentView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            InputMethodManager inputMethodManager;
            if (serviceObject instanceof InputMethodManager) {
                inputMethodManager = (InputMethodManager) serviceObject;
            } else {
                inputMethodManager = null;
            }

            if (inputMethodManager != null) {
                inputMethodManager.restartInput(currentView);
                IBinder windowToken = currentView.getWindowToken();
                if (windowToken != null) {
                    inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
                }
            }
        }

        Insets imeInsets = insets.getInsets(WindowInsets.Type.ime());
        // Insets that already have no IME inset and no IME visibility are returned as they are.
        if (imeInsets.left == 0 && imeInsets.top == 0 && imeInsets.right == 0 && imeInsets.bottom == 0
                && !insets.isVisible(WindowInsets.Type.ime())) {
            return insets;
        }

        // Otherwise the IME inset is zeroed and marked invisible.
        WindowInsets.Builder builder = new WindowInsets.Builder(insets);
        return builder.setInsets(WindowInsets.Type.ime(), Insets.NONE)
                .setVisible(WindowInsets.Type.ime(), false).build();
    }

    /**
     * Runs through hideRunnable and does nothing unless an IME animation is still flagged. It
     * clears both flags and any pending post, then applies adjusted root insets straight to the
     * view.
     */
    public final void applyPendingInsets() {
        if (imeVisible) {
            imeVisible = false;
            pendingApply = false;

            view.removeCallbacks(hideRunnable);

            WindowInsets rootInsets = view.getRootWindowInsets();
            if (rootInsets != null) {
                view.onApplyWindowInsets(adjustInsets(rootInsets));
            }
        }
    }
}
