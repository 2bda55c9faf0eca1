package app.insets;

import android.os.Handler;
import android.os.Looper;

import channel.EventSink;

import java.util.Map;

/**
 * Carries upload events to the event channel. The host sets sink while the Dart side listens and
 * clears it when it stops; events sent while nobody listens are dropped.
 */
public final class EventChannelHandler {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static EventSink sink;

    /** Called on the main thread, through handler. */
    public static void sendEvent(Map<String, ?> event) {
        EventSink listening = sink;
        if (listening != null) {
            listening.success(event);
        }
    }
}
