// Stand-in for VAP's (com.tencent.qgame.animplayer) scale type: outside code, not to be had here.
package com.tencent.qgame.animplayer.util;

public enum ScaleType {
    /**
     * Only CENTER_CROP here; VAP also has FIT_XY and FIT_CENTER.
     */
    CENTER_CROP
}
