/*
 * Robolectric tests of how MainActivity's IME insets controller treats keyboard insets. Each test
 * launches a fresh activity in launch, and tests that need to see the insets a view receives swap
 * in a RecordingView and run applyWindowInsets again so the controller binds to it. The cases are:
 * IME insets stripped while the window keeps its size, insets consumed during an IME animation and
 * reapplied with the saved nav bar at its end, the 400 ms fallback when no end callback arrives,
 * and a content size change ending the IME state.
 */
package com.example.takvot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Insets;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.widget.FrameLayout;

import app.insets.ImeInsetsController;
import base.BaseActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImeInsetsTest {
    /**
     * Shared IME-type animation of 200 ms with no interpolator, passed to every prepare, progress
     * and end dispatch.
     */
    private final WindowInsetsAnimation imeAnimation = new WindowInsetsAnimation(WindowInsets.Type.ime(), null, 200);
    private MainActivity activity;
    private View content;
    private ImeInsetsController controller;

    /** Content view that keeps the insets applied to it, as the host's view takes them. */
    static final class RecordingView extends FrameLayout {
        /**
         * Last insets dispatched to this view; a test sets it back to null to detect a later
         * apply.
         */
        WindowInsets applied;

        RecordingView(Context context) {
            super(context);
            // Takes the content id so it stands where the launched content view stood.
            setId(BaseActivity.CONTENT_ID);
        }

        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            applied = insets;
            return insets;
        }
    }

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        content = activity.findViewById(BaseActivity.CONTENT_ID);
        controller = activity.imeInsetsController;
    }

    private RecordingView replaceContent() {
        RecordingView view = new RecordingView(activity);
        activity.setContentView(view);
        // Rebinds the controller to the new content; the field is read again because it may then
        // hold a different controller.
        activity.applyWindowInsets(false, false);
        controller = activity.imeInsetsController;
        assertSame(view, controller.view);
        return view;
    }

    /**
     * Builds insets with only a bottom IME inset, visible when above zero, and a bottom nav bar
     * inset; insets(300, 0) is a shown 300 px keyboard with no nav bar.
     */
    private static WindowInsets insets(int imeBottom, int navBottom) {
        return new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, imeBottom))
            .setVisible(WindowInsets.Type.ime(), imeBottom > 0)
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, navBottom))
            .build();
    }

    @Test
    public void imeInsetsAreKeptOnlyWhenTheWindowLostThatSpace() {
        WindowInsets shown = insets(300, 0);
        // While the window keeps its full height, a shown keyboard's 300 px IME inset comes back
        // as 0 and not visible.
        WindowInsets stripped = controller.adjustInsets(shown);
        assertEquals(0, stripped.getInsets(WindowInsets.Type.ime()).bottom);
        assertFalse(stripped.isVisible(WindowInsets.Type.ime()));

        // The visible frame now ends 300 px above the 470 px window.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(170);
        // Once the display has shrunk, the same insets object is returned untouched and
        // imeShownOnce is set.
        assertSame(shown, controller.adjustInsets(shown));
        assertTrue(controller.imeShownOnce);
    }

    @Test
    public void animationConsumesInsetsCompensatesProgressAndReplaysOnEnd() {
        RecordingView view = replaceContent();
        view.dispatchWindowInsetsAnimationPrepare(imeAnimation);
        WindowInsets saved = insets(0, 48);
        // During the animation the listener consumes the insets and keeps this exact object as
        // lastInsets.
        assertSame(WindowInsets.CONSUMED, view.dispatchApplyWindowInsets(saved));
        assertSame(saved, controller.lastInsets);

        // Below SDK 35 the nav bar is taken off the IME bottom.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 34 only around the progress dispatch and restored in finally, so
        // later code sees the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 34);
        try {
            view.dispatchWindowInsetsAnimationProgress(insets(900, 48), List.of(imeAnimation));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // 900 minus the 48 px nav bar gives the 852 px IME bottom the view received.
        assertEquals(852, view.applied.getInsets(WindowInsets.Type.ime()).bottom);

        view.dispatchWindowInsetsAnimationEnd(imeAnimation);
        // At the end the IME is no longer flagged and the view gets the saved 48 px nav bar with
        // no IME inset.
        assertFalse(controller.imeVisible);
        assertEquals(Insets.of(0, 0, 0, 48), view.applied.getInsets(WindowInsets.Type.navigationBars()));
        assertEquals(Insets.NONE, view.applied.getInsets(WindowInsets.Type.ime()));
    }

    @Test
    public void fallbackAppliesPendingInsetsAfter400msWithoutOnEnd() {
        RecordingView view = replaceContent();
        view.dispatchWindowInsetsAnimationPrepare(imeAnimation);
        // Cleared so the final assertion proves that an apply came from the fallback alone.
        view.applied = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
        assertTrue(controller.imeVisible);
        // At 399 ms the flag still holds; the next millisecond reaches 400 ms, where the fallback
        // clears the flag and the pending apply and delivers insets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(controller.imeVisible);
        assertFalse(controller.pendingApply);
        assertNotNull(view.applied);
    }

    @Test
    public void contentSizeChangeRequestsInsetsAgain() {
        content.dispatchWindowInsetsAnimationPrepare(imeAnimation);
        content.layout(0, 0, content.getWidth(), content.getHeight());
        assertTrue(controller.imeVisible);
        // The first layout keeps the size and leaves the flag set; shrinking the height by 100 px
        // makes insets be requested again, which clears it.
        content.layout(0, 0, content.getWidth(), content.getHeight() - 100);
        assertFalse(controller.imeVisible);
    }
}
