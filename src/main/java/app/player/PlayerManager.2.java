package app.player;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import obfuse.NPStringFog;
import util.Logger;

/**
 * 播放管理器
 * 负责管理RTMP播放器
 */
public class PlayerManager extends BaseManager {

    // 播放控制相关
    public long lastActionTime = 0L;
    public int pendingPlayMode = -1;
    public int dstTargetRemoteUid = 0;

    public EventCenter config;

    // 延迟任务管理相关字段
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    public List<Runnable> pendingRunnables = new ArrayList<>();

    public Object mainPlayer, player2;

    public volatile int bufferingState = 0;
    public volatile long bufferedMs = 0L;
    // ---------- 切房/PK 观测 API ----------

    /**
     * 房间切换状态标志
     */
    public volatile boolean roomSwitching = false;

    /**
     * 房间切换开始时间（毫秒）
     */
    public volatile long roomSwitchTime = 0L;

    /**
     * 当前房间ID
     */
    public volatile int currentRoomId = 0;

    /**
     * 前一个房间ID
     */
    public volatile int previousRoomId = 0;


    public int playMode = 0;

    public final boolean isPkMode(int playMode) {
        return playMode == 1 || playMode == 2;
    }

    public volatile int cleanupState = 0;
    public volatile boolean isJoiningSecondary = false;
    public volatile long joinStartTime = 0L;
    public volatile String roomId = null;

    public PendingJoin pendingJoin;


    // ==================== 房间切换通用清理 ====================
    // 存储当前正在执行的cleanup任务，用于竞态检测
    public java.lang.Runnable currentCleanupRunnable = null;

    public CleanupCallback currentCleanupCallback = null;

    /**
     * 面向业务层的清理回调：表示本次房间切换的清理工作已经完成
     */
    public interface CleanupCallback {
        void onCleanupCompleted();
    }

    /**
     * 房间切换时的通用清理，清理完成后调用回调
     *
     * @param callback 清理完成后的回调
     */
    public void cleanupForRoomSwitch(final CleanupCallback callback) {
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
        if (roomSwitching && currentCleanupRunnable != null) {
            Logger.warn("🧹 [CLEANUP] ⚠️ 检测到 cleanup 正在进行中，合并 callback");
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

        roomSwitching = true;
        roomSwitchTime = System.currentTimeMillis();


        currentCleanupCallback = callback;
        Logger.info("");

        // 1. 通知 ChannelManager 记录切换序列号
        final ChannelManager ch = ChannelManager.getInstance();
        if (ch != null) {
            ch.recordSwitchSequence();
            Logger.info("");
        } else {
            Logger.error("🧹 [CLEANUP] ❌ ChannelManager为null，无法记录序列号！");
        }

        // 2. 移除所有待执行的延迟任务
        removePendingTasks();

        // 3. 清除 pendingJoin
        pendingJoin = null;

        // 4. 重置 cleanupState
        cleanupState = 0;

        // 5. 根据播放模式处理播放器，再清理 ChannelManager 的频道
        if (isPkMode2(playMode)) {
            // PK模式：静音远端音频后清理频道
            Logger.warn("PKV2-FIX: [ROOM_SWITCH] 🛡️ 当前是PK模式(" + playMode + NPStringFog.decode(""));
            Logger.info(NPStringFog.decode(""));

            muteAllRemoteAudio(true);

            ChannelManager channel = ChannelManager.getInstance();
            if (channel != null) {
                channel.cleanupChannels();
            }

        } else {
            // 非PK模式：停止播放器后清理频道
            Logger.info("");
            stopPlayersForRoomSwitch(true);
            ChannelManager channel = ChannelManager.getInstance();
            if (channel != null) {
                channel.cleanupChannels();
            }
        }

        if (ch == null) {
            Logger.info("🧹 [CLEANUP] ChannelManager为null，直接完成清理");
            Logger.info("🧹 [CLEANUP] callback是否为null: " + (callback == null));
            Logger.info("" + Thread.currentThread().getName());
            final CleanupCallback savedCallback = currentCleanupCallback;
            currentCleanupCallback = null;
            currentCleanupRunnable = null;
            Logger.info("" + (savedCallback != null ? "" : "null"));
            Logger.info("🧹 [CLEANUP] 调用finishCleanup");
            cleanup();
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
            return;
        }


        // 6. 确定需要离开的频道数量（预先计算，避免竞态条件）
        int[] pendingLeaveCount = {0}; // 使用数组以便在内部类中修改
        if (ch.hasMainChannel()) {
            pendingLeaveCount[0]++;
        }
        if (isPlayerReady()) {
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
                final CleanupCallback savedCallback = currentCleanupCallback;
                currentCleanupCallback = null;
                currentCleanupRunnable = null;
                Logger.info("" + (savedCallback != null ? "" : "null"));
                Logger.info("🧹 [CLEANUP] 调用finishCleanup");
                cleanup();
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
                    cleanup();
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
            currentCleanupRunnable = cleanupRunnable;
            Logger.info("🧹 [CLEANUP] 保存 cleanupRunnable 到 currentCleanupRunnable");
            Logger.info("🧹 [CLEANUP] 保存 callback 到 currentCleanupCallback: " + (callback != null ? "" : "null"));
            // 将 Runnable 加入列表（用于管理）
            if (pendingRunnables != null) {
                pendingRunnables.add(cleanupRunnable);
                Logger.info("🧹 [CLEANUP] 将Runnable加入pendingRunnables");
            }
            // 延迟 100ms 执行
            if (mainHandler != null) {
                Logger.info("🧹 [CLEANUP] 使用mainHandler.postDelayed，延迟100ms");
                mainHandler.postDelayed(cleanupRunnable, 100L);
            } else {
                Logger.info("🧹 [CLEANUP] mainHandler为null，创建新Handler.postDelayed，延迟100ms");
                new Handler(Looper.getMainLooper()).postDelayed(cleanupRunnable, 100L);
            }
            Logger.info("🧹 [CLEANUP] 已提交延迟Runnable，等待100ms后执行");
            return;
        }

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
                if (pendingLeaveCount[0] <= 0) {
                    // 所有频道已离开，执行最终清理
                    Logger.info("🧹 [CLEANUP] ✅ 所有频道已离开，执行最终清理");
                    Logger.info("🧹 [CLEANUP] callback是否为null: " + (callback == null));
                    ch.setLeaveChannelCallback(null);
                    Logger.info("🧹 [CLEANUP] 已清除leaveChannelCallback");
                    Logger.info("🧹 [CLEANUP] 调用finishCleanup");
                    cleanup();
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
                } else {
                    Logger.info("" + pendingLeaveCount[0] + NPStringFog.decode(""));
                }
                Logger.info("🧹 [CLEANUP] ========== 离开频道完成回调处理结束 ==========");
            }
        });
        // 9. 发送离开频道命令
        if (ch.hasMainChannel()) {
            Logger.info("");
            ch.leaveMainChannel();
        }

        // 离开播放器频道
        if (isPlayerReady()) {
            Logger.info("");
            ch.leavePlayerChannel();
        }
    }
}
