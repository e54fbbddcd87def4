/*
 * Reads leftContainer of the given PlayerLayoutContainer at run time, so it has to run on the UI
 * thread after that view has been measured. It logs both sizes whether or not a relayout follows.
 */
package com.example.flutter_player_kit_v2.layout;

import android.widget.FrameLayout;

import logging.Logger;

// Posted by restoreFullscreenLayout after the big window is set to full screen: once that layout pass is
// done, if the big window's size differs from the size it had before the switch, its children are laid out again.
public class FullscreenRelayoutTask implements Runnable {
    private final PlayerLayoutContainer container;
    private final int prevWidth;
    private final int prevHeight;

    public FullscreenRelayoutTask(PlayerLayoutContainer container, int prevWidth, int prevHeight) {
        this.container = container;
        this.prevWidth = prevWidth;
        this.prevHeight = prevHeight;
    }

    @Override
    public void run() {
        FrameLayout left = container.leftContainer;
        int width = left.getWidth();
        int height = left.getHeight();
        Logger.info("PlayerLayoutContainer 🔥 全屏布局完成: " + prevWidth + "x" + prevHeight + " -> " + width + "x" + height);
        // Equal width and height mean the pass already fits the children. For example, 1080x1920
        // to 1080x1920 stops here, while 1080x608 to 1080x1920 goes on.
        if (width == prevWidth && height == prevHeight) {
            return;
        }
        for (int i = 0; i < left.getChildCount(); i++) {
            left.getChildAt(i).requestLayout();
        }
        left.requestLayout();
    }
}
