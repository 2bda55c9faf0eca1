// Stand-in for the host's helper that builds bottom-only insets.
package io.flutter.plugin.platform;

import android.graphics.Insets;

public final class m_2 {
    public static Insets b(int bottom) {
        return Insets.of(0, 0, 0, bottom);
    }
}
