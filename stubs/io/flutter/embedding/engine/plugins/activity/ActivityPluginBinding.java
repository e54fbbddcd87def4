// Stand-in for io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding (Flutter embedding, not to
// be had here): hands an ActivityAware plugin the Activity the engine is attached to.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/**
 * Only the Activity is handed over here; Flutter's binding also takes result and permission
 * listeners.
 */
public interface ActivityPluginBinding {

    Activity getActivity();
}
