// Stand-in for the obfuscator's string helper (outside code, not to be had here).
// decode hands its argument back unchanged: it decodes nothing.
package obfuse;

public final class NPStringFog {
    private NPStringFog() {
    }

    public static String decode(String s) {
        return s;
    }
}
