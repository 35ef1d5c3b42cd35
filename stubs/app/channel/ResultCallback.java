// Plain stand-in for the Flutter embedding's MethodChannel.Result, which isn't available here.
package app.channel;

public interface ResultCallback {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
