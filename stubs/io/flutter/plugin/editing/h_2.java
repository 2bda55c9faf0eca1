// Stand-in for the host's API 33 helpers that read EXTRA_STREAM with its class given.
package io.flutter.plugin.editing;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

public final class h_2 {
    public static Uri h(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    public static ArrayList<Uri> i(Intent intent) {
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
    }
}
