// Stand-in for the SVGA player's (com.opensource.svgaplayer) SVGAImageView: outside code, not to be had here.
// startAnimation() plays the movie of its SVGADrawable at the movie's fps for the set loops (0 = endless), reporting
// each frame and the finish to its callback on the main thread; stopAnimation() stops, clear() stops and clears,
// isAnimating() tells if it is playing.
package com.opensource.svgaplayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public class SVGAImageView extends ImageView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int loops = 0;
    private SVGACallback callback;
    private boolean animating = false;

    public SVGAImageView(Context context) {
        super(context);
    }

    public void setLoops(int loops) {
        this.loops = loops;
    }

    public void setCallback(SVGACallback callback) {
        this.callback = callback;
    }

    public void startAnimation() {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof SVGADrawable)) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        animating = true;
        handler.post(() -> showFrame((SVGADrawable) drawable, 0, 0));
    }

    private void showFrame(SVGADrawable drawable, int frame, int loopsDone) {
        if (frame == drawable.videoItem.frames) {
            if (loops > 0 && loopsDone + 1 >= loops) {
                animating = false;
                if (callback != null) callback.onFinished();
                return;
            }
            frame = 0;
            loopsDone++;
        }
        drawable.currentFrame = frame;
        drawable.invalidateSelf();
        if (callback != null) callback.onStep(frame, (frame + 1) / (double) drawable.videoItem.frames);
        final int next = frame + 1;
        final int done = loopsDone;
        handler.postDelayed(() -> showFrame(drawable, next, done), 1000L / drawable.videoItem.fps);
    }

    public void stopAnimation() {
        handler.removeCallbacksAndMessages(null);
        if (animating) {
            animating = false;
            if (callback != null) callback.onPause();
        }
    }

    public void clear() {
        stopAnimation();
        setImageDrawable(null);
    }

    public boolean isAnimating() {
        return animating;
    }
}
