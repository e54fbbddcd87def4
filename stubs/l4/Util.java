// Stand-in for an obfuscated media-library utility class (l4.Util): bundle keys and null-safe equality.
package l4;

import java.util.Objects;

public class Util {
    public static String keyFor(int field) {
        return Integer.toString(field, Character.MAX_RADIX);
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
