// Plain stand-in for the Flutter embedding's FlutterActivity, which isn't available here:
// an ordinary Activity, with no engine and no Dart UI.
package base

open class BaseActivity : android.app.Activity()
