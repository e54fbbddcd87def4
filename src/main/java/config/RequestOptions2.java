/*
 * Holds one request's settings and compares them by value: a key, a UriEntry of options, an extra
 * object, a mode, long timing fields, three flags, two int counters and a sequence number. A
 * static block builds a shared default UriEntry with an empty URI, thirteen string keys from the
 * integers 1 to 13, and a DefaultFactory. equals and hashCode cover the same fifteen fields. This
 * lets an instance serve as a hash key as long as it is not changed while stored.
 */
package config;

import android.net.Uri;

import obfuse.NPStringFog;

public final class RequestOptions2 {
    /**
     * Each sentinel is a fresh Object, so under Object.equals it matches only itself. unsetKey is
     * the key of every new instance.
     */
    public static final Object unsetKey = new Object();
    public static final Object unsetValue = new Object();
    public static final UriEntry DEFAULT_OPTIONS;
    public static final String stringKey1;
    public static final String stringKey2;
    public static final String stringKey3;
    public static final String stringKey4;
    public static final String stringKey5;
    public static final String stringKey6;
    public static final String stringKey7;
    public static final String stringKey8;
    public static final String stringKey9;
    public static final String stringKey10;
    public static final String stringKey11;
    public static final String stringKey12;
    public static final String stringKey13;
    public static final Factory DEFAULT_FACTORY;
    public Object key;
    public UriEntry options;
    public Object extra;
    public UriEntry.Mode mode;
    public long startTimeMs;
    public long endTimeMs;
    public long durationMs;
    public boolean enabled;
    public boolean active;
    public boolean paused;
    public long offsetMs;
    public long limitMs;
    public int retryCount;
    public int priority;
    public long sequence;

    static {
        DEFAULT_OPTIONS = new UriEntry.Builder()
                .setId(NPStringFog.decode(""))
                .setUri(Uri.EMPTY)
                .build();

        // The keys come from the integers 1 through 13, in the order of their names.
        stringKey1 = l4.Util.intToStringMaxRadix(1);
        stringKey2 = l4.Util.intToStringMaxRadix(2);
        stringKey3 = l4.Util.intToStringMaxRadix(3);
        stringKey4 = l4.Util.intToStringMaxRadix(4);
        stringKey5 = l4.Util.intToStringMaxRadix(5);
        stringKey6 = l4.Util.intToStringMaxRadix(6);
        stringKey7 = l4.Util.intToStringMaxRadix(7);
        stringKey8 = l4.Util.intToStringMaxRadix(8);
        stringKey9 = l4.Util.intToStringMaxRadix(9);
        stringKey10 = l4.Util.intToStringMaxRadix(10);
        stringKey11 = l4.Util.intToStringMaxRadix(11);
        stringKey12 = l4.Util.intToStringMaxRadix(12);
        stringKey13 = l4.Util.intToStringMaxRadix(13);

        DEFAULT_FACTORY = new DefaultFactory();
    }

    /**
     * Fields other than key and options keep Java defaults of null, zero and false. key and
     * options must stay non-null, because hashCode calls their hashCode without the null check
     * used for extra and mode.
     */
    public RequestOptions2() {
        key = unsetKey;
        options = DEFAULT_OPTIONS;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The class must match exactly, and a null argument fails this test before any cast.
        if (obj != null && RequestOptions2.class.equals(obj.getClass())) {

            RequestOptions2 other = (RequestOptions2) obj;

            // Object fields go through the equality helper, while primitive fields are compared
            // with ==.
            return l4.Util.areEqual(key, other.key)
                    && l4.Util.areEqual(options, other.options)
                    && l4.Util.areEqual(extra, other.extra)
                    && l4.Util.areEqual(mode, other.mode)
                    && startTimeMs == other.startTimeMs
                    && endTimeMs == other.endTimeMs
                    && durationMs == other.durationMs
                    && enabled == other.enabled
                    && active == other.active
                    && paused == other.paused
                    && offsetMs == other.offsetMs
                    && limitMs == other.limitMs
                    && retryCount == other.retryCount
                    && priority == other.priority
                    && sequence == other.sequence;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash starts at 7 and folds in each field as result * 31 + fieldHash, with int
        // overflow wrapping. For example, if key hashes to 2, the first step gives 7 * 31 + 2 =
        // 219.
        int result = 7;

        result = result * 31 + key.hashCode();
        result = result * 31 + options.hashCode();
        result = result * 31 + (extra != null ? extra.hashCode() : 0);
        result = result * 31 + (mode != null ? mode.hashCode() : 0);

        // Each long is reduced to an int by XORing its high 32 bits into its low 32 bits. For
        // example, 5000 has no high bits set and contributes 5000.
        result = result * 31 + (int) (startTimeMs ^ (startTimeMs >>> 32));
        result = result * 31 + (int) (endTimeMs ^ (endTimeMs >>> 32));
        result = result * 31 + (int) (durationMs ^ (durationMs >>> 32));

        // Each boolean contributes 1 for true and 0 for false.
        result = result * 31 + (enabled ? 1 : 0);
        result = result * 31 + (active ? 1 : 0);
        result = result * 31 + (paused ? 1 : 0);

        result = result * 31 + (int) (offsetMs ^ (offsetMs >>> 32));
        result = result * 31 + (int) (limitMs ^ (limitMs >>> 32));
        // Int fields are added directly, without conversion.
        result = result * 31 + retryCount;
        result = result * 31 + priority;
        result = result * 31 + (int) (sequence ^ (sequence >>> 32));

        return result;
    }
}
