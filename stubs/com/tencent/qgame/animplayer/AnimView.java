// Stand-in for VAP's (com.tencent.qgame.animplayer) AnimView: outside code, not to be had here.
// startPlay reads the file's config (see AnimConfig) and plays its frames at its fps, reporting config ready,
// start, each frame and completion to the listener on the main thread; a missing or unreadable file is an error.
package com.tencent.qgame.animplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.tencent.qgame.animplayer.inter.IAnimListener;
import com.tencent.qgame.animplayer.util.ScaleType;

import java.io.File;
import java.io.IOException;

/**
 * Shows nothing and only times the frames for the listener, while VAP's view decodes the video and
 * draws it; scaleType is stored but never applied here.
 */
public class AnimView extends FrameLayout {
    public static final int ERROR_FILE = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private IAnimListener listener;
    private ScaleType scaleType;
    private boolean playing = false;

    public AnimView(Context context) {
        super(context);
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setAnimListener(IAnimListener listener) {
        this.listener = listener;
    }

    public void startPlay(File file) {
        if (playing) {
            return;
        }
        AnimConfig config;
        try {
            config = AnimConfig.read(file);
        } catch (IOException | RuntimeException e) {
            handler.post(() -> {
                if (listener != null) listener.onFailed(ERROR_FILE, "cannot play " + file + ": " + e.getMessage());
            });
            return;
        }
        playing = true;
        handler.post(() -> {
            if (listener != null && !listener.onVideoConfigReady(config)) {
                playing = false;
                return;
            }
            if (listener != null) listener.onVideoStart();
            renderFrame(config, 0);
        });
    }

    private void renderFrame(AnimConfig config, int frameIndex) {
        if (frameIndex == config.totalFrames) {
            playing = false;
            if (listener != null) listener.onVideoComplete();
            return;
        }
        if (listener != null) listener.onVideoRender(frameIndex, config);
        handler.postDelayed(() -> renderFrame(config, frameIndex + 1), 1000L / config.fps);
    }

    public void stopPlay() {
        handler.removeCallbacksAndMessages(null);
        if (playing) {
            playing = false;
            if (listener != null) listener.onVideoDestroy();
        }
    }
}
