// Stand-in for the SVGA player's (com.opensource.svgaplayer, obfuscated b8) drawable: outside code, not to be had here.
// Holds the movie and its dynamic entity and the frame that SVGAImageView shows; it renders no sprites.
package b8;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class d extends Drawable {
    public final j_2 videoItem;
    public final e dynamicItem;
    public int currentFrame = 0;

    public d(j_2 videoItem, e dynamicItem) {
        this.videoItem = videoItem;
        this.dynamicItem = dynamicItem;
    }

    @Override
    public void draw(Canvas canvas) {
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
