// Stand-in for io.flutter.plugin.common.MethodCall (Flutter embedding, not to be had here): a method name
// and its arguments (a Map of named arguments, or null), as they arrive on a MethodChannel.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /** The named argument key, or null when there are no arguments; arguments that are not a Map have no names. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        // Flutter also reads named arguments from a JSONObject, but here anything but a Map
        // throws.
        throw new ClassCastException("MethodCall arguments are not a Map: " + arguments.getClass().getName());
    }
}
