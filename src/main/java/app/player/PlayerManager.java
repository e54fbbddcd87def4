package app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.TextureView;

import logging.Logger;

import rtmp.RtmpPlayer;
import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import obfuse.NPStringFog;

import rtc.ChannelSession;
import app.state.PlaybackStatus;
import android.view.View;
import java.util.HashMap;
import com.tencent.rtmp.ui.TXCloudVideoView;
import app.video.VideoViewSlot;
import java.util.Set;
import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;
import java.io.File;
import player.EffectManager;
import android.view.ViewGroup;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;

/**
 * PlayerManager - RTC and RTMP player management
 * 播放器管理器 - 负责播放器控制、视频渲染和播放模式切换
 * Main player manager that handles different player modes and resource
 * lifecycle.
 * Player lifecycle management with view binding and secondary channel support
 * Handles different play modes and coordinates view assignments
 * Uses ChannelSession for RTC channel management
 * 播放管理器：负责管理RTMP播放器
 * Play状态Manager - 管理RTC和RTMP播放器
 */
public class PlayerManager extends BaseManager {
   /**
    * Parameters of a main-channel join that joinSingleRtc postpones while the TextureView surface
    * is not yet available. onSurfaceAvailable and onSurfaceReady take the stored instance and set
    * pendingJoin to null before joining, so the deferred join runs at most once.
    */
   public static class PendingJoin {
      public final String channelId;
      public final int uid;
      public final String token;
      public final ChannelSession.ClientRole role;

      /**
       * The argument order is channelId, token, uid, role, which differs from the field order, so
       * callers must pass the token second and the uid third.
       */
      public PendingJoin(String channelId, String token, int uid, ChannelSession.ClientRole role) {
         this.channelId = channelId;
         this.token = token;
         this.uid = uid;
         this.role = role;
      }
   }

   /**
    * Completion hook for cleanupForRoomSwitch. Each finishing path runs it after finishCleanup.
    * Requests that overlap a running cleanup are merged, so their callbacks run in the order they
    * were supplied once that cleanup completes.
    */
   public interface CleanupCallback {
      void onCleanupCompleted();
   }
    public Context context;
    public EventCenter eventManager;
    public ChannelManager channelManager;
    public EffectManager effectManager;
    public VideoViewManager videoViewManager;
    public PlayerVideoView currentVideoView;
    /**
     * Guard read by joinSecondaryChannel to skip a repeated join of the same channel within 100
     * ms. That method clears it on a -17 result, a failure or an exception, and
     * forceStopSecondaryChannel clears it too. After a successful join it stays set until a later
     * joinSecondaryChannel call or forceStopSecondaryChannel clears it.
     */
    public volatile boolean isJoiningSecondary = false;
    /**
     * Time in milliseconds when joinSecondaryChannel last started a join. It is compared with the
     * current time for the 100 ms duplicate window, and forceStopSecondaryChannel and
     * resetJoiningSecondaryChannelFlag set it back to 0.
     */
    public volatile long joinStartTime = 0L;
    public volatile int cleanupState = 0;
    public volatile String pendingChannelId = null;
    /**
     * Deferred main-channel join, or null when none is waiting. joinSingleRtc writes it and the
     * surface callbacks consume it. cleanupForRoomSwitch drops it so that a join meant for the
     * previous room cannot fire after the switch.
     */
    public PendingJoin pendingJoin;
    /**
     * Main-looper handler for delayed work that must be cancellable. Tasks that scheduleRetry and
     * cleanupForRoomSwitch post through it are also recorded in pendingRunnables, so
     * clearPendingRunnables can remove them from the queue again.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runnables currently posted on mainHandler. Each retry or delayed-cleanup task removes itself
     * when it runs, and clearPendingRunnables cancels every entry except pendingTask. It is a
     * plain ArrayList with no locking of its own.
     */
    public List<Runnable> pendingRunnables = new ArrayList<>();
    public long lastStateChangeTime = 0L;
    public int lastPlayMode = 0;
    /**
     * Remote UID rendered in the main view. It is set from the "targetUid" start parameter, by
     * setupPrimaryView or by setTargetRemoteUid, and is passed to ChannelManager when the main
     * TextureView is bound. 0 means no remote user is chosen, and several bind paths skip binding
     * in that case.
     */
    public int targetUid = 0;
    public int secondaryUid = 0;
    /**
     * The single runnable that clearPendingRunnables leaves in place. The comparison is by
     * reference, so only this exact instance survives a clear.
     */
    public Runnable pendingTask = null;
    public CleanupCallback cleanupCallback = null;
    /**
     * Mode that a cleanup or transition should settle on, or -1 when none. setPlayMode stores the
     * new mode here before starting cleanupForRoomSwitch or onModeTransition. finishCleanup
     * applies and consumes it, and onModeTransition clears it for several in-place upgrades.
     * joinSecondaryChannel also reads it so it can accept a secondary join while a switch to mode
     * 3 or 6 is pending.
     */
    public int pendingPlayMode = -1;
    /**
     * First RTMP player, typed as Object; initRtmpPlayer(1) stores an RtmpPlayer here. Uses either
     * check instanceof or cast directly, and null means that no primary RTMP player exists.
     */
    public Object mainPlayer;
    /**
     * Second RTMP player, created by initRtmpPlayer(2) or by startSecondaryChannel. In modes 4 and
     * 5, isSecondaryReady treats any non-null value as a ready secondary stream.
     */
    public Object player2;
    public volatile boolean isSwitching = false;
    public volatile int switchTargetMode = -1;
    public volatile long switchStartTime = 0L;
    public volatile String switchChannelId = null;
    /**
     * Monitor guarding the switch-protection fields protectionActive, errorCode, protectionStartMs
     * and protectionTag. Every call of resetSwitchProtection in this class is made while holding
     * it.
     */
    public final Object lock = new Object();
    public volatile boolean isReleasing = false;

    /**
     * Time of the last setPlayMode call with a non-zero mode. setPlayMode ignores a request for
     * mode 0 that arrives within 300 ms of it, and joinSecondaryChannel treats a value within 5 s
     * as a recent mode set. clearProtection resets it to 0, which lifts the 300 ms window at once.
     */
    public volatile long lastPlayModeSetTime = 0L;
    /**
     * Room currently shown, or 0 when unknown. setRoomId moves the old value into previousRoomId
     * when the room changes, and finishCleanup compares the two through checkExpectedState.
     */
    public volatile int currentRoomId = 0;
    public volatile int pendingRoomId = 0;
    /**
     * Time at which cleanupForRoomSwitch set roomSwitching. It is used only to log how long a
     * switch has been running.
     */
    public volatile long roomSwitchTime = 0L;
    public boolean isInitialized = false;
    public volatile boolean isCleaningUp = false;
    public volatile int retryCount = 0;

    /**
     * Descriptor count last logged by checkFileDescriptorCount, which serves as the reference
     * point for its 1000-descriptor change threshold.
     */
    public int lastLoggedFdCount = 0;

    /**
     * PK layout geometry in dp, supplied by cachePkLayout. updateVideoLayout and
     * recoverAfterNetwork use the cached values only when both top and height are non-null;
     * otherwise updateVideoLayout computes defaults.
     */
    public Double cachedPkTop = null;
    public Double cachedDuration = null;
    public Double cachedPkWidth = null;

    /**
     * Player objects by key: "rtc_player" holds the ChannelManager, and "rtmp_player_1" and
     * "rtmp_player_2" hold the RtmpPlayer instances. initRtcPlayer and initRtmpPlayer decide
     * whether to create anything by whether the key is present. As a ConcurrentHashMap, it rejects
     * null values.
     */
    public final Map cache = new ConcurrentHashMap();
    /**
     * PlaybackStatus per player key. onPlayerStateChanged only updates entries that already exist,
     * so an init method must register a player here before that player's state changes produce
     * events.
     */
    public final Map playerStates = new ConcurrentHashMap();

    /**
     * Set by initRtcPlayer to the ChannelManager instance and dropped by release.
     */
    public Object rtcPlayer;
    /**
     * Current play mode. Per the predicates in this class, 1 and 2 are the single modes and 3 to 6
     * are the PK modes with a secondary stream. Mode 7 is handed to PrivateChatController,
     * startPlay starts no player for 8, and 0 means none.
     */
    public int playMode = 0;

    /**
     * Returns the shared instance, which BaseManager.getOrCreate builds on first use with the
     * no-argument constructor. init must still be called on it before playback works.
     */
    public static PlayerManager getInstance() {
        return BaseManager.getOrCreate(PlayerManager.class, () -> {
            return new PlayerManager();
        });
    }

    public PlayerManager() {
        Logger.debug(NPStringFog.decode(""));
    }

    /**
     * Static accessors that take the manager as an argument. The anonymous callbacks in
     * setPlayMode, finishCleanup, startSecondaryChannel and applyContainerLayout reach instance
     * members through several of them.
     */
    public static CleanupCallback cleanupCallbackOf(PlayerManager manager) {
        return manager.cleanupCallback;
    }

    public static int playModeOf(PlayerManager manager) {
        return manager.playMode;
    }

    public static PlayerVideoView videoViewOf(PlayerManager manager) {
        return manager.currentVideoView;
    }

    public static List pendingRunnablesOf(PlayerManager manager) {
        return manager.pendingRunnables;
    }

    public static void setCleanupCallback(PlayerManager manager, CleanupCallback callback) {
        manager.cleanupCallback = callback;
    }

    public static void setPendingTask(PlayerManager manager, Runnable task) {
        manager.pendingTask = task;
    }

    public static void setReleasing(PlayerManager manager, boolean releasing) {
        manager.isReleasing = releasing;
    }

    public static void runRelease(PlayerManager manager) {
        manager.release();
    }

    public static ChannelManager channelManagerOf(PlayerManager manager) {
        return manager.getChannelManager();
    }

    public static int runApplyPlayMode(PlayerManager manager, int mode) {
        return manager.applyPlayMode(mode);
    }

    public static void runNotifyPlayModeChanged(PlayerManager manager, int oldMode, int newMode) {
        manager.notifyPlayModeChanged(oldMode, newMode);
    }

    public static void runApplyContainerLayout(PlayerManager manager) {
        manager.applyContainerLayout();
    }

    public static void runRestoreSubVideoView(PlayerManager manager, boolean restoreVisible) {
        manager.restoreSubVideoView(restoreVisible);
    }

    public static void runOnModeTransition(PlayerManager manager, int oldMode, int newMode) {
        manager.onModeTransition(oldMode, newMode);
    }

    /**
     * Converts the screen width from pixels to dp by dividing by density, then halves it. Example:
     * 1080 px at density 2.625 gives 411.43 dp and returns 205.71. Without a context, or when the
     * lookup throws, it returns the fixed 207.0.
     */
    public final double getHalfScreenWidth() {
        if (context == null) {
            return 207.0;
        }

        try {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            double totalWidth = displayMetrics.widthPixels / displayMetrics.density;
            double halfWidth = totalWidth / 2.0;
            Logger.debug(NPStringFog.decode("") + totalWidth + "" + halfWidth);
            return halfWidth;
        } catch (Exception e) {
            Logger.error(NPStringFog.decode(""), e);
            return 207.0;
        }
    }

    /**
     * Modes whose main view is fed by the RTC engine: 1, 3 and 4. isModeChanged uses this to tell
     * switches that keep the main RTC stream apart from those that replace it.
     */
    public final boolean isMainRtcMode(int mode) {
        return mode == 1 || mode == 3 || mode == 4;
    }

    /**
     * Binds the main TextureView to targetUid through ChannelManager.bindVideoView. It needs a
     * bound currentVideoView and a non-null channelManager field. If either is missing, or there
     * is no main TextureView, it only logs, and no retry is scheduled.
     */
    public final void attachVideoView() {
        Logger.info("");
        PlayerVideoView videoView = this.currentVideoView;
        if (videoView == null) {
            Logger.warn("");
            return;
        }
        if (channelManager == null) {
            Logger.warn("");
            return;
        }
        if (videoView.getMainTextureView() != null) {
            Logger.info("" + targetUid);
            getChannelManager().bindVideoView(this.currentVideoView.getMainTextureView(), true, targetUid);
            Logger.info("" + targetUid);
            return;
        }
        Logger.warn("");
    }

    // Removes every scheduled runnable except the pending task.
    public final void clearPendingRunnables() {
        // The list is first walked to collect the entries to cancel and is then shrunk with
        // removeAll, because removing entries inside the for-each loop would throw
        // ConcurrentModificationException. Nothing happens when mainHandler or the list is null.
        if (mainHandler != null && pendingRunnables != null) {
            Logger.info("" + pendingRunnables.size());
            Logger.info("" + (pendingTask == null));
            List removed = new ArrayList();
            for (Runnable runnable : pendingRunnables) {
                if (runnable == pendingTask) {
                    Logger.info("");
                    continue;
                }
                mainHandler.removeCallbacks(runnable);
                removed.add(runnable);
            }
            pendingRunnables.removeAll(removed);
            Logger.info("" + removed.size() + NPStringFog.decode(""));
            Logger.info(NPStringFog.decode(""));
        }
    }

    /**
     * Modes that run at least one RtmpPlayer: 2, 4, 5 and 6. Mode 4 also counts as an RTC mode, so
     * bindVideoView may run both the RTC and the RTMP rebinding for it.
     */
    public final boolean isRtmpMode(int mode) {
        return mode == 2 || mode == 4 || mode == 5 || mode == 6;
    }

    /**
     * Does the same binding as attachVideoView but without the null check on currentVideoView, so
     * it may only be called while a view is bound. A missing TextureView or ChannelManager is only
     * logged.
     */
    public final void reattachVideoView() {
        TextureView view = currentVideoView.getMainTextureView();
        if (view != null && channelManager != null) {
            getChannelManager().bindVideoView(currentVideoView.getMainTextureView(), true, targetUid);
            Logger.debug("" + targetUid);
            return;
        }
        Logger.warn("" + (currentVideoView.getMainTextureView() != null) + "" + (channelManager != null));
    }

    /**
     * Returns false while no VideoViewManager exists; otherwise the manager's own check of all
     * view bindings decides the result.
     */
    public boolean isVideoReady() {
        VideoViewManager manager = videoViewManager;
        if (manager != null) {
            return manager.checkAllViewBindings();
        }
        return false;
    }

