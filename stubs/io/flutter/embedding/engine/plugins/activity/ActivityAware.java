// Stand-in for io.flutter.embedding.engine.plugins.activity.ActivityAware (Flutter embedding, not to be had
// here): a plugin told when the engine is attached to and detached from an Activity.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {

    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
