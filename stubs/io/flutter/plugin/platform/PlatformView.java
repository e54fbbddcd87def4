// Stand-in for io.flutter.plugin.platform.PlatformView (Flutter embedding, not to be had here): a native
// Android view embedded in the Flutter page.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {

    View getView();

    void dispose();
}
