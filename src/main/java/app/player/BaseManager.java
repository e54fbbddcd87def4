/*
 * Holds one instance per class in a shared static map and gives each manager an initialized flag.
 * getOrCreate fills the map lazily under a lock, and tryInitialize lets exactly one caller win the
 * first initialization.
 */
package app.player;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * 管理器基类：按类保存单例，并记录初始化状态。
 */
public class BaseManager {

    /**
     * Keyed by the requested class; the value is whatever that class's factory returned.
     */
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    protected final AtomicBoolean initialized = new AtomicBoolean(false);

    protected BaseManager() {
    }

    /** 返回该类已登记的实例，没有时用 factory 创建并登记（factory 可以再取其它单例） */
    public static <T> T getOrCreate(Class<T> type, Supplier<T> factory) {
        // Fast path without the lock; the second read inside the lock keeps two racing threads
        // from both running the factory.
        Object instance = INSTANCES.get(type);
        if (instance == null) {
            synchronized (INSTANCES) {
                instance = INSTANCES.get(type);
                if (instance == null) {
                    // The factory runs while the lock is held, and the map is written only by put.
                    // A factory that calls getOrCreate for another class therefore re-enters the
                    // lock on the same thread and works.
                    instance = factory.get();
                    INSTANCES.put(type, instance);
                }
            }
        }
        return type.cast(instance);
    }

    public static <T> T getSingleton(Class<T> type, Supplier<T> factory) {
        return getOrCreate(type, factory);
    }

    /** 未初始化时标记为已初始化并返回 true；已初始化时返回 false */
    public boolean tryInitialize() {
        // Atomic, so of several concurrent callers only the first gets true; isReady and
        // isInitialized read the same flag.
        return initialized.compareAndSet(false, true);
    }

    public boolean isReady() {
        return initialized.get();
    }

    public boolean isInitialized() {
        return initialized.get();
    }
}
