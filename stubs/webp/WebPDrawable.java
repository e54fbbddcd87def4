// Stand-in for the animated WebP library's (webp) drawable: outside code, not to be had here.
// start() steps through the image's frames with their durations on the main thread and reports the finish to its
// listener after its loops (loop behavior 1: the count set by setLoopCount, else the image's own; 0 = endless).
// It draws the image as Android's BitmapFactory decodes it.
package webp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

public class WebPDrawable extends Drawable {
    public interface OnFinishedListener {
        void onFinished();
    }

    public static final int LOOP_FINITE = 1;

    private final WebPImage image;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int loopCount = 0;
    private int loopBehavior = 0;
    private OnFinishedListener listener;
    private Bitmap bitmap;
    private int currentFrame = 0;

    public WebPDrawable(WebPImage image) {
        this.image = image;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void setLoopBehavior(int loopBehavior) {
        this.loopBehavior = loopBehavior;
    }

    public void setOnFinishedListener(OnFinishedListener listener) {
        this.listener = listener;
    }

    public void start() {
        handler.removeCallbacksAndMessages(null);
        int loops = loopBehavior == LOOP_FINITE ? loopCount : image.loopCount;
        showFrame(0, 0, loops);
    }

    private void showFrame(int frame, int loopsDone, int loops) {
        if (frame == image.frameDurations.length) {
            if (loops > 0 && loopsDone + 1 >= loops) {
                if (listener != null) listener.onFinished();
                return;
            }
            frame = 0;
            loopsDone++;
        }
        currentFrame = frame;
        invalidateSelf();
        final int next = frame + 1;
        final int done = loopsDone;
        handler.postDelayed(() -> showFrame(next, done, loops), Math.max(10, image.frameDurations[frame]));
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null) bitmap = BitmapFactory.decodeByteArray(image.data, 0, image.data.length);
        if (bitmap != null) canvas.drawBitmap(bitmap, null, getBounds(), null);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
