// Stand-in for the SVGA player's (com.opensource.svgaplayer) SVGACallback: outside code, not to be had here.
// onFinished(): the animation finished its loops; onStep(frame, percentage): a frame was shown; onPause(): the animation
// was stopped.
package com.opensource.svgaplayer;

public interface SVGACallback {
    void onFinished();

    void onStep(int frame, double percentage);

    void onPause();
}
