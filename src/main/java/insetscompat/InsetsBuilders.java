package insetscompat;

import android.view.WindowInsets;

public final class InsetsBuilders {

    public static WindowInsets.Builder builderFrom(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }
}
