/*
 * Animates the IME inset for the controller's view while the soft keyboard slides in or out.
 * onPrepare flags an IME animation and posts the controller's hideRunnable 400 ms later as a
 * fallback. Once the insets listener has stored lastInsets and cleared pendingApply, onProgress
 * applies those stored insets with the current IME height to the view on every frame. onEnd clears
 * the flag and reapplies the final insets. All coordination runs through the public fields of the
 * shared ImeInsetsController.
 */
package app.insets;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import java.util.Iterator;
import java.util.List;

public final class ImeAnimationCallback extends WindowInsetsAnimation.Callback {
    /**
     * Shared controller whose public flags this callback, the insets listener and the controller
     * itself all read and write.
     */
    public final ImeInsetsController host;

    public ImeAnimationCallback(ImeInsetsController host) {
        // Keeps delivering this animation to child views after this callback.
        super(DISPATCH_MODE_CONTINUE_ON_SUBTREE);
        this.host = host;
    }

    @Override
    public final void onEnd(WindowInsetsAnimation animation) {
        // Acts only while imeVisible is still set, so nothing is applied twice if
        // applyPendingInsets has already ended the animation state.
        if (host.imeVisible && (animation.getTypeMask() & WindowInsets.Type.ime()) != 0) {
            host.imeVisible = false;
            // The real end has arrived, so the pending 400 ms fallback is cancelled.
            host.view.removeCallbacks(host.hideRunnable);
            View view = host.view;
            WindowInsets windowInsets = host.lastInsets;
            if (windowInsets != null) {
                // Goes through the view's dispatch, so an installed insets listener sees these
                // insets with imeVisible already false and no longer consumes them.
                view.dispatchApplyWindowInsets(windowInsets);
                return;
            }
            // With no stored insets, the current root insets are adjusted and applied to the view
            // directly.
            WindowInsets rootWindowInsets = view.getRootWindowInsets();
            if (rootWindowInsets != null) {
                view.onApplyWindowInsets(host.adjustInsets(rootWindowInsets));
            }
        }
    }

    @Override
    public final void onPrepare(WindowInsetsAnimation animation) {
        if ((animation.getTypeMask() & WindowInsets.Type.ime()) != 0) {
            host.imeVisible = true;
            // Makes InsetsListenerAdapter store the next insets it receives as lastInsets.
            host.pendingApply = true;
            View view = host.view;
            Runnable hideRunnable = host.hideRunnable;
            view.removeCallbacks(hideRunnable);
            // Fallback that ends the animation state if no later frame pushes it back within 400
            // ms.
            view.postDelayed(hideRunnable, 400L);
        }
    }

    @Override
    public final WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> runningAnimations) {
        Insets imeInsets = insets.getInsets(WindowInsets.Type.ime());
        // Runs before the guard below, so imeShownOnce is recorded even on frames that are not
        // compensated.
        if (insets.isVisible(WindowInsets.Type.ime()) || imeInsets.bottom > 0) {
            host.imeShownOnce = true;
        }

        // Frames are skipped until onPrepare has run and the listener has captured lastInsets.
        if (!host.imeVisible || host.pendingApply || runningAnimations.isEmpty()) {
            return insets;
        }
        Iterator<WindowInsetsAnimation> iterator = runningAnimations.iterator();
        // Returns the insets unchanged unless at least one running animation includes the IME
        // type.
        do {
            if (!iterator.hasNext()) {
                return insets;
            }
        } while ((iterator.next().getTypeMask() & WindowInsets.Type.ime()) == 0);

        WindowInsets lastInsets = host.lastInsets;
        if (lastInsets == null) {
            return insets;
        }

        // Starts from the captured insets, so every type except the IME keeps its captured value
        // and only the IME bottom follows the current frame.
        WindowInsets.Builder builder = new WindowInsets.Builder(lastInsets);

        int type = WindowInsets.Type.ime();
        int bottomInset = insets.getInsets(WindowInsets.Type.ime()).bottom;
        int navBottomInset;
        // Below SDK 35, the layout-hide-navigation and hide-navigation flags mean the nav bar takes
        // no space, so nothing is subtracted.
        if (Build.VERSION.SDK_INT >= 35) {
            // On SDK 35 and above the nav bar is never subtracted.
            navBottomInset = 0;
        } else {
            int systemUiVisibility = host.view.getWindowSystemUiVisibility();
            if ((systemUiVisibility & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) == 0
                    && (systemUiVisibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                // Subtracted only when neither hide-navigation flag is set.
                navBottomInset = insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
            } else {
                navBottomInset = 0;
            }
        }
        // For example, an IME bottom of 900 with a nav bar of 48 gives 852. A negative result is
        // clamped to 0.
        int compensation = bottomInset - navBottomInset;
        // The IME inset keeps only a bottom edge; left, top and right are zero.
        builder.setInsets(type, Insets.of(0, 0, 0, compensation >= 0 ? compensation : 0));
        WindowInsets compensated = builder.build();

        // Calls the view's own handler and bypasses the listener, which would otherwise consume
        // these insets while imeVisible is set.
        host.view.onApplyWindowInsets(compensated);

        host.view.removeCallbacks(host.hideRunnable);
        // Each frame pushes the fallback back, so it fires only 400 ms after the last frame.
        host.view.postDelayed(host.hideRunnable, 400L);
        // The untouched insets are returned so child views, reached through the
        // continue-on-subtree mode, still get the real values.
        return insets;
    }
}
