package core;

/**
 * Holds the elapsed-realtime nanos recorded at the start of MainActivity.onCreate.
 */
public final class StartupTimer {
    public static long launchStartNanos;
}
