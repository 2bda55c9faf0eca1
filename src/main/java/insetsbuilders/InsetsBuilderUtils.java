package insetsbuilders;

import android.graphics.Insets;
import android.view.WindowInsets;

public final class InsetsBuilderUtils {

    public static WindowInsets.Builder clearInsets(WindowInsets.Builder builder, int type) {
        return builder.setInsets(type, Insets.NONE);
    }

    public static WindowInsets.Builder clearVisibility(WindowInsets.Builder builder, int type) {
        return builder.setVisible(type, false);
    }
}
