/*
 * Collects first-video-frame callbacks per channel type and uid, decides whether each one is
 * reported as a single-channel or a dual-channel (left/right) frame, sends "firstFrame" events
 * through EventCenter, and tells the matching video slot that its frame has arrived. onFirstFrame
 * is the entry point: while animating is true, frames are parked in pendingFrames, and
 * setAnimating(false) later replays them on the main looper through flushPending. Otherwise each
 * frame goes straight into frames and timestamps, then through buildFrameInfo and
 * dispatchFirstFrame. The play mode is re-read from PlayerManager at several steps and written
 * back into playMode and dualChannel. initialize must run before any dispatch, since it is the
 * only place eventSink is set.
 */
package app.player;

import android.os.Handler;
import android.os.Looper;

import logging.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import app.video.VideoViewSlot;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import obfuse.NPStringFog;

/**
 * One shared instance holds all first-frame state; its fields are public and are read and written
 * from both callback threads and the main thread.
 */
public class FirstFrameManager {

    // 单例
    public static volatile FirstFrameManager instance;
    public static final Object lock = new Object();

    // 事件接口
    public EventCenter eventSink;

    // 状态管理
    public final Map<String, FrameEntry> frames = new ConcurrentHashMap<>();
    /**
     * Holds one arrival time per key, with the same keys as frames; it feeds the earliest-arrival
     * and spread calculations.
     */
    public final Map<String, Long> timestamps = new ConcurrentHashMap<>();
    /**
     * Frames that arrive while animating is true wait here; a second frame with the same key
     * replaces the first one before it is ever reported.
     */
    public final Map<String, FrameEntry> pendingFrames = new ConcurrentHashMap<>(); // 缓存首帧
    public final AtomicBoolean initialized = new AtomicBoolean(false);

    // 配置
    public volatile boolean dualChannel = false;
    public volatile int playMode = 0;
    public volatile boolean animating = false; // 默认false，让首帧正常传递
    // ==================== 单例管理 ====================

