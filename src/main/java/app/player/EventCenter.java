/*
 * Delivers named events to in-process subscribers and to Flutter through a MethodChannel. Every
 * delivery runs on the main thread: directly when already there, otherwise posted. Subscribers are
 * always notified first. Flutter is then reached only when a channel is set and MediaManager is
 * not muted. A failure in one subscriber or in the channel call is logged and does not stop the
 * rest.
 */
package app.player;

import android.os.Handler;
import android.os.Looper;

import logging.Logger;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 事件中心：把原生事件发给 Flutter（插件交给它的 MethodChannel，事件名即方法名）和本地监听者。
 * 所有投递都在主线程进行。
 */
public class EventCenter {

    /**
     * 本地事件监听者
     */
    public interface EventListener {
        void onEvent(String eventName, Object args);
    }

    /**
     * 播放请求监听者
     */
    public interface PlayListener {
        void onPlayRequested();
    }

    /**
     * 媒体事件开关：静音期间事件不再发给 Flutter（本地监听者照常收到）
     */
    public static final class MediaManager {
        /**
         * Volatile because the flag may be set on any thread while deliver reads it on the main
         * thread.
         */
        private volatile boolean muted = false;

        public void reset() {
            muted = false;
        }

        public void setMuted(boolean muted) {
            this.muted = muted;
        }

        public boolean isMuted() {
            return muted;
        }
    }

    /**
     * Volatile so the double-checked creation in getInstance never publishes a half-built
     * instance.
     */
    private static volatile EventCenter instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Lists are copy-on-write, so a subscriber may subscribe or unsubscribe while an event is
     * being delivered without disturbing that delivery.
     */
    private final Map<String, List<EventListener>> listeners = new ConcurrentHashMap<>();
    private final MediaManager mediaManager = new MediaManager();
    private volatile PlayListener playListener;
    private volatile MethodChannel channel;

    public static EventCenter getInstance() {
        if (instance == null) {
            synchronized (EventCenter.class) {
                if (instance == null) {
                    instance = new EventCenter();
                }
            }
        }
        return instance;
    }

    public void setChannel(MethodChannel channel) {
        this.channel = channel;
        Logger.info("PKV2-I: [EventCenter] channel " + (channel != null ? "set" : "cleared"));
    }

    public boolean isInitialized() {
        return channel != null;
    }

    /**
     * 释放：丢弃通道、未投递的事件和本地监听者
     */
    public void release() {
        channel = null;
        // Drops events posted from other threads that have not run yet; events already delivered
        // are unaffected.
        mainHandler.removeCallbacksAndMessages(null);
        listeners.clear();
        mediaManager.reset();
        Logger.info("PKV2-I: [EventCenter] released");
    }

    public MediaManager getMediaManager() {
        return mediaManager;
    }

    public PlayListener getPlayListener() {
        return playListener;
    }

    /**
     * 发送事件：在主线程交给本地监听者，并通过通道发给 Flutter
     */
    public void sendEvent(String eventName, Object args) {
        // On the main thread this delivers before returning; from any other thread it returns at
        // once and delivers later.
        onMain(() -> deliver(eventName, args));
    }

    private void onMain(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            mainHandler.post(work);
        }
    }

    public void post(String eventName, Map<String, Object> args) {
        sendEvent(eventName, args);
    }

    public void emit(String eventName, Map<String, Object> args) {
        sendEvent(eventName, args);
    }

    private void deliver(String eventName, Object args) {
        // Subscribers are notified before the channel and mute checks, so they get events Flutter
        // never sees.
        notifyListeners(eventName, args);
        MethodChannel target = channel;
        if (target == null) {
            Logger.warn("PKV2-W: [EventCenter] no channel, event not sent to Flutter: " + eventName);
            return;
        }
        if (mediaManager.isMuted()) {
            Logger.debug("PKV2-D: [EventCenter] muted, event not sent to Flutter: " + eventName);
            return;
        }
        try {
            // The event name is the Flutter method name, and args is passed as given, so it must
            // be a type the channel's codec accepts.
            target.invokeMethod(eventName, args);
        } catch (Exception e) {
            Logger.error("PKV2-E: [EventCenter] failed to send " + eventName + ": " + e.getMessage(), e);
        }
    }

    private void notifyListeners(String eventName, Object args) {
        List<EventListener> list = listeners.get(eventName);
        if (list == null) {
            return;
        }
        for (EventListener listener : list) {
            try {
                listener.onEvent(eventName, args);
            } catch (Exception e) {
                Logger.error("PKV2-E: [EventCenter] listener failed on " + eventName + ": " + e.getMessage(), e);
            }
        }
    }

    public void subscribe(String eventName, EventListener listener) {
        // computeIfAbsent creates each event's list at most once, even with concurrent
        // subscribers.
        listeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void unsubscribe(String eventName, EventListener listener) {
        List<EventListener> list = listeners.get(eventName);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void on(String eventName, EventListener listener) {
        subscribe(eventName, listener);
    }

    /**
     * 视图绑定完成事件
     */
    public void dispatchViewBinding(int playMode, String viewType, Map<String, Object> layoutParams) {
        Map<String, Object> event = new HashMap<>();
        event.put("playMode", playMode);
        event.put("viewType", viewType);
        // The state is always "bound"; the caller's map goes under layoutParams unchanged.
        event.put("state", "bound");
        event.put("layoutParams", layoutParams);
        sendEvent("onViewBindingStateChanged", event);
    }

    public void notifyViewBound(int playMode, String viewType, Map<String, Object> bindingInfo) {
        dispatchViewBinding(playMode, viewType, bindingInfo);
    }

    /**
     * 播放模式已变更：告知本地监听者（Flutter 由 PlayerManager 的 onPlayModeChanged 事件通知）
     */
    public void onPlayModeChanged(int playMode) {
        // Only local subscribers get this; it never reaches Flutter.
        onMain(() -> notifyListeners("onPlayModeChanged", playMode));
    }

    public void onEffectCompleted(String taskId, String effectType) {
        Map<String, Object> event = new HashMap<>();
        event.put("taskId", taskId);
        event.put("effectType", effectType);
        sendEvent("onEffectCompleted", event);
    }

    public void onEffectFailed(String taskId, String effectType, String error) {
        Map<String, Object> event = new HashMap<>();
        event.put("taskId", taskId);
        event.put("effectType", effectType);
        event.put("error", error);
        sendEvent("onEffectFailed", event);
    }

    /**
     * 上报一条播放事件（player_event）
     */
    public void report(String event, int code, String value) {
        // Sent as player_event with the event name under type, for example report("stall", 2, "x")
        // gives {type=stall, code=2, value=x}.
        Map<String, Object> data = new HashMap<>();
        data.put("type", event);
        data.put("code", code);
        data.put("value", value);
        sendEvent("player_event", data);
    }
}
