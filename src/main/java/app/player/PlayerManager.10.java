package app.player;

import channel.ChannelSession;
import logging.Logger;

import media.RtmpPlayer;
import app.video.PlayerVideoView;
import java.util.HashMap;
import java.util.Map;

import obfuse.NPStringFog;

public class PlayerManager extends BaseManager {
    public Object mainPlayer; // RtmpPlayer instance
    public Object player2; // RtmpPlayer instance
    public ChannelManager channelManager;
    public PlayerVideoView currentVideoView;
    public EventCenter config;


    // 最后一次操作时间戳
    public long lastActionTime = 0L;
    // 待切换的目标模式
    public int pendingPlayMode = -1;

    // 目标RemoteUid（用于副频道）
    public int dstTargetRemoteUid = 0;

    // 是否正在加入副频道（标志位，防止重复调用）
    public volatile boolean isJoiningSecondary = false;

    // 记录加入副频道的时间（用于时间窗口判断）
    public volatile long joinStartTime = 0L;

    // 记录正在加入的房间号
    public volatile String roomId = null;

    public int playMode = 0;

    public int joinSecondaryChannel(String channelId, String token, int targetUid, int uid) {
        Logger.info(NPStringFog.decode("") + channelId + ", targetUid: " + targetUid + ", uid: " + uid);
        Logger.info(NPStringFog.decode("") + playMode + ", pendingTargetPlayMode: " + pendingPlayMode);

        // 防重复调用：检查是否正在加入副频道
        if (isJoiningSecondary) {
            long currentTime = System.currentTimeMillis();
            boolean sameChannel = channelId != null && channelId.equals(roomId);
            boolean recentCall = (currentTime - joinStartTime) < 100L; // 100ms内算作重复调用

            if (sameChannel && recentCall) {
                // 同一频道短时间内重复调用，跳过
                Logger.warn("⚠️⚠️⚠️ 副频道正在加入中，跳过重复调用");
                Logger.warn("⚠️ 同一频道(" + channelId + NPStringFog.decode("") + (currentTime - joinStartTime) + "");
                return 0;
            }
            // 否则释放标志继续处理
            if (!sameChannel) {
                Logger.info("" + roomId + "" + channelId + NPStringFog.decode(""));
            } else {
                Logger.info("" + (currentTime - joinStartTime) + NPStringFog.decode(""));
            }
            isJoiningSecondary = false;
        }

        // 设置加入状态
        joinStartTime = System.currentTimeMillis();
        roomId = channelId;

        boolean currentIsRtcSecondary = playMode == 3 || playMode == 6;
        boolean pendingIsRtcSecondary = pendingPlayMode == 3 || pendingPlayMode == 6;
        boolean isRecentPlayModeSet = (System.currentTimeMillis() - lastActionTime) < 5000L; // 5秒内设置过播放模式

        if (currentIsRtcSecondary || pendingIsRtcSecondary) {

            if (!currentIsRtcSecondary && pendingIsRtcSecondary) {
                Logger.info("PKV2-I: [Native] currentPlayMode(" + playMode + NPStringFog.decode("")
                        + pendingPlayMode + NPStringFog.decode(""));

                playMode = pendingPlayMode;

                Logger.info(NPStringFog.decode("") +
                        playMode);
            }
        } else {
            if (playMode == 0 && channelId != null && token != null) {
                Logger.warn(NPStringFog.decode(""));
                Logger.info(NPStringFog.decode(""));
                playMode = 6;
            } else if (isRecentPlayModeSet && playMode == 0) {
                Logger.warn(NPStringFog.decode(""));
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
        Logger.info("🔒 设置 isJoiningSecondaryChannel = true");
        synchronized (this) {
            dstTargetRemoteUid = targetUid;
            Logger.info("" + targetUid);
        }

        try {
            if (isPlayerReady()) {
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
                dstTargetRemoteUid = targetUid;
                Logger.info("🔒🔒🔒 [第3次] 加入副频道前再次确认 dstTargetRemoteUid = " + targetUid);
            }

            // 以观众身份加入副频道
            int result = manager.joinSecondaryChannel(channelId, token, uid, ChannelSession.ClientRole.AUDIENCE);
            if (result == 0) {

                Logger.info(NPStringFog.decode(""));

                // 恢复 dstTargetRemoteUid
                synchronized (this) {
                    dstTargetRemoteUid = targetUid;
                    Logger.info("🔒🔒🔒 [第4次] 加入成功后最终确认 dstTargetRemoteUid = " + targetUid);
                }

                // 通过EventCenter通知加入成功，传递加入时的最新playMode值
                if (config != null) {
                    Map<String, Object> eventData = new HashMap<>();
                    eventData.put("channelId", channelId);
                    eventData.put("targetUid", targetUid);
                    eventData.put("uid", uid);
                    eventData.put("playMode", playMode); // 传递加入时的最新playMode值
                    eventData.put("timestamp", System.currentTimeMillis());
                    Logger.info("PKV2-EVENT: [PlayerManager] 🔥 发送副频道参数准备完成事件 - targetUid=" + targetUid + "");
                    config.post("secondaryChannelReady", eventData);
                }

                // 设置远端视频（如果TextureView已就绪）
                PlayerVideoView videoView = currentVideoView;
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
                if (config != null) {
                    Map<String, Object> eventData = new HashMap<>();
                    eventData.put("channelId", channelId);
                    eventData.put("targetUid", targetUid);
                    eventData.put("uid", uid);
                    eventData.put("playMode", playMode);
                    eventData.put("alreadyJoined", true); // 标记为已加入
                    eventData.put("timestamp", System.currentTimeMillis());
                    Logger.info("PKV2-EVENT: [PlayerManager] 🔥 发送副频道参数准备完成事件（-17已连接） - targetUid=" + targetUid + "");
                    config.post("secondaryChannelReady", eventData);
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
     * 停止所有活跃播放源
     *
     * @return 停止的播放源数量
     */
    public int stopActiveMedia() {
        Logger.warn("");
        int stoppedCount = 0;

        try {
            // 停止第一个播放器
            if (mainPlayer instanceof RtmpPlayer player && player.isPlaying()) {
                player.stop();
                stoppedCount++;
                Logger.info(NPStringFog.decode(""));
            }

            // 停止第二个播放器
            if (player2 instanceof RtmpPlayer player && player.isPlaying()) {
                player.stop();
                stoppedCount++;
                Logger.info(NPStringFog.decode(""));
            }

        } catch (Exception e) {
            Logger.error(NPStringFog.decode("") + e.getMessage());
        }

        return stoppedCount;
    }

}