    /**
     * Session 1 means mainPlayer and session 2 means player2. Any other number, a missing player
     * or a missing status returns false. A session counts as playing when its recorded state is
     * PLAYING or CONNECTING. Any exception, such as a failed cast, also yields false.
     */
    public boolean isSessionPlaying(int session) {
        try {
            String sessionKey = "" + session;
            RtmpPlayer player = null;
            if (session == 1) {
                player = (RtmpPlayer) mainPlayer;
            } else if (session == 2) {
                player = (RtmpPlayer) player2;
            }

            String prefix = NPStringFog.decode("");
            if (player == null) {
                Logger.warn(prefix + session + "");
                return false;
            }

            PlaybackStatus status = (PlaybackStatus) playerStates.get(sessionKey);
            if (status == null) {
                Logger.warn(prefix + session + "");
                return false;
            }

            PlaybackStatus.PlayerState playerState = status.getState();
            boolean isPlaying = (playerState == PlaybackStatus.PlayerState.PLAYING || playerState == PlaybackStatus.PlayerState.CONNECTING);
            Logger.debug(NPStringFog.decode("") + session + "" + playerState + NPStringFog.decode("") + isPlaying);
            return isPlaying;
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + session + "", e);
            return false;
        }
    }

    /**
     * Returns whether the main stream type changes. Equal modes give false, and a switch to or
     * from 0 gives true; otherwise only crossing the main-RTC boundary counts. Examples: 1 to 3
     * and 3 to 4 keep main RTC and give false, 2 to 5 stays non-RTC and gives false, while 1 to 2
     * and 4 to 5 give true. setPlayMode resets RTMP first-frame state only when this returns true.
     */
    public final boolean isModeChanged(int oldMode, int newMode) {
        if (oldMode == newMode) {
            return false;
        } else if (oldMode == 0 || newMode == 0) {
            return true;
        }

        boolean wasMainRtc = isMainRtcMode(oldMode);
        boolean isMainRtc = isMainRtcMode(newMode);

        if (wasMainRtc == isMainRtc) {
            Logger.debug(NPStringFog.decode("") + (wasMainRtc ? "" : "") + NPStringFog.decode(""));
            return false;
        } else {
            Logger.debug(NPStringFog.decode("") + (wasMainRtc ? "" : "") + NPStringFog.decode(""));
            return true;
        }
    }

    // Logs large changes of the count, warns above 15000 and resets above 25000.
    public final void checkFileDescriptorCount() {
        try {
            // countOpenFileDescriptors returns -1 when the directory cannot be read, so a negative
            // count ends the check without logging.
            int openFdCount = countOpenFileDescriptors();
            if (openFdCount < 0) {
                return;
            }

            // Logs when the count has moved more than 1000 since the last logged value, and on
            // every call while it is above 15000. Example: with 2000 last logged, a count of 3100
            // logs and stores 3100; a following 3050 logs nothing.
            if (Math.abs(openFdCount - lastLoggedFdCount) > 1000 || openFdCount > 15000) {
                Logger.info(NPStringFog.decode("") + openFdCount);
                lastLoggedFdCount = openFdCount;
            }

            if (openFdCount > 15000 && openFdCount <= 25000) {
                Logger.warn(NPStringFog.decode("") + openFdCount + "");
            }

            // Above 25000 descriptors, reset() tears down playback and channels and posts a
            // restart of the primary view after 100 ms. Because setPlayMode runs this check, a
            // mode change can trigger the reset.
            if (openFdCount > 25000) {
                Logger.critical("" + openFdCount + "");
                reset();
            }
        } catch (Exception e) {
            Logger.warn(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * Modes 3 and 6 reach the ChannelManager connection check at the end, and modes 4 and 5 report
     * whether player2 is an active RtmpPlayer. Every other mode returns false. Exceptions, such as
     * a failed cast, also give false.
     */
    public boolean isCurrentPlayerActive() {
        try {
            int mode = playMode;
            if (mode != 3) {
                if (mode == 4 || mode == 5) {
                    Object player = this.player2;
                    boolean isActive = player != null && ((RtmpPlayer) player).isActive();
                    Logger.debug(NPStringFog.decode("") + (this.player2 != null) + NPStringFog.decode("") + isActive);
                    return isActive;
                }
                if (mode != 6) {
                    return false;
                }
            }
            ChannelManager manager = channelManager;
            return manager != null && manager.isConnected();
        } catch (Exception e) {
            Logger.error(NPStringFog.decode(""), e);
            return false;
        }
    }

    /**
     * Returns false only when the expected and the current room IDs are both non-zero and differ;
     * a zero on either side counts as a match. Example: expected 12 with current 0 gives true,
     * while expected 12 with current 15 gives false.
     */
    public final boolean checkExpectedState(int expectedRoomId, String eventName) {
        if (expectedRoomId == 0) {
            Logger.warn("" + eventName + NPStringFog.decode(""));
            return true;
        } else if (currentRoomId == 0) {
            Logger.info("" + eventName + NPStringFog.decode(""));
            return true;
        } else if (expectedRoomId != currentRoomId) {
            Logger.warn("" + eventName + NPStringFog.decode(""));
            Logger.warn(NPStringFog.decode("") + expectedRoomId);
            Logger.warn(NPStringFog.decode("") + currentRoomId);
            return false;
        } else {
            Logger.info("" + eventName + NPStringFog.decode("") + expectedRoomId + NPStringFog.decode(""));
            return true;
        }
    }
    /**
     * Remote UID shown in the secondary view. getDstTargetRemoteUid and setDstTargetRemoteUid
     * synchronize on this instance, and joinSecondaryChannel writes it inside synchronized blocks,
     * while other methods assign it directly.
     */
    public int dstTargetRemoteUid = 0;

    /**
     * Reason passed to markPaused; resetRemoteVideoState sets it back to 0.
     */
    public volatile int pauseReason = 0;
    /**
     * Start time of the active switch protection in milliseconds, or 0 when inactive. handleState
     * and setPlayMode measure the 3000 ms window from it, and they reset protection when the value
     * lies in the future.
     */
    public volatile long protectionStartMs = 0L;
    // ---------- 切房/PK 观测 API ----------

    /**
     * 房间切换状态标志
     */
    public volatile boolean roomSwitching = false;

    /**
     * 前一个房间ID
     */
    public volatile int previousRoomId = 0;

    /**
     * The single modes are 1 and 2. isSmartDowngrade, isSmartUpgrade and areBothSingleModes build
     * on this.
     */
    public final boolean isSingleMode(int playMode) {
        return playMode == 1 || playMode == 2;
    }
    /**
     * Channel ID of the join that joinSecondaryChannel last started. It is compared to tell a
     * duplicate call from a request for a different channel.
     */
    public volatile String joiningSecondaryChannelId = null;


    // ==================== 房间切换通用清理 ====================
    // 存储当前正在执行的cleanup任务，用于竞态检测
    public java.lang.Runnable currentCleanupRunnable = null;

    /**
     * Callback to run when the current cleanup completes. A cleanup request that arrives while
     * roomSwitching is true replaces it with a wrapper that calls the old callback and then the
     * new one. Each completion path takes the value and sets the field to null before invoking it,
     * so it runs once per cleanup.
     */
    public CleanupCallback currentCleanupCallback = null;

    /**
     * 房间切换时的通用清理，清理完成后调用回调
     *
     * @param callback 清理完成后的回调
     */
    public void cleanupForRoomSwitch(final CleanupCallback callback) {
        // Starts the room-switch teardown. It marks roomSwitching, records a switch sequence in
        // ChannelManager, cancels pending delayed tasks and drops pendingJoin. It then silences or
        // stops the players depending on the mode. It finishes either at once, after 100 ms, or
        // when every counted channel reports that it was left. Each finishing path calls
        // finishCleanup before the callback and clears roomSwitching after it.
        Logger.info("🧹 [CLEANUP] ========== cleanupForRoomSwitch 方法入口 ==========");
        Logger.info("" + previousRoomId + "" + currentRoomId);
        Logger.info("🧹 [CLEANUP] callback是否为null: " + (callback == null));
        Logger.info("" + Thread.currentThread().getName());
        Logger.info("🧹 [CLEANUP] isRoomSwitchInProgress: " + roomSwitching);
        Logger.info("🧹 [CLEANUP] currentCleanupRunnable是否为null: " + (currentCleanupRunnable == null));
        Logger.info("PKV2-I: [ROOM_SWITCH] Start cleanup - CurrentMode: " + playMode);
        Logger.info("PKV2-I: [ROOM_SWITCH] RtmpPlayer1 state: " + (mainPlayer != null ? "exists" : "null"));
        Logger.info("PKV2-I: [ROOM_SWITCH] RtmpPlayer2 state: " + (player2 == null ? "null" : "exists"));

        // 竞态处理：如果cleanup已在进行中，合并callback而不是覆盖
        if (roomSwitching) {
            Logger.warn("🧹 [CLEANUP] ⚠️ 检测到 cleanup 正在进行中，合并 callback");
            // The previous callback is captured in a final local, so the wrapper keeps calling it
            // after currentCleanupCallback is replaced. Each call sits in its own try block, so an
            // exception in the first does not prevent the second. Repeated merges build a chain
            // that runs in request order.
            final CleanupCallback previousCallback = currentCleanupCallback;
            currentCleanupCallback = new CleanupCallback() {
                @Override
                public void onCleanupCompleted() {
                    Logger.info("🧹 [CLEANUP] 合并的callback执行 - 先调用旧callback");
                    if (previousCallback != null) {
                        try {
                            previousCallback.onCleanupCompleted();
                        } catch (Exception e) {
                            Logger.error("🧹 [CLEANUP] 旧callback异常: " + e.getMessage(), e);
                        }
                    }
                    Logger.info("🧹 [CLEANUP] 合并的callback执行 - 再调用新callback");
                    if (callback != null) {
                        try {
                            callback.onCleanupCompleted();
                        } catch (Exception e) {
                            Logger.error("🧹 [CLEANUP] 新callback异常: " + e.getMessage(), e);
                        }
                    }
                }
            };
            Logger.info("🧹 [CLEANUP] ✅ callback已合并，等待当前cleanup完成");
            return;
        }

        // The flag is set before any other work. A cleanup request made from inside the steps
        // below, or from another thread meanwhile, therefore takes the merge branch above instead
        // of starting a second teardown.
        roomSwitching = true;
        roomSwitchTime = System.currentTimeMillis();


        // The parameter is stored in the shared field, and the completion paths read that field,
        // so callbacks merged by later overlapping requests also run when this cleanup ends.
        currentCleanupCallback = callback;
        Logger.info("");

        // 1. 通知 ChannelManager 记录切换序列号
        final ChannelManager ch = ChannelManager.getInstance();
        // This ChannelManager reference is kept for the whole method. When it is null, the method
        // still handles the players and then goes to the immediate-finish branch below.
        if (ch != null) {
            ch.recordSwitchSequence();
            Logger.info("");
        } else {
            Logger.error("🧹 [CLEANUP] ❌ ChannelManager为null，无法记录序列号！");
        }

        // 2. 移除所有待执行的延迟任务
        clearPendingRunnables();

        // 3. 清除 pendingJoin
        pendingJoin = null;

        // 4. 重置 cleanupState
        cleanupState = 0;

        // 5. 根据播放模式处理播放器，再清理 ChannelManager 的频道
        if (isPkMode(playMode)) {
            // PK模式：静音远端音频后清理频道
            Logger.warn("PKV2-FIX: [ROOM_SWITCH] 🛡️ 当前是PK模式(" + playMode + NPStringFog.decode(""));
            Logger.info(NPStringFog.decode(""));

            // In PK modes the players keep running; only remote RTC and RTMP audio is muted before
            // ChannelManager cleans up its channels.
            muteAllRemoteAudio(true);

            ChannelManager channel = ChannelManager.getInstance();
            if (channel != null) {
                channel.cleanupChannels();
            }

        } else {
            // 非PK模式：停止播放器后清理频道
            Logger.info("");
            // Outside PK modes, stopPlayersForRoomSwitch(true) first leaves both RTC channels and
            // releases both RTMP players; only then are the channels cleaned up.
            stopPlayersForRoomSwitch(true);
            ChannelManager channel = ChannelManager.getInstance();
            if (channel != null) {
                channel.cleanupChannels();
            }
        }

        // Without a ChannelManager there is nothing to wait for, so the cleanup completes
        // synchronously on the calling thread. It snapshots and clears the stored callback, runs
        // finishCleanup, invokes the callback and then clears roomSwitching.
        if (ch == null) {
            Logger.info("🧹 [CLEANUP] ChannelManager为null，直接完成清理");
            Logger.info("🧹 [CLEANUP] callback是否为null: " + (callback == null));
            Logger.info("" + Thread.currentThread().getName());
            final CleanupCallback savedCallback = currentCleanupCallback;
            currentCleanupCallback = null;
            currentCleanupRunnable = null;
            Logger.info("" + (savedCallback != null ? "" : "null"));
            Logger.info("🧹 [CLEANUP] 调用finishCleanup");
            finishCleanup();
            Logger.info("🧹 [CLEANUP] finishCleanup完成，准备调用callback");
            if (savedCallback != null) {
                Logger.info("🧹 [CLEANUP] callback不为null，直接调用onCleanupCompleted");
                try {
                    savedCallback.onCleanupCompleted();
                    Logger.info("🧹 [CLEANUP] ✅ callback.onCleanupCompleted调用成功（ChannelManager为null）");
                } catch (Exception e) {
                    Logger.error("🧹 [CLEANUP] ❌ callback.onCleanupCompleted异常（ChannelManager为null）: " + e.getMessage(), e);
                }
            } else {
                Logger.warn("🧹 [CLEANUP] ⚠️ callback为null，无法调用onCleanupCompleted（ChannelManager为null）");
            }
            roomSwitching = false;
            return;
        }


        // 6. 确定需要离开的频道数量（预先计算，避免竞态条件）
        int[] pendingLeaveCount = {0}; // 使用数组以便在内部类中修改
        if (ch.hasMainChannel()) {
            pendingLeaveCount[0]++;
        }
        if (ch.isSecondaryChannelReady()) {
            pendingLeaveCount[0]++;
        }

        // 7. 处理离开频道
        if (pendingLeaveCount[0] == 0) {
            // 没有需要离开的频道
            Logger.info("");
            // 模式 2/4/5/6 延迟 100ms 再完成清理，其余模式直接完成
            if (playMode != 2 && playMode != 5 && playMode != 4 && playMode != 6) {
                Logger.info("🧹 [CLEANUP] 没有任何播放器需要清理，直接完成");
                Logger.info("🧹 [CLEANUP] callback是否为null: " + (callback == null));
                Logger.info("" + Thread.currentThread().getName());
                // The callback is read from currentCleanupCallback rather than from the parameter,
                // so callbacks merged by overlapping requests run as well. The field is cleared
                // before the call so that a later cleanup cannot run it again.
                final CleanupCallback savedCallback = currentCleanupCallback;
                currentCleanupCallback = null;
                currentCleanupRunnable = null;
                Logger.info("" + (savedCallback != null ? "" : "null"));
                Logger.info("🧹 [CLEANUP] 调用finishCleanup");
                finishCleanup();
                Logger.info("🧹 [CLEANUP] finishCleanup完成，准备调用callback");
                if (savedCallback != null) {
                    Logger.info("🧹 [CLEANUP] callback不为null，直接调用onCleanupCompleted");
                    try {
                        savedCallback.onCleanupCompleted();
                        Logger.info("🧹 [CLEANUP] ✅ callback.onCleanupCompleted调用成功（直接调用）");
                    } catch (Exception e) {
                        Logger.error("" + e.getMessage(), e);
                    }
                } else {
                    Logger.warn("🧹 [CLEANUP] ⚠️ callback为null，无法调用onCleanupCompleted（直接调用）");
                }
                // roomSwitching is cleared only after the callback has returned, so code inside
                // the callback still sees a switch in progress.
                roomSwitching = false;
                return;
            }
            Logger.info("");
            Logger.info("🧹 [CLEANUP] callback是否为null: " + (callback == null));
            Logger.info("🧹 [CLEANUP] mainHandler是否为null: " + (mainHandler == null));
            // 创建一个 Runnable，延迟调用 cleanup
            java.lang.Runnable cleanupRunnable = new java.lang.Runnable() {
                @Override
                public void run() {
                    Logger.info("🧹 [CLEANUP] ========== RTMP清理Runnable执行 ==========");
                    Logger.info("🧹 [CLEANUP] Runnable线程: " + Thread.currentThread().getName());
                    Logger.info("");
                    // 清除引用
                    currentCleanupRunnable = null;
                    Logger.info("🧹 [CLEANUP] 已清除 currentCleanupRunnable 引用");
                    CleanupCallback savedCallback = currentCleanupCallback;
                    currentCleanupCallback = null;
                    Logger.info("" + (savedCallback != null ? "" : "null"));
                    // 从列表中移除
                    if (pendingRunnables != null) {
                        pendingRunnables.remove(this);
                        Logger.info("🧹 [CLEANUP] 从pendingRunnables移除Runnable");
                    }
                    Logger.info("🧹 [CLEANUP] 调用finishCleanup");
                    finishCleanup();
                    Logger.info("🧹 [CLEANUP] finishCleanup完成，准备调用callback");
                    // 回调完成（通过 callback）
                    if (savedCallback != null) {
                        Logger.info("🧹 [CLEANUP] callback不为null，调用onCleanupCompleted");
                        try {
                            savedCallback.onCleanupCompleted();
                            Logger.info("🧹 [CLEANUP] ✅ callback.onCleanupCompleted调用成功");
                        } catch (Exception e) {
                            Logger.error("🧹 [CLEANUP] ❌ callback.onCleanupCompleted异常: " + e.getMessage(), e);
                        }
                    } else {
                        Logger.warn("🧹 [CLEANUP] ⚠️ callback为null，无法调用onCleanupCompleted");
                    }
                    // 结束切换标志
                    roomSwitching = false;
                    Logger.info("🧹 [CLEANUP] 已重置 isRoomSwitchInProgress = false");
                    Logger.info("🧹 [CLEANUP] ========== RTMP清理Runnable执行完成 ==========");
                }
            };
            // The delayed finish clears this reference and its own pendingRunnables entry when it
            // runs. Because it is listed in pendingRunnables, a clearPendingRunnables call within
            // the 100 ms removes it from the handler. In that case this path performs neither
            // finishCleanup, nor the callback, nor the flag reset.
            currentCleanupRunnable = cleanupRunnable;
            Logger.info("🧹 [CLEANUP] 保存 cleanupRunnable 到 currentCleanupRunnable");
            Logger.info("🧹 [CLEANUP] 保存 callback 到 currentCleanupCallback: " + (callback != null ? "" : "null"));
            // 将 Runnable 加入列表（用于管理）
            if (pendingRunnables != null) {
                // Recording the task here lets clearPendingRunnables cancel it, unless it has been
                // made pendingTask.
                pendingRunnables.add(cleanupRunnable);
                Logger.info("🧹 [CLEANUP] 将Runnable加入pendingRunnables");
            }
            // 延迟 100ms 执行
            if (mainHandler != null) {
                Logger.info("🧹 [CLEANUP] 使用mainHandler.postDelayed，延迟100ms");
                // Both branches post to the main looper, so finishCleanup and the callback run on
                // the main thread about 100 ms after this method has returned.
                mainHandler.postDelayed(cleanupRunnable, 100L);
            } else {
                Logger.info("🧹 [CLEANUP] mainHandler为null，创建新Handler.postDelayed，延迟100ms");
                new Handler(Looper.getMainLooper()).postDelayed(cleanupRunnable, 100L);
            }
            Logger.info("🧹 [CLEANUP] 已提交延迟Runnable，等待100ms后执行");
            return;
        }

        // The listener is registered before the leave commands below are issued, so a leave
        // notification delivered during leaveMainChannel or leavePlayerChannel is still counted.
        // Example: with a main channel and a ready secondary channel the count starts at 2. The
        // first onChannelLeft lowers it to 1 and only logs; the second reaches 0 and completes the
        // cleanup.
        Logger.info("🧹 [CLEANUP] 设置离开频道回调，pendingLeaveCount: " + pendingLeaveCount[0]);
        // 8. 设置离开频道回调，所有频道离开后完成清理
        ch.setLeaveChannelCallback(new ChannelManager.ChannelListener() {


            @Override
            public void onChannelLeft(String channelId) {
                Logger.info("🧹 [CLEANUP] ========== 收到离开频道完成回调 ==========");
                Logger.info("" + channelId);
                Logger.info("" + Thread.currentThread().getName());
                Logger.info("🧹 [CLEANUP] 收到离开频道完成回调: " + channelId);
                Logger.info("🧹 [CLEANUP] pendingLeaveCount之前: " + pendingLeaveCount[0]);
                pendingLeaveCount[0]--;
                Logger.info("🧹 [CLEANUP] pendingLeaveCount之后: " + pendingLeaveCount[0]);
                // On completion the listener is detached first, so no later leave event re-enters
                // this code. This path runs finishCleanup before taking the callback, which
                // matches the ordering used by the other paths.
                if (pendingLeaveCount[0] <= 0) {
                    // 所有频道已离开，执行最终清理
                    Logger.info("🧹 [CLEANUP] ✅ 所有频道已离开，执行最终清理");
                    Logger.info("🧹 [CLEANUP] callback是否为null: " + (callback == null));
                    ch.setLeaveChannelCallback(null);
                    Logger.info("🧹 [CLEANUP] 已清除leaveChannelCallback");
                    Logger.info("🧹 [CLEANUP] 调用finishCleanup");
                    finishCleanup();
                    Logger.info("🧹 [CLEANUP] finishCleanup完成，准备调用callback");
                    // 回调完成（通过 callback）
                    final CleanupCallback savedCallback = currentCleanupCallback;
                    currentCleanupCallback = null;
                    currentCleanupRunnable = null;
                    Logger.info("🧹 [CLEANUP] 已清除 currentCleanupRunnable 引用（频道离开完成）");
                    Logger.info("" + (savedCallback != null ? "" : "null"));
                    if (savedCallback != null) {
                        Logger.info("🧹 [CLEANUP] callback不为null，调用onCleanupCompleted");
                        try {
                            savedCallback.onCleanupCompleted();
                            Logger.info("🧹 [CLEANUP] ✅ callback.onCleanupCompleted调用成功（频道离开完成）");
                        } catch (Exception e) {
                            Logger.error("🧹 [CLEANUP] ❌ callback.onCleanupCompleted异常（频道离开完成）: " + e.getMessage(), e);
                        }
                    } else {
                        Logger.warn("🧹 [CLEANUP] ⚠️ callback为null，无法调用onCleanupCompleted（频道离开完成）");
                    }
                    roomSwitching = false;
                } else {
                    Logger.info("" + pendingLeaveCount[0] + NPStringFog.decode(""));
                }
                Logger.info("🧹 [CLEANUP] ========== 离开频道完成回调处理结束 ==========");
            }
        });
        // 9. 发送离开频道命令
        if (ch.hasMainChannel()) {
            Logger.info("");
            // Which channels to leave is decided by the same checks used for the count. The method
            // returns right after issuing the commands, and completion happens in the listener.
            ch.leaveMainChannel();
        }

        // 离开播放器频道
        if (ch.isSecondaryChannelReady()) {
            Logger.info("");
            ch.leavePlayerChannel();
        }
    }
    /**
     * Time in milliseconds at which setRoomId last stored a room ID.
     */
    public volatile long roomEnteredAtMs = 0L;

    // 切换保护状态
    public volatile boolean protectionActive = false; // 保护是否激活
    /**
     * Code passed to beginSwitchProtection, or -1 when protection is inactive. setPlayMode passes
     * the new PK mode as this code.
     */
    public volatile int errorCode = -1; // 错误码
    public volatile String protectionTag = null;

    /**
     * Flag that the player is ready; it is declared here with no readers or writers in this
     * class's methods.
     */
    public volatile boolean playerReady = false;
    public Double h265;
    public Double rtmp;
    public Double rtc;

    public final Map cacheManager = new ConcurrentHashMap<>();


    public EventCenter eventCenter;





    /**
     * 判断从 fromMode 切换到 toMode 时是否需要先清理播放器，返回 true 表示需要清理
     */
    public final boolean needsCleanupForSwitch(int fromMode, int toMode) {
        // Cleanup is needed when the target is 0, when leaving mode 7 for another mode, or when
        // entering 7 from any mode other than 0 or 8. Every other pair returns false, either
        // through the explicit upgrade and downgrade checks or, for unlisted pairs such as 1 to 2
        // or 3 to 2, through the final warning. Examples: 1 to 7 gives true, 8 to 7 gives false,
        // and 7 to 3 gives true.
        if (toMode == 0) {
            Logger.info("PKV2-I: [PlayerManager] " + fromMode + "" + toMode
                    + NPStringFog.decode(""));
            return true;
        }

        // NONE → PK智能升级，不需要清理
        if (fromMode == 0 && (isPkMode(toMode))) {
            Logger.info("PKV2-I: [PlayerManager] 🎯 0->PK智能升级：初始化到PK模式，不需要清理");
            return false;
        }

        if (fromMode == 2 && toMode == 6) {
            Logger.info("");
            return false;
        }

        // 2 → 5 智能升级：保持主频道RTMP，添加副频道RTMP
        if (fromMode == 2 && toMode == 5) {
            Logger.info("PKV2-SMART: [PlayerManager] 🎯 2->5智能升级：保持主频道RTMP，添加副频道RTMP");
            Logger.info(NPStringFog.decode(""));
            return false;
        }

        if (fromMode == 6 && toMode == 2) {
            Logger.info(NPStringFog.decode(""));
            return false;
        }

        if (fromMode == 5 && toMode == 2) {
            Logger.info(NPStringFog.decode(""));
            return false;
        }

        if (fromMode == 1 && toMode == 3) {
            Logger.info(NPStringFog.decode(""));
            return false;
        }

        if (fromMode == 1 && toMode == 4) {
            Logger.info("");
            return false;
        }

        if (fromMode == 3 && toMode == 1) {
            Logger.info(NPStringFog.decode(""));
            return false;
        }

        if (fromMode == 3 && toMode == 4) {
            Logger.info(NPStringFog.decode(""));
            return false;
        }

        if (fromMode == 4 && toMode == 3) {
            Logger.info(NPStringFog.decode(""));
            return false;
        }

        if (fromMode == 4 && toMode == 5) {
            Logger.info(NPStringFog.decode(""));
            return false;
        }

        if (fromMode == 6 && toMode == 5) {
            Logger.warn(NPStringFog.decode(""));
            return false;
        }

        if (fromMode == 5 && toMode == 6) {
            Logger.warn(NPStringFog.decode(""));
            return false;
        }

        if (fromMode == 4 && toMode == 1) {
            Logger.info("");
            return false;
        }

        // 离开私聊模式需要清理
        if (fromMode == 7 && toMode != 7) {
            Logger.info("PKV2-I: [PlayerManager] 🎯 " + fromMode + "" + toMode
                    + NPStringFog.decode(""));
            return true;
        }

        if (fromMode == 8 && toMode == 7) {
            Logger.info("");
            return false;
        }

        if (fromMode == 0 && toMode == 7) {
            Logger.info("");
            return false;
        }

        // 进入私聊模式需要清理
        if (fromMode != 7 && toMode == 7) {
            Logger.info("PKV2-I: [PlayerManager] 🎯 " + fromMode + "" + toMode
                    + NPStringFog.decode(""));
            return true;
        }

        // NONE模式特殊处理
        if (fromMode == 0) {
            Logger.info("PKV2-I: [PlayerManager] " + fromMode + "" + toMode
                    + NPStringFog.decode(""));
            return false;
        }

        // 目标模式为NONE时需要清理
        if (toMode == 0) {
            Logger.info("PKV2-I: [PlayerManager] " + fromMode + "" + toMode
                    + NPStringFog.decode(""));
            return true;
        }

        // 相同模式不需要清理
        if (fromMode == toMode) {
            Logger.info("PKV2-I: [PlayerManager] " + fromMode + "" + toMode
                    + NPStringFog.decode(""));
            return false;
        }

        Logger.warn("PKV2-W: [PlayerManager] " + fromMode + "" + toMode
                + NPStringFog.decode(""));
        return false;
    }

    /**
     * 清理副频道和辅助播放器，保持主频道连接
     */
    public final void clearSideChannel() {
        // Used by onModeTransition for PK-to-single downgrades. The main channel and mainPlayer
        // stay untouched, so the main picture keeps playing.
        Logger.info("🧹 仅清理副频道，保持主频道不变");

        // 1. 清理ChannelManager的副频道
        ChannelManager channelManager = ChannelManager.getInstance();
        if (channelManager.isSecondaryChannelJoined()) {
            Logger.info("");
            channelManager.leaveSecondaryChannel();
        }

        // 2. 清理RTMP副播放器
        if (this.player2 != null && this.player2 instanceof RtmpPlayer) {
            Logger.info("");
            RtmpPlayer rtmpPlayer = (RtmpPlayer) this.player2;
            // player2 is released but the field still refers to it. In modes 4 and 5,
            // isSecondaryReady keeps reporting true until a mode change or
            // forceStopSecondaryChannel.
            rtmpPlayer.release();
        }

        Logger.info("🧹 副频道清理完成");
    }

    /**
     * 判断两个模式是否都是单播模式
     */
    public final boolean areBothSingleModes(int fromMode, int toMode) {
        // True only when both modes are 1 or 2; onModeTransition treats such pairs as needing no
        // work.
        return isSingleMode(fromMode) && isSingleMode(toMode);
    }

    /**
     * 开启切换保护模式
     * 通用方法，支持不同错误码的保护
     *
     * @param code 错误码或保护类型标识
     */
    public void beginSwitchProtection(int code) {
        // Runs under lock. An already active protection is reset first, so only one protection
        // window exists at a time and its start moves to now. While it is active, setPlayMode and
        // handleState refuse a non-PK, non-zero mode for 3000 ms.
        synchronized (lock) {
            // 如果已经处于保护状态，先清理旧状态
            if (protectionActive) {
                long oldDuration = System.currentTimeMillis() - protectionStartMs;
                Logger.warn(NPStringFog.decode(""));
                Logger.warn(NPStringFog.decode("") + errorCode + NPStringFog.decode("") + oldDuration
                        + NPStringFog.decode("") + protectionTag);

                // 强制重置旧状态
                resetSwitchProtection();
            }

            long now = System.currentTimeMillis();
            // The tag combines the code with the start time, so successive protections can be told
            // apart in the logs.
            protectionTag = "" + code + "" + now;

            protectionActive = true;
            errorCode = code;
            protectionStartMs = now;

            Logger.info(NPStringFog.decode("") + code + NPStringFog.decode("") + "" + NPStringFog.decode("")
                    + protectionTag + NPStringFog.decode("") + protectionStartMs);
        }
    }

    /**
     * Clears the cached PK top, height and width, so updateVideoLayout falls back to its computed
     * defaults until cachePkLayout is called again.
     */
    public void resetCachedState() {
        Logger.info(NPStringFog.decode(""));
        cachedPkTop = null;
        cachedPkHeight = null;
        cachedPkWidth = null;
    }

    /**
     * 通知视图绑定完成，附带视图尺寸和位置
     */
    public final void reportViewBinding(PlayerVideoView videoView) {
        // Size and position are read when the task runs. Views report 0 width and height until
        // Android has laid them out, so an early call can send zeros.
        final java.util.Map<String, Object> bindingInfo = new java.util.HashMap<>();
        if (videoView != null) {
            View v = videoView.getView();
            if (v != null) {
                bindingInfo.put("width", v.getWidth());
                bindingInfo.put("height", v.getHeight());
                bindingInfo.put("", v.getX());
                bindingInfo.put("", v.getY());
            }
        }

        // 按播放模式确定视图类型
        String viewType = "unknown";
        // Modes 1, 2 and 8 report "main", and the PK modes 3 to 6 report "both". Any other mode,
        // including 0 and 7, keeps "unknown".
        switch (this.playMode) {
            case 2:
                viewType = "main";
                break;
            case 4:
            case 5:
            case 6:
            case 3:
                viewType = "both";
                break;
            case 1:
            case 8:
                viewType = "main";
                break;
        }

        Logger.info("PKV2-I: [PlayerManager] 🎯 发送视图绑定完成事件 - playMode: " + playMode + ", viewType: " + viewType);

        EventCenter eventCenter = EventCenter.getInstance();
        if (eventCenter != null) {
            eventCenter.notifyViewBound(playMode, viewType, bindingInfo);
        }
    }

    /**
     * 开始播放
     */
    public int startPlay(final Map params) {
        // Returns 0 on success, 1 on failure, 2 for an invalid mode and 3 when the manager is not
        // initialized. A start method's own non-zero code is passed through unchanged.
        if (!isInitialized()) {
            Logger.error("PlayerManager not initialized");
            return 3; // Not initialized
        }

        // 优先使用前端传递的playMode
        int modeToUse = playMode; // 默认使用当前值

        // A "playMode" entry takes effect only when it is an Integer; other types, or a missing
        // entry, leave the current mode in place.
        if (params != null && params.containsKey("playMode")) {
            Object modeObj = params.get("playMode");
            if (modeObj instanceof Integer) {
                int paramsPlayMode = (Integer) modeObj;
                int currentPlayMode = playMode;
                if (paramsPlayMode != currentPlayMode) {
                    // 当前为PK模式而请求单频道模式时，主播放器已在播放则直接返回成功
                    if (isPkMode(currentPlayMode) && (paramsPlayMode == 1 || paramsPlayMode == 2)) {
                        // While a PK mode is active and a single mode is requested, the method
                        // checks whether the main stream already runs. For modes 5 and 6 that is
                        // the primary RTMP player; for modes 3 and 4 it is the main RTC channel.
                        // Example: with playMode 5 and params asking for 2 while mainPlayer plays,
                        // it returns 0 and playMode stays 5.
                        int checkMode = playMode;
                        boolean isAlreadyPlaying;

                        if (checkMode != 5 && checkMode != 6) {
                            if (checkMode == 3 || checkMode == 4) {
                                // 检查主频道RTC播放器
                                ChannelManager channelManager = getChannelManager();
                                isAlreadyPlaying = channelManager != null && channelManager.isMainChannelReady();
                                Logger.info("🔍 主频道RTC播放器检查 - 频道已加入: " + isAlreadyPlaying);
                            } else {
                                isAlreadyPlaying = false;
                            }
                        } else {
                            // 检查RTMP主播放器
                            Object player = this.mainPlayer;
                            if (player != null && player instanceof RtmpPlayer) {
                                isAlreadyPlaying = ((RtmpPlayer) player).isPlaying();
                                Logger.info("" + isAlreadyPlaying);
                            } else {
                                Logger.info("");
                                isAlreadyPlaying = false;
                            }
                        }

                        if (isAlreadyPlaying) {
                            Logger.warn("" + playMode + NPStringFog.decode("") + paramsPlayMode
                                    + NPStringFog.decode(""));
                            Logger.info("🔥 智能升级场景检测：主频道已在播放，直接返回成功，不重新启动播放器");
                            return 0; // 直接返回成功，不重新启动播放器
                        }
                        Logger.warn("🔥 检测到PK模式但主频道播放器未播放，这是首次启动，允许启动主频道播放器");
                        Logger.info("" + playMode + NPStringFog.decode("") + paramsPlayMode
                                + NPStringFog.decode(""));
                        playMode = paramsPlayMode;
                        modeToUse = paramsPlayMode; // 使用新模式启动播放器
                    } else if (playMode != 0 && paramsPlayMode == 0) {
                        // currentPlayMode已经有值，但paramsPlayMode是NONE，说明是过时的请求
                        Logger.warn("🔥 检测到PlayMode不一致！currentPlayMode=" + playMode + ", paramsPlayMode=" + paramsPlayMode + "，paramsPlayMode=NONE可能是过时请求，使用currentPlayMode");
                        // A request for mode 0 while a mode is set keeps the current mode, so a
                        // start with a zeroed mode still starts the active mode.
                        modeToUse = playMode;
                    } else {
                        // 前端提供了不同的模式，使用前端的值
                        Logger.warn("🔥 检测到PlayMode不一致！currentPlayMode=" + playMode + ", paramsPlayMode=" + paramsPlayMode + "，使用params中的值");
                        // playMode is written directly here, bypassing setPlayMode. No cleanup,
                        // protection or mode event accompanies this change.
                        playMode = paramsPlayMode;  // 更新为前端传递的值
                        modeToUse = paramsPlayMode;
                    }
                }
            }
        }

        Logger.info("Starting play with mode: " + modeToUse + " (current: " + playMode + "");

        // 触发播放请求事件
        EventCenter center = eventCenter;
        if (center != null && center.getPlayListener() != null) {
            eventCenter.getPlayListener().onPlayRequested();
        }

        try {
            // Exceptions from the start methods, such as a missing params map or a value of the
            // wrong type, are caught below and turned into 1.
            switch (modeToUse) {
                case 1:
                    return joinSingleRtc(params);

                case 2:
                    return startRtmpPlayback(params);

                case 3:
                    return joinChannels(params);

                case 4:
                    return startRtmpPlayer(params);

                case 5:
                    return startDualPlayers(params);

                case 6:
                    return startMixedPlayback(params);

                case 7:
                    return playPrivateChat(params);

                case 8:
                    Logger.info(NPStringFog.decode(""));
                    return 0;

                // Mode 0 has nothing to start; it breaks out and reaches the final return of 1.
                case 0:
                    Logger.error(NPStringFog.decode(""));
                    Logger.error(NPStringFog.decode(""));
                    break;

                default:
                    Logger.error("Invalid play mode: " + playMode);
                    return 2; // Invalid mode
            }
        } catch (Exception e) {
            Logger.exception("Exception starting play", e);
            return 1; // Failed
        }
        return 1; // Failed
    }

    /**
     * Besides ending protection under lock, this zeroes lastPlayModeSetTime, so an immediate
     * setPlayMode(0) is no longer held back by the 300 ms window.
     */
    public void clearProtection(String reason) {
        Logger.warn("" + reason);
        synchronized (lock) {
            resetSwitchProtection();
            lastPlayModeSetTime = 0L;
            Logger.info("PKV2-FIX: [PlayerManager] 🔓 保护状态已清除");
        }
    }

    /**
     * Logs the current descriptor count together with the difference between the expected count
     * and the actual one.
     */
    public final void reportFileDescriptorDelta(int expectedCount) {
        int openFdCount = countOpenFileDescriptors();
        Logger.info(NPStringFog.decode(""));
        Logger.info(NPStringFog.decode("") + openFdCount + NPStringFog.decode("") + (expectedCount - openFdCount) + "");
    }



    /**
     * 启动私聊播放
     */
    public final int playPrivateChat(final Map params) {
        // Returns 3 when no PrivateChatController is available; otherwise the controller's own
        // result is returned.
        Logger.info("🔥 开始私聊播放");

        PrivateChatController controller = PrivateChatController.getInstance();
        if (controller == null) {
            Logger.error("");
            return 3; // Error: Controller not initialized
        }

        // 委托给独立的私聊控制器
        return controller.startPrivateChat(params);
    }

    /**
     * 清除目标用户ID
     */
    public void clearTargetUids() {
        // cleanupState is cleared along with both remote UIDs.
        Logger.info("PKV2-I: [PlayerManager] 🧹 清除所有目标 UID");
        this.dstTargetRemoteUid = 0;
        this.targetUid = 0;
        this.cleanupState = 0; // 重置清理状态
    }

    /**
     * Rebuilds the video output after a reconnection, depending on the play mode
     */
    public final void rebuildAfterReconnect() {
        // Modes 1, 3, 4, 6 and 7 rebuild their output through setupRtcVideoOutput, and every other
        // mode only logs. rebuildVideoCanvas posts this to the main thread after a reconnect.
        try {
            Logger.info("\ud83d\udd04 \u6267\u884c\u91cd\u8fde\u540e\u7684\u89c6\u9891\u91cd\u5efa...");
            
            switch (playMode) {
                case 1:
                    Logger.info("");
                    setupRtcVideoOutput();
                    break;
                case 3:
                    Logger.info("");
                    setupRtcVideoOutput();
                    break;
                case 4:
                case 6:
                    Logger.info("");
                    setupRtcVideoOutput();
                    break;
                case 7:
                    Logger.info("");
                    setupRtcVideoOutput();
                    break;
                default:
                    Logger.warn("\ud83d\udd04 \u4e0d\u652f\u6301\u7684\u64ad\u653e\u6a21\u5f0f\uff0c\u8df3\u8fc7\u91cd\u5efa: " + playMode);
                    break;
            }
            
            Logger.info("\ud83d\udd04 \u2705 \u91cd\u8fde\u540e\u89c6\u9891\u91cd\u5efa\u5b8c\u6210");
        } catch (Exception e) {
            Logger.error("", e);
        }
    }

    /**
     * Joins the main RTC channel and, when its parameters are given, the secondary channel
     */
    public final int joinChannels(Map data) {
        // Mode 3 start. channelId, token and uid are required for the main channel. The
        // dst-prefixed entries describe the optional secondary channel, which is joined with the
        // same local uid.
        String channelId = (String) data.get("channelId");
        String token = (String) data.get("token");
        Integer uidInt = (Integer) data.get("uid");
        Integer targetUidInt = (Integer) data.get("targetUid");
        String roleStr = (String) data.get("role");

        // Secondary channel parameters
        String dstChannelId = (String) data.get("dstChannelId");
        String dstToken = (String) data.get("dstToken");
        Integer dstTargetUidInt = (Integer) data.get("dstTargetUid");
        String dstRoleStr = (String) data.get("dstRole");

        if (channelId == null || token == null || uidInt == null) {
            Logger.error("Missing main channel parameters");
            return 2;
        }

        // Both remote UIDs are stored before any join, so they are set even if a join below fails.
        this.targetUid = targetUidInt != null ? targetUidInt : 0;
        this.dstTargetRemoteUid = dstTargetUidInt != null ? dstTargetUidInt : 0;

        Logger.info("");
        Logger.info("" + channelId + ", targetUid: " + this.targetUid);
        Logger.info("" + dstChannelId + ", targetUid: " + this.dstTargetRemoteUid);

        // Join main channel with specified role
        ChannelSession.ClientRole mainRole = parseRole(roleStr, "audience");
        Logger.info("\ud83c\udfad Main channel role: " + mainRole);
        
        // Check if ChannelManager is available
        ChannelManager cm = channelManager != null ? channelManager : ChannelManager.getInstance();
        // The cached channelManager field is preferred, with the singleton as a fallback; 3 is
        // returned when neither exists.
        if (cm == null) {
            Logger.error("ChannelManager not available");
            return 3;
        }
        
        int mainResult = cm.joinChannel(channelId, token, uidInt, mainRole);
        if (mainResult != 0) {
            // Special handling for error -17 (already connected)
            if (mainResult == -17) {
                // A -17 from the main join is treated as already connected, and the secondary join
                // still proceeds.
                Logger.warn("\u26a0\ufe0f \u4e3b\u9891\u9053\u52a0\u5165\u88ab\u62d2\u7edd(-17)\uff0c\u53ef\u80fd\u5df2\u7ecf\u8fde\u63a5\uff0c\u5c1d\u8bd5\u7ee7\u7eed\u6d41\u7a0b");
                Logger.warn("\u26a0\ufe0f \u8fd9\u901a\u5e38\u53d1\u751f\u57281->3\u5347\u7ea7\u65f6Agora SDK\u72b6\u6001\u4e0eJava\u5bf9\u8c61\u72b6\u6001\u4e0d\u540c\u6b65");
                // Don't return error, continue to attempt secondary channel join
            } else {
                Logger.error("\u274c Failed to join main channel: " + mainResult);
                return mainResult;
            }
        } else {
            Logger.info("\u2705 \u4e3b\u9891\u9053\u52a0\u5165\u6210\u529f");
        }

        // Join secondary channel when its parameters are present
        if (dstChannelId != null && dstToken != null) {
            Logger.info("" + dstChannelId + ", targetUid: " + (dstTargetUidInt != null ? dstTargetUidInt : 0));
            
            // Skip if the secondary channel is already joined to the same room
            if (cm.isSecondaryChannelJoined() && dstChannelId.equals(cm.getSecondaryChannelId())) {
                // A secondary channel that is already joined to the same ID is kept as it is,
                // without a rejoin.
                Logger.info("\ud83d\udeab \u526f\u9891\u9053\u5df2\u52a0\u5165\u76f8\u540c\u623f\u95f4 " + dstChannelId + "\uff0c\u8df3\u8fc7\u91cd\u590d\u52a0\u5165");
                Logger.info("\u2705 \u53ccRTC\u9891\u9053\u5df2\u8fde\u63a5\uff0c\u4e3b\u9891\u9053: " + channelId + "" + dstChannelId);
            } else {
                ChannelSession.ClientRole dstRole = parseRole(dstRoleStr, "audience");
                Logger.info("\ud83c\udfad Secondary channel role: " + dstRole);
                
                // A failed secondary join is only logged; the method still reports success with
                // the main channel alone.
                int dstResult = cm.joinSecondaryChannel(dstChannelId, dstToken, uidInt, dstRole);
                if (dstResult != 0) {
                    Logger.warn("\u26a0\ufe0f Failed to join secondary channel: " + dstResult);
                } else {
                    Logger.info("\u2705 \u53ccRTC\u9891\u9053\u52a0\u5165\u6210\u529f\uff0c\u4e3b\u9891\u9053: " + channelId + "" + dstChannelId);
                }
            }
        } else {
            Logger.warn("\u26a0\ufe0f \u7f3a\u5c11\u526f\u9891\u9053\u53c2\u6570\uff0c\u5c06\u53ea\u4f7f\u7528\u4e3b\u9891\u9053");
        }

        // Join success means we're in PLAYING state
        onPlayerStateChanged("rtc_player", PlaybackStatus.PlayerState.PLAYING);
        // Reaching this point always marks "rtc_player" as PLAYING and returns 0, even when the
        // secondary join failed or was skipped.
        return 0;
    }


    /**
     * Handles a newly set play mode: a non-PK mode arriving within 3 seconds of an active
     * switch protection's start is ignored, otherwise the mode is forwarded to the channel manager
     */
    public final void handleState(int mode) {
        // Works under lock and has the same rules as the protection check in setPlayMode. Mode 0
        // ends protection, PK modes pass through untouched, and a non-PK mode within 3000 ms of
        // the start is ignored. Example: protection started at 10000 ms and mode 2 arrives at
        // 11200 ms; the elapsed 1200 ms is below 3000, so the call returns and 1800 ms remain.
        synchronized (lock) {
            if (mode == 0 && protectionActive) {
                Logger.info(NPStringFog.decode("") + protectionTag);
                resetSwitchProtection();
            } else if (protectionActive && !isPkMode(mode)) {
                long currentTime = System.currentTimeMillis();

                // A start time in the future, for example after the system clock moved back, would
                // otherwise block modes for an unbounded time, so protection is reset instead.
                if (protectionStartMs > currentTime) {
                    Logger.error(NPStringFog.decode("") + protectionStartMs +
                          NPStringFog.decode("") + currentTime + NPStringFog.decode(""));
                    resetSwitchProtection();
                } else {
                    // Only the early return skips the dispatch below; once the window has passed,
                    // protection is reset and the mode is forwarded.
                    if (currentTime - protectionStartMs < 3000L) {
                        if (isPkMode(playMode) && (mode == 1 || mode == 2)) {
                            Logger.warn(NPStringFog.decode("") + playMode + " -> " + mode +
                                   "\uff09\uff0c\u53ef\u80fd\u662f\u65e7\u4e8b\u4ef6\u5bfc\u81f4 - \u5269\u4f59\u4fdd\u62a4\u65f6\u95f4: " + (3000L - (currentTime - protectionStartMs)) +
                                   NPStringFog.decode("") + protectionTag);
                        } else {
                            Logger.warn(NPStringFog.decode("") + errorCode + NPStringFog.decode("") + mode +
                                  NPStringFog.decode("") + (3000L - (currentTime - protectionStartMs)) +
                                  NPStringFog.decode("") + protectionTag);
                        }
                        return;
                    }

                    Logger.info(NPStringFog.decode("") + protectionTag);
                    resetSwitchProtection();
                }
            }
        }
        
        // Forward the mode to the channel manager
        ChannelManager cm = getChannelManager();
        // Mode 0, PK modes and modes arriving after the window all reach
        // ChannelManager.dispatchStatus.
        if (cm != null) {
            Logger.info("" + mode);
            cm.dispatchStatus(mode);
        } else {
            Logger.warn(NPStringFog.decode(""));
        }
    }


    /**
     * Start delayed RTMP player (for surface-dependent scenarios)
     */
    public final void startDelayedRtmp(String url, boolean[] success) {
        // Runs on the main thread about 100 ms after startDualPlayers scheduled it. If player2 was
        // released and set to null in the meantime, nothing happens.
        try {
            // Skip if the player has been released meanwhile
            if (player2 == null) {
                Logger.warn("\ud83d\udd25 \u5ef6\u8fdf\u542f\u52a8\u65f6\u64ad\u653e\u56682\u5df2\u88ab\u91ca\u653e\uff0c\u8df3\u8fc7");
                return;
            }

            RtmpPlayer rtmpPlayer = (RtmpPlayer) player2;
            PlayerVideoView videoView = currentVideoView;
            if (videoView != null && videoView.getSubVideoView() != null) {
                rtmpPlayer.setVideoOutput(videoView.getSubVideoView());
                Logger.info("\ud83d\udd25 \u64ad\u653e\u56682\u89c6\u9891\u8f93\u51fa\u7ed1\u5b9a\u6210\u529f\uff08\u5ef6\u8fdf\u542f\u52a8\uff09");
            } else {
                Logger.warn("" + (videoView != null) + ", CloudView2: " + (videoView != null && videoView.getSubVideoView() != null));
            }

            rtmpPlayer.play(url);
            onPlayerStateChanged("rtmp_player_2", PlaybackStatus.PlayerState.PLAYING);
            // success[0] becomes true only after play returned without an exception; an exception
            // marks "rtmp_player_2" as ERROR instead.
            success[0] = true;
            Logger.info("");
        } catch (Exception e) {
            Logger.error("\ud83d\udd25 \u64ad\u653e\u56682\u542f\u52a8\u5931\u8d25\uff08\u5ef6\u8fdf\u542f\u52a8\uff09", e);
            onPlayerStateChanged("rtmp_player_2", PlaybackStatus.PlayerState.ERROR);
        }
    }

    /**
     * Start RTMP player
     */
    public final int startRtmpPlayer(Map data) {
        // Mode 4 start: the main RTC channel is joined first with the same parameters as mode 1,
        // and its non-zero code is returned before any RTMP work. A join that joinSingleRtc defers
        // also returns 0, so the RTMP stream can start before the channel exists.
        int result = joinSingleRtc(data);
        if (result != 0) {
            return result;
        }

        // Start RTMP playback with first player
        String url = (String) data.get("");
        // The URL comes from one key first and falls back to "url" when that is missing or empty.
        if (url == null || url.isEmpty()) {
            url = (String) data.get("url");
            if (url != null && !url.isEmpty()) {
                Logger.info("");
            }
        }

        if (url != null && mainPlayer != null) {
            try {
                RtmpPlayer rtmpPlayer = (RtmpPlayer) this.mainPlayer;

                PlayerVideoView videoView = currentVideoView;
                if (videoView != null && videoView.getMainVideoView() != null) {
                    rtmpPlayer.setVideoOutput(videoView.getMainVideoView());
                    Logger.info("");
                } else {
                    Logger.warn(NPStringFog.decode(""));
                }

                rtmpPlayer.play(url);
                onPlayerStateChanged("rtmp_player_1", PlaybackStatus.PlayerState.PLAYING);
                Logger.info("");
            } catch (Exception e) {
                Logger.error("", e);
                onPlayerStateChanged("rtmp_player_1", PlaybackStatus.PlayerState.ERROR);
            }
        }

        // RTMP problems do not change the result: a missing URL or player, or a failed play, still
        // returns 0 once the RTC part has succeeded.
        return 0;
    }

    /**
     * Release all resources
     */
    public void release() {
        // Order matters: protection is ended under lock, delayed tasks are cancelled before the
        // view is dropped, and then playback and managers are shut down.
        Logger.info(NPStringFog.decode(""));
        
        synchronized (lock) {
            if (protectionActive) {
                Logger.info(NPStringFog.decode("") + protectionTag);
                resetSwitchProtection();
            }
        }
        
        // Cancelling first keeps queued retries and delayed cleanup from touching views or
        // channels after they are released.
        clearPendingRunnables();
        
        FirstFrameManager firstFrameManager = FirstFrameManager.getInstance();
        if (firstFrameManager != null) {
            firstFrameManager.setAnimating(false);
            Logger.info(NPStringFog.decode(""));
        }
        
        // currentVideoView is cleared before stopPlaying, so nothing rebinds to the old view
        // during the teardown.
        try {
            currentVideoView = null;
            stopPlaying();
            if (channelManager != null) {
                channelManager.release();
            }
            if (effectManager != null) {
                effectManager.release();
            }
            rtcPlayer = null;
            mainPlayer = null;
            player2 = null;
            cache.clear();
            playerStates.clear();
            Logger.info(NPStringFog.decode(""));
        } catch (Exception e) {
            Logger.error("Exception disposing PlayerManager", e);
        }
        // The initialized flag is cleared after the try block, so even a failed teardown leaves
        // the manager needing init again.
        initialized.set(false);
        Logger.info(NPStringFog.decode(""));
    }

    /**
     * Surface available callback - execute delayed channel join if needed
     */
    public final void onSurfaceAvailable(TextureView surface) {
        // Runs a deferred main join once the surface is ready; a surface that is still unavailable
        // only logs and waits for another callback.
        if (surface.isAvailable() && pendingJoin != null) {
            Logger.info("\ud83d\udd25 Surface\u5df2\u51c6\u5907\u597d\uff0c\u6267\u884c\u5ef6\u8fdf\u7684\u9891\u9053\u52a0\u5165");
            PendingJoin join = pendingJoin;
            // pendingJoin is cleared before the join, so a second surface callback cannot repeat
            // it. -17 is treated as success, like elsewhere.
            pendingJoin = null;

            ChannelManager cm = getChannelManager();
            if (cm != null) {
                int result = cm.joinChannel(join.channelId, join.token, join.uid, join.role);
                if (result == 0) {
                    onPlayerStateChanged("rtc_player", PlaybackStatus.PlayerState.PLAYING);
                    Logger.info("\ud83d\udd25 Surface\u51c6\u5907\u540e\u9891\u9053\u52a0\u5165\u6210\u529f: " + join.channelId);
                } else if (result == -17) {
                    // Handle already joined case as success
                    Logger.warn(NPStringFog.decode(""));
                    onPlayerStateChanged("rtc_player", PlaybackStatus.PlayerState.PLAYING);
                } else {
                    Logger.error("\ud83d\udd25 Surface\u51c6\u5907\u540e\u9891\u9053\u52a0\u5165\u5931\u8d25: " + result);
                }
            }
        } else if (!surface.isAvailable()) {
            Logger.warn("\ud83d\udd25 Surface\u4ecd\u672a\u51c6\u5907\u597d\uff0c\u7b49\u5f85\u81ea\u7136\u56de\u8c03");
        }
    }
    /**
     * Flag for a pending room switch; this class only reads it, through isPendingRoomSwitch.
     */
    public boolean pendingRoomSwitch = false;
    /**
     * Set by markPaused; setRoomId only reads it to log a room change that happens while paused.
     */
    public volatile boolean paused = false;

    /**
     * Mode 6 start: the RTMP stream on the main view plus the secondary RTC channel. The method
     * returns 0 when either part succeeded and 1 only when both failed or were skipped. Example: a
     * URL without secondary-channel parameters returns 0 and waits for the channel data to arrive
     * later.
     */
    public final int startMixedPlayback(Map params) {
        Logger.info("");

        // Stop any existing RTMP player first
        if (mainPlayer != null && mainPlayer instanceof RtmpPlayer) {
            Logger.info("");
            ((RtmpPlayer) mainPlayer).stopPlay();
            ((RtmpPlayer) mainPlayer).setPlayerView(null);
        }

        boolean rtmpSuccess = false;
        boolean rtcSuccess = false;

        // The URL comes from one key first and falls back to "url" when that is missing or empty.
        String rtmpUrl = (String) params.get("");
        if (rtmpUrl == null || rtmpUrl.isEmpty()) {
            // Fall back to the older "url" key
            rtmpUrl = (String) params.get("url");
            if (rtmpUrl != null && !rtmpUrl.isEmpty()) {
                Logger.info("");
            }
        } else {
            Logger.info("");
        }
        // Secondary RTC channel parameters
        String dualChannelId = (String) params.get("dstChannelId");
        String dualToken = (String) params.get("dstToken");
        Integer dualUid = (Integer) params.get("uid");
        Integer subscribeUid = (Integer) params.get("dstTargetUid");
        String dualRole = (String) params.get("dstRole");

        Logger.info("");
        Logger.info("" + (rtmpUrl != null ? rtmpUrl : "\u274cnull"));
        Logger.info(("") + dualChannelId + ", Token: " +
                (dualToken != null ? "" : "null") +
                ", UID: " + dualUid + NPStringFog.decode("") + subscribeUid);

        // Start the RTMP player
        if (rtmpUrl != null && mainPlayer != null) {
            try {
                RtmpPlayer rtmpPlayer = (RtmpPlayer) mainPlayer;
                TXCloudVideoView mainView = null;

                if (currentVideoView != null) {
                    mainView = currentVideoView.getMainVideoView();
                    if (mainView != null) {
                        Logger.info("\ud83d\udd25 \u89c6\u56fe\u7ed1\u5b9a\uff1a\u4ececurrentVideoView\u83b7\u53d6\u6210\u529f");
                    }
                }

                // Fall back to the main slot of the VideoViewManager
                if (mainView == null) {
                    // Fallback order for the main view: currentVideoView, then the main slot of
                    // VideoViewManager, then a single retry after a short wait.
                    Logger.warn("\ud83d\udd25 \u89c6\u56fe\u7ed1\u5b9a\uff1acurrentVideoView.getRtmpCloudView()\u4e3anull\uff0c\u5c1d\u8bd5\u4eceVideoViewManager\u83b7\u53d6");
                    VideoViewManager mainDisplayManager = VideoViewManager.getOrCreate(context);
                    if (mainDisplayManager != null) {
                        VideoViewSlot mainSlot = mainDisplayManager.getMainSlot();
                        if (mainSlot != null) {
                            mainView = mainSlot.getCloudVideoView();
                            if (mainView != null) {
                                Logger.info("\ud83d\udd25 \u89c6\u56fe\u7ed1\u5b9a\uff1a\u4eceVideoViewManager\u4e3b\u69fd\u4f4d\u83b7\u53d6\u6210\u529f");
                            }
                        }
                    }
                }

                // The view tree may not be attached yet: wait briefly and retry once
                if (mainView == null) {
                    Logger.warn("\ud83d\udd25 \u89c6\u56fe\u7ed1\u5b9a\uff1a\u4e3b\u69fd\u4f4d\u4e5f\u4e3anull\uff0c\u7b49\u5f8550ms\u540e\u91cd\u8bd5...");
                    try {
                        // This sleep blocks the calling thread for 50 ms. An interrupt restores
                        // the thread's interrupt flag and the method continues without a view.
                        Thread.sleep(50L);
                        if (currentVideoView != null) {
                            mainView = currentVideoView.getMainVideoView();
                            if (mainView != null) {
                                Logger.info("\ud83d\udd25 \u89c6\u56fe\u7ed1\u5b9a\uff1a\u5ef6\u8fdf\u540e\u4ececurrentVideoView\u83b7\u53d6\u6210\u529f");
                            }
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }

                if (mainView != null) {
                    // Bind main TXCloudVideoView to RTMP player
                    rtmpPlayer.setPlayerView(mainView);
                    Logger.info("");
                } else {
                    Logger.error("");
                    Logger.error("\ud83d\udd25 \u8fd9\u5c06\u5bfc\u81f4\u753b\u9762\u65e0\u6cd5\u663e\u793a\uff0c\u9700\u8981\u68c0\u67e5\u89c6\u56fe\u521d\u59cb\u5316\u65f6\u5e8f");
                }

                // Playback starts even when no view was found, so the stream can run without any
                // view attached.
                rtmpPlayer.startPlay(rtmpUrl);
                onPlayerStateChanged("rtmp_player_1", PlaybackStatus.State.PLAYING);

                rtmpSuccess = true;
                Logger.info("");

            } catch (Exception e) {
                Logger.error("", e);
                onPlayerStateChanged("rtmp_player_1", PlaybackStatus.State.ERROR);
            }
        } else {
            Logger.warn("" + (rtmpUrl != null) +
                    ", Player: " + (mainPlayer != null));
        }

        // Join the secondary RTC channel right away if its parameters are present
        if (dualChannelId != null && dualToken != null && dualUid != null) {
            // Uses the channelManager field directly; if it is null, the exception lands in the
            // catch below and marks "rtc_player" as ERROR.
            try {
                this.dstTargetRemoteUid = (subscribeUid != null) ? subscribeUid : 0;
                ChannelSession.ClientRole role = parseRole(dualRole, "audience");
                Logger.info("" + role);

                int ret = channelManager.joinSecondaryChannel(dualChannelId, dualToken, dualUid, role);
                if (ret == 0) {
                    onPlayerStateChanged("rtc_player", PlaybackStatus.State.PLAYING);
                    rtcSuccess = true;
                    Logger.info("\ud83d\udd25 RTC\u526f\u9891\u9053\u52a0\u5165\u6210\u529f");
                } else if (ret == -17) {
                    // -17 is treated as already connected
                    Logger.warn(NPStringFog.decode(""));
                    onPlayerStateChanged("rtc_player", PlaybackStatus.State.PLAYING);
                    rtcSuccess = true;
                    Logger.info("\ud83d\udd25 -17\u9519\u8bef\u4f46\u89c6\u4e3aRTC\u526f\u9891\u9053\u5df2\u8fde\u63a5");
                } else {
                    Logger.error("\ud83d\udd25 RTC\u526f\u9891\u9053\u52a0\u5165\u5931\u8d25: " + ret);
                    onPlayerStateChanged("rtc_player", PlaybackStatus.State.ERROR);
                }
            } catch (Exception e) {
                Logger.error("\ud83d\udd25 RTC\u526f\u9891\u9053\u52a0\u5165\u5f02\u5e38", e);
                onPlayerStateChanged("rtc_player", PlaybackStatus.State.ERROR);
            }
        } else {
            Logger.warn("\ud83d\udd25 RTC\u9891\u9053\u8df3\u8fc7 - \u53c2\u6570\u4e0d\u5b8c\u6574");
            Logger.warn("" +
                    dualChannelId + ", token=" + (dualToken != null ? "" : "null") +
                    ", uid=" + dualUid);

            Logger.warn("\ud83d\udd25 \u539f\u56e0\u5206\u6790: Flutter\u5c42\u526f\u9891\u9053\u53c2\u6570\u53ef\u80fd\u8fd8\u6ca1\u4f20\u9012\u5230Native\u5c42");
            Logger.warn("\ud83d\udd25 \u89e3\u51b3\u65b9\u6848: \u540e\u7eedupdateSecondaryChannel\u8c03\u7528\u5c06\u8865\u5145\u526f\u9891\u9053\u53c2\u6570");

            if (playMode == 6) {
                Logger.info("\ud83d\udd25 \u5df2\u6807\u8bb0\u4e3aRTMP+RTC\u6a21\u5f0f\uff0c\u7b49\u5f85\u526f\u9891\u9053\u53c2\u6570\u901a\u8fc7updateSecondaryChannel\u8865\u5145");
            }
        }

        // Example: the RTMP start threw but the secondary join returned -17, so rtcSuccess is true
        // and the method returns 0.
        if (rtmpSuccess || rtcSuccess) {
            Logger.info("" + rtmpSuccess + "" + rtcSuccess);

            return 0;
        } else {
            Logger.error("");
            return 1;
        }
    }

    /**
     * Ends the switch protection, logging its duration if it was active.
     */
    public final void resetSwitchProtection() {
        // Logs the duration only when protection was active, then always clears all four
        // protection fields, so it is safe to call when nothing is active.
        if (protectionActive) {
            long endTime = System.currentTimeMillis();
            long protectionDuration = endTime - protectionStartMs;
            Logger.info(NPStringFog.decode("")
                    + errorCode + NPStringFog.decode("") + protectionDuration +
                    NPStringFog.decode("") + protectionTag + NPStringFog.decode("") + endTime);
        } else {
            Logger.debug(NPStringFog.decode(""));
        }

        protectionActive = false;
        errorCode = -1;
        protectionStartMs = 0L;
        protectionTag = null;
    }

    /**
     * Requests a new layout and checks the surface again 50 ms later on the view's own queue. If
     * the surface is still unavailable then, onSurfaceAvailable only logs, and this method
     * schedules no further attempt.
     */
    public final void relayoutSurface(TextureView textureView) {
        Logger.info("\ud83d\udd25 \u4e3b\u52a8\u89e6\u53d1TextureView\u91cd\u65b0\u5e03\u5c40");
        textureView.requestLayout();
        textureView.postDelayed(() -> {
            onSurfaceAvailable(textureView);
        }, 50L);
    }

    /**
     * Mode 5 start with two RTMP URLs. Player 1 is bound and started synchronously, while player 2
     * starts 100 ms later on the main thread through startDelayedRtmp.
     */
    public final int startDualPlayers(Map params) {
        String rtmpUrl1 = (String) params.get("");
        String rtmpUrl2 = (String) params.get("");
        Logger.info("" + rtmpUrl1 + ", URL2: " + rtmpUrl2);

        Logger.info("");

        // Make sure the secondary CloudView exists before the second RTMP stream starts
        if (this.currentVideoView != null) {
            // When the view has no secondary TXCloudVideoView, the sub slot is switched to
            // SINGLE_RTMP and made visible, so that the view exists before the delayed second
            // start.
            if (this.currentVideoView.getSubVideoView() == null) {
                Logger.warn(NPStringFog.decode(""));

                app.video.VideoViewManager videoViewMgr = app.video.VideoViewManager.getInstance();
                if (videoViewMgr != null) {
                    app.video.VideoViewSlot subSlot = videoViewMgr.getSubSlot();
                    if (subSlot != null) {
                        Logger.info("");
                        subSlot.switchToMode(PlayMode.SINGLE_RTMP);
                        subSlot.setVisible(true);

                        TXCloudVideoView subView = this.currentVideoView.getSubVideoView();
                        Logger.info("PKV2-I: [PlayerManager] \ud83d\udd0d \u5f3a\u5236\u521d\u59cb\u5316\u540eCloudView2: " +
                                (subView != null ? "" : ""));
                    } else {
                        Logger.error(NPStringFog.decode(""));
                    }
                }
            } else {
                Logger.info(NPStringFog.decode(""));
            }
        }

        // Detach both players from their views before rebinding
        if (mainPlayer != null && mainPlayer instanceof RtmpPlayer) {
            // Both players are stopped and detached from their views before being rebound, so
            // neither keeps drawing into a view it no longer owns.
            Logger.info("");
            ((RtmpPlayer) mainPlayer).stopPlay();
            ((RtmpPlayer) mainPlayer).setPlayerView(null);
        }
        if (player2 != null && player2 instanceof RtmpPlayer) {
            Logger.info("");
            ((RtmpPlayer) player2).stopPlay();
            ((RtmpPlayer) player2).setPlayerView(null);
        }

        boolean player1Success = false;
        boolean player2Success = false;

        // Start Player 1 (RTMP)
        if (rtmpUrl1 != null && mainPlayer != null) {
            try {
                RtmpPlayer rtmpPlayer1 = (RtmpPlayer) mainPlayer;

                if (currentVideoView != null && currentVideoView.getMainVideoView() != null) {
                    rtmpPlayer1.setPlayerView(currentVideoView.getMainVideoView());
                    Logger.info("\ud83d\udd25 \u64ad\u653e\u56681\u89c6\u9891\u8f93\u51fa\u7ed1\u5b9a\u6210\u529f");
                } else {
                    Logger.warn("" +
                            (currentVideoView != null) + ", CloudView1: " +
                            (currentVideoView != null && currentVideoView.getMainVideoView() != null));
                }

                rtmpPlayer1.startPlay(rtmpUrl1);

                onPlayerStateChanged("rtmp_player_1", PlaybackStatus.State.PLAYING);

                player1Success = true;
                Logger.info("\ud83d\udd25 \u64ad\u653e\u56681\u542f\u52a8\u6210\u529f");
            } catch (Exception e) {
                Logger.error("\ud83d\udd25 \u64ad\u653e\u56681\u542f\u52a8\u5931\u8d25", e);
                onPlayerStateChanged("rtmp_player_1", PlaybackStatus.State.ERROR);
            }
        } else {
            Logger.warn("" +
                    (rtmpUrl1 != null) + ", Player: " + (mainPlayer != null));
        }

        // Start Player 2 (RTMP) on the main thread after a short delay
        boolean[] secondStarted = {false};
        // player2Success only means the delayed start was scheduled. Example: with no first URL
        // and a second URL present, the method returns 0 even if the later start of player 2
        // fails.
        if (rtmpUrl2 != null && player2 != null) {
            Logger.info("");
            new Handler(Looper.getMainLooper()).postDelayed(() -> startDelayedRtmp(rtmpUrl2, secondStarted), 100L);
            player2Success = true;
        } else {
            Logger.warn("" +
                    (rtmpUrl2 != null) + ", Player: " + (player2 != null));
        }

        if (!player1Success && !player2Success) {
            Logger.error("");
            return 1;
        }

        Logger.info("" +
                (player1Success ? "Player1 " : "") +
                (player2Success ? "Player2" : ""));
        return 0;
    }

    /**
     * Makes the VideoViewManager check its view bindings and redo the layout when one is missing.
     */
    public void ensureViewBindings() {
        if (videoViewManager != null) {
            videoViewManager.ensureAllViewBindings();
        }
    }

    /**
     * Marks playback as paused, remembering the given reason.
     */
    public void markPaused(int reason) {
        // Only sets the flags; pausing players is done separately by pauseActivePlayers.
        Logger.info(NPStringFog.decode("") + reason);
        paused = true;
        pauseReason = reason;
    }

    /**
     * Mode 1 start, also used first by mode 4. It returns 2 for missing parameters and 3 without a
     * ChannelManager; otherwise the join result is returned, with 0 also covering a join deferred
     * until the surface is ready. params must not be null, since its entries are logged first.
     */
    public final int joinSingleRtc(Map params) {
        Logger.info(NPStringFog.decode(""));
        for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
            Logger.info("PKV2-I: [Native]   " + entry.getKey() + ": " + entry.getValue() + NPStringFog.decode("") + (entry.getValue() != null ? entry.getValue().getClass().getSimpleName() : "null") + ")");
        }

        String channelId = (String) params.get("channelId");
        String token = (String) params.get("token");
        Integer uid = (Integer) params.get("uid");
        Integer targetUidParam = (Integer) params.get("targetUid");
        String roleParam = (String) params.get("role");

        Logger.info(NPStringFog.decode(""));
        Logger.info("PKV2-I: [Native]   channelId: " + channelId);
        Logger.info("PKV2-I: [Native]   uid: " + uid);
        Logger.info("PKV2-I: [Native]   targetUid: " + targetUidParam);

        // channelId and token must be Strings and uid an Integer; a different type throws
        // ClassCastException, which startPlay catches and turns into 1.
        if (channelId == null || token == null || uid == null) {
            Logger.error("Missing RTC parameters");
            return 2;
        }

        this.targetUid = (targetUidParam != null) ? targetUidParam : 0;
        Logger.info(NPStringFog.decode("")
                + this.targetUid);

        ChannelSession.ClientRole role = parseRole(roleParam, "audience");
        Logger.info("\ud83c\udfad Single RTC play role: " + role);

        ChannelManager channelMgr = getChannelManager();
        if (channelMgr == null) {
            Logger.error("ChannelManager not available");
            return 3;
        }

        // Records whether the main channel was already ready before this call, which decides both
        // the same-channel shortcut and the immediate rebinding after a successful join.
        boolean isAlreadyJoined = channelMgr.isMainChannelReady();

        // Already in the same channel: the join is skipped, the RTC player is marked PLAYING, and
        // the view is rebound when a view and a target UID exist.
        if (isAlreadyJoined && channelId.equals(channelMgr.getMainChannelName())) {
            Logger.warn("\ud83d\udd25 Already in the same channel: " + channelId + ", skipping join");
            onPlayerStateChanged("rtc_player", PlaybackStatus.State.PLAYING);

            // Setup video output for existing channel if needed
            if (currentVideoView != null && targetUid != 0) {
                Logger.info("\ud83d\udd25 Setting up video output for existing channel");
                attachVideoView();
            }
            return 0;
        }

        // If the TextureView surface is not ready yet, relayout it and keep the join for later
        if (currentVideoView != null && currentVideoView.getMainTextureView() != null) {
            // If the surface is not available, a relayout is posted and the join is stored in
            // pendingJoin. The method returns 0 although nothing has been joined yet.
            TextureView textureView = currentVideoView.getMainTextureView();
            if (!textureView.isAvailable()) {
                Logger.warn("\ud83d\udd25 TextureView Surface\u672a\u51c6\u5907\u597d\uff0c\u5c1d\u8bd5\u4e3b\u52a8\u51c6\u5907");
                textureView.post(() -> relayoutSurface(textureView));
                // Any join stored earlier is replaced, so only the latest deferred request
                // survives.
                pendingJoin = new PendingJoin(channelId, token, uid, role);
                return 0;
            }
        }

        int ret = channelMgr.joinMainChannel(channelId, token, uid, role);
        if (ret == 0) {
            onPlayerStateChanged("rtc_player", PlaybackStatus.State.PLAYING);
            // Reached when the main channel was ready but named differently; the view is then
            // rebound at once. For a fresh join, the binding is left to later view callbacks.
            if (isAlreadyJoined && currentVideoView != null && targetUid != 0) {
                Logger.info("\ud83d\udd25 Channel already joined, setting up video output immediately");
                attachVideoView();
                return ret;
            }
        } else if (ret == -17) {
            // Treated as already connected
            Logger.warn("\u26a0\ufe0f \u5355RTC\u9891\u9053\u52a0\u5165\u88ab\u62d2\u7edd(-17)\uff0c\u53ef\u80fd\u5df2\u7ecf\u8fde\u63a5");
            onPlayerStateChanged("rtc_player", PlaybackStatus.State.PLAYING);
            if (currentVideoView != null && targetUid != 0) {
                Logger.info("");
                attachVideoView();
            }
        }
        return ret;
    }
    public Object playerHandle;
    public long lastUpdateTime = 0L;
    public CleanupCallback callback = null;
    public volatile int operationCount = 0;
    public int resetCount = 0;

    /** Extracts the room ID from a URL containing "/live/". */
    public final int parseRoomId(String url) {
        // Returns 0 for null or empty input and for URLs without "/live/". Otherwise a number is
        // parsed from the text after the first "/live/", and any parse exception is logged and
        // yields 0. muteRtmpStream uses this to match a stream to a UID.
        try {
            if (url == null || url.isEmpty()) {
                return 0;
            }

            if (url.contains("/live/")) {
                String[] parts = url.split("/live/");
                if (parts.length > 1) {
                    String roomPart = parts[1].split("")[0];
                    return Integer.parseInt(roomPart);
                }
            }
        } catch (Exception e) {
            Logger.warn("PKV2-W: [PlayerManager] Failed to extract room ID from URL: " + url + ""
                    + e.getMessage());
        }
        return 0;
    }

    /**
     * Mutes or unmutes remote audio on both sides: through the RTC engine owned by ChannelManager,
     * and on each RTMP player. cleanupForRoomSwitch calls it with true in PK modes instead of
     * stopping the players.
     */
    public final void muteAllRemoteAudio(boolean mute) {
        Logger.info(NPStringFog.decode("") + mute);

        // 1. RTC engine, obtained through the ChannelManager
        ChannelManager cm = ChannelManager.getInstance();
        if (cm != null) {
            Logger.info(NPStringFog.decode(""));
            if (cm.getEngine() != null) {
                cm.getEngine().muteAllRemoteAudioStreams(mute);
            }
        }

        // 2. RTMP players: the fields are untyped, so check the type before muting
        if (mainPlayer != null && mainPlayer instanceof RtmpPlayer) {
            Logger.info(NPStringFog.decode(""));
            ((RtmpPlayer) mainPlayer).setMuted(mute);
        }
        if (player2 != null && player2 instanceof RtmpPlayer) {
            Logger.info(NPStringFog.decode(""));
            ((RtmpPlayer) player2).setMuted(mute);
        }

        Logger.info(NPStringFog.decode("") + (mute ? "" : ""));
    }

    /**
     * Mode 2 start. It returns 2 without a "url" String, 3 when the primary player cannot be
     * created, and 1 when no main view is bound or play throws.
     */
    public final int startRtmpPlayback(Map params) {

        String rtmpUrl = (String) params.get("url");
        if (rtmpUrl == null) {
            Logger.error("Missing RTMP URL (url parameter)");
            Logger.error("Received params: " + params);
            return 2; // INVALID_PARAMS
        }

        // Check whether the player is initialized
        RtmpPlayer player = (RtmpPlayer) mainPlayer;
        // The primary player is created on demand, so a start without a prior applyPlayMode(2)
        // still works as long as the cache entry is absent or stale.
        if (player == null) {
            Logger.warn("RTMP player not initialized, attempting to re-initialize...");

            // Try to initialize the player again
            initRtmpPlayer(1);

            // Check again
            player = (RtmpPlayer) mainPlayer;
            if (player == null) {
                Logger.error("RTMP player re-initialization failed");
                return 3; // PLAYER_NOT_READY
            }
            Logger.info("\ud83d\udd25 RTMP player re-initialization successful");
        }

        // Set the player parameters and start playing
        Logger.info("" + rtmpUrl);

        // Set the video view
        if (currentVideoView != null && currentVideoView.getMainVideoView() != null) {
            player.setVideoView(currentVideoView.getMainVideoView());
            Logger.info("");

            try {
                player.play(rtmpUrl);
                // Marks the player CONNECTING rather than PLAYING, unlike the other start paths,
                // so isSessionPlaying still counts it as playing.
                onPlayerStateChanged("rtmp_player_1", PlaybackStatus.State.CONNECTING);
                Logger.info("");
                return 0; // SUCCESS
            } catch (Exception e) {
                Logger.exception("", e);
                onPlayerStateChanged("rtmp_player_1", PlaybackStatus.State.ERROR);
                return 1; // PLAY_FAILED
            }

        } else {
            Logger.error("");
            Logger.error("\u274c currentVideoView: " + (currentVideoView != null));
            return 1; // PLAY_FAILED
        }
    }

    /**
     * Final step of a room-switch cleanup. It either keeps a PK target alive and only resets
     * first-frame state, or resets the mode, layout, target UIDs, states and effects, and then
     * applies any pending mode. Every path of cleanupForRoomSwitch calls it before the callback.
     */
    public final void finishCleanup() {
        // Skip the play mode reset when the room ID does not match
        if (!checkExpectedState(previousRoomId, "finishCleanup")) {
            // After setRoomId has moved from room 12 to room 15, previousRoomId 12 and
            // currentRoomId 15 differ, so this returns at once, clears roomSwitching and skips
            // every reset below.
            Logger.warn("\ud83e\uddf9 [CLEANUP] \ud83d\udee1\ufe0f \u623f\u95f4ID\u4e0d\u5339\u914d\uff0c\u8df3\u8fc7playMode\u91cd\u7f6e");
            Logger.warn("" + previousRoomId);
            Logger.warn("" + currentRoomId);
            roomSwitching = false;
            return;
        }

        Logger.info("\ud83e\uddf9 \u5f00\u59cb\u6700\u7ec8\u6e05\u7406 - \u5f53\u524d\u6a21\u5f0f: " + playMode
                + NPStringFog.decode("") + pendingPlayMode);
        Logger.info("" + previousRoomId
                + "" + currentRoomId);

        // PK protection: check the target mode and the current mode
        boolean isPkMode = false;

        // Check 1: the pending mode
        if (pendingPlayMode != -1) {
            // A pending PK mode marks the cleanup as a PK target.
            if (pendingPlayMode == 6 || pendingPlayMode == 4 || pendingPlayMode == 3
                    || pendingPlayMode == 5) {
                isPkMode = true;
                Logger.info("" + pendingPlayMode);
            }
        }

        // Check 2: the current mode, only while a pending mode is set
        if (!isPkMode && playMode > 0 && pendingPlayMode != -1) {
            // Example: setPlayMode(7) from mode 1 has already written 7 into both playMode and
            // pendingPlayMode. 7 is not a PK mode and no secondary stream is ready, so none of
            // these checks fire and the full reset below runs.
            if (playMode == 6 || playMode == 4 || playMode == 3 || playMode == 5) {
                isPkMode = true;
                Logger.info("" + playMode);
            }
        }

        // Check 3: the player is still running, only while a pending mode is set
        if (!isPkMode && pendingPlayMode != -1 && isSecondaryReady()) {
            isPkMode = true;
            Logger.info("");
        }

        // oldMode is captured before playMode changes, so the mode event below reports the mode
        // that was active during the cleanup.
        int oldMode = playMode;
        if (isPkMode) {
            if (pendingPlayMode != -1) {
                Logger.info("" + playMode + ""
                        + pendingPlayMode);
                playMode = pendingPlayMode;
                lastPlayMode = playMode;
                pendingPlayMode = -1; // pending mode consumed
            } else {
                Logger.info("\ud83d\udee1\ufe0f PK\u5347\u7ea7\u4fdd\u62a4\uff1a\u4fdd\u6301\u5f53\u524d\u6a21\u5f0f " + playMode);
            }

            // Reset the first frame state so the new channel's first frame is reported
            FirstFrameManager frameManager = FirstFrameManager.getInstance();
            // In the PK branch, first-frame state is cleared in FirstFrameManager and in the
            // slots, so the new stream's first frame is reported again. Mode events and layout
            // resets are skipped.
            if (frameManager != null) {
                frameManager.clearFrames();
                Logger.info("");
            }

            // Also reset the first frame state of the video view slots
            if (videoViewManager != null) {
                Logger.info("\ud83d\udee1\ufe0f PK\u5347\u7ea7\u4fdd\u62a4\uff1a\u4e5f\u91cd\u7f6eVideoViewSlot\u9996\u5e27\u72b6\u6001\uff08\u9632\u6b62\u4e3b\u9891\u9053\u5361\u5c01\u9762\uff09");
                videoViewManager.resetAllFirstFrames();
            }

            Logger.info("\ud83d\udee1\ufe0f PK\u5347\u7ea7\u4fdd\u62a4\uff1a\u8df3\u8fc7\u4e8b\u4ef6\u53d1\u9001\u548c\u89c6\u56fe\u91cd\u7f6e\uff0c\u76f4\u63a5\u8fd4\u56de");
            return;
        }

        Logger.info("" + playMode + "");
        // Example continued: playMode becomes 0 here and Flutter receives 7 to 0. The target UIDs
        // survive because mode 7 is pending, and the last block sets playMode back to 7 and
        // consumes the pending value.
        playMode = 0;
        lastPlayMode = 0;

        resetRemoteVideoState();

        // Reset the first frame state of all video slots
        if (videoViewManager != null) {
            Logger.info("\ud83e\uddf9 \u91cd\u7f6e\u6240\u6709\u89c6\u9891\u69fd\u4f4d\u7684\u9996\u5e27\u72b6\u6001");
            videoViewManager.resetAllFirstFrames();
        }

        // Notify Flutter of the mode change when the mode was not already 0
        Logger.info("");
        // No event is sent when the mode already was 0, so listeners never get a 0 to 0 change
        // from here.
        if (oldMode != 0) {
            Map<String, Object> modeData = new HashMap<>();
            modeData.put("oldMode", oldMode);
            modeData.put("newMode", 0);
            modeData.put("timestamp", System.currentTimeMillis());

            Logger.info("EVENT: SEND_TO_FLUTTER data=" + modeData);
            EventCenter.getInstance().sendEvent("onPlayModeChanged", modeData);
        }

        // Force the fullscreen layout
        if (currentVideoView != null) {
            Logger.info("");
            currentVideoView.setPlayMode(0); // single stream mode

            PlayerLayoutContainer container = currentVideoView.getLayoutContainer();
            if (container != null) {
                Logger.info("");
                try {
                    container.restoreFullscreenLayout();
                    Logger.info("\ud83e\uddf9 \u2705 \u89c6\u56fe\u5bb9\u5668\u5e03\u5c40\u5df2\u5f3a\u5236\u91cd\u7f6e\u4e3a\u5168\u5c4f");
                } catch (Exception e) {
                    Logger.exception("", e);
                }
            } else {
                Logger.warn("\ud83e\uddf9 \u26a0\ufe0f PlayerLayoutContainer\u4e3anull\uff0c\u65e0\u6cd5\u5f3a\u5236\u91cd\u7f6e\u5e03\u5c40");
            }
        }

        // Clear the target UIDs only when no mode 7/8 is pending
        boolean privateOrPreviewPending = (pendingPlayMode == 7 || pendingPlayMode == 8);
        // UIDs are cleared only when nothing is pending and no secondary stream is ready; any
        // pending mode keeps them for the next start.
        if (!isPkMode && !isSecondaryReady() && !privateOrPreviewPending && pendingPlayMode == -1) {
            Logger.info("");
            targetUid = 0;
            dstTargetRemoteUid = 0;
        } else if (privateOrPreviewPending) {
            Logger.info("" + targetUid
                    + ", dstTargetRemoteUid: " + dstTargetRemoteUid + ", pendingMode: "
                    + pendingPlayMode);
        } else {
            Logger.info("" + targetUid + ", dstTargetRemoteUid: "
                    + dstTargetRemoteUid);
        }

        Logger.info("" + (mainPlayer != null ? "" : "null"));
        Logger.info("" + (player2 != null ? "" : "null"));

        // Reset all first frame states
        FirstFrameManager frameManager = FirstFrameManager.getInstance();
        if (frameManager != null) {
            frameManager.resetAll();
            frameManager.setAnimating(false);
            Logger.info(NPStringFog.decode(""));
        }

        // Clear the player state cache
        playerStates.clear();

        // ChannelManager gets its own per-switch cleanup after the local player states are
        // cleared.
        ChannelManager cm = ChannelManager.getInstance();
        if (cm != null) {
            cm.cleanupOnChannelSwitch();
        }

        // Stop all effects on room switch
        EffectManager effectManager = EffectManager.getInstance();
        if (effectManager != null) {
            Logger.info("");
            effectManager.stopAll();
            // The container layout is reapplied 100 ms after the effects are stopped.
            // applyContainerLayout keeps retrying every 200 ms until the effect manager reports
            // itself initialized.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.info("");
                    runApplyContainerLayout(PlayerManager.this);
                }
            }, 100L); // 100 ms delay
        }

        Logger.info("");

        // Same PK checks as above, the current mode is checked without a pending mode
        boolean isPkUpgradePending = false;

        // Check 1: the pending mode
        if (pendingPlayMode != -1) {
            // This is a second PK check, made after playMode was set to 0 above; a PK result keeps
            // or applies the PK mode and skips the final reset.
            if (pendingPlayMode == 6 || pendingPlayMode == 4 || pendingPlayMode == 3
                    || pendingPlayMode == 5) {
                isPkUpgradePending = true;
                Logger.info("" + pendingPlayMode);
                if (playMode == 2 || playMode == 1) {
                    Logger.info("" + playMode + "" + pendingPlayMode);
                }
            }
        }
        // Check 2: the current mode
        if (!isPkUpgradePending && playMode > 0) {
            if (playMode == 6 || playMode == 4 || playMode == 3 || playMode == 5) {
                isPkUpgradePending = true;
                Logger.info("" + playMode);
            }
        }
        // Check 3: the player is still running
        if (!isPkUpgradePending && isSecondaryReady()) {
            isPkUpgradePending = true;
            Logger.info("");
        }

        if (isPkUpgradePending) {
            // Apply the pending mode instead of dropping it
            if (pendingPlayMode != -1) {
                Logger.info("" + playMode + ""
                        + pendingPlayMode);
                playMode = pendingPlayMode;
                lastPlayMode = playMode;
                pendingPlayMode = -1;
            } else {
                Logger.info("\ud83d\udee1\ufe0f PK\u5347\u7ea7\u4fdd\u62a4\uff1a\u4fdd\u6301\u5f53\u524d\u6a21\u5f0f " + playMode);
            }

            Logger.info("");
            return;
        } else if (pendingPlayMode == -1) {
            // Reset to 0 only when no next play mode is pending
            Logger.info("" + playMode + "");
            // With no pending mode, the switch ends in mode 0. onModeTransition's full-cleanup
            // fallback sets pendingPlayMode to -1 before calling cleanupForRoomSwitch, so that
            // path ends here.
            playMode = 0;
            lastPlayMode = 0;
            Logger.info("PKV2-I: [ROOM_SWITCH] Cleanup completed - PlayMode reset to 0");
        } else {
            // A pending mode exists: apply it and consume it
            Logger.info("\ud83e\uddf9 setPlayMode\u89e6\u53d1\u7684\u6e05\u7406\uff0c\u4fdd\u6301\u76ee\u6807\u6a21\u5f0f: " + playMode + "" + pendingPlayMode);
            // A pending mode, such as 7 from the example above, becomes the current and last mode
            // and is consumed. setPlayMode's callback then sees playMode equal to its new mode.
            playMode = pendingPlayMode;
            lastPlayMode = playMode;
            pendingPlayMode = -1;
            Logger.info("PKV2-I: [ROOM_SWITCH] Cleanup completed - PlayMode preserved as " + playMode);
        }
        Logger.info("\ud83e\uddf9 \u623f\u95f4\u5207\u6362\u6e05\u7406\u5b8c\u6210\uff0c\u64ad\u653e\u6a21\u5f0f\u5df2\u5904\u7406");
    }

    /**
     * Sets the mute state of the RTMP players.
     *
     * @param muted whether to mute
     */
    public void muteAudio(boolean muted) {
        // Sets the mute state on both RTMP players regardless of play mode; errors are only
        // logged.
        Logger.info("PKV2-I: [PlayerManager] " + (muted ? "" : "") + NPStringFog.decode(""));

        try {
            if (mainPlayer != null && mainPlayer instanceof RtmpPlayer) {
                ((RtmpPlayer) mainPlayer).setMuted(muted);
            }

            if (player2 != null && player2 instanceof RtmpPlayer) {
                ((RtmpPlayer) player2).setMuted(muted);
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * Unmutes through muteRtmpStream with UID 0, so the effect depends on the current play mode's
     * PlayMode value.
     */
    public final void clearMute() {
        setAudioMuted(false);
    }

    /**
     * Heavy recovery triggered by checkFileDescriptorCount above 25000 descriptors. It stops
     * playback, leaves both channels, clears all video slots, hints the garbage collector, and
     * schedules setupPrimaryView for the previous target UID after 100 ms.
     */
    public final void reset() {
        Logger.info(NPStringFog.decode(""));
        // The UID is read before teardown so the delayed restart can rebind the same remote user.
        // setupPrimaryView returns early when primaryViewBound is still set for that UID.
        int currentUid = getTargetUid();
        Logger.info(NPStringFog.decode("") + currentUid);
        try {
            // 1. Stop all playback
            Logger.info(NPStringFog.decode(""));
            stopPlaying();
            Logger.info(NPStringFog.decode(""));

            // 2. Leave the RTC channels
            ChannelManager cm = getChannelManager();
            if (cm != null) {
                try {
                    cm.leaveSecondaryChannel();
                    cm.leaveMainChannel();
                } catch (Exception e) {
                    Logger.warn(NPStringFog.decode("") + e.getMessage());
                }
            }

            // 3. Release the view resources
            Logger.info(NPStringFog.decode(""));
            VideoViewManager vvm = videoViewManager;
            if (vvm != null) {
                try {
                    vvm.clearAllSlots();
                } catch (Exception e) {
                    Logger.warn(NPStringFog.decode("") + e.getMessage());
                }
            }

            // 4. Release other resources
            Logger.info(NPStringFog.decode(""));
            // System.gc and runFinalization are only requests to the runtime; nothing here waits
            // for descriptors to be freed.
            System.gc();
            System.runFinalization();

            // 5. Restart playback after a delay
            mainHandler.postDelayed(() -> setupPrimaryView(currentUid), 100L);

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * UID 0 means that no stream is picked by UID; see muteRtmpStream for what that does in each
     * mode.
     */
    public void setAudioMuted(boolean muted) {
        muteRtmpStream(muted, 0); // 0 = main stream
    }

    public volatile boolean stateFlag = false;

    // 延迟参数
    public Double minDelay = null;
    public Double maxDelay = null;
    public Double initialDelay = null;

    /**
     * 停止所有播放器并离开RTC频道
     */
    public final void stopPlayersForRoomSwitch(boolean switchingRoom) {
        // 获取ChannelManager实例
        ChannelManager channelManager = ChannelManager.getInstance();
        
        // 检查ChannelManager实例是否存在
        if (channelManager != null) {
            // The secondary channel is left before the main channel. After that, both RTMP players
            // are released with the room-switch flag passed through.
            Logger.info("🛑 开始离开RTC频道");
            // 离开副频道
            channelManager.leaveSecondaryChannel();
            // 离开主频道
            channelManager.leaveMainChannel();
        } else {
            Logger.warn("🛑 ChannelManager 实例为空，跳过离开频道操作");
        }
        
        // 停止主播放器
        if (mainPlayer != null && mainPlayer instanceof RtmpPlayer) {
            // The players are released, but mainPlayer, player2 and their cache entries are kept,
            // so later code sees non-null references to released players.
            Logger.info("" + switchingRoom + "");
            ((RtmpPlayer) mainPlayer).release(switchingRoom);
        }
        
        // 停止第二个播放器
        if (player2 != null && player2 instanceof RtmpPlayer) {
            Logger.info("" + switchingRoom + "");
            ((RtmpPlayer) player2).release(switchingRoom);
        }
        
        Logger.debug("All players stopped (isRoomSwitch: " + switchingRoom + "");
    }
    
    /**
     * 强制停止所有RTMP播放器
     */
    public void forceStopRtmpPlayers() {
        // Stops both RTMP players with stopKeepingVideo, which keeps the last frame on screen;
        // errors are only logged.
        Logger.warn("PKV2-FIX: [PlayerManager] 🔥 强制停止所有 RTMP 播放器");
        
        try {
            // 停止主RTMP播放器
            if (mainPlayer != null && mainPlayer instanceof RtmpPlayer) {
                RtmpPlayer rtmpPlayer = (RtmpPlayer) mainPlayer;
                rtmpPlayer.stopKeepingVideo(); // 强制停止
                Logger.info(NPStringFog.decode(""));
            }
            
            // 停止副RTMP播放器
            if (player2 != null && player2 instanceof RtmpPlayer) {
                RtmpPlayer rtmpPlayer2 = (RtmpPlayer) player2;
                rtmpPlayer2.stopKeepingVideo(); // 强制停止
                Logger.info(NPStringFog.decode(""));
                return;
            }
            
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
    }

    /**
     * 按当前播放模式设置RTMP流的静音状态
     * @param muted 是否静音
     * @param uid 目标用户ID，0 表示不指定
     */
    public void muteRtmpStream(boolean muted, int uid) {
        // The switch uses the PlayMode enum value of playMode rather than the integer. Modes that
        // map to a value without a case here only log a warning.
        Logger.info("PKV2-I: [PlayerManager] Mute RTMP stream, muted: " + muted + ", uid: " + uid + ", PlayMode: " + playMode);
        PlayMode mode = PlayMode.fromValue(playMode);
        switch (mode) {
            // RTC_RTMP: only player2 changes, and the UID is used only for the log.
            case RTC_RTMP:
                {
                    if (player2 != null && player2 instanceof RtmpPlayer) {
                        ((RtmpPlayer) player2).setMuted(muted);
                        Logger.info(NPStringFog.decode("")
                                + uid);
                    }
                    break;
                }
            // RTMP_RTC: mute requests are refused and nothing changes.
            case RTMP_RTC:
                Logger.warn(NPStringFog.decode(""));
                Logger.warn(NPStringFog.decode(""));
                return;
            case RTMP_RTMP:
                {
                    // RTMP_RTMP with a UID: only players whose stream URL yields that number
                    // through parseRoomId change. The method returns after checking player2.
                    if (uid != 0) {
                        Logger.info(NPStringFog.decode("")
                                + uid + NPStringFog.decode(""));
                        String mismatchSuffix = NPStringFog.decode("");
                        String mismatchSeparator = NPStringFog.decode("");
                        String uidSeparator = NPStringFog.decode("");
                        // 只对流地址中解析出的ID与目标UID一致的播放器生效
                        if (mainPlayer != null && mainPlayer instanceof RtmpPlayer) {
                            int playerUid = parseRoomId(((RtmpPlayer) mainPlayer).getStreamUrl());
                            Logger.info(NPStringFog.decode("")
                                    + playerUid + uidSeparator + uid);
                            if (playerUid == uid) {
                                ((RtmpPlayer) mainPlayer).setMuted(muted);
                                Logger.info(NPStringFog.decode("")
                                        + playerUid + ", UID: " + uid + ", muted: " + muted + "");
                            } else {
                                Logger.info(NPStringFog.decode("")
                                        + playerUid + mismatchSeparator + uid + mismatchSuffix);
                            }
                        }
                        if (player2 != null && player2 instanceof RtmpPlayer) {
                            int playerUid = parseRoomId(((RtmpPlayer) player2).getStreamUrl());
                            Logger.info(NPStringFog.decode("")
                                    + playerUid + uidSeparator + uid);
                            if (playerUid == uid) {
                                ((RtmpPlayer) player2).setMuted(muted);
                                Logger.info(NPStringFog.decode("")
                                        + playerUid + ", UID: " + uid + ", muted: " + muted + "");
                                return;
                            }
                            Logger.info(NPStringFog.decode("")
                                    + playerUid + mismatchSeparator + uid + mismatchSuffix);
                            return;
                        }
                        break;
                    }
                    // RTMP_RTMP with UID 0: a mute request is refused, while an unmute clears both
                    // players, which is what clearMute relies on.
                    if (muted) {
                        Logger.warn(NPStringFog.decode(""));
                        return;
                    }
                    Logger.info(NPStringFog.decode(""));
                    if (mainPlayer != null && mainPlayer instanceof RtmpPlayer) {
                        ((RtmpPlayer) mainPlayer).setMuted(false);
                    }
                    if (player2 != null && player2 instanceof RtmpPlayer) {
                        ((RtmpPlayer) player2).setMuted(false);
                        return;
                    }
                    break;
                }
            // SINGLE_RTMP: only the primary player changes.
            case SINGLE_RTMP:
                {
                    if (mainPlayer != null && mainPlayer instanceof RtmpPlayer) {
                        ((RtmpPlayer) mainPlayer).setMuted(muted);
                        Logger.info(NPStringFog.decode(""));
                        return;
                    }
                    break;
                }
            default:
                Logger.warn(NPStringFog.decode("")
                        + mode);
                return;
        }
    }

    /**
     * Returns 0 on success and 1 on exception. It stops private chat in mode 7, unmutes, marks
     * every registered player STOPPED and sets playMode to 0. It does not call stop or release on
     * the RTMP players.
     */
    public int stopPlaying() {
        Logger.info("Stopping play");
        int fdBefore = countOpenFileDescriptors();
        if (fdBefore > 0) {
            Logger.info(NPStringFog.decode("") + fdBefore);
        }
        
        // Descriptor counts are taken around the work only when the first count was positive, so
        // an unreadable directory skips the before and after report.
        try {
            // 播放模式为 7 时，先通知私信控制器停止
            if (playMode == 7) {
                Logger.info("");
                PrivateChatController pcc = PrivateChatController.getInstance();
                if (pcc != null) {
                    pcc.stopPrivateChat();
                }
            }
            
            // clearMute runs while playMode still holds the old mode, because muteRtmpStream picks
            // the players by that mode.
            clearMute();
            
            // 遍历所有播放器并标记为已停止
            for (String playerId : (Set<String>) playerStates.keySet()) {
                onPlayerStateChanged(playerId, PlaybackStatus.PlayerState.STOPPED);
            }
            
            Logger.info(NPStringFog.decode("") + playMode + "");
            // playMode is reset directly, without setPlayMode, so no mode event and no cleanup
            // follow.
            playMode = 0;
            
            // 释放后的文件描述符数量
            if (fdBefore > 0) {
                int fdAfter = countOpenFileDescriptors();
                Logger.info(NPStringFog.decode("") + fdAfter + NPStringFog.decode("") + (fdAfter - fdBefore) + "");
            }
            
            return 0; // 0表示成功
        } catch (Exception e) {
            Logger.exception("Exception stopping play", e);
            return 1; // 1表示失败
        }
    }

    /**
     * 强制清理副频道、第二个RTMP播放器和副频道视图
     * @return 0表示成功，1表示失败
     */
    public int forceStopSecondaryChannel() {
        // Tears down only the secondary side: it leaves the secondary channel when
        // isSecondaryReady says so, releases and drops player2 with its cache and state entries,
        // hides and clears the sub slot, and resets the secondary join fields. playMode is left as
        // it is, so callers must lower it with setPlayMode afterwards.
        Logger.info("");
        Logger.info("🔥 [PK快速结束修复] 当前playMode: " + playMode);
        
        try {
            // 1. 就绪时离开副频道
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                boolean isReady = isSecondaryReady();
                Logger.info("" + (isReady ? "" : ""));
                if (isReady) {
                    Logger.info("");
                    channelManager.leaveSecondaryChannel();
                } else {
                    Logger.info("");
                }
            } else {
                Logger.warn("🔥 [PK快速结束修复] ChannelManager为null，无法离开副频道");
            }
            
            // 2. 强制销毁第二个RTMP播放器
            if (player2 != null && player2 instanceof RtmpPlayer) {
                Logger.info("");
                ((RtmpPlayer) player2).release(true);
                // Setting player2 to null and removing its cache key lets initRtmpPlayer(2) build
                // a fresh player later.
                player2 = null;
                // 从缓存中移除
                cache.remove("rtmp_player_2");
                playerStates.remove("rtmp_player_2");
                Logger.info("");
            } else {
                Logger.info("");
            }
            
            // 3. 清理副频道视图
            if (videoViewManager != null) {
                Logger.info("");
                VideoViewSlot subSlot = videoViewManager.getSubSlot();
                if (subSlot != null) {
                    Logger.info("🔥 [PK快速结束修复] 找到副频道槽位: " + subSlot.getSlotId());
                    subSlot.setVisible(false); // 隐藏视图
                    subSlot.cleanup(); // 解绑内容
                    Logger.info("");
                } else {
                    Logger.warn("");
                }
            } else {
                Logger.warn("🔥 [PK快速结束修复] VideoViewManager为null，无法清理视图");
            }
            
            // 4. 重置副频道相关状态
            dstTargetRemoteUid = 0;
            // The join guard and its timestamp are reset, so the next joinSecondaryChannel call is
            // not treated as a duplicate.
            isJoiningSecondary = false;
            joinStartTime = 0L;
            joiningSecondaryChannelId = null;
            
            Logger.info("🔥 [PK快速结束修复] 副频道状态已重置");
            Logger.info("🔥 [PK快速结束修复] ✅ 副频道强制清理完成");
            Logger.info("" + playMode + "，需要后续调用setPlayMode降级");
            
            return 0; // 0表示成功
        } catch (Exception e) {
            Logger.exception("", e);
            return 1; // 1表示失败
        }
    }

    /* --------- 事件通知 --------- */

    /**
     * 通知播放模式变更事件
     */
    public final void notifyPlayModeChanged(int oldMode, int newMode) {
        // Needs eventManager, which init sets; before init the change is only logged.
        if (eventManager == null) {
            Logger.warn("EventManager is null, cannot notify Flutter");
            return;
        }

        try {
            // 准备事件数据
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("oldMode", oldMode);
            eventData.put("newMode", newMode);
            eventData.put("timestamp", System.currentTimeMillis());

            // 发送事件
            Logger.event("SEND_TO_FLUTTER", eventData);
            eventManager.sendEvent("onPlayModeChanged", eventData);
        } catch (Exception e) {
            Logger.exception("Exception notifying play mode change", e);
        }
    }

    /**
     * 停止RTMP类型播放器，不保留画面
     */
    public final void stopRtmpPlayers(boolean stopMainPlayer) {
        // Stops with the picture cleared. player2 is always handled, while the primary player is
        // handled only when the flag is true, so onModeTransition's calls with false stop only
        // player2.
        stopPlayersWithMode(stopMainPlayer, false);
    }

    /**
     * 强制更新视图布局
     *
     * @param usePKLayout true 为PK布局，false 为全屏布局
     */
    public void forceVideoLayout(boolean usePKLayout) {
        // Passes forceUpdate as true, which bypasses updateVideoLayout's mode-consistency guards.
        Logger.info("" + usePKLayout);
        
        // 更新视图布局
        updateVideoLayout(usePKLayout, true);
    }

    /**
     * 通知播放器状态变更事件
     */
    public final void notifyPlayerStateChanged(String playerId, PlaybackStatus.PlayerState oldState, PlaybackStatus.PlayerState newState) {
        // A null state throws on toString, which the catch below logs, so no event is sent.
        if (eventManager == null) {
            Logger.warn("EventManager is null, cannot notify Flutter");
            return;
        }

        try {
            // 准备事件数据
            Map<String, Object> eventData = new HashMap<>();
            eventData.put("playerId", playerId);
            eventData.put("oldState", oldState.toString());
            eventData.put("newState", newState.toString());
            eventData.put("timestamp", System.currentTimeMillis());

            // 发送事件
            Logger.event("SEND_TO_FLUTTER", eventData);
            eventManager.sendEvent("onPlayerStateChanged", eventData);
        } catch (Exception e) {
            Logger.exception("Exception notifying player state change", e);
        }
    }

    /**
     * 停止所有播放器的统一实现，简化重复代码
     * @param stopMainPlayer 是否停止主播放器
     * @param preserveVideo 是否保留视频画面（智能模式下为true）
     */
    public final void stopPlayersWithMode(boolean stopMainPlayer, boolean preserveVideo) {
        // With preserveVideo, the players stop but keep their last frame; otherwise the frame is
        // cleared. player2 is handled regardless of stopMainPlayer.
        try {
            // 停止主播放器
            if (stopMainPlayer) {
                if (mainPlayer != null && mainPlayer instanceof RtmpPlayer) {
                    Logger.info("" + (preserveVideo ? "（智能模式）" : ""));
                    if (preserveVideo) {
                        ((RtmpPlayer) mainPlayer).stopKeepingVideo();
                    } else {
                        ((RtmpPlayer) mainPlayer).stopAndClearVideo();
                    }
                }
            }
            
            // 停止第二个播放器
            if (player2 != null && player2 instanceof RtmpPlayer) {
                Logger.info("" + (preserveVideo ? "（智能模式）" : ""));
                if (preserveVideo) {
                    ((RtmpPlayer) player2).stopKeepingVideo();
                    return;
                }
                ((RtmpPlayer) player2).stopAndClearVideo();
                return;
            }
            
        } catch (Exception e) {
            Logger.exception("Error stopping RTMP players", e);
        }
    }

    public Double getCachedPkHeight() {
        return cachedPkHeight;
    }
    public long lastTimestampMs = 0L;
    public int secondaryTargetUid = 0;
    public volatile int pendingSecondarySetupUid = 0;
    public Handler uiHandler = new Handler(Looper.getMainLooper());
    public volatile boolean switchingInProgress = false;
    public volatile long switchStartTimeMs = 0L;
    public volatile long pausedSinceMs = 0L;
    public volatile boolean primaryViewBound = false;
    public volatile int boundPrimaryUid = 0;

    /**
     * Moves the view manager to the next or previous room. Its room-switching flag is set before
     * its play mode is reset, and the layout returns to fullscreen before the move.
     */
    public void switchToVideo(String roomId, boolean isNext) {
        Logger.info("" + roomId + ", isNext=" + isNext);
        
        VideoViewManager videoViewManager = getVideoViewManager();
        if (videoViewManager != null) {
            
            // 先标记房间切换状态，再重置播放模式
            videoViewManager.setRoomSwitching(true);
            // Resetting the manager's play mode after marking the switch lets it treat the reset
            // as part of the switch.
            videoViewManager.resetPlayMode();
            // 切换前先恢复到预览视图
            PlayerVideoView currentVideoView = this.currentVideoView;
            if (currentVideoView != null) {
                PlayerLayoutContainer layoutContainer = currentVideoView.getLayoutContainer();
                if (layoutContainer != null) {
                    Logger.info("");
                    Logger.info(NPStringFog.decode("") + layoutContainer.getCurrentMode());
                    try {
                        layoutContainer.restoreFullscreenLayout();
                        Logger.info(NPStringFog.decode(""));
                        Logger.info(NPStringFog.decode("") + layoutContainer.getCurrentMode());
                    } catch (Exception e) {
                        Logger.error(NPStringFog.decode("") + e.getMessage());
                    }
                } else {
                    Logger.warn(NPStringFog.decode(""));
                }
            } else {
                Logger.warn(NPStringFog.decode(""));
            }
            
            // 判断是上一个还是下一个
            if (isNext) {
                videoViewManager.switchToNextRoom(roomId);
                Logger.info(NPStringFog.decode("") + roomId);
            } else {
                videoViewManager.switchToPreviousRoom(roomId);
                Logger.info(NPStringFog.decode("") + roomId);
            }
        } else {
            Logger.warn(NPStringFog.decode(""));
        }
        Logger.info(NPStringFog.decode(""));
    }

    /**
     * 重绑RTMP播放器内部View
     * @param isMainChannel true=主通道播放器, false=副通道播放器
     */
    public void rebindRtmpView(boolean isMainChannel) {
        // Asks the chosen RtmpPlayer to rebind its own view; a missing or non-RTMP player is only
        // logged.
        Logger.warn("\ud83d\udd27 [\u5bbd\u5ea6471\u4fee\u590d] triggerRtmpRebindView \u88ab\u8c03\u7528 - isMainChannel: " + isMainChannel);
        
        if (isMainChannel) {
            // 主通道RTMP
            if (mainPlayer != null && mainPlayer instanceof RtmpPlayer) {
                Logger.warn("");
                ((RtmpPlayer) mainPlayer).rebindView();
            } else {
                Logger.warn("");
            }
        } else {
            // 副通道RTMP
            if (player2 != null && player2 instanceof RtmpPlayer) {
                Logger.warn("");
                ((RtmpPlayer) player2).rebindView();
            } else {
                Logger.warn("");
            }
        }
    }

    public Double getCachedPkTop() {
        return cachedPkTop;
    }

    /**
     * 频道重连成功后，同步房间ID与槽位的映射并重建视频画布
     * @param uid 主播UID
     */
    public void rebuildVideoCanvas(int uid) {
        // After a reconnect, this maps the view's room tag to the main slot index when the mapping
        // is missing or different. In PK modes it also makes the sub slot visible in the right
        // half, and it then posts rebuildAfterReconnect to the main thread. The uid argument is
        // only logged.
        Logger.info("\ud83d\udd04 === \u9891\u9053\u91cd\u8fde\u6210\u529f\uff0c\u5f3a\u5236\u91cd\u5efa\u89c6\u9891\u753b\u5e03 ===");
        Logger.info("" + uid + ", PlayMode: " + playMode);
        
        // 重新同步房间ID和槽位的映射关系
        VideoViewManager videoViewManager = VideoViewManager.getOrCreate(context);
        if (videoViewManager != null) {
            PlayerVideoView currentVideoView = this.currentVideoView;
            if (currentVideoView != null) {
                // 获取当前播放的房间ID
                String currentRoomId = currentVideoView.getViewTag();
                if (currentRoomId != null && !currentRoomId.isEmpty()) {
                    Logger.info("" + currentRoomId);
                    // Example: tag "1001" mapped to slot 2 while the main slot index is 0, so the
                    // mapping is rewritten to 0.
                    Integer slotIndex = videoViewManager.getRoomSlotMap().get(currentRoomId);
                    if (slotIndex == null || slotIndex.intValue() != videoViewManager.getMainSlotIndex()) {
                        Logger.info("\ud83d\udd04 \u68c0\u6d4b\u5230\u623f\u95f4ID\u548c\u69fd\u4f4d\u6620\u5c04\u4e0d\u4e00\u81f4\uff0c\u91cd\u65b0\u540c\u6b65 - \u623f\u95f4: "
                                + currentRoomId + NPStringFog.decode("") + slotIndex
                                + NPStringFog.decode("") + videoViewManager.getMainSlotIndex());
                        videoViewManager.getRoomSlotMap().put(currentRoomId, videoViewManager.getMainSlotIndex());
                        Logger.info("\ud83d\udd04 \u5df2\u66f4\u65b0\u623f\u95f4ID\u5230\u69fd\u4f4d\u6620\u5c04: " + currentRoomId
                                + "" + videoViewManager.getMainSlotIndex());
                    }
                    
                    // 根据播放模式确保副槽位可见
                    if (isPkMode(playMode)) {
                        VideoViewSlot subSlot = videoViewManager.normalizeSubSlot();
                        if (subSlot != null) {
                            subSlot.setVisible(true);
                            subSlot.setLayoutMode(VideoViewSlot.LayoutMode.RIGHT_HALF);
                            Logger.info("\ud83d\udd04 \u5df2\u786e\u4fdd\u526f\u69fd\u4f4d\u53ef\u89c1\u5e76\u8bbe\u7f6e\u5e03\u5c40\u6a21\u5f0f");
                        }
                    }
                } else {
                    Logger.warn("\ud83d\udd04 \u5f53\u524dVideoView\u7684\u623f\u95f4ID\u4e3a\u7a7a\uff0c\u8df3\u8fc7\u69fd\u4f4d\u540c\u6b65");
                }
            }
        }
        
        // 在主线程中执行重连后的重建操作
        new android.os.Handler(android.os.Looper.getMainLooper()).post(this::rebuildAfterReconnect);
    }

    /**
     * 解绑视频视图
     * @param videoView 要解绑的PlayerVideoView
     */
    public void unbindVideoView(PlayerVideoView videoView) {
        // Only the currently bound view is detached, and only then is an onViewBindingStateChanged
        // event sent. Unbinding any other view leaves currentVideoView unchanged.
        Logger.info("Unbinding video view");
        
        // 仅当解绑的是当前VideoView时清空currentVideoView引用
        if (currentVideoView == videoView) {
            Logger.info("Clearing currentVideoView reference as it matches the one being unbound");
            currentVideoView = null;
            
            // 发送View解绑完成事件
            EventCenter eventCenter = EventCenter.getInstance();
            if (eventCenter != null) {
                Map<String, Object> eventData = new HashMap<>();
                eventData.put("viewId", videoView.getViewId());
                eventData.put("state", "unbound");
                eventData.put("event", "unbindComplete");
                eventCenter.sendEvent("onViewBindingStateChanged", eventData);
                Logger.info(NPStringFog.decode("") + videoView.getViewId());
            } else {
                Logger.error(NPStringFog.decode(""));
            }
        } else {
            Logger.warn("VideoView being unbound is not the current one, keeping currentVideoView");
        }
    }

    public Double getCachedPkWidth() {
        return cachedPkWidth;
    }

    /**
     * 设置主频道播放器视图
     * @param uid 主播UID
     */
    public void setupPrimaryView(int uid) {
        // Makes uid the main target and binds it when the main TextureView is available and the
        // main channel is ready. An unavailable surface starts scheduleRetry; a channel that is
        // not ready yet leads to no binding and no retry.
        Logger.info(NPStringFog.decode("") + uid);
        
        // 确保主频道UID正确设置
        if (targetUid != uid) {
            Logger.info(NPStringFog.decode("") + targetUid + "" + uid);
            targetUid = uid;
        }
        
        // 已绑定同一UID时跳过
        if (primaryViewBound && boundPrimaryUid == uid) {
            // primaryViewBound and boundPrimaryUid are set only after a successful bind here; the
            // retries from scheduleRetry do not set them.
            Logger.info(NPStringFog.decode("") + uid + NPStringFog.decode(""));
            return;
        }
        
        PlayerVideoView currentVideoView = this.currentVideoView;
        if (currentVideoView != null && currentVideoView.getMainTextureView() != null) {
            if (this.currentVideoView.getMainTextureView().isAvailable()) {
                try {
                    ChannelManager channelManager = getChannelManager();
                    if (channelManager != null && channelManager.isMainChannelReady()) {
                        // 设置远程视频
                        Logger.info(NPStringFog.decode("") + uid);
                        channelManager.setupRemoteVideo(this.currentVideoView.getMainTextureView(), true, uid);
                        Logger.info(NPStringFog.decode(""));

                        // 更新状态
                        primaryViewBound = true;
                        boundPrimaryUid = uid;
                        return;
                    }
                } catch (Exception e) {
                    Logger.error(NPStringFog.decode(""), e);
                }
            } else {
                // scheduleRetry makes up to five further attempts, 300 ms apart.
                Logger.warn(NPStringFog.decode(""));
                // 延迟重试
                scheduleRetry(uid, 0);
            }
        }
    }
    
    public void setRoomId(int roomId) {
        // previousRoomId changes only on a move from a non-zero room to a different one. Example:
        // 0 to 12 leaves it unchanged, while 12 to 15 stores 12.
        int oldRoomId = currentRoomId;
        // 更新前一个房间ID
        if (oldRoomId != 0 && oldRoomId != roomId) {
            previousRoomId = oldRoomId;
            Logger.info("" + previousRoomId + "\uff08\u5373\u5c06\u5207\u6362\u5230: " + roomId + "");
        }
        
        currentRoomId = roomId;
        roomEnteredAtMs = System.currentTimeMillis(); // 记录进入时间
        Logger.info("PKV2-ROOM: [PlayerManager] \ud83c\udfe0 \u623f\u95f4ID\u66f4\u65b0: " + oldRoomId + "" + roomId);
        
        // 同步房间ID到ChannelManager
        ChannelManager channelManager = ChannelManager.getInstance();
        // Positive IDs are passed to ChannelManager as strings and 0 clears its room ID; a
        // negative ID is not synced at all.
        if (channelManager != null && roomId > 0) {
            channelManager.setRoomId(String.valueOf(roomId));
            Logger.info("PKV2-SYNC: [PlayerManager] \ud83d\udd04 \u540c\u6b65\u623f\u95f4ID\u5230ChannelManager: " + roomId);
        } else if (channelManager != null && roomId == 0) {
            // roomId 为 0 时清空ChannelManager的roomId
            channelManager.setRoomId("");
            Logger.info("PKV2-SYNC: [PlayerManager] \ud83d\udd04 \u6e05\u96f6ChannelManager\u623f\u95f4ID");
        }
        
        // 房间切换时，先恢复到预览视图
        if (oldRoomId != 0 && oldRoomId != roomId) {
            PlayerVideoView currentVideoView = this.currentVideoView;
            if (currentVideoView != null) {
                PlayerLayoutContainer layoutContainer = currentVideoView.getLayoutContainer();
                if (layoutContainer != null) {
                    Logger.info("");
                    Logger.info(NPStringFog.decode("") + oldRoomId + NPStringFog.decode("") + roomId);
                    Logger.info(NPStringFog.decode("") + layoutContainer.getCurrentMode());
                    try {
                        layoutContainer.restoreFullscreenLayout();
                        Logger.info(NPStringFog.decode(""));
                    } catch (Exception e) {
                        Logger.error(NPStringFog.decode("") + e.getMessage());
                    }
                }
            }
        }
        
        if (oldRoomId != 0 && oldRoomId != roomId && paused) {
            Logger.warn(NPStringFog.decode("") + 
                     previousRoomId + "" + roomId);
        }
    }
    
    /**
     * Returns the cached field, filling it from the singleton on first use. It may still return
     * null when no ChannelManager exists.
     */
    public final ChannelManager getChannelManager() {
        ChannelManager cached = channelManager;
        if (cached != null) {
            return cached;
        }
        ChannelManager instance = ChannelManager.getInstance();
        if (instance != null) {
            channelManager = instance;
        }
        return instance;
    }
    
    /**
     * 设置副频道播放器视图
     * @param uid 副路主播UID
     */
    public void setupSecondaryView(int uid) {
        // Binds uid to the sub slot's TextureView once the secondary side is ready. The sub slot
        // comes from VideoViewManager, not from currentVideoView, so it works before a
        // PlayerVideoView is bound.
        Logger.info(NPStringFog.decode(""));
        Logger.info(NPStringFog.decode("") + uid);
        Logger.info(NPStringFog.decode("") + getDstTargetRemoteUid());

        VideoViewManager videoViewManager = VideoViewManager.getOrCreate(context);
        Logger.info("PKV2-I: [Native] VideoViewManager: " + (videoViewManager != null ? "" : ""));
        
        if (videoViewManager != null) {
            VideoViewSlot subSlot = videoViewManager.normalizeSubSlot();
            Logger.info("PKV2-I: [Native] SubSlot: " + (subSlot != null ? "" + subSlot.getSlotId() : ""));
            
            if (subSlot != null) {
                TextureView textureView = subSlot.ensureAndGetTextureView();
                Logger.info("PKV2-I: [Native] TextureView: " + (textureView == null ? "" : ""));
                
                if (textureView != null) {
                    Logger.info("PKV2-I: [Native] TextureView hashCode: " + Integer.toHexString(textureView.hashCode()));
                    Logger.info("PKV2-I: [Native] TextureView.isAvailable(): " + textureView.isAvailable());
                    Logger.info("PKV2-I: [Native] TextureView Size: " + textureView.getWidth() + "" + textureView.getHeight());
                    
                    // With an available surface, the bind happens only when isSecondaryReady is
                    // true for the current mode; otherwise it is skipped and nothing is stored for
                    // later.
                    if (textureView.isAvailable()) {
                        try {
                            ChannelManager channelManager = getChannelManager();
                            if (isSecondaryReady()) {
                                Logger.info("" + uid + ", slotId: " + subSlot.getSlotId());
                                // 设置副播放器视频
                                channelManager.setupRemoteVideo(textureView, false, uid);
                                pendingSecondarySetupUid = 0;
                                Logger.info(NPStringFog.decode(""));
                            } else {
                                Logger.warn(NPStringFog.decode(""));
                            }
                        } catch (Exception e) {
                            Logger.error(NPStringFog.decode(""), e);
                        }
                    }
                    else {
                        Logger.warn(NPStringFog.decode(""));
                        // An unavailable surface stores the UID in pendingSecondarySetupUid, and a
                        // later successful bind here resets that field to 0.
                        pendingSecondarySetupUid = uid; // 保存UID待SurfaceTexture可用后执行
                        Logger.info("PKV2-I: [Native] \ud83d\udccc pendingSecondarySetupUid=" + uid + "");
                    }
                } else {
                    Logger.warn(NPStringFog.decode(""));
                }
            } else {
                Logger.warn(NPStringFog.decode(""));
            }
        } else {
            Logger.warn(NPStringFog.decode(""));
        }
    }

    /**
     * Updates a registered player's state and sends an onPlayerStateChanged event. An ID that was
     * never registered is ignored without an event.
     */
    public final void onPlayerStateChanged(String playerId, PlaybackStatus.PlayerState newState) {
        PlaybackStatus status = (PlaybackStatus) playerStates.get(playerId);
        if (status != null) {
            PlaybackStatus.PlayerState oldState = status.getState();
            status.setState(newState);
            
            Logger.debug("Player " + playerId + " state changed: " + oldState + "" + newState);
            
            // 通知状态变化
            notifyPlayerStateChanged(playerId, oldState, newState);
        }
    }
    
    /**
     * 统计当前进程打开的文件描述符数量。
     * 读取 /proc/self/fd 目录下的文件列表，每个文件对应一个打开的文件描述符。
     * 
     * @return 当前打开的文件描述符数量，读取失败则返回-1
     */
    public int countOpenFileDescriptors() {
        try {
            java.io.File fdDir = new java.io.File("/proc/self/fd");
            java.io.File[] fds = fdDir.listFiles();
            // listFiles returns null for an unreadable directory, which is reported as -1 just
            // like an exception.
            return fds != null ? fds.length : -1;
        } catch (Exception e) {
            Logger.warn(NPStringFog.decode("") + e.getMessage());
            return -1;
        }
    }
    public EventCenter effectReporter;
    /** 等待副频道 Surface 就绪后设置远端视频的 UID */
    public volatile int pendingRemoteUid = 0;

    /**
     * Surface 就绪回调
     */
    public void onSurfaceReady(boolean isMainChannel, String slotId) {
        // Handles two independent cases: a deferred main-channel join when the main surface is
        // ready, and a waiting secondary remote video when the secondary surface is ready.
        Logger.info(NPStringFog.decode("") +
                (isMainChannel ? "" : "") + 
                ", slotId: " + slotId);

        if (isMainChannel && pendingJoin != null) {
            Logger.info("🔥 Surface准备就绪，执行延迟的频道加入");
            PendingJoin pj = pendingJoin;
            // pendingJoin is cleared before joining, so a duplicate callback cannot repeat the
            // join. This path uses joinMainChannel, whereas onSurfaceAvailable uses joinChannel.
            pendingJoin = null;

            ChannelManager channelManager = getChannelManager();
            if (channelManager != null) {
                int result = channelManager.joinMainChannel(pj.channelId, pj.token, pj.uid, pj.role);
                if (result == 0) {
                    // 更新播放器状态为播放中
                    onPlayerStateChanged("rtc_player", PlaybackStatus.PlayerState.PLAYING);
                    Logger.info("🔥 延迟加入频道成功: " + pj.channelId);
                } else if (result == -17) {
                    // -17 可能表示已经连接，仍然标记为成功
                    Logger.warn("⚠️ 延迟频道加入被拒绝(-17)，可能已经连接");
                    onPlayerStateChanged("rtc_player", PlaybackStatus.PlayerState.PLAYING);
                    Logger.info("🔥 -17错误但视为延迟加入成功");
                } else {
                    Logger.error("🔥 延迟加入频道失败: " + result);
                }
            }
        }

        // 副频道Surface就绪后执行等待中的远端视频设置
        if (!isMainChannel && pendingRemoteUid > 0) {
            int uidToSetup = pendingRemoteUid;
            // The waiting UID is cleared before the setup is attempted. If the view is unavailable
            // or the secondary side is not ready, the UID is dropped rather than kept for another
            // try.
            pendingRemoteUid = 0;
            Logger.info("PKV2-I: [Native] 📌 副频道Surface就绪，执行pending setupRemoteVideo - UID="
                    + uidToSetup);
            try {
                VideoViewManager vm = VideoViewManager.getOrCreate(context);
                if (vm == null) {
                    Logger.warn(NPStringFog.decode(""));
                    return;
                }
                VideoViewSlot subSlot = vm.normalizeSubSlot();
                if (subSlot == null) {
                    Logger.warn(NPStringFog.decode(""));
                    return;
                }
                TextureView tv = subSlot.ensureAndGetTextureView();
                if (tv != null && tv.isAvailable()) {
                    ChannelManager channelManager = getChannelManager();
                    if (channelManager != null && isSecondaryReady()) {
                        Logger.info(NPStringFog.decode("") + uidToSetup);
                        channelManager.setupRemoteVideo(tv, false, uidToSetup);
                    } else {
                        Logger.warn(NPStringFog.decode(""));
                    }
                } else {
                    Logger.warn(NPStringFog.decode(""));
                }
            } catch (Exception e) {
                Logger.logException(NPStringFog.decode(""), e);
            }
        }
    }

    /**
     * Points each existing RTMP player at the matching view of pv: the primary player at the main
     * view and player2 at the sub view. A null pv does nothing.
     */
    public final void updateVideoViews(PlayerVideoView pv) {
        if (pv == null) return;
        
        Logger.info("");
        
        // 更新主频道RTMP播放器(mainPlayer)的视频视图
        if (mainPlayer != null && mainPlayer instanceof RtmpPlayer) {
            TXCloudVideoView mainView = pv.getMainVideoView();
            if (mainView != null) {
                Logger.info("PKV2-I: [PlayerManager] 🔥 更新主频道RTMP播放器视图");
                ((RtmpPlayer) mainPlayer).setVideoView(mainView);
            } else {
                Logger.warn(NPStringFog.decode(""));
            }
        }
        
        // 更新副频道RTMP播放器(player2)的视频视图
        if (player2 != null && player2 instanceof RtmpPlayer) {
            TXCloudVideoView subView = pv.getSubVideoView();
            if (subView != null) {
                Logger.info("");
                ((RtmpPlayer) player2).setVideoView(subView);
            } else {
                Logger.warn(NPStringFog.decode(""));
            }
        }
        
        Logger.info(NPStringFog.decode(""));
    }
    
    /**
     * Despite its name, this returns the current play mode.
     */
    public int getPlayState() {
        return playMode;
    }
    
    /**
     * 解析角色
     */
    public final ChannelSession.ClientRole parseRole(String roleParam, String defaultRole) {
        // 如果传入的角色参数为空，使用默认角色
        String effectiveRole = (roleParam != null) ? roleParam : defaultRole;

        // The default is used only when roleParam is null; any given string, including an unknown
        // one, is matched as it is.
        Logger.debug("🎭 Parsing role: '" + roleParam +
                "' -> using: '" + effectiveRole +
                "");
        
        // "broadcaster" in any letter case gives BROADCASTER, and every other value gives
        // AUDIENCE.
        if ("broadcaster".equalsIgnoreCase(effectiveRole)) {
            Logger.debug("🎭 Role parsed as BROADCASTER");
            return ChannelSession.ClientRole.BROADCASTER;
        } else {
            Logger.debug("🎭 Role parsed as AUDIENCE (default)");
            return ChannelSession.ClientRole.AUDIENCE;
        }
    }
    
    /**
     * 启动副频道
     */
    public int startSecondaryChannel(String channelId, int remoteUid) {
        // Starts an RTMP secondary stream for channelId. It returns 0 at once when player2 already
        // plays that channel, and 2 unless the mode is 1, 2, 4 or 5.
        Logger.info("" + channelId);
        
        // 绝对保护：同一频道已在播放时不做任何操作
        if (player2 != null && player2 instanceof RtmpPlayer) {
            RtmpPlayer existingPlayer = (RtmpPlayer) player2;
            String existingChannel = existingPlayer.getChannelId();
            boolean isPlaying = existingPlayer.isPlaying();
            
            if (existingChannel != null && existingChannel.equals(channelId) && isPlaying) {
                Logger.info("PKV2-FIX: [updateSecondaryChannel] 🛡️ 绝对保护触发");
                Logger.info(NPStringFog.decode("") + channelId);
                Logger.info(NPStringFog.decode("") + isPlaying);
                Logger.info(NPStringFog.decode(""));
                return 0; // 返回成功，但不执行任何操作
            }
        }
        
        // 只允许模式 1、2、4、5 启动副频道
        if (playMode != 4 && playMode != 5 && 
            playMode != 1 && playMode != 2) {
            // Example: mode 3 or 6 returns 2 here, because their secondary side is RTC, not RTMP.
            Logger.warn(NPStringFog.decode("") + playMode);
            return 2;
        }
        
        // 模式 1 切换到模式 4
        if (playMode == 1) {
            Logger.info(NPStringFog.decode(""));
            // Mode 1 becomes 4 and mode 2 becomes 5 directly on the field and in ChannelManager,
            // bypassing setPlayMode: no protection, cleanup or mode event takes place.
            playMode = 4;
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.setMode(playMode);
            }
        }
        
        // 模式 2 切换到模式 5
        if (playMode == 2) {
            Logger.info(NPStringFog.decode(""));
            playMode = 5;
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.setMode(playMode);
            }
        } else if (playMode == 4) {
            Logger.info(NPStringFog.decode(""));
            Logger.info(NPStringFog.decode(""));
            Logger.info(NPStringFog.decode(""));
        }
        
        Logger.info("PKV2-I: [Native] 📊 视图状态保护 - 当前模式: " + playMode);
        // A new player replaces any existing one. Whether a sub view existed is recorded first and
        // later passed to restoreSubVideoView.
        try {
            // 记录副频道视频视图是否已绑定
            PlayerVideoView videoView = currentVideoView;
            boolean keepSubViewBound;
            if (videoView != null) {
                keepSubViewBound = videoView.getSubVideoView() != null;
                Logger.info("" + keepSubViewBound);
            } else {
                keepSubViewBound = false;
            }
            
            // 释放旧的副频道播放器
            if (player2 != null) {
                Logger.info(NPStringFog.decode(""));
                ((RtmpPlayer) player2).release();
            }
            
            // 创建副频道播放器
            RtmpPlayer subPlayer = new RtmpPlayer(context, "rtmp_player_2");
            // The new player is registered in both maps under "rtmp_player_2" with state
            // INITIALIZED, so its state changes produce events.
            player2 = subPlayer;
            cache.put("rtmp_player_2", subPlayer);
            PlaybackStatus subStatus = new PlaybackStatus("rtmp_player_2", "");
            subStatus.setState(PlaybackStatus.PlayerState.INITIALIZED);
            playerStates.put("rtmp_player_2", subStatus);
            
            // 启动副频道
            ((RtmpPlayer) player2).start(channelId);
            
            // 延迟100ms后根据视图绑定状态处理副频道
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                // After 100 ms on the main thread, the new player2 is attached to the current sub
                // view, if one exists.
                @Override
                public void run() {
                    PlayerManager.runRestoreSubVideoView(PlayerManager.this, keepSubViewBound);
                }
            }, 100L);
            
            Logger.info(NPStringFog.decode(""));
            dstTargetRemoteUid = remoteUid;
            return 0;
        } catch (Exception e) {
            Logger.logException(NPStringFog.decode(""), e);
            return 1;
        }
    }

    public int getCurrentRoomId() {
        return currentRoomId;
    }


    /**
     * 静音所有播放器
     */
    public int muteAllPlayers() {
        // Mutes both RTMP players and all remote RTC audio. instanceof is false for null, so
        // missing players are skipped without separate checks.
        Logger.info(NPStringFog.decode("") + playMode);

        try {
            // 静音主频道RTMP播放器
            if (mainPlayer instanceof RtmpPlayer) {
                Logger.info(NPStringFog.decode(""));
                ((RtmpPlayer) mainPlayer).setMuted(true);
            }

            // 静音副频道RTMP播放器
            if (player2 instanceof RtmpPlayer) {
                Logger.info(NPStringFog.decode(""));
                ((RtmpPlayer) player2).setMuted(true);
            }

            // 静音RTC播放器
            if (channelManager != null) {
                Logger.info(NPStringFog.decode(""));
                channelManager.muteAllRemoteAudio(true);
            }

            Logger.info(NPStringFog.decode("") + "");
            return 0;
        } catch (Exception e) {
            Logger.logException(NPStringFog.decode("") + e.getMessage(), e);
            return 1;
        }
    }

    /**
     * Joins the secondary RTC channel as audience, with uid as the local identity and targetUid as
     * the remote user to show. It returns 0 on success, on -17, for a duplicate call and when
     * already joined; 2 when no mode allows a secondary RTC channel or there is no ChannelManager;
     * the engine's code on failure; and 1 on exception.
     */
    public int joinSecondaryChannel(String channelId, String token, int targetUid, int uid) {
        Logger.info(NPStringFog.decode("") + channelId + ", targetUid: " + targetUid + ", uid: " + uid);
        Logger.info(NPStringFog.decode("") + playMode + ", pendingTargetPlayMode: " + pendingPlayMode);

        // 防重复调用：检查是否正在加入副频道
        if (isJoiningSecondary) {
            long currentTime = System.currentTimeMillis();
            boolean sameChannel = channelId != null && channelId.equals(joiningSecondaryChannelId);
            boolean recentCall = (currentTime - joinStartTime) < 100L; // 100ms内算作重复调用

            // Example: a join for channel "a" started at 1000 ms; another call for "a" at 1040 ms
            // is skipped, while one at 1150 ms, or one for channel "b", clears the guard and
            // proceeds.
            if (sameChannel && recentCall) {
                // 同一频道短时间内重复调用，跳过
                Logger.warn("⚠️⚠️⚠️ 副频道正在加入中，跳过重复调用");
                Logger.warn("⚠️ 同一频道(" + channelId + NPStringFog.decode("") + (currentTime - joinStartTime) + "");
                return 0;
            }
            // 否则释放标志继续处理
            if (!sameChannel) {
                Logger.info("" + joiningSecondaryChannelId + "" + channelId + NPStringFog.decode(""));
            } else {
                Logger.info("" + (currentTime - joinStartTime) + NPStringFog.decode(""));
            }
            isJoiningSecondary = false;
        }

        // 设置加入状态
        joinStartTime = System.currentTimeMillis();
        joiningSecondaryChannelId = channelId;

        // Modes 3 and 6 are the ones with an RTC secondary channel; the current mode or the
        // pending mode must be one of them.
        boolean currentIsRtcSecondary = playMode == 3 || playMode == 6;
        boolean pendingIsRtcSecondary = pendingPlayMode == 3 || pendingPlayMode == 6;
        boolean isRecentPlayModeSet = (System.currentTimeMillis() - lastPlayModeSetTime) < 5000L; // 5秒内设置过播放模式

        if (currentIsRtcSecondary || pendingIsRtcSecondary) {

            if (!currentIsRtcSecondary && pendingIsRtcSecondary) {
                Logger.info("PKV2-I: [Native] currentPlayMode(" + playMode + NPStringFog.decode("")
                        + pendingPlayMode + NPStringFog.decode(""));

                // When only the pending mode qualifies, it is copied into playMode directly, ahead
                // of finishCleanup.
                playMode = pendingPlayMode;

                Logger.info(NPStringFog.decode("") +
                        playMode);
            }
        } else {
            // Example: playMode 0 with a channel and token assumes mode 6, while playMode 1 with
            // nothing pending returns 2. The branch for a recent mode set is reached only when
            // playMode is 0 and the channel or token is null.
            if (playMode == 0 && channelId != null && token != null) {
                Logger.warn(NPStringFog.decode(""));
                Logger.info(NPStringFog.decode(""));
                playMode = 6;
            } else if (isRecentPlayModeSet && playMode == 0) {
                Logger.warn(NPStringFog.decode(""));
                // Mode 6 is assumed for a join within 5 s of a non-zero setPlayMode while the mode
                // reads 0.
                playMode = 6;
            } else {
                Logger.warn(NPStringFog.decode(""));
                Logger.warn("PKV2-W: [Native] currentPlayMode=" + playMode +
                        ", pendingTargetPlayMode=" + pendingPlayMode +
                        ", isRecentPlayModeSet=" + isRecentPlayModeSet);
                Logger.error(NPStringFog.decode("") + playMode +
                        ", pendingTargetPlayMode=" + pendingPlayMode +
                        ", isRtcSecondaryMode=" + currentIsRtcSecondary +
                        ", isPendingRtcSecondaryMode=" + pendingIsRtcSecondary);
                return 2;
            }
        }

        ChannelManager manager = channelManager;
        if (manager == null) {
            Logger.error(NPStringFog.decode("") + playMode);
            return 2;
        }

        if (manager == null) {
            Logger.error(NPStringFog.decode("") + playMode);
            return 2;
        }

        // When the secondary channel is already on the requested channel, only the remote UID is
        // updated and 0 is returned. A different channel falls through, and the old one is left
        // and the new one joined below.
        if (manager.isSecondaryChannelReady()) {
            String currentChannel = manager.getSecondaryChannelName();
            Logger.info("🔍 副频道已连接检查 - 当前频道: " + currentChannel + NPStringFog.decode("") + channelId);

            if (channelId.equals(currentChannel)) {
                Logger.info("✅✅✅ 副频道已成功连接到目标频道 " + channelId + "，跳过重复调用");

                // 频道已加入但targetUid可能不一致，需要更新dstTargetRemoteUid
                if (dstTargetRemoteUid != targetUid) {
                    Logger.warn("⚠️ targetUid不一致，更新: " + dstTargetRemoteUid + " -> " + targetUid);
                    synchronized (this) {
                        dstTargetRemoteUid = targetUid;
                    }
                }
                return 0;
            } else {
                Logger.warn("⚠️ 副频道已连接但频道不同，需要切换: " + currentChannel + " -> " + channelId);
            }
        }

        if (!channelManager.isMainChannelReady()) Logger.info(NPStringFog.decode(""));

        // 设置加入中标志，防止重复调用
        isJoiningSecondary = true;
        // The guard is set only after the early returns above, so those returns never leave it
        // set.
        Logger.info("🔒 设置 isJoiningSecondaryChannel = true");
        synchronized (this) {
            dstTargetRemoteUid = targetUid;
            Logger.info("" + targetUid);
        }

        try {
            // isSecondaryReady follows the current mode, so in mode 6 this checks the secondary
            // RTC channel before leaving it.
            if (isSecondaryReady()) {
                Logger.info(NPStringFog.decode(""));
                Logger.info("🔍 离开前 dstTargetRemoteUid = " + dstTargetRemoteUid);

                manager.leaveSecondaryChannel();

                // 离开副频道后立即恢复 dstTargetRemoteUid
                synchronized (this) {
                    dstTargetRemoteUid = targetUid;
                    Logger.info("🔒🔒🔒 [第2次] 离开副频道后立即恢复 dstTargetRemoteUid = " + targetUid);
                }
            }

            // 加入前再次确认 dstTargetRemoteUid
            synchronized (this) {
                // dstTargetRemoteUid is rewritten after the leave and again after the join, each
                // time under synchronized(this). Whatever happened to it in between, the requested
                // remote UID is what the view setup and getDstTargetRemoteUid see.
                dstTargetRemoteUid = targetUid;
                Logger.info("🔒🔒🔒 [第3次] 加入副频道前再次确认 dstTargetRemoteUid = " + targetUid);
            }

            // 以观众身份加入副频道
            int result = manager.joinSecondaryChannel(channelId, token, uid, ChannelSession.ClientRole.AUDIENCE);
            // This always joins as AUDIENCE, whatever role the main channel uses.
            if (result == 0) {

                Logger.info(NPStringFog.decode(""));

                // 恢复 dstTargetRemoteUid
                synchronized (this) {
                    dstTargetRemoteUid = targetUid;
                    Logger.info("🔒🔒🔒 [第4次] 加入成功后最终确认 dstTargetRemoteUid = " + targetUid);
                }

                // 通过EventCenter通知加入成功，传递加入时的最新playMode值
                if (eventManager != null) {
                    Map<String, Object> eventData = new HashMap<>();
                    eventData.put("channelId", channelId);
                    eventData.put("targetUid", targetUid);
                    eventData.put("uid", uid);
                    eventData.put("playMode", playMode); // 传递加入时的最新playMode值
                    eventData.put("timestamp", System.currentTimeMillis());
                    Logger.info("PKV2-EVENT: [PlayerManager] 🔥 发送副频道参数准备完成事件 - targetUid=" + targetUid + "");
                    // The event carries playMode as it stood at join time, which may have been
                    // rewritten to 6 or to the pending mode above.
                    eventManager.post("secondaryChannelReady", eventData);
                }

                // 设置远端视频（如果TextureView已就绪）
                PlayerVideoView videoView = currentVideoView;
                // The remote video is bound now only if the secondary TextureView is available.
                // Otherwise nothing is stored here, and binding is left to later calls such as
                // setupSecondaryView.
                if (videoView != null && videoView.getSubTextureView() != null) {
                    if (currentVideoView.getSubTextureView().isAvailable()) {
                        Logger.info(NPStringFog.decode("") + dstTargetRemoteUid);
                        manager.setupRemoteVideo(currentVideoView.getSubTextureView(), false, dstTargetRemoteUid);
                    } else {
                        Logger.info(NPStringFog.decode(""));
                    }
                }

                return 0;
            } else if (result == -17) {
                // -17 视为已加入，按成功处理
                Logger.warn(NPStringFog.decode(""));

                // 恢复 dstTargetRemoteUid
                synchronized (this) {
                    dstTargetRemoteUid = targetUid;
                    Logger.info("" + targetUid);
                }

                // 返回-17时也发送事件
                if (eventManager != null) {
                    Map<String, Object> eventData = new HashMap<>();
                    eventData.put("channelId", channelId);
                    eventData.put("targetUid", targetUid);
                    eventData.put("uid", uid);
                    eventData.put("playMode", playMode);
                    eventData.put("alreadyJoined", true); // 标记为已加入
                    eventData.put("timestamp", System.currentTimeMillis());
                    Logger.info("PKV2-EVENT: [PlayerManager] 🔥 发送副频道参数准备完成事件（-17已连接） - targetUid=" + targetUid + "");
                    eventManager.post("secondaryChannelReady", eventData);
                }

                // 释放加入中标志
                isJoiningSecondary = false;

                Logger.info("");
                return 0;
            } else {
                Logger.error(NPStringFog.decode("") + result);

                // 释放加入中标志
                isJoiningSecondary = false;
                Logger.info("");

                // On failure, the engine's code is returned after the guard has been cleared.
                return result;
            }
        } catch (Exception e) {
            Logger.exception(NPStringFog.decode(""), e);
            synchronized (this) {
                dstTargetRemoteUid = targetUid;
                Logger.info("" + targetUid);
            }
            // 重置加入中标志，防止异常导致标志位卡死
            isJoiningSecondary = false;
            Logger.info("🔓 异常，重置 isJoiningSecondaryChannel = false");
            return 1;
        }
    }

    /**
     * 获取播放器视图
     */
    public PlayerVideoView getPlayer() {
        return currentVideoView;
    }

    /**
     * 私聊模式下仍挂着的主视频渲染器（RTMP 播放器），私聊结束时解绑并释放
     */
    public RtmpPlayer getVideoRenderer() {
        // Returns the primary RTMP player only in mode 7; in every other mode, or without an
        // RtmpPlayer, it returns null.
        return playMode == 7 && mainPlayer instanceof RtmpPlayer ? (RtmpPlayer) mainPlayer : null;
    }


    /**
     * 暂停所有正在播放的RTMP播放器（保留最后一帧）
     *
     * @return 暂停的播放器数量
     */
    public int pauseActivePlayers() {
        // Returns how many players were paused, from 0 to 2. Only players reporting isPlaying are
        // paused, and pause(true) keeps their last frame. recoverAfterNetwork resumes them through
        // resumeIfPaused.
        Logger.warn("");
        int pausedCount = 0;

        try {
            // 暂停第一个播放器（保留最后一帧，网络恢复时 resumeIfPaused 恢复）
            if (mainPlayer instanceof RtmpPlayer player && player.isPlaying()) {
                // The pattern-matching instanceof binds the cast variable in the same test and is
                // false for null.
                player.pause(true);
                pausedCount++;
                Logger.info(NPStringFog.decode(""));
            }

            // 暂停第二个播放器
            if (player2 instanceof RtmpPlayer player && player.isPlaying()) {
                player.pause(true);
                pausedCount++;
                Logger.info(NPStringFog.decode(""));
            }

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }

        return pausedCount;
    }

    public Object mediaPlayer;

    public Double cachedPkHeight = null;

    public final Map players = new ConcurrentHashMap<>();

    public final Map remotePlayer = new ConcurrentHashMap<>();

    /**
     * 更新视频布局
     *
     * @return 0 表示已处理或已跳过，1 表示失败
     */
    public int updateVideoLayout(boolean usePKLayout, boolean forceUpdate) {
        // Returns 0 when the layout was applied or deliberately skipped, and 1 only when the
        // layout container is missing or an exception occurs. Without forceUpdate, the guards
        // below keep the layout consistent with the play mode.
        try {
            Logger.info(NPStringFog.decode("") + usePKLayout + ", forceUpdate: " + forceUpdate);
            Logger.info("PKV2-LAYOUT-DEBUG: [PlayerManager.updateVideoLayout] usePKLayout="+usePKLayout+", forceUpdate="+forceUpdate+", currentPlayMode="+playMode+""+isPkMode(playMode)+", isRoomSwitch="+roomSwitching);


            int currentMode = getPlayState();
            boolean isPKMode = isPkMode(currentMode);

            // Forced updates skip every mode check below; forceVideoLayout uses this path.
            if (forceUpdate) {
                Logger.info("");
                Logger.info(NPStringFog.decode("") + currentMode + NPStringFog.decode("") + isPKMode + "");
                Logger.info(NPStringFog.decode("") + (usePKLayout ? NPStringFog.decode("") : ""));
                Logger.info(NPStringFog.decode(""));
            } else {
                // During a room switch, a PK mode still refuses a fullscreen layout, but a PK
                // layout in a non-PK mode is let through.
                if (roomSwitching) {
                    long switchingDuration = System.currentTimeMillis() - roomSwitchTime;
                    Logger.warn("" + usePKLayout + ", currentMode: " + currentMode + NPStringFog.decode("") + switchingDuration + "");
                    if (isPKMode && !usePKLayout) {
                        Logger.warn(NPStringFog.decode("") + currentMode);
                        return 0;
                    }
                } else if (isPKMode && !usePKLayout) {
                    // Example: mode 4 asked for fullscreen without force returns 0 and changes
                    // nothing.
                    Logger.warn(NPStringFog.decode("") + currentMode + NPStringFog.decode(""));
                    return 0;
                } else if (!isPKMode && usePKLayout && currentMode != 0) {
                    // Example: mode 2 asked for the PK layout returns 0 without a change, while
                    // mode 0 is allowed through.
                    Logger.warn(NPStringFog.decode("") + currentMode + NPStringFog.decode(""));
                    Logger.warn("PKV2-W: [PlayerManager] 💡 提示：请确保在调用updateVideoLayout前，PlayMode已正确升级到PK模式");
                    Logger.warn("PKV2-W: [PlayerManager] 💡 可能原因：PK中断后重新发起PK时，PlayMode未正确升级");
                    return 0;
                }
            }

            if (currentVideoView == null) {
                Logger.warn(NPStringFog.decode(""));
                return 0;
            }

            PlayerLayoutContainer layoutContainer = currentVideoView.getLayoutContainer();
            if (layoutContainer == null) {
                Logger.warn(NPStringFog.decode(""));
                return 1;
            }

            // The cached geometry is used only when top and height are both cached; the width may
            // still be null and is passed as it is.
            if (usePKLayout) {
                if (cachedPkTop != null && cachedPkHeight != null) {
                    Double pkTop = cachedPkTop;
                    Double pkHeight = cachedPkHeight;
                    Double pkWidth = cachedPkWidth;

                    Logger.info(NPStringFog.decode("") + pkTop + ", height: " + pkHeight + ", width: " + pkWidth);

                    layoutContainer.updateLayoutForPk(pkTop, pkHeight, pkWidth);
                } else {
                    // Example defaults: a 24 dp status bar gives a top of 167 dp, the height is
                    // 580 dp, and a 411.43 dp wide screen gives a width of 205.71 dp.
                    double pkTop = getPkTopOffset();
                    double pkHeight = getDefaultPkHeight();
                    double pkWidth = getPkWidth();

                    Logger.warn(NPStringFog.decode("") + pkTop + ", height: " + pkHeight + ", width: " + pkWidth);

                    layoutContainer.updateLayoutForPk(pkTop, pkHeight, pkWidth);
                }

                // A forced PK layout passes the current mode to the slots, or RTC_RTC when the
                // current mode has no PK value.
                if (forceUpdate && videoViewManager != null) {
                    PlayMode currentPlayMode = PlayMode.fromValue(currentMode);
                    if (currentPlayMode == null || !currentPlayMode.isPk()) {
                        currentPlayMode = PlayMode.RTC_RTC;
                    }
                    Logger.info(NPStringFog.decode("") + currentPlayMode);
                    videoViewManager.forceLayoutControl(currentPlayMode, currentPlayMode, "pk_game_exit_force_layout", true);
                }
            } else {
                Logger.info(NPStringFog.decode(""));

                if (layoutContainer.getLeftVideoContainer() != null) {
                    View leftContainer = layoutContainer.getLeftVideoContainer();
                    Logger.info(NPStringFog.decode("") + leftContainer.getWidth() + "" + leftContainer.getHeight() + "" + leftContainer.getX() + "" + leftContainer.getY());
                }

                layoutContainer.restoreFullscreenLayout();

                if (forceUpdate && videoViewManager != null) {
                    PlayMode targetMode;
                    // A forced fullscreen layout targets SINGLE_RTC for modes 1, 3 and 6 and
                    // SINGLE_RTMP for every other mode. The source passed along is the current PK
                    // mode, or SINGLE_RTMP when not in PK.
                    if (currentMode == 1 || currentMode == 3 || currentMode == 6) {
                        targetMode = PlayMode.SINGLE_RTC;
                    } else if (currentMode == 2 || currentMode == 5 || currentMode == 4) {
                        targetMode = PlayMode.SINGLE_RTMP;
                    } else {
                        targetMode = PlayMode.SINGLE_RTMP;
                    }

                    Logger.info("PKV2-FIX: [PlayerManager] 🔥 强制更新VideoViewSlot布局 - 当前模式: " + currentMode + NPStringFog.decode("") + targetMode);
                    videoViewManager.forceLayoutControl(isPKMode ? PlayMode.fromValue(currentMode) : PlayMode.SINGLE_RTMP, targetMode, "pk_end_force_single_layout", true);

                    Logger.info(NPStringFog.decode(""));
                }
            }

            return 0;
        } catch (Exception e) {
            Logger.logException(NPStringFog.decode(""), e);
            return 1;
        }
    }

    /**
     * PK布局默认高度(逻辑像素dp)
     */
    public final double getDefaultPkHeight() {
        // Fixed PK layout height in dp, used when no height is cached.
        return 580.0;
    }

    public final void logContextInit(Context context) {
        Logger.info(NPStringFog.decode(""));
    }

    /**
     * PK布局顶部偏移量(逻辑像素dp)：状态栏高度 + 143，异常时返回187.0
     */
    public final double getPkTopOffset() {
        // Example: a status bar of 24 dp gives 167 dp. getStatusBarHeight already falls back to
        // 24.0 on its own errors, so the 187.0 branch covers only exceptions thrown outside it.
        double statusBarHeight;
        try {
            statusBarHeight = getStatusBarHeight();
        } catch (Exception e) {
            return 187.0;
        }
        return statusBarHeight + 143.0;
    }

    public void logPlayerList(List roomIds) {
        if (roomIds != null && !roomIds.isEmpty()) {
            Logger.info(NPStringFog.decode("") + roomIds);
            Logger.info(NPStringFog.decode(""));
        }
    }

    /**
     * PK布局视图宽度(逻辑像素dp)：屏幕半宽，异常时返回207.0
     */
    public final double getPkWidth() {
        // getHalfScreenWidth already returns 207.0 on its own errors, so this catch only adds the
        // same fallback once more.
        try {
            return getHalfScreenWidth();
        } catch (Exception e) {
            return 207.0;
        }
    }

    /**
     * 重新绑定主频道RTMP播放器的CloudVideoView
     *
     * @param cloudVideoView 要绑定的CloudVideoView对象
     */
    public void rebindPrimaryRtmpPlayerView(com.tencent.rtmp.ui.TXCloudVideoView cloudVideoView) {
        // Makes the given view visible if needed and attaches it to the primary RTMP player. A
        // null view, or a missing or non-RTMP player, ends the call with only a warning.
        try {
            Logger.info("PKV2-I: [Native] 🔥 === rebindPrimaryRtmpPlayerView 开始 ===");
            Logger.info("PKV2-I: [Native] 🔥 CloudVideoView: " + (cloudVideoView != null ? "" : "null"));
            Logger.info("PKV2-I: [Native] 🔥 rtmpPlayer1: " + (mainPlayer != null ? "" : "null"));
            Logger.info("PKV2-I: [Native] 🔥 当前播放模式: " + playMode);

            if (cloudVideoView == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            if (mainPlayer == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            // 类型检查
            if (!(mainPlayer instanceof RtmpPlayer)) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            RtmpPlayer rtmpPlayer = (RtmpPlayer) mainPlayer;
            Logger.info("" + rtmpPlayer.getPlayerState());

            // 检查CloudVideoView的可见性
            if (cloudVideoView.getVisibility() != android.view.View.VISIBLE) {
                Logger.warn(NPStringFog.decode(""));
                cloudVideoView.setVisibility(android.view.View.VISIBLE);
            }

            // 重新绑定到RTMP Player1的CloudVideoView
            Logger.info("PKV2-I: [Native] 🔥 调用setVideoOutput重新绑定主频道视图");
            rtmpPlayer.setVideoOutput(cloudVideoView);

            Logger.info(NPStringFog.decode(""));
        } catch (Exception e) {
            Logger.logException(NPStringFog.decode(""), e);
        }
    }

    /**
     * Synchronized on this instance, like the setter and the blocks in joinSecondaryChannel.
     */
    public synchronized int getDstTargetRemoteUid() {
        Logger.debug("🔍 getDstTargetRemoteUid() 返回: " + dstTargetRemoteUid);
        return dstTargetRemoteUid;
    }

    /**
     * 重新绑定副频道RTMP播放器的CloudVideoView
     *
     * @param cloudVideoView 要绑定的CloudVideoView对象
     */
    public void rebindSecondaryRtmpPlayerView(com.tencent.rtmp.ui.TXCloudVideoView cloudVideoView) {
        // Same steps as rebindPrimaryRtmpPlayerView, applied to player2 and the given secondary
        // view.
        try {
            Logger.info("PKV2-I: [Native] 🔥 === rebindSecondaryRtmpPlayerView 开始 ===");
            Logger.info("PKV2-I: [Native] 🔥 CloudVideoView: " + (cloudVideoView != null ? "" : "null"));
            Logger.info("PKV2-I: [Native] 🔥 rtmpPlayer2: " + (player2 != null ? "" : "null"));
            Logger.info("PKV2-I: [Native] 🔥 当前播放模式: " + playMode);

            if (cloudVideoView == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            if (player2 == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            // 类型检查
            if (!(player2 instanceof RtmpPlayer)) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            RtmpPlayer rtmpPlayer = (RtmpPlayer) player2;
            Logger.info("" + rtmpPlayer.getPlayerState());

            // 检查CloudVideoView的可见性
            if (cloudVideoView.getVisibility() != android.view.View.VISIBLE) {
                Logger.warn(NPStringFog.decode(""));
                cloudVideoView.setVisibility(android.view.View.VISIBLE);
            }

            // 重新绑定到RTMP Player2的CloudVideoView
            Logger.info("PKV2-I: [Native] 🔥 调用setVideoOutput重新绑定视图");
            rtmpPlayer.setVideoOutput(cloudVideoView);

            Logger.info(NPStringFog.decode(""));
        } catch (Exception e) {
            Logger.logException(NPStringFog.decode(""), e);
        }
    }

    public EffectManager getEffectManager() {
        return effectManager;
    }

    /**
     * 应用容器布局，效果管理器未就绪时200ms后重试
     */
    public final void applyContainerLayout() {
        // Attaches the effect manager to the bound view's container. A missing view ends the call,
        // while an effect manager that is not yet initialized reschedules the whole method every
        // 200 ms, with no limit on attempts.
        try {
            PlayerVideoView videoView = getPlayer();
            if (videoView == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            EffectManager effectManager = getEffectManager();
            // Each retry goes through runApplyContainerLayout and so re-reads the view, which may
            // have been unbound in the meantime.
            if (effectManager == null || !effectManager.isFrescoInitialized()) {
                Logger.warn(NPStringFog.decode(""));
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        runApplyContainerLayout(PlayerManager.this);
                    }
                };
                handler.postDelayed(runnable, 200);
                return;
            }

            Logger.info(NPStringFog.decode(""));

            View viewLayer = videoView.getView();

            if (viewLayer instanceof ViewGroup) {
                ViewGroup containerLayout = (ViewGroup) viewLayer;
                effectManager.attachToLayoutContainer(containerLayout);
                Logger.info(NPStringFog.decode(""));
            } else {
                Logger.warn(NPStringFog.decode(""));
            }

        } catch (Exception e) {
            Logger.logException(NPStringFog.decode(""), e);
        }
    }

    /**
     * 重新应用RTC频道的远端音频静音状态
     */
    public int refreshRemoteMute() {
        // Unlike most int-returning methods here, 1 means the refresh was delegated to
        // ChannelManager, and 0 means there was no ChannelManager or an exception occurred.
        Logger.info("");
        try {
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.refreshRemoteMute();
                return 1;
            }
        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }
        return 0;
    }

    /**
     * Reads the play mode held by VideoViewManager, which can differ from this class's playMode; 0
     * when either is missing.
     */
    public int getPlayModeValue() {
        VideoViewManager manager = videoViewManager;
        if (manager != null) {
            PlayMode mode = manager.playMode;
            if (mode != null) {
                return mode.getValue();
            }
        }
        return 0;
    }

    /**
     * Renews the token for "main" or "secondary" and passes through ChannelManager's result. It
     * returns 3 when the manager is not ready or has no ChannelManager, and 2 for any other role.
     */
    public int renewTokenByRole(String role, String token) {
        if (!isReady()) {
            return 3;
        }
        ChannelManager channelManager = getChannelManager();
        if (channelManager == null) {
            Logger.error("ChannelManager not available");
            return 3;
        }
        if ("main".equals(role)) {
            return channelManager.renewMainChannelToken(token);
        }
        if ("secondary".equals(role)) {
            return channelManager.renewSecondaryChannelToken(token);
        }
        return 2;
    }

    public PlaybackStatus getRemotePlayer(String role) {
        return (PlaybackStatus) remotePlayer.get(role);
    }

    /**
     * Resets first-frame tracking on both RTMP players, so the next frame each one renders is
     * reported as a first frame again.
     */
    public final void resetAllRtmpFirstFrameState() {
        Logger.info("🔄 [PlayerManager] resetAllRtmpFirstFrameState - 重置所有RTMP播放器首帧状态");
        Object primary = this.mainPlayer;
        if (primary != null && primary instanceof RtmpPlayer) {
            ((RtmpPlayer) primary).resetFirstFrameState();
        }
        Object secondary = this.player2;
        if (secondary != null && secondary instanceof RtmpPlayer) {
            ((RtmpPlayer) secondary).resetFirstFrameState();
        }
        Logger.info("🔄 [PlayerManager] resetAllRtmpFirstFrameState - 完成");
    }

    /**
     * 获取状态栏高度(逻辑像素)
     *
     * <p>dp = px ÷ density</p>
     *
     * @return 状态栏逻辑高度(dp单位),获取失败时返回默认值24.0
     */
    public final double getStatusBarHeight() {
        // Falls back to 24.0 dp without a context, when the resource is missing, or on exceptions.
        if (context == null) {
            return 24.0; // 默认值
        }
        try {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                int statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
                float density = context.getResources().getDisplayMetrics().density;
                // Example: 63 px at density 2.625 gives 24.0 dp.
                double logicalHeight = statusBarHeight / density;
                Logger.debug(NPStringFog.decode("")+statusBarHeight+", logical: " + logicalHeight);
                return logicalHeight;
            }
            Logger.warn(NPStringFog.decode(""));
            return 24.0;
        } catch (Exception e) {
            Logger.logException(NPStringFog.decode(""), e);
            return 24.0;
        }
    }
    public Double cachedOffset = null;

    /**
     * 将当前视图的副频道视图重新绑定到副播放器
     *
     * @param restoreVisible 是否恢复副频道视图可见状态
     */
    public final void restoreSubVideoView(boolean restoreVisible) {
        // Attaches player2 to the bound view's secondary TXCloudVideoView. It does nothing without
        // a view or player2 and only logs without a secondary view.
        try {
            PlayerVideoView videoView = this.currentVideoView;
            if (videoView == null || player2 == null) {
                Logger.debug(NPStringFog.decode(""));
                return;
            }
            TXCloudVideoView view = videoView.getSubVideoView();
            if (view == null) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }
            ((RtmpPlayer) player2).setVideoView(view);
            Logger.info(NPStringFog.decode(""));
            // restoreVisible only adds a log line; no visibility is changed here.
            if (restoreVisible) {
                Logger.info("PKV2-I: [Native] 📺 恢复副频道视图可见状态");
                return;
            }
        } catch (Exception e) {
            Logger.exception(NPStringFog.decode(""), e);
        }
    }

    /**
     * The readiness test depends on the mode: modes 3 and 6 ask ChannelManager about the secondary
     * RTC channel, modes 4 and 5 treat any non-null player2 as ready, and every other mode gives
     * false.
     */
    public boolean isSecondaryReady() {

        switch (playMode) {
            case 3: // RTC + RTC
            case 6: // RTMP + RTC
                return channelManager != null && channelManager.isSecondaryChannelReady();
            case 4: // RTC + RTMP
            case 5: // RTMP + RTMP
                return player2 != null;
        }
        return false;
    }

    /**
     * Unpauses both RTMP players and unmutes remote RTC audio, undoing pauseActivePlayers and
     * muteAllPlayers. It returns 1 only on exception.
     */
    public int resumeAll() {
        Logger.info(NPStringFog.decode("") + playMode);
        try {
            if (mainPlayer instanceof RtmpPlayer) {
                Logger.info(NPStringFog.decode(""));
                ((RtmpPlayer) mainPlayer).pause(false);
            }
            if (player2 instanceof RtmpPlayer) {
                Logger.info(NPStringFog.decode(""));
                ((RtmpPlayer) player2).pause(false);
            }

            if (channelManager != null) {
                Logger.info(NPStringFog.decode(""));
                channelManager.muteAllRemoteAudio(false);
            }


            Logger.info(NPStringFog.decode("") + "");
            return 0;
        } catch (Exception e) {
            Logger.exception(NPStringFog.decode("") + e.getMessage(), e);
            return 1;
        }
    }

    /**
     * Initialize the player manager with context and configuration
     */
    public int init(Context context, Map<String, Object> data) {

        // tryInitialize from the base class decides whether this call may run; when it refuses, 4
        // is returned before anything is touched.
        if (!tryInitialize())
            return 4;

        this.context = context;

        // 立即创建VideoViewManager
        if (videoViewManager == null) {
            // The VideoViewManager is created before the appId check, so it exists even when init
            // later returns 2 or fails.
            videoViewManager = VideoViewManager.getOrCreate(context);
            Logger.info(NPStringFog.decode(""));
        }

        try {
            // 1. initParams
            String appId = (String) data.get("appId");
            if (appId == null || appId.isEmpty()) {
                Logger.error("Missing RTC appId");
                return 2;
            }

            // 2. initEngine (ChannelManager only)
            channelManager = ChannelManager.getInstance();
            // A non-zero engine result is returned as it is, so callers can receive ChannelManager
            // codes besides 0, 1, 2 and 4.
            int result = channelManager.initEngine(context, appId);
            if (result != 0) {
                Logger.error("Failed to initialize ChannelManager: " + result);
                return result;
            }
            Logger.info(NPStringFog.decode(""));

            // 3. init EffectManager
            effectManager = EffectManager.getInstance();

            Logger.info(NPStringFog.decode("") + (effectManager != null));

            result = effectManager.init(context);
            Logger.info(NPStringFog.decode("") + result);

            // An EffectManager failure is only logged; init continues and returns 0.
            if (result != 0) {
                Logger.warn("VAP-DEBUG: Failed to initialize EffectManager: " + result);
                // Don't return error here
            } else {
                Logger.info(NPStringFog.decode(""));
            }

            // 4. Prepare event center for callbacks
            eventManager = EventCenter.getInstance();
            // The event center is stored in eventManager, the field read by notifyPlayModeChanged
            // and notifyPlayerStateChanged, not in eventCenter, which startPlay reads.
            FirstFrameManager.getInstance().initialize();

            logContextInit(context);
        } catch (Exception e) {
            Logger.exception("Exception initializing PlayerManager", e);
            return 1;
        }

        // Init leaves no mode active; playback needs an explicit setPlayMode.
        playMode = 0;

        Logger.info("PlayerManager initialized without default play mode, waiting for explicit mode setting");

        return 0;
    }

    /**
     * Creates the players each mode needs. Returns 2 for an unknown mode and 1 when an init method
     * throws. Repeating it is harmless, because initRtcPlayer and initRtmpPlayer skip players that
     * already exist.
     */
    public final int applyPlayMode(int mode) {

        try {
            switch (mode) {
                case 0:
                    // 空模式，不需要任何初始化
                    Logger.debug("Setting play mode to NONE, no player initialization needed");
                    break;
                case 1:
                    Logger.debug("Initializing single RTC mode");
                    initRtcPlayer();
                    break;
                case 2:
                    Logger.debug("Initializing single RTMP mode");
                    initRtmpPlayer(1); // Main RTMP player
                    break;
                // Mode 3 prepares only the RTC player; its secondary channel is joined separately
                // by joinChannels or joinSecondaryChannel.
                case 3:
                    Logger.debug("Initializing RTC + RTC mode");
                    initRtcPlayer(); // Main RTC player
                    break;
                case 4:
                    Logger.debug("Initializing RTC + RTMP mode");
                    initRtcPlayer();
                    initRtmpPlayer(1);
                    break;
                case 5:
                    Logger.debug("Initializing RTMP + RTMP mode");
                    initRtmpPlayer(1);
                    initRtmpPlayer(2);
                    break;
                case 6:
                    Logger.debug("Initializing RTMP + RTC mode");
                    initRtmpPlayer(1);
                    initRtcPlayer();
                    break;
                case 7:
                    Logger.debug("Initializing Private Chat mode");
                    initPrivateChat();
                    break;
                case 8:
                    Logger.debug(NPStringFog.decode(""));
                    break;
                default:
                    Logger.error("Invalid play mode: " + mode);
                    return 2;
            }

        } catch (Exception e) {
            Logger.exception("Exception initializing players for mode: " + mode, e);
            return 1;
        }

        return 0;
    }


    /**
     * Execute remote video setup with retry logic
     * 
     * @param remoteUid Remote user ID
     * @param retryCount Current retry count
     */
    public final void scheduleRetry(int remoteUid, int retryCount) {
        // Gives up once retryCount reaches 5. Starting from 0, attempts run roughly 300, 600, 900,
        // 1200 and 1500 ms after the first call, five in all, and each failure or exception
        // schedules the next.
        if (retryCount >= 5) {
            Logger.error("");
            return;
        }

        final int currentRetry = retryCount;
        // Each attempt re-checks that a view with an available surface is bound and that the main
        // channel is ready, so a view swapped meanwhile is picked up.
        Runnable retryTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Re-check conditions
                    if (currentVideoView != null &&
                            currentVideoView.getMainTextureView() != null &&
                            currentVideoView.getMainTextureView().isAvailable()) {

                        ChannelManager cm = channelManager;
                        if (cm != null && cm.isMainChannelReady()) {
                            // Retry setup
                            Logger.info(
                                "" + (currentRetry + 1) + "" + NPStringFog.decode("") +
                                    remoteUid);
                            cm.setupRemoteVideo(currentVideoView.getMainTextureView(), true, remoteUid);
                            Logger.info("✅ 主频道远程视频重试设置成功");
                            pendingRunnables.remove(this);
                            return;
                        }
                    }

                    // 再次重试或放弃
                    Logger.warn(
                        "" + (currentRetry + 1) + "" + NPStringFog.decode(""));
                    scheduleRetry(remoteUid, currentRetry + 1);
                } catch (Exception e) {
                    Logger.exception(
                        "" + (currentRetry + 1) + "" + NPStringFog.decode(""), e);
                    scheduleRetry(remoteUid, currentRetry + 1);
                } finally {
                    pendingRunnables.remove(this);
                }
            }
        };

        // The task is added to pendingRunnables before posting, so clearPendingRunnables, which
        // runs at the start of every room switch, can cancel the chain.
        pendingRunnables.add(retryTask);
        mainHandler.postDelayed(retryTask, 300L);
    }

    /**
     * Initialize and configure PrivateChatController for private chat mode
     */
    public final void initPrivateChat() {
        // Prepares mode 7: the RTC player is registered, then PrivateChatController receives the
        // ChannelManager and the event center.
        Logger.debug("Initializing private chat mode");

        initRtcPlayer();

        // 获取 PrivateChatController 单例实例并设置依赖项
        PrivateChatController privateChatController = PrivateChatController.getInstance();
        if (privateChatController != null) {
            // 设置 ChannelManager 实例和事件回调
            privateChatController.bindEngine(getChannelManager(), eventManager);
            Logger.debug("PrivateChatManager dependencies set");
            return;
        }
        Logger.error("Failed to get PrivateChatManager instance");
    }

    public synchronized void setDstTargetRemoteUid(int uid) {

        Logger.info(NPStringFog.decode("") + dstTargetRemoteUid + "" + uid);
        dstTargetRemoteUid = uid;
    }

    /**
     * 网络恢复后尝试恢复播放器，并校正布局状态
     * 
     * @return 恢复的播放器数量
     */
    public int recoverAfterNetwork() {
        // Resumes paused RTMP players after a network recovery, then corrects a layout that
        // disagrees with the play mode. Returns the number of players resumed, adjusted as
        // described below.
        Logger.info("🌐 [网络恢复] ========== 开始 ==========");

        int recoveredCount = 0;

        try {
            // 1. 恢复主播放器 (rtmp_player_1)
            Logger.info("");
            if (mainPlayer != null && mainPlayer instanceof RtmpPlayer) {
                RtmpPlayer mainRtmpPlayer = (RtmpPlayer) mainPlayer;
                // resumeIfPaused returning true counts as a recovery; players that were not paused
                // add nothing.
                if (mainRtmpPlayer.resumeIfPaused()) {
                    recoveredCount++;
                    Logger.info("🌐 [网络恢复]   ✅ 主播放器(rtmp_player_1)已恢复");
                }
            }

            // 2. 恢复副播放器 (rtmp_player_2)
            if (player2 != null && player2 instanceof RtmpPlayer) {
                RtmpPlayer rtmp2 = (RtmpPlayer) player2;
                if (rtmp2.resumeIfPaused()) {
                    recoveredCount++;
                    Logger.info("");
                }
            }

            // 3. 检查并修复布局状态
            Logger.info("");
            int currentMode = getPlayState();
            boolean isPkMode = isPkMode(currentMode);

            Logger
                    .info("🌐 [网络恢复]   - 当前PlayMode: " + currentMode +
                            "" + (isPkMode ? NPStringFog.decode("") : "") + "");
            Logger.info(
                            "" + recoveredCount);

            // 检查VideoViewManager状态
            VideoViewManager videoViewManager = VideoViewManager.getOrCreate(context);
            if (videoViewManager == null) {
                Logger.warn("🌐 [网络恢复] ⚠️ VideoViewManager为null，跳过布局检查");
                Logger.info("");
                return recoveredCount;
            }

            // Layout checks need a main slot; without one the count is returned after resuming
            // only.
            VideoViewSlot mainSlot = videoViewManager.getMainSlot();
            VideoViewSlot subSlot = videoViewManager.normalizeSubSlot();

            if (mainSlot == null) {
                Logger.warn("🌐 [网络恢复] ⚠️ mainSlot为null，跳过布局检查");
                Logger.info("🌐 [网络恢复] ========== 结束（无主槽位） ==========");
                return recoveredCount;
            }

            VideoViewSlot.LayoutMode mainLayout = mainSlot.getLayoutMode();
            VideoViewSlot.LayoutMode subLayout = subSlot != null ? subSlot.getLayoutMode() : null;

            Logger.info("" + mainLayout);
            if (subSlot != null) {
                Logger.info("" + subLayout);
            }

            // ✅ 检查布局状态是否与playMode一致
            boolean needLayoutFix = false;
            String fixReason = "";

            if (!isPkMode) {
                // 非PK模式（单播放模式）：mainSlot应该是FULL_SCREEN
                if (mainLayout == VideoViewSlot.LayoutMode.LEFT_HALF) {
                    // In a single mode, a main slot still in LEFT_HALF means PK leftovers: any
                    // player2 is stopped and dropped, and the sub slot is hidden and set to
                    // FULL_SCREEN.
                    needLayoutFix = true;
                    fixReason = "单播模式但mainSlot是LEFT_HALF，应为FULL_SCREEN";
                    Logger.warn("🌐 [网络恢复] ⚠️⚠️⚠️ 检测到严重的布局不一致！");
                    Logger
                            .warn("" + currentMode
                                    + NPStringFog.decode(""));
                    Logger.warn("" + mainLayout
                            + NPStringFog.decode(""));
                    Logger.warn("");

                    // 同时检查是否有不应该存在的副频道
                    if (player2 != null) {
                        Logger.warn("🌐 [网络恢复] 🧹 单播模式不应有副频道，强制停止");
                        try {
                            if (player2 instanceof RtmpPlayer) {
                                RtmpPlayer rtmp2 = (RtmpPlayer) player2;
                                rtmp2.stop();
                                Logger.info("🌐 [网络恢复]   ✅ 副频道已停止");
                            }
                            player2 = null;
                            // Dropping player2 lowers the count, so the result can reach -1.
                            // Example: with nothing resumed and a leftover player2, the method
                            // returns -1. The cache entry stays, and initRtmpPlayer(2) later
                            // replaces it because the field is null.
                            recoveredCount--;
                        } catch (Exception e) {
                            Logger.error(
                                    "" + e.getMessage());
                        }
                    }

                    // 也检查是否有副VideoView应该是隐藏的
                    if (subSlot != null) {
                        Logger.info(
                                "");
                        subSlot.setVisible(false);
                        subSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
                    }
                }
            } else {
                // PK模式：mainSlot应该是LEFT_HALF
                if (mainLayout == VideoViewSlot.LayoutMode.FULL_SCREEN) {
                    // In a PK mode, a main slot in FULL_SCREEN triggers the PK layout; other
                    // layouts are left as they are.
                    needLayoutFix = true;
                    fixReason = NPStringFog.decode("");
                    Logger.warn("🌐 [网络恢复] ⚠️ 检测到布局不一致：" + fixReason);
                }
            }

            if (needLayoutFix) {
                Logger.info("🌐 [网络恢复] 🔧🔧🔧 开始修复布局不一致");
                Logger.info("" + fixReason);

                if (!isPkMode) {
                    // 单播放模式：设置为全屏
                    Logger.info(
                            "");
                    mainSlot.setLayoutMode(VideoViewSlot.LayoutMode.FULL_SCREEN);
                    mainSlot.setVisible(true);

                    Logger.info(
                            "");

                    // ✅ 恢复全屏布局
                    if (currentVideoView != null) {
                        PlayerLayoutContainer container = currentVideoView.getLayoutContainer();
                        if (container != null) {
                            container.restoreFullscreenLayout();
                            Logger.info(
                                    "");
                        } else {
                            Logger.warn("🌐 [网络恢复]   ⚠️ PlayerLayoutContainer为null");
                        }
                    } else {
                        Logger.warn("🌐 [网络恢复]   ⚠️ currentVideoView为null，无法更新容器");
                    }

                    Logger.info(
                            "");
                } else {
                    // PK模式：设置为左半屏+右半屏
                    Logger.info(
                            "");
                    // The container is updated only when top and height are cached; otherwise only
                    // the slots change.
                    mainSlot.setLayoutMode(VideoViewSlot.LayoutMode.LEFT_HALF);

                    if (subSlot != null) {
                        subSlot.setLayoutMode(VideoViewSlot.LayoutMode.RIGHT_HALF);
                        subSlot.setVisible(true);
                    }

                    if (currentVideoView != null) {
                        PlayerLayoutContainer container = currentVideoView.getLayoutContainer();
                        if (container != null && cachedPkTop != null && cachedPkHeight != null) {
                            container.updateLayoutForPk(cachedPkTop, cachedPkHeight, cachedPkWidth);

                            Logger.info(
                                    "");
                        }
                    }

                    Logger.info(
                            "");
                }
            } else {
                Logger.info("🌐 [网络恢复] ✅ 布局状态一致，无需调整");
                Logger
                        .info(
                                "" + currentMode + "" + isPkMode + "");
                Logger.info("" + mainLayout +
                        NPStringFog.decode(""));
                Logger.info("");
                // When the layout already matches, the method returns here with the count from the
                // resume step.
                return recoveredCount;
            }

            Logger.info("");

            Logger.info(
                            "" + recoveredCount);
            Logger
                    .info("🌐 [网络恢复]   - 布局已同步: " + "是（已修复）");

        } catch (Exception e) {
            Logger.exception("" + e.getMessage(), e);
        }

        return recoveredCount;
    }

  public final void initRtcPlayer() {
    // Creation depends only on the cache key, so once registered the entry is not replaced by a
    // later ChannelManager.
    if (!cache.containsKey("rtc_player")) {
      // The ChannelManager itself serves as the RTC player. It must be non-null here, because
      // ConcurrentHashMap rejects null values and the put would throw.
      rtcPlayer = channelManager; // 引用已有的 ChannelManager

      cache.put("rtc_player", channelManager);

      PlaybackStatus state = new PlaybackStatus("rtc_player", "");
      state.setState(PlaybackStatus.PlayerState.INITIALIZED);
      playerStates.put("rtc_player", state);

      Logger.debug("RTC player initialized");
    }
  }

  /**
   * Stores the PK geometry used by updateVideoLayout and recoverAfterNetwork. Passing null top or
   * height makes those paths use defaults or skip.
   */
  public void cachePkLayout(Double pkTop, Double pkHeight, Double pkWidth) {
    cachedPkTop = pkTop;
    cachedPkHeight = pkHeight;
    this.cachedPkWidth = pkWidth;
    Logger.info(NPStringFog.decode("") + pkTop + ", height: " + pkHeight + ", width: " + pkWidth);
  }

  public final void initRtmpPlayer(int playIndex) {
    // Index 1 maps to mainPlayer; every other index maps to player2.
    String cacheKey = "rtmp_player_" + playIndex;
    boolean needCreate = !cache.containsKey(cacheKey);

    // 对 RTMP 播放器进行额外检查
    if (!needCreate) {
      // A cache entry without a live field, as left when recoverAfterNetwork drops player2, is
      // discarded together with its state, so a new player is built.
      if (playIndex == 1 && mainPlayer == null) {
        Logger.warn(NPStringFog.decode(""));
        cache.remove(cacheKey);
        playerStates.remove(cacheKey);
        needCreate = true;
      } else if (playIndex == 2 && player2 == null) {
        Logger.warn(NPStringFog.decode(""));
        cache.remove(cacheKey);
        playerStates.remove(cacheKey);
        needCreate = true;
      }
    }

    if (needCreate) {

      RtmpPlayer rtmpPlayer = new RtmpPlayer(context, cacheKey);

      // The new player is stored in the field, the cache and playerStates together, so the other
      // methods agree on its existence.
      if (playIndex == 1) {
        mainPlayer = rtmpPlayer;
      } else {
        player2 = rtmpPlayer;
      }

      cache.put(cacheKey, rtmpPlayer);


      PlaybackStatus state = new PlaybackStatus(cacheKey, "");
      state.setState(PlaybackStatus.PlayerState.INITIALIZED);
      playerStates.put(cacheKey, state);

      Logger.debug("RTMP player " + playIndex + " initialized");
    } else {
      Logger.debug("RTMP player " + playIndex + " already exists, skipping initialization");
    }
  }

  /** 设置播放模式 */
  public int setPlayMode(int newMode) {

    // Main mode-change path. Returns 0 for changes that were applied, deferred or ignored, and
    // otherwise applyPlayMode's error code.
    Logger.info("Setting play mode: " + newMode);
    
    // PKV2-LAYOUT-DEBUG: 播放模式切换起点日志
    Logger.info("PKV2-LAYOUT-DEBUG: [PlayerManager.setPlayMode] " + playMode + "" + newMode + 
        ", isRoomSwitch=" + roomSwitching + 
        ", videoView=" + (currentVideoView != null ? "bound" : "null"));
    
    // PKV2-LAYOUT-DEBUG: 打印当前容器状态
    if (currentVideoView != null && currentVideoView.getLayoutContainer() != null) {
      com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer container = 
          currentVideoView.getLayoutContainer();
      Logger.info("PKV2-LAYOUT-DEBUG: [PlayerManager.setPlayMode] containerMode=" + 
          container.getCurrentMode());
      
      if (container.getLeftVideoContainer() != null) {
        android.view.View leftContainer = container.getLeftVideoContainer();
        Logger.info("PKV2-LAYOUT-DEBUG: [PlayerManager.setPlayMode] leftContainer: " + 
            "size=" + leftContainer.getWidth() + "" + leftContainer.getHeight() +
            ", pos=(" + leftContainer.getX() + "," + leftContainer.getY() + ")");
      }
    }

    // 如果当前正在进行房间切换，记录setPlayMode调用的时机
    boolean wasRoomSwitchInProgress = roomSwitching;
    if (wasRoomSwitchInProgress) {
      Logger.info(
          "PKV2-FIX: [PlayerManager] 🔄 检测到房间切换中的setPlayMode调用");
    }

    // previousMode is captured once; later steps compare against it even though playMode is
    // overwritten below.
    int previousMode = playMode;

    // Going from 7 to 8 resets the private chat controller before anything else.
    if (previousMode == 7 && newMode == 8) {
      Logger.warn(NPStringFog.decode(""));
      Logger.warn("PKV2-FIX: [PlayerManager]   oldMode=7, newMode=8");
      Logger.warn(NPStringFog.decode(""));

      PrivateChatController privateController = PrivateChatController.getInstance();
      if (privateController != null) {
        privateController.resetState();
        Logger.info(NPStringFog.decode(""));
      } else {
        Logger.error(NPStringFog.decode(""));
      }
    }

    // 模式切换时清理首帧状态
    if (isModeChanged(previousMode, newMode)) {
      // First-frame state is reset only when the main stream type changes, so the main picture
      // keeps its first-frame status in upgrades such as 1 to 3.
      resetAllRtmpFirstFrameState();
      Logger.info(
          "PKV2-FIX: [PlayerManager] 🔄 首帧清理: "
              + previousMode
              + ""
              + newMode
              + "");
    } else {
      Logger.warn(
          "PKV2-FIX: [PlayerManager] 🛡️ 跳过首帧清理: "
              + previousMode
              + ""
              + newMode
              + "（主频道继续播放）");
    }

    // The descriptor check runs on every mode change and can trigger reset() above 25000.
    checkFileDescriptorCount();

    // A request for mode 0 within 300 ms of the last non-zero set is dropped unless a room switch
    // is running. Example: setPlayMode(3) at 5000 ms and setPlayMode(0) at 5120 ms returns 0 and
    // mode 3 stays.
    if (newMode == 0 && playMode != 0) {
      long timeSinceLastModeSet = System.currentTimeMillis() - lastPlayModeSetTime;

      // 房间切换后跳过频率控制
      if (roomSwitching) {
        Logger.warn(NPStringFog.decode(""));
      } else if (timeSinceLastModeSet < 300L) {
        Logger.warn(
            NPStringFog.decode("")
                + timeSinceLastModeSet
                + NPStringFog.decode("")
                + playMode);

        Logger.warn(NPStringFog.decode(""));
        return 0;
      }
    }

    if (newMode != 0) {
      // Only non-zero modes refresh the timestamp, so repeated zero requests cannot extend the
      // window.
      lastPlayModeSetTime = System.currentTimeMillis();
    }

    // 保护期检查
    synchronized (lock) {
      // Same protection rules as handleState, checked under lock before any state changes.
      if (newMode == 0 && protectionActive) {
        Logger.info(
            NPStringFog.decode("")
                + protectionTag);
        resetSwitchProtection();
      } else if (protectionActive && !isPkMode(newMode)) {
        long now = System.currentTimeMillis();
        // A protection start in the future is reset rather than trusted.
        if (protectionStartMs > now) {
          Logger.error(
              NPStringFog.decode("")
                  + protectionStartMs
                  + NPStringFog.decode("")
                  + now
                  + NPStringFog.decode(""));
          resetSwitchProtection();
        } else {

          long elapsed = now - protectionStartMs;
          // Within 3000 ms a non-PK, non-zero request is dropped with 0. Example: protection began
          // at 20000 ms and mode 1 at 21500 ms is refused with 1500 ms remaining.
          if (elapsed < 3000L) {

            if (isPkMode(playMode) && (newMode == 1 || newMode == 2)) {
              Logger.warn(
                  NPStringFog.decode("")
                      + playMode
                      + " -> "
                      + newMode
                      + "），可能是旧事件导致 - 剩余保护时间: "
                      + (3000L - elapsed)
                      + NPStringFog.decode("")
                      + protectionTag);
            } else {
              Logger.warn(
                  NPStringFog.decode("")
                      + errorCode
                      + NPStringFog.decode("")
                      + newMode
                      + NPStringFog.decode("")
                      + (3000L - elapsed)
                      + NPStringFog.decode("")
                      + protectionTag);
            }
            return 0;
          } else {

            Logger.info(
                NPStringFog.decode("")
                    + protectionTag);
            resetSwitchProtection();
          }
        }
      }
    }

    // Setting the same mode again is ignored unless a room switch is running; in that case the
    // switch flag is cleared and the full path runs again.
    if (playMode == newMode) {
      Logger.debug("Play mode already set to: " + newMode);

      // 防抖机制：阻止重复的PlayMode设置调用（但房间切换后的调用除外）
      if (!roomSwitching) {
        // Returning here skips protection, layout and player setup, so repeated identical calls
        // have no effect.
        Logger.info(
            "🔥 阻止重复的PlayMode设置: "
                + newMode
                + "，避免不必要的清理操作");
        return 0;
      } else {
        // The time since the switch started is only logged; the flag is cleared just after.
        long switchingDuration = System.currentTimeMillis() - roomSwitchTime;
        Logger.info(
            "🔥 检测到房间切换后的相同PlayMode设置 - PlayMode: "
                + newMode
                + NPStringFog.decode("")
                + switchingDuration
                + "");
        // 房间切换结束，清除标志
        roomSwitching = false;

        Logger.info(
            "");
        Logger.info(
            "");
      }
    }

    // 检查是否需要异步清理
    boolean needsCleanup = needsCleanupForSwitch(previousMode, newMode);
    
    // 智能升级检测
    Logger.error(
        "🚨🚨🚨 SMART_UPGRADE_CHECK: oldMode=" + previousMode + ", newMode=" + newMode + 
        ", isSmartUpgrade=" + !needsCleanup);
    
    // needsCleanupForSwitch only logs and returns a value, so the second call below gives the same
    // answer as this one.
    if (!needsCleanup) {
      Logger.error(
          "🚨🚨🚨 PKV2-SMART: [PlayerManager] ⚡ 检测到智能升级，跳过所有清理操作！");
    } else {
      Logger.error("🚨🚨🚨 将执行常规清理操作");
    }

    // playMode holds the new mode from here on, also while the asynchronous cleanup runs;
    // finishCleanup relies on pendingPlayMode to restore it.
    playMode = newMode;
    Logger.info(NPStringFog.decode("") + previousMode + " -> " + playMode);

    if (isPkMode(newMode)) {
      // Entering a PK mode starts the 3000 ms protection, which blocks stray non-PK requests.
      beginSwitchProtection(newMode);
    }

    // EventCenter is told about the mode before cleanup or player setup has happened.
    EventCenter eventCenter = eventManager;
    if (eventCenter != null) {
      eventCenter.onPlayModeChanged(newMode);
      Logger.info(NPStringFog.decode("") + newMode);
    }

    if (needsCleanup && needsCleanupForSwitch(previousMode, newMode)) {
      Logger.info(
          "" + previousMode + NPStringFog.decode("") + newMode + "，执行异步清理");

      // The new mode is kept pending, so finishCleanup returns to it instead of leaving mode 0.
      pendingPlayMode = newMode;
      Logger.info(
          "" + pendingPlayMode + "");

      // 启动异步清理，在清理完成后再应用布局和视图
      cleanupForRoomSwitch(
          new CleanupCallback() {
            @Override
            public void onCleanupCompleted() {
              Logger.info(
                  "🧹 异步清理完成，应用布局和视图更改: " + newMode);

              Logger.info(
                  ""
                      + newMode);

              // After cleanup completes, the players for the new mode are created, the bound view
              // gets the new mode, and a mode event is sent.
              int result = runApplyPlayMode(PlayerManager.this, newMode);
              if (result == 0) {
                Logger.info(NPStringFog.decode(""));
              } else {
                Logger.error(NPStringFog.decode("") + result);
              }

              // 通知VideoView更新布局
              if (videoViewOf(PlayerManager.this) != null) {
                Logger.info("" + newMode + NPStringFog.decode(""));
                videoViewOf(PlayerManager.this).setPlayMode(newMode);
                Logger.info(NPStringFog.decode(""));
              } else {
                Logger.warn(NPStringFog.decode(""));
              }

              // When finishCleanup has already restored playMode to newMode, the old mode reported
              // is 0, which matches the earlier old-to-0 event finishCleanup sent. Otherwise the
              // mode in effect when the callback runs is reported as the old one.
              runNotifyPlayModeChanged(
                  PlayerManager.this,
                  (playModeOf(PlayerManager.this) == newMode
                      ? 0
                      : playModeOf(PlayerManager.this)),
                  newMode);
            }
          });

      // The cleanup path returns before the code below, so handleState, the view update and
      // applyPlayMode run only from the callback.
      return 0; // 异步清理将在完成后处理视图更新和播放器设置
    } else if (!needsCleanup) {
      // 智能升级
      Logger.info(
          NPStringFog.decode("")
              + previousMode
              + " -> "
              + newMode);

      // 智能降级检测
      boolean isSmartDowngrade = isSmartDowngrade(previousMode, newMode);

      // 只在非智能降级场景且是房间切换或初始化时重置副槽位首帧状态
      if (!isSmartDowngrade && (wasRoomSwitchInProgress || previousMode == 0) && videoViewManager != null) {
        // Sub-slot first frames are reset for upgrades during a room switch or from mode 0, but
        // not for a PK-to-single downgrade, so the main slot keeps its picture.
        Logger.info(
            "");
        Logger.info(
            "PKV2-FIX: [PlayerManager]   - wasRoomSwitchInProgress="
                + wasRoomSwitchInProgress);
        Logger.info(
            "PKV2-FIX: [PlayerManager]   - oldPlayMode="
                + previousMode
                + NPStringFog.decode(""));
        Logger.info(
            "PKV2-FIX: [PlayerManager]   - isSmartDowngrade=" + isSmartDowngrade);

        Logger.info("PKV2-FIX: [PlayerManager] 🔧 只重置副槽位首帧状态（保护主频道）");

        videoViewManager.resetSubFirstFrames();
      } else if (isSmartDowngrade) {
        Logger.info("PKV2-FIX: [PlayerManager] 🛡️ 智能降级场景，跳过首帧状态重置（主播放器继续运行）");
        Logger.info(
            "PKV2-FIX: [PlayerManager]   - oldPlayMode="
                + previousMode
                + ", newPlayMode="
                + newMode);
      }

      // pendingPlayMode is set before onModeTransition, which clears it for several upgrades and
      // leaves it for others.
      pendingPlayMode = newMode;
      Logger.info(
          "" + newMode + "");
      // Several transitions send their own mode event from there, and this method sends another
      // one after a successful applyPlayMode below.
      onModeTransition(previousMode, newMode);
    } else if (previousMode != 0) {
      Logger.info(
          "" + previousMode + " -> " + newMode + "");
      onModeTransition(previousMode, newMode);
    } else {
      Logger.info(
          "🚀 初始设置模式为 " + newMode + "");
    }

    lastPlayMode = newMode;
    // handleState sees protection already settled by the checks above and forwards the mode to
    // ChannelManager.
    handleState(newMode);

    // 更新VideoView布局
    if (currentVideoView != null) {
      Logger.info("Notifying VideoView to update layout for mode: " + newMode);

      // A view bound later gets the mode through bindVideoView instead.
      currentVideoView.setPlayMode(newMode);
    } else {
      Logger.warn("VideoView not bound, layout will be set when VideoView is created");
    }

    // The mode event below is sent only when player setup succeeded.
    int result = applyPlayMode(newMode);

    if (result == 0) {
      notifyPlayModeChanged(previousMode, newMode);
    }

    return result;
  }

  public boolean isPendingRoomSwitch() {
    return pendingRoomSwitch;
  }

  /**
   * setPlayMode 带强制清除控制
   * 
   * @param mode 播放模式
   * @param forceClear 是否强制清除
   * @return 设置结果码
   */
  public int setPlayModeWithClear(int mode, boolean forceClear) {
    // With forceClear, the layout state machine is cleared before the usual setPlayMode path runs.
    if (forceClear) {
      Logger.warn("");
      LayoutStateMachine.getInstance()
          .forceClear("setPlayMode_forceClear", false);
    }
    return setPlayMode(mode);
  }

  /**
   * Reports whether the primary RTMP player plays; false when it is missing or on exception.
   */
  public boolean isMainRtmpPlaying() {
    try {
      if (mainPlayer != null && mainPlayer instanceof RtmpPlayer) {
        RtmpPlayer player = (RtmpPlayer) mainPlayer;
        boolean isPlaying = player.isPlaying();
        Logger.debug("PKV2-I: [PlayerManager] 🔍 主 RTMP 播放器状态: " + (isPlaying ? "" : ""));
        return isPlaying;
      }
    } catch (Exception e) {
      Logger.error(NPStringFog.decode("") + e.getMessage());
    }
    return false;
  }

  /** 设置目标远端UID */
  public void setTargetRemoteUid(int uid) {
    targetUid = uid;
    Logger.info("Target remote UID updated to: " + uid);
  }

  /** 智能降级判断 */
  public final boolean isSmartDowngrade(int previousMode, int newPlayMode) {
    // True when leaving a PK mode for a single mode. Examples: 5 to 2 and 3 to 1 give true, while
    // 4 to 7 gives false.
    return isPkMode(previousMode) && isSingleMode(newPlayMode);
  }

    // 房间切换过程中的标志
    public volatile boolean isRoomSwitching = false;

    /**
     * 双频道模式：绑定主、副频道的远端视频
     */
    public final void setupDualRtc() {
        // Mode 3 binding: the main TextureView gets targetUid and the secondary one gets
        // dstTargetRemoteUid, each only when its surface is available. currentVideoView must be
        // bound, and no retry is scheduled for an unavailable surface.
        if (channelManager != null) {
            boolean view1Set = false;
            boolean view2Set = false;

            // 只有主频道UI就绪时才设置主视图
            if (currentVideoView.getMainTextureView() != null) {
                // The two views are handled independently, so one can be bound while the other
                // waits.
                if (currentVideoView.getMainTextureView().isAvailable()) {
                    getChannelManager().setupRemoteVideo(currentVideoView.getMainTextureView(), true, targetUid);
                    view1Set = true;
                    Logger.info("✅ 主频道绑定UID: " + targetUid);
                } else {
                    Logger.warn("⚠️ 主频道TextureView Surface未准备好，延迟重试");
                }
            }

            // 只有副频道UI就绪时才设置副视图
            if (currentVideoView.getSubTextureView() != null) {
                if (currentVideoView.getSubTextureView().isAvailable()) {
                    getChannelManager().setupRemoteVideo(currentVideoView.getSubTextureView(), false, dstTargetRemoteUid);
                    view2Set = true;
                    Logger.info("✅ 副频道绑定UID: " + dstTargetRemoteUid);
                } else {
                    Logger.warn("⚠️ 副频道TextureView Surface未准备好，延迟重试");
                }
            }

            Logger.debug(NPStringFog.decode("") + targetUid +
                    NPStringFog.decode("") + dstTargetRemoteUid + ", view1=" + view1Set + ", view2=" + view2Set);
        } else {
            Logger.warn("Cannot setup dual RTC: channelManager is null");
        }
    }

    /**
     * The PK modes are 3, 4, 5 and 6, the modes with both a main and a secondary stream.
     */
    public final boolean isPkMode(int mode) {
        return mode == 3 ||
                mode == 4 ||
                mode == 5 ||
                mode == 6;
    }

    /**
     * 设置本地视频预览
     */
    public void setupLocalPreview(RtcEngine rtcEngine) {
        // Binds local camera video to the main slot's container. Nothing happens during active
        // private chat or without a bound view or main slot. If videoViewManager is null, the
        // exception is logged.
        try {
            Logger.info("PKV2-I: [PlayerManager] 🎬 === 开始设置本地视频预览 ===");

            // 私聊模式下禁止调用
            PrivateChatController controller = PrivateChatController.getInstance();
            // While private chat is active this is skipped, leaving the chat's own video setup
            // untouched.
            if (controller != null && controller.isPrivateChatActive()) {
                Logger.warn(NPStringFog.decode(""));
                return;
            }

            if (currentVideoView == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }

            Logger.info(NPStringFog.decode("") + currentVideoView);
            Logger.info("PKV2-I: [PlayerManager] 🎬 获取videoViewManager: " + videoViewManager);

            // 获取主槽位的容器视图
            VideoViewSlot mainSlot = videoViewManager.getMainSlot();
            if (mainSlot == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }

            Logger.info(NPStringFog.decode("") + mainSlot);
            View containerView = mainSlot.getContainer();
            if (containerView == null) {
                Logger.error(NPStringFog.decode(""));
                return;
            }

            Logger.info(NPStringFog.decode("") + containerView);
            Logger.info(NPStringFog.decode("") + containerView.getWidth() + "" + containerView.getHeight());
            Logger.info(NPStringFog.decode("") + containerView.getVisibility());

            // UID 0 in the canvas means the local user.
            VideoCanvas videoCanvas = new VideoCanvas(containerView,
                    VideoCanvas.RENDER_MODE_HIDDEN,
                    0); // uid=0表示本地视频

            Logger.info("PKV2-I: [PlayerManager] 🎬 调用rtcEngine.setupLocalVideo，渲染模式: RENDER_MODE_HIDDEN");
            int result = rtcEngine.setupLocalVideo(videoCanvas);
            if (result == 0) {
                Logger.info(NPStringFog.decode(""));
            } else {
                Logger.error(NPStringFog.decode("") + result + "，尝试RENDER_MODE_FIT");
                // 尝试备用渲染模式
                videoCanvas = new VideoCanvas(containerView,
                        VideoCanvas.RENDER_MODE_FIT, 0);
                // If hidden rendering fails, fit rendering is tried once; a second failure ends
                // the method without the first-frame signal.
                result = rtcEngine.setupLocalVideo(videoCanvas);
                if (result == 0) {
                    Logger.info(NPStringFog.decode(""));
                } else {
                    Logger.error(NPStringFog.decode("") + result);
                    return;
                }
            }

            // A local preview has no remote first frame, so the slot is told a frame arrived,
            // which lets it reveal its content.
            Logger.info("PKV2-I: [PlayerManager] 🎬 本地视频设置成功，立即触发首帧通知");
            // 本地预览不需要远端视频流，立即触发首帧接收通知
            mainSlot.onFirstFrameReceived();
            Logger.info(NPStringFog.decode(""));

            // 记录预览模式事件
            EventCenter reporter = EventCenter.getInstance();
            if (reporter != null) {
                reporter.report("local_preview", 0, String.valueOf(playMode));
                Logger.info(NPStringFog.decode(""));
            }

        } catch (Exception e) {
            Logger.exception("PKV2-E: [PlayerManager] Exception setting up local video for preview", e);
        }
    }

    public final boolean isSmartUpgrade(int previousMode, int newPlayMode) {
        // True when moving from a single mode to a PK mode, for example 1 to 3 or 2 to 5.
        return isSingleMode(previousMode) && isPkMode(newPlayMode);
    }

    /**
     * 混合模式：绑定主频道的远端视频
     */
    public final void setupMixedRtc() {
        // Mode 4 binding: only the main TextureView gets targetUid, since the secondary side is
        // RTMP. currentVideoView must be bound.
        if (currentVideoView.getMainTextureView() != null && channelManager != null) {
            getChannelManager().setupRemoteVideo(currentVideoView.getMainTextureView(), true, targetUid);
            Logger.debug("Mixed mode RTC video output configured after channel join with target UID: " + targetUid);
        } else {
            Logger.warn("Cannot setup mixed RTC: textureView=" + (currentVideoView.getMainTextureView() != null) +
                    ", channelManager=" + (channelManager != null));
        }
    }

    /**
     * 获取房间切换状态
     */
    public boolean isRoomSwitching() {
        // Returns the roomSwitching field used by cleanupForRoomSwitch, not the isRoomSwitching
        // field.
        return roomSwitching;
    }

    /**
     * 恢复网络视频显示
     */
    public final void restoreNetworkVideo() {
        // Only acts while private chat is active. It forces the sub slot visible at full alpha and
        // then lets the controller resume from the background.
        Logger.info("");

        // 检查当前是否为私聊模式
        PrivateChatController privateChat = PrivateChatController.getInstance();
        if (privateChat == null) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }

        if (!privateChat.isPrivateChatActive()) {
            Logger.warn(NPStringFog.decode(""));
            return;
        }

        // 强制设置副槽位可见
        VideoViewManager viewManager = VideoViewManager.getOrCreate(context);
        // onFirstFrameReceived is called before setVisible and setAlpha, as the existing comments
        // note, so that the alpha can be restored.
        if (viewManager != null) {
            VideoViewSlot subSlot = viewManager.normalizeSubSlot();
            if (subSlot != null) {
                Logger.info("PKV2-I: [网络恢复] 🔧 强制设置副槽位可见，确保alpha可以被恢复");
                subSlot.onFirstFrameReceived(); // 确保alpha可以被恢复
                subSlot.setVisible(true); // 确保可见
                subSlot.getContainer().setAlpha(1.0f); // 直接设置alpha为1
                Logger.info(NPStringFog.decode(""));
            } else {
                Logger.warn(NPStringFog.decode(""));
            }
        }

        Logger.info(NPStringFog.decode(""));

        // 恢复PlayerController的私聊模式状态
        privateChat.resumeFromBackground();

        Logger.info("");
    }

    /**
     * Bind video view
     */
    public void bindVideoView(PlayerVideoView playerVideoView) {
        // Makes playerVideoView the current view and brings it in line with the active mode.
        // Binding the same instance again does nothing, and binding null only clears
        // currentVideoView.
        Logger.info("Binding video view, current playMode: " + playMode);

        // The reference comparison stops repeated binds of one view from redoing the RTC, RTMP and
        // effect setup.
        if (this.currentVideoView == playerVideoView) {
            Logger.debug("Same VideoView instance, skipping rebind");
            return;
        }

        this.currentVideoView = playerVideoView;

        if (playerVideoView != null) {
            // 非PK模式时，把已有的playMode应用到新的VideoView，房间切换期间跳过
            if (playMode != 3 && playMode != 4 && playMode != 6 && playMode != 5) {
                // Non-PK modes apply the current mode to the new view unless a room switch is
                // running or the mode is 0; PK modes are not applied to the new view here.
                if (roomSwitching) {
                    Logger.warn("PKV2-FORCE: [PlayerManager] 🔥 房间切换中，跳过应用旧playMode到新VideoView - currentMode: " + playMode);
                    Logger.warn("");
                } else if (playMode != 0) {
                    Logger.info("Applying existing play mode " + playMode + " to newly bound VideoView");
                    playerVideoView.setPlayMode(playMode);
                } else {
                    Logger.info("");
                    Logger.debug("预创建视图完成，等待正式setPlayMode调用");
                }
            } else {
                Logger.warn("PKV2-FORCE: [PlayerManager] 🔥 当前playMode是PK模式(" + playMode + NPStringFog.decode(""));
                Logger.warn("");
                Logger.info("");
            }

            // VideoView绑定后，如果当前是RTC模式，需要重新设置视频输出
            ChannelManager targetChannelManager = this.channelManager != null ? this.channelManager : ChannelManager.getInstance();
            // For RTC modes, the output is redone when the main channel is ready, or in mode 3
            // when the secondary side is ready as well.
            if (targetChannelManager != null && isRtcMode(this.playMode)) {
                boolean needSetupVideo = false;
                
                // 检查主频道是否已加入，如果已加入则需要重新设置视频输出
                if (targetChannelManager.isMainChannelReady()) {
                    Logger.info("🔥 检测到主频道已加入，需要重新设置视频输出");
                    needSetupVideo = true;
                }
                
                // 对于副频道模式，也需要检查
                if (this.playMode == 3 && isSecondaryReady()) {
                    Logger.info("🔥 检测到副频道已加入，需要重新设置视频输出");
                    needSetupVideo = true;
                }
                
                if (needSetupVideo) {
                    Logger.info("🔥 VideoView绑定后重新设置RTC视频输出");
                    setupRtcVideoOutput();
                }
            }

            // 如果是RTMP模式，更新播放器的视图引用
            if (isRtmpMode(playMode)) {
                // RTMP modes point the existing players at the new view's TXCloudVideoViews.
                Logger.info("PKV2-I: [PlayerManager] 🔥 检测到RTMP模式，更新播放器视图引用");
                updateVideoViews(playerVideoView);
            }

            // 私聊模式下，VideoView绑定完成后进行完整初始化
            if (playMode == 7) {
                // In mode 7 the private chat controller re-applies its saved state to the new
                // view, but only while a chat is active.
                Logger.info("PKV2-I: [PlayerManager] 🔥 VideoView绑定完成，私聊模式 - 进行完整初始化");
                
                PrivateChatController pc = PrivateChatController.getInstance();
                if (pc != null && pc.isPrivateChatActive()) {
                    pc.applySavedAvatarInfo();
                    pc.ensureMainThreadSwap();
                    pc.refreshUiForCurrentState();

                    Logger.info(NPStringFog.decode(""));
                }
            }
            
            // 设置效果管理器容器，未初始化时每500毫秒重试
            Handler handler = new Handler(Looper.getMainLooper());
            // After 200 ms, the effect container is attached once the effect manager is
            // initialized; otherwise the task reposts itself every 500 ms, with no limit.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EffectManager effectManager = getEffectManager();
                    if (effectManager != null && effectManager.isFrescoInitialized()) {
                        Logger.info(NPStringFog.decode(""));
                        // 设置容器视图
                        View containerView = playerVideoView.getView();
                        if (containerView instanceof ViewGroup) {
                            effectManager.attachContainer((ViewGroup) containerView);
                        }
                    } else {
                        Logger.warn(NPStringFog.decode(""));
                        handler.postDelayed(this, 500);
                    }
                }
            }, 200);

            // Report view binding immediately
            new Handler(Looper.getMainLooper()).post(() -> {
                // The binding report is posted rather than sent inline, so it runs on the main
                // thread after the current work.
                reportViewBinding(playerVideoView);
            });
        }
    }

    /**
     * 检查mode是否需要RTC模式配置
     */
    public final boolean isRtcMode(int mode) {
        // Modes that render RTC video: 1, 3, 4, 6 and 7. Modes 2, 5, 8 and 0 are excluded.
        return mode == 1 ||
               mode == 3 ||
               mode == 4 ||
               mode == 6 ||
               mode == 7;
    }

    /**
     * 设置RTC视频输出
     * 在频道加入成功后调用
     */
    public void setupRtcVideoOutput() {
        // Binds RTC video for the current mode after a channel join. It first maps the view's room
        // tag to the main slot and, in PK modes, makes the sub slot visible in the right half.
        if (currentVideoView == null) {
            Logger.warn("No video view bound, cannot setup RTC video output");
            return;
        }

        Logger.info("Setting up RTC video output after channel join, mode: " + playMode);

        // 检查并更新当前VideoView所属房间的槽位映射
        VideoViewManager viewManager = VideoViewManager.getOrCreate(context);
        // Example: tag "2002" with no mapping gets mapped to the main slot index.
        if (viewManager != null && currentVideoView != null) {
            // 获取当前VideoView关联的房间ID
            String currentRoomId = currentVideoView.getViewTag();
            if (currentRoomId != null && !currentRoomId.isEmpty()) {
                Logger.info("" + currentRoomId);

                // 确保房间ID映射到主槽位
                Integer currentMappedSlot = viewManager.getRoomSlotMap().get(currentRoomId);
                if (currentMappedSlot == null || currentMappedSlot != viewManager.getMainSlotIndex()) {
                    Logger.info("" +
                            currentRoomId + NPStringFog.decode("") + currentMappedSlot +
                            NPStringFog.decode("") + viewManager.getMainSlotIndex());

                    viewManager.getRoomSlotMap().put(currentRoomId, viewManager.getMainSlotIndex());
                    Logger.info("🔄 已更新房间ID到槽位映射: " + currentRoomId + "" + viewManager.getMainSlotIndex());
                }

                // PK模式下确保副槽位可见
                if (isPkMode(playMode)) {
                    VideoViewSlot subSlot = viewManager.normalizeSubSlot();
                    if (subSlot != null) {
                        subSlot.setVisible(true);
                        subSlot.setLayoutMode(VideoViewSlot.LayoutMode.RIGHT_HALF);
                        Logger.info("🔄 已确保副槽位可见并设置布局模式");
                    }
                }
            } else {
                Logger.warn("🔄 当前VideoView的房间ID为空，跳过槽位同步");
            }
        }

        // 根据当前播放模式设置不同的RTC视频输出
        switch (playMode) {
            // The dispatch per mode: 4 binds only the main RTC view, 1 uses attachVideoView, 6
            // binds only the secondary view, 7 restores the private chat view, 8 binds nothing,
            // and 3 binds both. Any other mode logs.
            case 4:
                setupMixedRtc();
                break;

            case 1:
                attachVideoView();
                break;

            // In mode 6 the main stream is RTMP, so only the secondary RTC view is bound, with
            // dstTargetRemoteUid.
            case 6:
                setupSecondaryView(dstTargetRemoteUid);
                break;

            case 7:
                // 私聊模式：恢复网络槽位显示
                restoreNetworkVideo();
                break;

            case 8:
                // 音频模式，不需要视频输出
                Logger.debug(NPStringFog.decode(""));
                break;

            case 3:
                setupDualRtc();
                break;

            default:
                Logger.warn("Unsupported play mode for RTC setup: " + playMode);
                break;
        }
    }

    /**
     * Immutable holder of a channel's id, name, integer value and ChannelSession.Config, all fixed
     * in the constructor.
     */
    public static class ChannelEntry {
        public final String id;
        public final String name;
        public final int value;
        public final ChannelSession.Config config;

        public ChannelEntry(String id, String name, int value, ChannelSession.Config config) {
            this.id = id;
            this.name = name;
            this.value = value;
            this.config = config;
        }
    }

    // 辅频道加入标志
    public volatile boolean isJoiningSecondaryChannel = false;
    /**
     * Room ID of a requested switch; declared here without readers or writers in this class's
     * methods.
     */
    public volatile String switchRoomId = null;
    public volatile long switchRequestTime = 0L;

    public volatile boolean isPaused = false;

    /**
     * 重置辅频道加入标志
     */
    public void resetJoiningSecondaryChannelFlag() {
        // Clears this flag together with the shared join timestamp and channel ID.
        // joinSecondaryChannel's duplicate guard reads isJoiningSecondary, so the zeroed timestamp
        // also stops a later call from counting as recent.
        isJoiningSecondaryChannel = false;
        joinStartTime = 0;
        joiningSecondaryChannelId = null;
        Logger.info("🔓 resetJoiningSecondaryChannelFlag: isJoiningSecondaryChannel = false (含时间戳)");
    }

    /**
     * 获取目标UID（用于设置远程视频渲染）
     * @return 目标UID
     */
    public int getTargetUid() {
        return targetUid;
    }

    /**
     * 重置主频道远程视频设置状态
     */
    public void resetRemoteVideoState() {
        // Clears isPaused and pauseReason; the separate paused flag set by markPaused is left
        // unchanged.
        Logger.info("PKV2-I: [Native] 🔄 重置主频道远程视频设置状态");
        isPaused = false;
        pauseReason = 0;
    }

    /**
     * 获取视频视图管理器
     */
    public app.video.VideoViewManager getVideoViewManager() {
        return videoViewManager;
    }

    /**
     * Clears all player states and the mode, resets and unmutes the event manager's media manager,
     * and sends a player_event of type playback_reset. Unlike setPlayMode, it sends no mode event.
     */
    public void resetPlaybackState() {
        Logger.info("Resetting playback state");

        playerStates.clear();
        playMode = 0;

        if (eventManager != null) {
            // 通知主流媒体管理器清理资源
            eventManager.getMediaManager().reset();
            eventManager.getMediaManager().setMuted(false);
            Logger.info(NPStringFog.decode(""));
        }

        Map<String, Object> eventData = new HashMap<>();
        eventData.put("type", "playback_reset");
        if (eventManager != null) {
            eventManager.sendEvent("player_event", eventData);
        }

        Logger.info("Playback state reset completed");
    }

    /**
     * 处理播放模式切换
     */
    public final void onModeTransition(int oldMode, int newMode) {
        // 相同模式时不做任何操作
        if (oldMode == newMode) {
            // Performs the in-place part of a mode change that setPlayMode classed as needing no
            // cleanup. Transitions are tested one pair at a time, and each matched branch returns;
            // unmatched pairs end in a full cleanup at the bottom.
            Logger.info(NPStringFog.decode("") + oldMode + "" + newMode + "，无需任何操作");
            return;
        }

        // Leaving private chat unmutes and runs ChannelManager's switch cleanup without waiting.
        if (oldMode == 7 && newMode != 7) {
            // 离开私聊模式，清理资源
            Logger.debug(NPStringFog.decode(""));
            Logger.debug(NPStringFog.decode(""));
            clearMute();
            ChannelManager cm = ChannelManager.getInstance();
            if (cm != null) {
                cm.cleanupOnChannelSwitch();
            }
            return;
        }

        // Starting a PK mode from 0 only notifies; the channels are joined later by the start
        // calls.
        if (oldMode == 0 && isPkMode(newMode)) {
            Logger.info("");
            notifyPlayModeChanged(oldMode, newMode);
            return;
        }

        // 0→单播：直接设置模式和布局，无需清理
        if (oldMode == 0 && isSingleMode(newMode)) {
            // From 0 to a single mode, only the pending mode is cleared and a notification is
            // sent.
            Logger.info("🎯 智能升级 0->单播: 初始化到单播模式，直接设置模式和布局，无需清理");

            pendingPlayMode = -1;
            Logger.info("🔥 智能升级完成，清除pendingTargetPlayMode保护标记");
            notifyPlayModeChanged(oldMode, newMode);
            return;
        }

        // 2→6
        if (oldMode == 2 && newMode == 6) {
            Logger.info("");
            pendingPlayMode = -1;
            Logger.info("🔥 智能升级完成，清除pendingTargetPlayMode保护标记");
            notifyPlayModeChanged(oldMode, newMode);
            return;
        }

        // 2→5：主播放器在运行时才切换，并按需启动副播放器
        if (oldMode == 2 && newMode == 5) {
            // Going from 2 to 5 proceeds only while the primary player is running. It then creates
            // player2 if missing and notifies. If the primary player is stopped, the pending mode
            // is still cleared, but no notification is sent.
            Logger.info("PKV2-SMART: [PlayerManager] 🎯 智能升级 2->5: SINGLE_RTMP → RTMP+RTMP");
            Object mainPlayer = this.mainPlayer;
            boolean isRunning;
            if (mainPlayer != null && mainPlayer instanceof rtmp.RtmpPlayer) {
                isRunning = ((rtmp.RtmpPlayer) mainPlayer).isRunning();
            } else {
                isRunning = false;
            }
            Logger.info(NPStringFog.decode("") + (this.mainPlayer != null)
                    + NPStringFog.decode("") + isRunning);
            // isRunning is asked only for an RtmpPlayer; any other value of mainPlayer counts as
            // not running.
            if (isRunning) {
                Logger.info(NPStringFog.decode(""));
                if (player2 == null) {
                    Logger.info("");
                    initRtmpPlayer(2);
                } else {
                    Logger.info(NPStringFog.decode(""));
                }
                pendingPlayMode = -1;
                notifyPlayModeChanged(oldMode, newMode);
                return;
            }
            // The mode stays 5 without a running primary stream; a later start call must bring the
            // players up.
            Logger.warn(NPStringFog.decode(""));
            pendingPlayMode = -1;
            return;
        }

        // 6→2：离开副频道
        if (oldMode == 6 && newMode == 2) {
            // Going from 6 to 2 only leaves the secondary RTC channel, because the RTMP main
            // stream continues.
            Logger.info("");
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.leaveSecondaryChannel();
            }
            return;
        }

        // 1→3：主频道保持连接
        if (oldMode == 1 && newMode == 3) {
            // Going from 1 to 3 keeps the main channel, and the secondary one is joined once its
            // parameters arrive.
            Logger.info("🎯 智能升级 1->3: 主频道保持连接，等待副频道参数");
            pendingPlayMode = -1;
            Logger.info("🔥 智能升级完成，清除pendingTargetPlayMode保护标记");
            return;
        }

        // 1→4：延迟150ms后在主线程设置远程视频
        if (oldMode == 1 && newMode == 4) {
            // Going from 1 to 4 rebinds the main view 150 ms later on the main thread, reading the
            // target UID at that time. It skips when the view or surface is unavailable or the UID
            // is not positive.
            Logger.info("");
            Logger.info(NPStringFog.decode(""));

            final PlayerVideoView playerView = currentVideoView;
            if (null != playerView) {
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Logger.info(NPStringFog.decode(""));
                            int actualTargetUid = getTargetUid();

                            android.view.TextureView targetView = playerView.getMainTextureView();
                            if (targetView == null) {
                                Logger.warn(NPStringFog.decode(""));
                                return;
                            }
                            if (!targetView.isAvailable()) {
                                Logger.warn(NPStringFog.decode(""));
                                return;
                            }

                            // A UID of 0 or less means no remote user has been chosen yet, so no
                            // bind happens.
                            if (actualTargetUid > 0) {
                                ChannelManager channelManager = ChannelManager.getInstance();
                                if (channelManager == null) {
                                    Logger.warn(NPStringFog.decode(""));
                                    return;
                                }

                                Logger.info(NPStringFog.decode(""));
                                Logger.info("PKV2-FIX:   - targetUid: " + actualTargetUid);
                                Logger.info("PKV2-FIX:   - TextureView hash: " + Integer.toHexString(targetView.hashCode()));

                                channelManager.setupRemoteVideo(targetView, true, actualTargetUid);

                                Logger.info(NPStringFog.decode(""));
                            } else {
                                Logger.warn(NPStringFog.decode("") + actualTargetUid);
                            }
                        } catch (Exception e) {
                            Logger.error(NPStringFog.decode(""), e);
                        }
                    }
                }, 150L);
            } else {
                Logger.warn(NPStringFog.decode(""));
            }

            pendingPlayMode = -1;
            Logger.info("🔥 智能升级完成，清除pendingTargetPlayMode保护标记");
            return;
        }

        // 3→1：只离开副频道
        if (oldMode == 3 && newMode == 1) {
            // Going from 3 to 1 leaves only the secondary channel, so the main RTC picture
            // continues.
            Logger.info("🎯 智能降级 3->1: 只离开副频道");
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.leaveSecondaryChannel();
            }
            return;
        }

        // 3→4：离开副频道
        if (oldMode == 3 && newMode == 4) {
            Logger.info("");
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.leaveSecondaryChannel();
            }
            return;
        }

        // 4→3：停止播放器
        if (oldMode == 4 && newMode == 3) {
            // Going from 4 to 3 stops only player2, with its picture cleared, because
            // stopRtmpPlayers(false) skips the primary player.
            Logger.info("");
            stopRtmpPlayers(false);
            return;
        }

        // 4→5：离开副频道并清除保护标记
        if (oldMode == 4 && newMode == 5) {
            // Going from 4 to 5 leaves the secondary RTC channel and clears the pending mode; the
            // RTMP players are created by applyPlayMode afterwards.
            Logger.info("");
            Logger.info(NPStringFog.decode(""));
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.leaveSecondaryChannel();
            }
            Logger.info(NPStringFog.decode(""));
            pendingPlayMode = -1;
            Logger.info(NPStringFog.decode(""));
            return;
        }

        // 6→5：离开副频道
        if (oldMode == 6 && newMode == 5) {
            Logger.info("");
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.leaveSecondaryChannel();
            }
            return;
        }

        // 5→6：停止播放器
        if (oldMode == 5 && newMode == 6) {
            // Going from 5 to 6 stops only player2, with its picture cleared; the secondary RTC
            // channel is joined later.
            Logger.info("");
            stopRtmpPlayers(false);
            return;
        }

        // 5→2：停止播放器，主播放器已停止时用保存的URL重新启动
        if (oldMode == 5 && newMode == 2) {
            // Going from 5 to 2 stops player2 but keeps its last frame, and leaves a running
            // primary player untouched.
            Logger.info("");

            // With stopMainPlayer false, only player2 stops here.
            stopPlayersWithMode(false, true);

            Object mainPlayer = this.mainPlayer;
            if (mainPlayer != null && mainPlayer instanceof rtmp.RtmpPlayer) {
                rtmp.RtmpPlayer player = (rtmp.RtmpPlayer) mainPlayer;
                boolean isRunning = player.isRunning();

                if (isRunning) {
                    Logger.info("🎯 [智能降级] 主播放器正常运行中，无需重启 - 实现无缝切换");
                    return;
                }

                Logger.info("🔥 [智能降级] 检测到主播放器已停止（可能因网络错误），立即重新启动");

                // A stopped primary player is restarted with the URL it last used; an empty URL
                // leaves it stopped until a new start call.
                String url = player.getUrl();

                if (url != null && !url.isEmpty()) {
                    Logger.info("🔥 [智能降级] 使用保存的URL重新启动主播放器: " + url);
                    player.start(url);
                } else {
                    Logger.warn("🔥 [智能降级] 主播放器URL为空，无法重启，等待Flutter层调用");
                }
            }

            return;
        }

        // 4→1：停止播放器
        if (oldMode == 4 && newMode == 1) {
            // Going from 4 to 1 stops only player2, with its picture cleared, so the main RTC
            // stream continues.
            Logger.info("");
            stopRtmpPlayers(false);
            return;
        }

        // Remaining single-to-PK upgrades and single-to-single switches need no work here.
        if (isSmartUpgrade(oldMode, newMode)) {
            Logger.info("" + oldMode + "" + newMode + "");
            return;
        }

        if (areBothSingleModes(oldMode, newMode)) {
            Logger.info("" + oldMode + "" + newMode + "");
            return;
        }

        // 只清理副频道资源，主频道保持
        if (isSmartDowngrade(oldMode, newMode)) {
            // Remaining PK-to-single downgrades leave the secondary channel and release player2
            // through clearSideChannel.
            Logger.info("" + oldMode + "" + newMode + "，仅清理副频道");

            clearSideChannel();
            return;
        }

        // 0→7 初始化到私聊模式
        if (oldMode == 0 && newMode == 7) {
            Logger.info("🎯 初始化到私聊模式 0->7，无需清理，直接启动");
            return;
        }

        // 0→8 初始化到本地预览模式
        if (oldMode == 0 && newMode == 8) {
            Logger.info("🎯 初始化到本地预览模式 0->8，无需清理，直接启动");
            return;
        }

        // 预览模式升级无需清理，保持本地视频设置
        if (oldMode == 8 && newMode == 7) {
            Logger.info("🎯 预览模式升级到私聊 8->7，无需清理，保持本地视频设置");
            return;
        }

        if (oldMode == 8 && newMode == 1) {
            Logger.info("🎯 预览模式升级到单RTC 8->1，无需清理，保持本地视频设置");
            return;
        }

        // 7→8：只离开RTC频道，不清理本地视频设置
        if (oldMode == 7 && newMode == 8) {
            // Going from 7 to 8 leaves the main RTC channel but keeps the local video, as the
            // existing log states.
            Logger.warn("");
            Logger.info("🎯 处理异常7->8转换：离开RTC频道但保持本地视频设置");

            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                channelManager.leaveMainChannel();
                Logger.info("🎯 已离开RTC频道，本地预览继续");
            }
            return;
        }

        // 其他模式的完整异步清理
        Logger.info("🎯 执行完整异步清理: " + oldMode + "" + newMode);

        // The pending mode is cleared before this fallback cleanup, so finishCleanup resets
        // playMode to 0 instead of restoring a target.
        pendingPlayMode = -1;
        Logger.info("🔥 真正的房间切换清理，允许重置为0");

        cleanupForRoomSwitch(new CleanupCallback() {
            @Override
            public void onCleanupCompleted() {
                Logger.info("🎯 完整异步清理完成");
            }
        });
    }
}
