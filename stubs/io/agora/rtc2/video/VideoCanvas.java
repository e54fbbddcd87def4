// Stand-in for the Agora RTC SDK's render target (io.agora.rtc2.video.VideoCanvas): outside code, not to be had here.
// A view (null unbinds), a render mode and the uid whose video it shows (0 = the local camera).
package io.agora.rtc2.video;

import android.view.View;

public class VideoCanvas {
    public static final int RENDER_MODE_HIDDEN = 1;
    public static final int RENDER_MODE_FIT = 2;

    public final View view;
    public final int renderMode;
    public final int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
