// Stand-in for io.flutter.plugin.platform.PlatformViewFactory (Flutter embedding, not to be had here): creates
// the platform view of one view type when the Flutter page asks for it. No codec: the creation arguments
// arrive as they were given.
package io.flutter.plugin.platform;

import android.content.Context;

public abstract class PlatformViewFactory {

    public abstract PlatformView create(Context context, int viewId, Object args);
}