    public static FirstFrameManager getInstance() {
        // Double-checked locking: the unlocked check keeps later calls cheap, and the locked
        // re-check stops two threads from each creating an instance.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new FirstFrameManager();
                }
            }
        }
        return instance;
    }

    public FirstFrameManager() {
        Logger.debug("FirstFrameManager created");
    }

    // ==================== 初始化 ====================

    /**
     * 初始化管理器
     */
    public boolean initialize() {
        // compareAndSet lets only the first caller go on to fetch EventCenter; later calls return
        // false and leave eventSink as it is until dispose resets the flag.
        if (!initialized.compareAndSet(false, true)) {
            Logger.warn("FirstFrameManager already initialized");
            return false;
        }

        // 获取事件中心
        eventSink = EventCenter.getInstance();

        Logger.info("FirstFrameManager initialized");
        return true;
    }

    // ==================== 配置方法 ====================

    /**
     * 设置播放模式（同时更新 dualChannel 标志）
     */
    public void setPlayMode(int playMode) {
        this.playMode = playMode;
        // For example, setPlayMode(4) makes dualChannel true and setPlayMode(2) makes it false.
        this.dualChannel = isDualPlayMode(playMode);
        Logger.debug("FirstFrameManager: PlayMode set to " + playMode + ", isDualChannel=" + dualChannel);
    }

    /**
     * 设置动画状态
     */
    public void setAnimating(boolean animating) {
        Logger.info("🎬 FirstFrameManager.setAnimating called: " + this.animating + " -> " + animating);
        Logger.info("🎬 当前缓存首帧数量: " + pendingFrames.size());
        Logger.info("" + Thread.currentThread().getName());
        
        this.animating = animating;
        Logger.debug("FirstFrameManager: Animation state set to " + animating);

        // 动画结束时：在主线程分发缓存的首帧
        if (!animating) {
            // The flush is posted to the main looper instead of run inline, so pending frames are
            // always dispatched on the main thread whatever thread ends the animation.
            int pendingCount = pendingFrames.size();
            if (pendingCount > 0) {
                Logger.info("动画结束，检测到 " + pendingCount + NPStringFog.decode(""));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Re-checked inside the runnable because resetAll or clearFrames may flush
                        // and clear the cache between posting and running.
                        if (!pendingFrames.isEmpty()) {
                            Logger.info("同步分发缓存首帧（已无延迟）");
                            flushPending();
                            return;
                        }
                        Logger.warn("⚠️ 分发时缓存已清空（可能被reset处理）");
                    }
                });
            } else {
                Logger.info("✅ 动画结束，无缓存首帧需要分发");
            }
        }
    }

    // ==================== 首帧处理 ====================

    /**
     * 处理首帧事件
     */
    public void onFirstFrame(String source, int uid, String channelType) {
        try {
            // 确保首帧回调时模式已同步：先查询并同步播放模式
            int queriedMode = queryPlayMode();
            // Before handling the frame, the cached mode is replaced with PlayerManager's live
            // state, so a stale setPlayMode value does not decide the layout.
            if (queriedMode != playMode) {
                Logger.warn("🚨🔧 [首帧模式同步] 检测到模式不一致，立即同步: 缓存=" + playMode + NPStringFog.decode("") + queriedMode);
                playMode = queriedMode;
                dualChannel = isDualPlayMode(queriedMode);
            }
            
            // 🔧 关键日志：记录首帧回调的调用信息
            Logger.info("FirstFrameManager.handleFirstFrame - source: " + source + ", uid: " + uid +
                    ", channelType: " + channelType + ", currentPlayMode: " + playMode +
                    " (" + getPlayModeName(playMode) + ")");
            
            // 播放器未就绪时在主线程确保 PlayerManager 的视图绑定
            PlayerManager playerManager = PlayerManager.getInstance();
            // View bindings are repaired asynchronously on the main thread; handling of this frame
            // carries on at once without waiting for them.
            if (playerManager != null && !playerManager.isReady()) {
                Logger.warn(NPStringFog.decode(""));
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        playerManager.ensureViewBindings();
                    }
                });

            }
            // Key is channelType plus uid, for example "secondary_1002", so each channel/uid pair
            // keeps at most one entry.
            String key = buildKey(channelType, uid);
            FrameEntry frame = new FrameEntry(source, uid, channelType, System.currentTimeMillis());

            // 动画期间：缓存首帧，不立即上报
            if (animating) {
                // Cached frames are not yet in frames or timestamps, so they do not count toward
                // completion until flushPending promotes them.
                pendingFrames.put(key, frame);
                Logger.info("📹 FirstFrameManager: Cached first frame during animation - " + key);
                return; // 不立即上报
            }

            // 正常模式：立即存储并上报
            frames.put(key, frame);
            // Recorded before buildFrameInfo runs, so this frame already counts in
            // hasAllFirstFrames and in the earliest timestamp.
            timestamps.put(key, frame.timestamp);
            Logger.info("📹 FirstFrameManager: Received first frame - " + key +
                    " (Total: " + frames.size() + ")");
            // 构建上报信息
            Map<String, Object> frameInfo = buildFrameInfo(frame);
            // 发送事件
            dispatchFirstFrame(frameInfo);
        } catch (Exception e) {
            // Any failure is logged and dropped; callers never see an exception from a first-frame
            // callback.
            Logger.error("Error handling first frame", e);
        }
    }

    /**
     * 构建首帧信息
     */
    public final Map<String, Object> buildFrameInfo(FrameEntry frame) {
        // Starts from a fresh copy of the entry's fields, then adds mode, position and completion
        // keys on top.
        Map<String, Object> frameInfo = new HashMap<>(frame.toMap());
        
        // 📌 【播放模式统一注入】
        // 动态查询最新的播放模式，更新 playMode 缓存
        int currentMode = queryPlayMode();
        frameInfo.put("playMode", currentMode);
        frameInfo.put("playModeString", getPlayModeName(currentMode));
        
        // Building the info also refreshes the shared playMode and dualChannel cache, so
        // expectedFrameCount below uses the live mode.
        if (currentMode != playMode) {
            Logger.warn("🚨 FirstFrameManager播放模式不一致 - 缓存: " + playMode + NPStringFog.decode("") + currentMode
                    + NPStringFog.decode(""));
            playMode = currentMode;
            dualChannel = isDualPlayMode(currentMode);
        }

        // 不仅检查 dualChannel 标志，还检查是否在 PK 模式下
        boolean shouldUsePKPosition = dualChannel || isPkDual();
        
        // 副频道首帧到达但未判定为双频道时，尝试修正
        if (!shouldUsePKPosition && "secondary".equals(frame.channelType)) {
            // Fallback for a secondary frame in a non-dual mode: if PlayerManager reports the
            // secondary channel ready, the frame is still given a PK position.
            Logger.warn("🚨 [RTC+RTC卡封面修复] 检测到副频道首帧但shouldUsePKPosition=false！尝试修正");
            // 再次检查状态机
            try {
                PlayerManager pm = PlayerManager.getInstance();
                if (pm != null && pm.isSecondaryReady()) {
                    // 强制使用 PK 位置
                    shouldUsePKPosition = true;
                    Logger.info("✅ 副频道首帧修正：检测到副频道处于活跃状态，强制使用PK位置");
                }
            } catch (Exception e) {
                Logger.warn("" + e.getMessage());
            }
        }
        
        // Both the dual-mode flag and a player mode named PK_DUAL lead here, so the frame is
        // placed by channel type.
        if (shouldUsePKPosition) {
            // 双频道模式：指定位置信息
            frameInfo.put("isDualChannel", true);
            // Any channelType other than "main", null included, is placed on the right.
            if ("main".equals(frame.channelType)) {
                frameInfo.put("position", "left");
                Logger.info(NPStringFog.decode(""));
            } else {
                frameInfo.put("position", "right");
                Logger.info(NPStringFog.decode(""));
            }

            // 完成度信息
            frameInfo.put("hasAllFirstFrames", hasAllFirstFrames());
            frameInfo.put("firstFrameCount", frames.size());
            frameInfo.put("expectedFrameCount", expectedFrameCount());

            // 时间差信息
            Long earliest = getEarliestTimestamp();
            if (earliest != null) {
                // The earliest stored arrival is subtracted; main at 1000 ms and secondary at 1250
                // ms give the secondary frame a delay of 250, and the main frame 0.
                frameInfo.put("dualChannelDelay", frame.timestamp - earliest);
            }
        } else {
            // 单频道模式
            frameInfo.put("isDualChannel", false);
            frameInfo.put("position", "single");
            // In single-channel mode each frame reports itself as complete, one of one, whatever
            // frames already holds.
            frameInfo.put("hasAllFirstFrames", true);
            frameInfo.put("firstFrameCount", 1);
            frameInfo.put("expectedFrameCount", 1);
        }

        Logger.info(NPStringFog.decode("") + frameInfo);
        return frameInfo;
    }

    /**
     * 分发首帧事件
     */
    public final void dispatchFirstFrame(Map<String, Object> frameInfo) {
        // eventSink is set only by initialize and cleared by dispose, so dispatch needs an
        // initialized manager.
        eventSink.sendEvent("firstFrame", frameInfo);

        // 应用布局
        applyLayout(frameInfo);
        
        // 首帧布局就绪后通知 PlayerLayoutContainer
        try {
            PlayerLayoutContainer currentInstance = PlayerLayoutContainer.getCurrentInstance();
            if (currentInstance != null) {
                // Lets the layout container apply any mode it deferred until a first frame was on
                // screen; failures here are logged and do not stop the steps below.
                currentInstance.applyPendingMode();
                Logger.info(NPStringFog.decode(""));
            } else {
                Logger.warn(NPStringFog.decode(""));
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode(""), e);
        }

        // 双频道完成时发送完成事件
        if (dualChannel && (Boolean) frameInfo.get("hasAllFirstFrames")) {
            Map<String, Object> allFramesInfo = new HashMap<>();
            allFramesInfo.put("allFirstFrames", snapshotFrames());
            // Spread between the earliest and latest stored arrivals, in milliseconds.
            allFramesInfo.put("totalDelay", getTimestampSpread());
            allFramesInfo.put("playMode", playMode);

            eventSink.sendEvent("allFirstFramesReceived", allFramesInfo);
            Logger.info("🎉 FirstFrameManager: All first frames received for dual channel mode");
        }
    }

    /**
     * 应用布局
     */
    public final void applyLayout(Map<String, Object> frameInfo) {
        try {
            // 获取（必要时创建）VideoViewManager 实例
            VideoViewManager vvm = VideoViewManager.getOrCreate(null);
            if (vvm == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            String channelType = (String) frameInfo.get("channelType");
            String position = (String) frameInfo.get("position");
            // The mode is queried again here, so it can differ from the playMode that
            // buildFrameInfo saw.
            int currentPlayMode = queryPlayMode();
            
            Logger.info(NPStringFog.decode("") + channelType + ", position: " + position + ", playMode: " + currentPlayMode);
            
            // 单频道：使用主槽位
            if (currentPlayMode == 1 || currentPlayMode == 2 || currentPlayMode == 0) {
                Logger.info(NPStringFog.decode("") + currentPlayMode + NPStringFog.decode(""));
                VideoViewSlot mainSlot = vvm.getMainSlot();
                if (mainSlot != null) {
                    mainSlot.onFirstFrameReceived();
                    Logger.info(NPStringFog.decode(""));
                } else {
                    Logger.warn(NPStringFog.decode(""));
                }
                return;
            }

            // 双频道：副频道或右侧位置使用副槽位
            if ("secondary".equals(channelType) || "right".equals(position)) {
                // In the other modes a secondary or right-positioned frame goes to the sub slot,
                // and then any PK layout that was waiting for it is applied.
                VideoViewSlot subSlot = vvm.normalizeSubSlot();
                if (subSlot != null) {
                    subSlot.onFirstFrameReceived();
                    Logger.info(NPStringFog.decode("") + channelType + ", position=" + position + ")");
                    // 触发布局模式应用
                    vvm.applyPendingPkLayoutIfReady();
                    Logger.info(NPStringFog.decode(""));
                } else {
                    Logger.warn(NPStringFog.decode(""));
                }
            } else {
                // 主频道使用主槽位
                VideoViewSlot mainSlot = vvm.getMainSlot();
                if (mainSlot != null) {
                    mainSlot.onFirstFrameReceived();
                    Logger.info(NPStringFog.decode(""));
                }
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode(""), e);
        }
    }

    // ==================== 缓存处理 ====================

    /**
     * 处理缓存的首帧
     */
    public final void flushPending() {
        Logger.info("🎬 FirstFrameManager: Processing " + pendingFrames.size() + " cached first frames");

        int count = 0;
        // Each cached frame is promoted into frames and timestamps before its info is built, so
        // later entries in the same flush see the earlier ones in their completion counts and
        // delays.
        for (Map.Entry<String, FrameEntry> entry : pendingFrames.entrySet()) {
            String key = entry.getKey();
            FrameEntry frame = entry.getValue();

            count++;
            Logger.info("" + count +
                    " - key: " + key + ", uid: " + frame.uid);

            // 存储到正式缓存
            frames.put(key, frame);
            timestamps.put(key, frame.timestamp);

            // 构建上报信息（统一使用 buildFrameInfo）
            Map<String, Object> frameInfo = buildFrameInfo(frame);

            Logger.info("" + frame.uid + ", channelType: " + frame.channelType);

            // 上报（直接调用分发方法）
            dispatchFirstFrame(frameInfo);
        }

        // Cleared only after the loop, so each entry seen by the loop has been dispatched before
        // it is dropped.
        pendingFrames.clear();
        Logger.info("✅ 缓存首帧处理完成，已分发 " + count + NPStringFog.decode(""));
    }

    // ==================== 工具方法 ====================

    /**
     * 构建缓存键
     */
    public final String buildKey(String channelType, int uid) {
        // Example: channelType "main" and uid 1001 give "main_1001"; a null channelType becomes
        // "null_1001".
        return channelType + "_" + uid;
    }

    /**
     * 判断是否为双频道模式
     */
    public final boolean isDualPlayMode(int mode) {
        // Modes 3, 4, 5 and 6 are dual-channel; every other value, 0 included, counts as single.
        return mode == 3 ||
                mode == 5 ||
                mode == 4 ||
                mode == 6;
    }

    /**
     * 
     * 检查是否在 PK 模式中（需要使用左右位置）
     * 
     * @return true 如果在 PK 模式中
     */
    public final boolean isPkDual() {
        // Returns true only when the current player's mode name is exactly PK_DUAL; a missing
        // manager or player, or any exception, gives false.
        try {
            PlayerManager playerManager = PlayerManager.getInstance();
            if (playerManager != null) {
                PlayerVideoView player = playerManager.getPlayer();
                if (player != null) {
                    // 检查播放器当前的模式名称是否为 PK_DUAL
                    String currentModeName = player.getModeName();
                    boolean isPk = "PK_DUAL".equals(currentModeName);
                    if (isPk) {
                        Logger.info(NPStringFog.decode("") + playMode);
                    }
                    return isPk;
                }
            }
        } catch (Exception e) {
            Logger.warn(NPStringFog.decode("") + e.getMessage());
        }
        return false;
    }

    /**
     * 获取所有首帧的快照（用于事件发送）
     */
    public final Map<String, Object> snapshotFrames() {
        // Builds a new map of per-key field maps, so the event payload does not share the live
        // frames map.
        Map<String, Object> snapshot = new HashMap<>();
        for (Map.Entry<String, FrameEntry> entry : frames.entrySet()) {
            snapshot.put(entry.getKey(), entry.getValue().toMap());
        }
        return snapshot;
    }

    /**
     * 查询当前播放模式（优先使用播放器状态机的模式）
     */
    public final int queryPlayMode() {
         try {
             PlayerManager playerManager =  PlayerManager.getInstance();
             if (playerManager != null) {
                 // Whenever a PlayerManager instance exists its play state wins; the cached
                 // playMode is returned only when there is no instance or the query throws.
                 int currentMode = playerManager.getPlayState();
                 Logger.debug(NPStringFog.decode("") + currentMode);
                 return currentMode;
             }
        
            // 如果无法获取，使用缓存的 playMode
            Logger.warn(NPStringFog.decode("") + playMode);
            return playMode;
         } catch (Exception e) {
             Logger.error(NPStringFog.decode("") + playMode, e);
             return playMode;
         }
    }

    /**
     * 获取所需首帧数量
     */
    public final int expectedFrameCount() {
        // Uses the same dual set as isDualPlayMode, but reads the cached playMode: dual modes
        // expect two frames, all others expect one.
        return (playMode == 3 ||
                playMode == 4 ||
                playMode == 5 ||
                playMode == 6) ? 2 : 1;
    }

    /**
     * 是否已收集全部首帧
     */
    public final boolean hasAllFirstFrames() {
        // Example: in mode 4 with only the main frame stored, 1 >= 2 is false; once the secondary
        // arrives, 2 >= 2 is true.
        return frames.size() >= expectedFrameCount();
    }

    /**
     * 获取最早时间戳
     */
    public final Long getEarliestTimestamp() {
        // Returns null when no timestamps are stored.
        return timestamps.values().stream().min(Long::compareTo).orElse(null);
    }

    /**
     * 获取首帧时间戳跨度
     */
    public final long getTimestampSpread() {
        // Empty maps fall back to 0 for both ends, giving 0; arrivals at 1000 and 1250 give 250.
        Long min = timestamps.values().stream().min(Long::compareTo).orElse(0L);
        Long max = timestamps.values().stream().max(Long::compareTo).orElse(0L);
        return max - min;
    }

    /**
     * 获取播放模式名称
     */
    public final String getPlayModeName(int mode) {
        // Only modes 1 and 2 map to SINGLE_RTC and SINGLE_RTMP; modes 3 to 6 each have their own
        // case, and any other value is UNKNOWN.
        switch (mode) {
            case 2:
                return "SINGLE_RTMP";

            case 1:
                return "SINGLE_RTC";

            case 3:
                return "";

            case 4:
                return "";

            case 5:
                return "";

            case 6:
                return "";

            default:
                return "UNKNOWN";
        }
    }

    // ==================== 重置和清理 ====================

    /**
     * 重置首帧状态（Resets everything）
     */
    public void resetAll() {
        // 清理前先处理缓存的首帧
        if (!pendingFrames.isEmpty()) {
            // Cached frames are flushed, and so reported, before the state is wiped, rather than
            // being dropped silently.
            Logger.warn(NPStringFog.decode("") + pendingFrames.size() + NPStringFog.decode(""));
            flushPending();
        }

        frames.clear();
        timestamps.clear();
        pendingFrames.clear();
        // Unlike clearFrames, this also returns the mode cache to 0 and single-channel.
        dualChannel = false;
        playMode = 0;
        animating = false;
        Logger.debug("FirstFrameManager: Reset completed - all states cleared");
    }

    /**
     * 清空首帧状态
     */
    public void clearFrames() {
        // 清理前先处理缓存的首帧
        if (!pendingFrames.isEmpty()) {
            Logger.warn(NPStringFog.decode("") + pendingFrames.size() + NPStringFog.decode(""));
            flushPending();
        }

        // Same flush-then-clear order as resetAll, but playMode and dualChannel are kept for the
        // next session.
        frames.clear();
        timestamps.clear();
        pendingFrames.clear();
        animating = false;
        Logger.debug("FirstFrameManager: Cleared frames only (isAnimating reset to false), keeping playMode=" + playMode);
    }

    /**
     * 重置首帧状态
     */
    public void reset() {
        // Alias for resetAll.
        resetAll();
    }

    /**
     * 释放资源
     */
    public void dispose() {
        // After this the manager can be initialized again, since the flag is cleared and eventSink
        // is nulled.
        resetAll();
        initialized.set(false);
        eventSink = null;
        Logger.info("FirstFrameManager disposed");
    }

    // ==================== 内部类 ====================

    /**
     * 首帧条目
     */
    public static class FrameEntry {
        /**
         * Fixed record of one first frame: where it came from, the uid, the channel type, and the
         * wall-clock time when it was received.
         */
        public final String source;
        public final int uid;
        public final String channelType;
        public final long timestamp;

        public FrameEntry(String source, int uid, String channelType, long timestamp) {
            this.source = source;
            this.uid = uid;
            this.channelType = channelType;
            this.timestamp = timestamp;
        }

        /**
         * Returns a new map on each call, so callers such as buildFrameInfo can extend it freely.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("source", source);
            map.put("uid", uid);
            map.put("channelType", channelType);
            map.put("timestamp", timestamp);
            return map;
        }
    }
}
