/*
 * Records the Context given at initialization, and whether one was given. initialize and
 * hasBeenInitialized are alternate names for init and isInitialized, so callers looking up either
 * pair see the same state.
 */
package app.fresco;

import android.content.Context;

import logging.Logger;

/**
 * Fresco 初始化入口（WebP 动画用）。这里没有 Fresco 库，只记录初始化所用的 Context 和是否已初始化。
 * EffectManager 通过反射调用 hasBeenInitialized / initialize。
 */
public class FrescoHelper {

    public static Class<?> helperClass = FrescoHelper.class;

    /**
     * Volatile, so a Context set on one thread is seen by isInitialized on another.
     */
    private static volatile Context appContext;

    public static void init(Context context) {
        // Passing null clears the record, after which isInitialized returns false again.
        appContext = context;
        Logger.info("PKV2-I: [FrescoHelper] initialized: " + (context != null));
    }

    public static boolean isInitialized() {
        return appContext != null;
    }

    public static void initialize(Context context) {
        init(context);
    }

    public static boolean hasBeenInitialized() {
        return isInitialized();
    }
}
