// Stand-in for the Tencent live player's video view (com.tencent.rtmp.ui.TXCloudVideoView): outside code, not to
// be had here. A plain FrameLayout the live player renders into.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {
    public TXCloudVideoView(Context context) {
        super(context);
    }
}
