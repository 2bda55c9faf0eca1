// Stand-in for the shrunk build's shared Runnable class, which picks its body by index; only
// index 19, ImeInsetsController's 400 ms fallback, is used here.
package androidx.lifecycle;

import app.insets.ImeInsetsController;

public final class F_2 implements Runnable {
    public final Object target;
    public final int index;

    public F_2(Object target, int index) {
        this.target = target;
        this.index = index;
    }

    @Override
    public void run() {
        if (index == 19) {
            ((ImeInsetsController) target).applyPendingInsets();
        }
    }
}
