// Stand-in for Flutter's event-channel sink, which hands events to the listening Dart stream.
package channel;

public interface EventSink {
    void success(Object event);
}
