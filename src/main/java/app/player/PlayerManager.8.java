package app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import a0.RtmpPlayer;

import c0.Logger;

import com.example.flutter_player_kit_v2.layout.PlayerLayoutContainer;

import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import app.video.VideoViewSlot;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import obfuse.NPStringFog;

import z.PlaybackStatus;

/**
 * 播放器管理器
 */
public class PlayerManager extends BaseManager {
    public VideoViewManager videoViewManager;
    public ChannelManager channelManager;
    public Context context;
    public Object mainPlayer;
    public Object player2;
    public PlayerVideoView currentVideoView;
    public long lastTimestampMs = 0L;
    public int targetUid = 0;
    public int secondaryTargetUid = 0;
    public volatile int pendingSecondarySetupUid = 0;
    public Handler uiHandler = new Handler(Looper.getMainLooper());
    public volatile boolean switchingInProgress = false;
    public volatile long switchStartTimeMs = 0L;
    public volatile boolean paused = false;
    public volatile long pausedSinceMs = 0L;
    public volatile int currentRoomId = 0;
    public volatile int previousRoomId = 0;
    public volatile long durationMs = 0L;
    public volatile boolean primaryViewBound = false;
    public volatile int boundPrimaryUid = 0;
    public Double cachedPosition = null;
    public Double avgDelay = null;
    public final Map playerStates = new ConcurrentHashMap<>();
    public int playMode = 0;

    public void switchToVideo(String roomId, boolean isNext) {
        Logger.info("" + roomId + ", isNext=" + isNext);
        
        VideoViewManager videoViewManager = getPlayerView();
        if (videoViewManager != null) {
            
            // 先标记房间切换状态，再重置播放模式
            videoViewManager.setRoomSwitching(true);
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
                videoViewManager.switchToPrevRoom(roomId);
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

    public Double getPrimaryVolume() {
        return cachedPosition;
    }

    /**
     * 频道重连成功后，同步房间ID与槽位的映射并重建视频画布
     * @param uid 主播UID
     */
    public void rebuildVideoCanvas(int uid) {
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
                    Integer slotIndex = (Integer) videoViewManager.getRoomSlotMap().get(currentRoomId);
                    if (slotIndex == null || slotIndex.intValue() != videoViewManager.getMainSlotIndex()) {
                        Logger.info("\ud83d\udd04 \u68c0\u6d4b\u5230\u623f\u95f4ID\u548c\u69fd\u4f4d\u6620\u5c04\u4e0d\u4e00\u81f4\uff0c\u91cd\u65b0\u540c\u6b65 - \u623f\u95f4: "
                                + currentRoomId + NPStringFog.decode("") + slotIndex
                                + NPStringFog.decode("") + videoViewManager.getMainSlotIndex());
                        videoViewManager.getRoomSlotMap().put(currentRoomId, videoViewManager.getMainSlotIndex());
                        Logger.info("\ud83d\udd04 \u5df2\u66f4\u65b0\u623f\u95f4ID\u5230\u69fd\u4f4d\u6620\u5c04: " + currentRoomId
                                + "" + videoViewManager.getMainSlotIndex());
                    }
                    
                    // 根据播放模式确保副槽位可见
                    if (isPkMode2(playMode)) {
                        VideoViewSlot subSlot = videoViewManager.normalizeSubSlot();
                        if (subSlot != null) {
                            subSlot.setVisible2(true);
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
        android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        mainHandler.post(this::rebuildAfterReconnect);
    }

    /**
     * 解绑视频视图
     * @param videoView 要解绑的PlayerVideoView
     */
    public void unbindVideoView(PlayerVideoView videoView) {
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

    public Double getSecondaryVolume() {
        return avgDelay;
    }

    /**
     * 设置主频道播放器视图
     * @param uid 主播UID
     */
    public void setupPrimaryView(int uid) {
        Logger.info(NPStringFog.decode("") + uid);
        
        // 确保主频道UID正确设置
        if (targetUid != uid) {
            Logger.info(NPStringFog.decode("") + targetUid + "" + uid);
            targetUid = uid;
        }
        
        // 已绑定同一UID时跳过
        if (primaryViewBound && boundPrimaryUid == uid) {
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
                Logger.warn(NPStringFog.decode(""));
                // 延迟重试
                scheduleRetry(uid, 0);
            }
        }
    }
    
    public void setRoomId(int roomId) {
        int oldRoomId = currentRoomId;
        // 更新前一个房间ID
        if (oldRoomId != 0 && oldRoomId != roomId) {
            previousRoomId = oldRoomId;
            Logger.info("" + previousRoomId + "\uff08\u5373\u5c06\u5207\u6362\u5230: " + roomId + "");
        }
        
        currentRoomId = roomId;
        durationMs = System.currentTimeMillis(); // 记录进入时间
        Logger.info("PKV2-ROOM: [PlayerManager] \ud83c\udfe0 \u623f\u95f4ID\u66f4\u65b0: " + oldRoomId + "" + roomId);
        
        // 同步房间ID到ChannelManager
        ChannelManager channelManager = ChannelManager.getInstance();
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
        Logger.info(NPStringFog.decode(""));
        Logger.info(NPStringFog.decode("") + uid);
        Logger.info(NPStringFog.decode("") + getDstTargetRemoteUid2());

        VideoViewManager videoViewManager = VideoViewManager.getOrCreate(context);
        Logger.info("PKV2-I: [Native] VideoViewManager: " + (videoViewManager != null ? "" : ""));
        
        if (videoViewManager != null) {
            VideoViewSlot subSlot = videoViewManager.normalizeSubSlot();
            Logger.info("PKV2-I: [Native] SubSlot: " + (subSlot != null ? "" + subSlot.getSlotId() : ""));
            
            if (subSlot != null) {
                TextureView surfaceView = subSlot.ensureAndGetTextureView();
                Logger.info("PKV2-I: [Native] TextureView: " + (surfaceView == null ? "" : ""));
                
                if (surfaceView != null) {
                    Logger.info("PKV2-I: [Native] TextureView hashCode: " + Integer.toHexString(surfaceView.hashCode()));
                    Logger.info("PKV2-I: [Native] TextureView.isAvailable(): " + surfaceView.isAvailable());
                    Logger.info("PKV2-I: [Native] TextureView Size: " + surfaceView.getWidth() + "" + surfaceView.getHeight());
                    
                    if (surfaceView.isAvailable()) {
                        try {
                            ChannelManager channelManager = getChannelManager();
                            if (isPlayerReady()) {
                                Logger.info("" + uid + ", slotId: " + subSlot.getSlotId());
                                // 设置副播放器视频
                                channelManager.setupRemoteVideo(surfaceView, false, uid);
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

    public final void onPlayerStateChanged(String roomId, PlaybackStatus.PlayerState newState) {
        PlaybackStatus status = (PlaybackStatus) playerStates.get(roomId);
        if (status != null) {
            PlaybackStatus.PlayerState oldState = status.getState();
            status.setState(newState);
            
            Logger.debug("Player " + roomId + " state changed: " + oldState + "" + newState);
            
            // 通知状态变化
            notifyPlayerStateChanged(roomId, oldState, newState);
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
            return fds != null ? fds.length : -1;
        } catch (Exception e) {
            Logger.warn(NPStringFog.decode("") + e.getMessage());
            return -1;
        }
    }
}
