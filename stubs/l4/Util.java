// Stand-in for a media library's utility class Util (ExoPlayer's or Media3's: both have these members, and which
// of them stands behind the obfuscated package l4 isn't shown): bundle keys and null-safe equality.
package l4;

import java.util.Objects;

public class Util {
    public static String intToStringMaxRadix(int i) {
        return Integer.toString(i, Character.MAX_RADIX);
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
