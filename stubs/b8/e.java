// Stand-in for the SVGA player's (com.opensource.svgaplayer, obfuscated b8) dynamic entity: outside code, not to be had here.
// l(hidden, key) marks the layer named key hidden or shown.
package b8;

import java.util.HashMap;
import java.util.Map;

public class e {
    public final Map<String, Boolean> hidden = new HashMap<>();

    public e() {
    }

    public void l(boolean value, String forKey) {
        hidden.put(forKey, value);
    }
}
