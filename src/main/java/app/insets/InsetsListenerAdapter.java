/*
 * Installs the controller's insets policy: it captures the first insets after onPrepare into
 * lastInsets, consumes all insets while imeVisible is set, and otherwise passes adjusted insets to
 * the view.
 */
package app.insets;

import android.view.View;
import android.view.WindowInsets;

public final class InsetsListenerAdapter implements View.OnApplyWindowInsetsListener {
    public final ImeInsetsController host;

    public InsetsListenerAdapter(ImeInsetsController host) {
        this.host = host;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
        if (host.pendingApply) {
            host.lastInsets = windowInsets;
            host.pendingApply = false;
        }
        if (host.imeVisible) {
            // While the IME animates, the animation callback alone applies insets to the view.
            return WindowInsets.CONSUMED;
        }
        return host.view.onApplyWindowInsets(host.adjustInsets(windowInsets));
    }
}
