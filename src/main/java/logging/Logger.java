/*
 * Every named method funnels into the short v, d, i, w and e methods. These check the shared
 * enabled flag and prefix the text with a level marker, such as "PKV2-I ", before handing it to
 * android.util.Log. Calls without a tag use TAG; the tagged overloads change only the Log tag, not
 * the prefix.
 */
package logging;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * The plugin's one logger: static calls, printed through android.util.Log under the tag "PKV2".
 * Info and debug output can be switched off with setLoggingEnabled; warnings and errors always print.
 */
public class Logger {
    public static final String TAG = "PKV2";
    /**
     * Starts true, so output appears before init or setLoggingEnabled is called.
     */
    private static volatile boolean enabled = true;
    private static volatile boolean started;

    /**
     * Only the flag is taken from init, and it overrides any earlier setLoggingEnabled call.
     */
    public static void init(Context context, boolean loggingEnabled) {
        enabled = loggingEnabled;
    }

    public static void start() {
        started = true;
    }

    public static void setLoggingEnabled(Boolean loggingEnabled) {
        // A null argument turns logging on, the same as true.
        enabled = loggingEnabled == null || loggingEnabled;
    }

    public static boolean isLoggingEnabled() {
        return enabled;
    }

    public static void log(String msg) {
        info(msg);
    }

    public static void verbose(String msg) {
        v(TAG, msg);
    }

    public static void debug(String msg) {
        d(TAG, msg);
    }

    public static void info(String msg) {
        i(TAG, msg);
    }

    public static void warn(String msg) {
        w(TAG, msg);
    }

    public static void error(String msg) {
        e(TAG, msg);
    }

    public static void critical(String msg) {
        // critical and fail are error-level lines marked by a leading word. For example, fail("x")
        // prints "PKV2-E FAIL x".
        e(TAG, "CRITICAL " + msg);
    }

    public static void fail(String msg) {
        e(TAG, "FAIL " + msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void error(String msg, Throwable t) {
        e(TAG, msg, t);
    }

    public static void exception(String msg, Throwable t) {
        e(TAG, msg, t);
    }

    public static void logException(String msg, Throwable t) {
        e(TAG, msg, t);
    }

    public static void event(String name, Map<String, Object> data) {
        // The map is printed through its toString, for example "PKV2-I event play {id=1}".
        i(TAG, "event " + name + " " + data);
    }

    public static void v(String tag, String msg) {
        if (enabled) {
            Log.v(tag, "PKV2-V " + msg);
        }
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, "PKV2-D " + msg);
        }
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (enabled) {
            Log.i(tag, "PKV2-I " + msg);
        }
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, "PKV2-W " + msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, "PKV2-E " + msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        // Log.e with a throwable appends its stack trace to the entry.
        Log.e(tag, "PKV2-E " + msg, t);
    }
}
