// Stand-in for Flutter's method-call result, through which a platform call answers the Dart side.
package channel;

public interface ResultCallback {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);
}
