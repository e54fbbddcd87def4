// Stand-in for the SVGA player's (com.opensource.svgaplayer) SVGADynamicEntity: outside code, not to be had here.
// setHidden(hidden, key) marks the layer named key hidden or shown.
package com.opensource.svgaplayer;

import java.util.HashMap;
import java.util.Map;

public class SVGADynamicEntity {
    public final Map<String, Boolean> hidden = new HashMap<>();

    public SVGADynamicEntity() {
    }

    public void setHidden(boolean value, String forKey) {
        hidden.put(forKey, value);
    }
}
