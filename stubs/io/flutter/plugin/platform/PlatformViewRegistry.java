// Stand-in for io.flutter.plugin.platform.PlatformViewRegistry (Flutter embedding, not to be had here): the
// engine's table of view factories by view type; the engine (here the host) looks a factory up with
// getFactory when the Flutter page creates a view of that type.
package io.flutter.plugin.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new ConcurrentHashMap<>();

    /** Registers factory for viewTypeId; false when that view type already has a factory. */
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    /**
     * Flutter's registry has no such lookup, because the engine finds factories internally.
     */
    public PlatformViewFactory getFactory(String viewTypeId) {
        return factories.get(viewTypeId);
    }
}
