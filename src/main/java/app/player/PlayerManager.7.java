package app.player;
import android.os.Handler;
import android.os.Looper;

import logging.Logger;

import app.video.VideoViewManager;
import app.video.VideoViewSlot;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import obfuse.NPStringFog;

import playback.PlaybackStatus;

import rtmp.RtmpPlayer;

public class PlayerManager extends BaseManager {
    // 视图管理器
    public VideoViewManager videoViewManager;

    // 事件管理器
    public EventManager config;

    // 播放器实例
    public Object mainPlayer; // 主RTMP播放器实例
    public Object player2; // 第二个RTMP播放器

    // PK相关状态
    public int dstTargetRemoteUid = 0;
    public volatile boolean isJoiningSecondary = false;
    public volatile long joinStartTime = 0L;
    public volatile String roomId = null;

    // 主线程Handler
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public volatile boolean stateFlag = false;

    // 延迟参数
    public Double minDelay = null;
    public Double maxDelay = null;
    public Double initialDelay = null;

    // 播放器缓存与状态（按播放器ID）
    public final Map cache = new ConcurrentHashMap<>();
    public final Map playerStates = new ConcurrentHashMap<>();

    // 播放模式
    public int playMode = 0;

    /**
     * 停止所有播放器并离开RTC频道
     */
    public final void stopPlayersForRoomSwitch(boolean switchingRoom) {
        // 获取ChannelManager实例
        ChannelManager channelManager = ChannelManager.getInstance();
        
        // 检查ChannelManager实例是否存在
        if (channelManager != null) {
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
        Logger.info("PKV2-I: [PlayerManager] Mute RTMP stream, muted: " + muted + ", uid: " + uid + ", PlayMode: " + playMode);
        PlayMode mode = PlayMode.fromValue(playMode);
        switch (mode) {
            case RTC_RTMP:
                {
                    if (player2 != null && player2 instanceof RtmpPlayer) {
                        ((RtmpPlayer) player2).setMuted(muted);
                        Logger.info(NPStringFog.decode("")
                                + uid);
                    }
                    break;
                }
            case RTMP_RTC:
                Logger.warn(NPStringFog.decode(""));
                Logger.warn(NPStringFog.decode(""));
                return;
            case RTMP_RTMP:
                {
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

    public int stopPlaying() {
        Logger.info("Stopping play");
        int fdBefore = countOpenFileDescriptors();
        if (fdBefore > 0) {
            Logger.info(NPStringFog.decode("") + fdBefore);
        }
        
        try {
            // 播放模式为 7 时，先通知私信控制器停止
            if (playMode == 7) {
                Logger.info("");
                PrivateChatController pcc = PrivateChatController.getInstance();
                if (pcc != null) {
                    pcc.stopPrivateStream();
                }
            }
            
            clearMute();
            
            // 遍历所有播放器并标记为已停止
            for (String playerId : (Set<String>) playerStates.keySet()) {
                onPlayerStateChanged(playerId, PlaybackStatus.PlayerState.STOPPED);
            }
            
            Logger.info(NPStringFog.decode("") + playMode + "");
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
     * 【PK快速结束修复】强制清理副频道、第二个RTMP播放器和副频道视图
     * @return 0表示成功，1表示失败
     */
    public int fixPkFastEnd() {
        Logger.info("");
        Logger.info("🔥 [PK快速结束修复] 当前playMode: " + playMode);
        
        try {
            // 1. 就绪时离开副频道
            ChannelManager channelManager = ChannelManager.getInstance();
            if (channelManager != null) {
                boolean isReady = isPlayerReady();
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
                    subSlot.unbind(); // 解绑内容
                    Logger.info("");
                } else {
                    Logger.warn("");
                }
            } else {
                Logger.warn("🔥 [PK快速结束修复] VideoViewManager为null，无法清理视图");
            }
            
            // 4. 重置副频道相关状态
            dstTargetRemoteUid = 0;
            isJoiningSecondary = false;
            joinStartTime = 0L;
            roomId = null;
            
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
        if (config == null) {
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
            config.sendEvent("onPlayModeChanged", eventData);
        } catch (Exception e) {
            Logger.exception("Exception notifying play mode change", e);
        }
    }

    /**
     * 停止RTMP类型播放器，不保留画面
     */
    public final void stopRtmpPlayers(boolean clearMainVideo) {
        stopPlayersWithMode(clearMainVideo, false);
    }

    /**
     * 设置智能模式
     *
     * @param isSmartMode 是否为智能模式
     */
    public void setSmartMode(boolean isSmartMode) {
        Logger.info("" + isSmartMode);
        
        // 更新视图布局
        updateVideoLayout(isSmartMode, true);
    }

    /**
     * 通知播放器状态变更事件
     */
    public final void notifyPlayerStateChanged(String playerId, PlaybackStatus.PlayerState oldState, PlaybackStatus.PlayerState newState) {
        if (config == null) {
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
            config.sendEvent("onPlayerStateChanged", eventData);
        } catch (Exception e) {
            Logger.exception("Exception notifying player state change", e);
        }
    }

    /**
     * 停止所有播放器的统一实现，简化重复代码
     * @param stopMainPlayer 是否停止主播放器
     * @param preserveMainVideo 是否保留视频画面（智能模式下为true）
     */
    public final void stopPlayersWithMode(boolean stopMainPlayer, boolean preserveMainVideo) {
        try {
            // 停止主播放器
            if (stopMainPlayer) {
                if (mainPlayer != null && mainPlayer instanceof RtmpPlayer) {
                    Logger.info("" + (preserveMainVideo ? "（智能模式）" : ""));
                    if (preserveMainVideo) {
                        ((RtmpPlayer) mainPlayer).stopKeepingVideo();
                    } else {
                        ((RtmpPlayer) mainPlayer).stopAndClearVideo();
                    }
                }
            }
            
            // 停止第二个播放器
            if (player2 != null && player2 instanceof RtmpPlayer) {
                Logger.info("" + (preserveMainVideo ? "（智能模式）" : ""));
                if (preserveMainVideo) {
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

    public Double getMaxDelay() {
        return maxDelay;
    }
}
