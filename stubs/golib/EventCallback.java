// Callback interface of golib, the project's Go transfer engine (stood in for in-process by Golib).
package golib;

public interface EventCallback {
    void onEvent(String type, String json);
}
