package app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import logging.Logger;
import com.tencent.rtmp.ui.TXCloudVideoView;

import rtmp.RtmpPlayer;
import app.video.PlayerVideoView;
import app.video.VideoViewManager;
import app.video.VideoViewSlot;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import obfuse.NPStringFog;

import session.ChannelSession;
import session.PlaybackStatus;

public class PlayerManager extends BaseManager {
    public PendingJoin pendingJoin;
    public ChannelManager channelManager;
    public EffectReporter effectReporter;
    public Context context;
    public Object rtcPlayer;
    public Object mainPlayer;
    public Object player2;
    public PlayerVideoView currentVideoView;
    public long lastActionTime = 0L;
    public int targetUid = 0;
    public int dstTargetRemoteUid = 0;
    /** 等待副频道 Surface 就绪后设置远端视频的 UID */
    public volatile int pendingRemoteUid = 0;
    public volatile String errorMessage = null;
    public volatile int currentRoomId = 0;
    public volatile boolean paused = false;
    public final Map cache = new ConcurrentHashMap<>();
    public final Map playerStates = new ConcurrentHashMap<>();
    public int playMode = 0;

    public static class PendingJoin {
        public final String channelId;
        public final String token;
        public final int uid;
        public final ChannelSession.ClientRole role;

        public PendingJoin(String channelId, String token, int uid, ChannelSession.ClientRole role) {
            this.channelId = channelId;
            this.token = token;
            this.uid = uid;
            this.role = role;
        }
    }

    /**
     * Surface 就绪回调
     */
    public void onSurfaceReady(boolean isReady, String slotId) {
        Logger.info(NPStringFog.decode("") +
                (isReady ? "" : "") + 
                ", slotId: " + slotId);

        if (isReady && pendingJoin != null) {
            Logger.info("🔥 Surface准备就绪，执行延迟的频道加入");
            PendingJoin pj = pendingJoin;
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
        if (!isReady && pendingRemoteUid > 0) {
            int uidToSetup = pendingRemoteUid;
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
                    if (channelManager != null && isPlayerReady()) {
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
    
    public int getPlayState() {
        return playMode;
    }
    
    /**
     * 解析角色
     */
    public final ChannelSession.ClientRole parseRole(String roleParam, String defaultRole) {
        // 如果传入的角色参数为空，使用默认角色
        String effectiveRole = (roleParam != null) ? roleParam : defaultRole;

        Logger.debug("🎭 Parsing role: '" + roleParam +
                "' -> using: '" + effectiveRole +
                "");
        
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
            Logger.warn(NPStringFog.decode("") + playMode);
            return 2;
        }
        
        // 模式 1 切换到模式 4
        if (playMode == 1) {
            Logger.info(NPStringFog.decode(""));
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
            player2 = subPlayer;
            cache.put("rtmp_player_2", subPlayer);
            PlaybackStatus subStatus = new PlaybackStatus("rtmp_player_2", "");
            subStatus.setState(PlaybackStatus.PlayerState.INITIALIZED);
            playerStates.put("rtmp_player_2", subStatus);
            
            // 启动副频道
            ((RtmpPlayer) player2).start(channelId);
            
            // 延迟100ms后根据视图绑定状态处理副频道
            final boolean subViewBound = keepSubViewBound;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlayerManager.applySecondaryViewState(PlayerManager.this, subViewBound);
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

    public int getStatus() {
        return currentRoomId;
    }


    /**
     * 静音所有播放器
     */
    public int muteAllPlayers() {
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
}
