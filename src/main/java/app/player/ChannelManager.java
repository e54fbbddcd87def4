/*
 * Owns the single RtcEngine and tracks a main channel and a secondary channel. Each channel is a
 * ChannelSession stamped with the switch sequence current when it was joined. Engine callbacks
 * arrive through Events: one instance bound to whichever main session is current and one per
 * secondary join. Events drops stale-room events by comparing stamps with the current sequence,
 * reads join state on the callback thread and posts the follow-up work to the main thread. Bound
 * canvases and per-uid mute choices are kept in sets and maps so cleanupChannels can undo them and
 * refreshRemoteMute can replay them.
 */
package app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import app.FlutterPlayerKitV2Plugin;
import app.state.PlaybackStatus;
import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;
import logging.Logger;
import rtc.ChannelSession;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * RTC 引擎的持有者（单例）：创建引擎，加入/离开主频道与副频道（PK 的另一方），把远端画面绑定到给定的
 * TextureView，静音、本地预览、令牌续期。引擎的回调在主线程上报：频道加入状态给 Flutter，加入成功后（私聊之外）由
 * PlayerManager 设置视频输出，首帧给 FirstFrameManager，私聊中的远端用户给 PrivateChatController，
 * 离开频道给 ChannelListener（每离开一个频道一次）。
 */
public class ChannelManager {

    /** 离开频道完成的回调 */
    public interface ChannelListener {
        void onChannelLeft(String channelId);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Raised by recordSwitchSequence; a session whose stamp no longer matches it is treated as
     * belonging to a previous room.
     */
    private final AtomicInteger switchSequence = new AtomicInteger();
    /**
     * Uids given a view through setupRemoteVideo, per channel, so cleanupChannels knows which
     * canvases to unbind.
     */
    private final Set<Integer> mainCanvasUids = ConcurrentHashMap.newKeySet();
    private final Set<Integer> secondaryCanvasUids = ConcurrentHashMap.newKeySet();
    /**
     * Per-uid mute choices kept so refreshRemoteMute can re-apply them, for example after the
     * engine loses its state.
     */
    private final Map<Integer, Boolean> remoteAudioMuted = new ConcurrentHashMap<>();
    private volatile RtcEngine engine;
    private volatile ChannelSession mainChannel;
    private volatile ChannelSession secondaryChannel;
    private volatile RtcConnection secondaryConnection;
    private volatile ChannelListener leaveChannelCallback;
    /**
     * The last blanket mute choice, replayed before the per-uid entries.
     */
    private volatile boolean allRemoteAudioMuted;
    // 预览状态：用户的本地视频、音频开关
    private volatile boolean videoEnabled = true;
    private volatile boolean audioEnabled = true;
    /**
     * Only the private-chat check in Events reads this; setMode and dispatchStatus write it.
     */
    private volatile int playMode;
    /**
     * Never null: a null passed to setRoomId becomes an empty string.
     */
    private volatile String roomId = "";

    private ChannelManager() {
    }

    public static ChannelManager getInstance() {
        return BaseManager.getSingleton(ChannelManager.class, ChannelManager::new);
    }

    // ===== 引擎 =====

    public synchronized int initEngine(Context context, String appId) {
        // Idempotent: a second call keeps the existing engine and still reports 0.
        if (engine != null) {
            Logger.info("PKV2-I: [ChannelManager] RTC engine already created");
            return 0;
        }
        try {
            // Events with no fixed session handles the main channel, whatever main session is
            // current when a callback arrives. Video is enabled before the engine is published, so
            // other methods never see an engine without video.
            RtcEngine created = RtcEngine.create(context, appId, new Events(null));
            created.enableVideo();
            engine = created;
            Logger.info("PKV2-I: [ChannelManager] RTC engine created");
            return 0;
        } catch (Exception e) {
            Logger.error("PKV2-E: [ChannelManager] RTC engine creation failed", e);
            // 1 means creation threw; the engine stays null and later calls return
            // -ERR_NOT_INITIALIZED.
            return 1;
        }
    }

    public RtcEngine getEngine() {
        return engine;
    }

    public RtcEngine getRtcEngine() {
        return engine;
    }

    public synchronized void release() {
        RtcEngine rtc = engine;
        if (rtc != null) {
            // Channels are left while the engine still exists, then the engine is destroyed; the
            // uid records are cleared even when there was no engine.
            forceLeaveAll();
            rtc.destroy();
            engine = null;
        }
        mainCanvasUids.clear();
        secondaryCanvasUids.clear();
        remoteAudioMuted.clear();
        Logger.info("PKV2-I: [ChannelManager] released");
    }

    // ===== 频道 =====

    public int joinChannel(String channelId, String token, int uid, ChannelSession.ClientRole role) {
        return joinMainChannel(channelId, token, uid, role);
    }

    /**
     * Returns the engine's result code, 0 on success; the joined flag is set later by
     * onJoinChannelSuccess, not here.
     */
    public synchronized int joinMainChannel(String channelId, String token, int uid, ChannelSession.ClientRole role) {
        RtcEngine rtc = engine;
        if (rtc == null) {
            Logger.error("PKV2-E: [ChannelManager] joinMainChannel: engine not created");
            return -Constants.ERR_NOT_INITIALIZED;
        }
        ChannelSession previous = mainChannel;
        // Assigned before the join call so the success callback can match it by channel ID. On a
        // nonzero result the previous session is restored, so a failed join leaves the old state
        // untouched.
        mainChannel = new ChannelSession(new ChannelSession.Config(channelId, token, uid, role), switchSequence.get());
        int result = rtc.joinChannel(token, channelId, uid, optionsFor(role));
        if (result != 0) {
            mainChannel = previous;
        }
        Logger.info("PKV2-I: [ChannelManager] joinMainChannel " + channelId + ", uid=" + uid + ", role=" + role
                + " -> " + result);
        return result;
    }

    public synchronized int joinSecondaryChannel(String channelId, String token, int uid,
                                                 ChannelSession.ClientRole role) {
        RtcEngine rtc = engine;
        if (rtc == null) {
            Logger.error("PKV2-E: [ChannelManager] joinSecondaryChannel: engine not created");
            return -Constants.ERR_NOT_INITIALIZED;
        }
        ChannelSession previous = secondaryChannel;
        RtcConnection previousConnection = secondaryConnection;
        ChannelSession session = new ChannelSession(new ChannelSession.Config(channelId, token, uid, role),
                switchSequence.get());
        secondaryChannel = session;
        secondaryConnection = new RtcConnection(channelId, uid);
        // Each secondary join gets its own Events bound to its own session, so callbacks from this
        // connection update that session even after a later join has replaced secondaryChannel.
        int result = rtc.joinChannelEx(token, secondaryConnection, optionsFor(role), new Events(session));
        if (result != 0) {
            secondaryChannel = previous;
            secondaryConnection = previousConnection;
        }
        Logger.info("PKV2-I: [ChannelManager] joinSecondaryChannel " + channelId + ", uid=" + uid + ", role=" + role
                + " -> " + result);
        return result;
    }

    /**
     * Audience publishes nothing. A broadcaster publishes camera and microphone only as the
     * preview switches allow: with video off and audio on it publishes the microphone alone.
     */
    private ChannelMediaOptions optionsFor(ChannelSession.ClientRole role) {
        boolean broadcaster = role == ChannelSession.ClientRole.BROADCASTER;
        ChannelMediaOptions options = new ChannelMediaOptions();
        options.clientRoleType = broadcaster ? Constants.CLIENT_ROLE_BROADCASTER : Constants.CLIENT_ROLE_AUDIENCE;
        options.publishCameraTrack = broadcaster && videoEnabled;
        options.publishMicrophoneTrack = broadcaster && audioEnabled;
        return options;
    }

    public synchronized void leaveMainChannel() {
        ChannelSession session = mainChannel;
        RtcEngine rtc = engine;
        // State is cleared before leaving and even when no session is recorded, so the manager
        // forgets the channel whether or not the engine call happens.
        mainChannel = null;
        mainCanvasUids.clear();
        if (session != null && rtc != null) {
            Logger.info("PKV2-I: [ChannelManager] leaveMainChannel " + session.config.channelId + " -> "
                    + rtc.leaveChannel());
        }
    }

    public synchronized void leaveSecondaryChannel() {
        RtcConnection connection = secondaryConnection;
        RtcEngine rtc = engine;
        // Fields are cleared first, and the engine is told to leave only when a connection was
        // recorded.
        secondaryChannel = null;
        secondaryConnection = null;
        secondaryCanvasUids.clear();
        if (connection != null && rtc != null) {
            Logger.info("PKV2-I: [ChannelManager] leaveSecondaryChannel " + connection.channelId + " -> "
                    + rtc.leaveChannelEx(connection));
        }
    }

    /** 离开副频道（播放器频道） */
    public void leavePlayerChannel() {
        leaveSecondaryChannel();
    }

    /** 不检查加入状态，离开主频道和副频道 */
    public synchronized void forceLeaveAll() {
        // Unlike leaveMainChannel, leaveChannel is called even when no main session is recorded.
        RtcEngine rtc = engine;
        mainChannel = null;
        mainCanvasUids.clear();
        if (rtc != null) {
            Logger.warn("PKV2-W: [ChannelManager] forceLeaveAll, leaveChannel -> " + rtc.leaveChannel());
        }
        // Re-enters this object's lock, which is reentrant, to leave the secondary connection as
        // well.
        leaveSecondaryChannel();
    }

    public void setLeaveChannelCallback(ChannelListener listener) {
        leaveChannelCallback = listener;
    }

    /** 解绑本管理器设置的远端画面，清除按 uid 的远端静音记录 */
    public void cleanupChannels() {
        RtcEngine rtc = engine;
        if (rtc != null) {
            // A canvas with a null view unbinds that uid's remote video.
            for (Integer uid : mainCanvasUids) {
                rtc.setupRemoteVideo(new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid));
            }
            RtcConnection connection = secondaryConnection;
            // Without a recorded connection the secondary canvases cannot be addressed, but the
            // uid set is still cleared below.
            for (Integer uid : secondaryCanvasUids) {
                if (connection != null) {
                    rtc.setupRemoteVideoEx(new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid), connection);
                }
            }
        }
        mainCanvasUids.clear();
        secondaryCanvasUids.clear();
        // Per-uid mute records go too, so a later refreshRemoteMute replays only the blanket
        // setting.
        remoteAudioMuted.clear();
        Logger.info("PKV2-I: [ChannelManager] remote canvases unbound");
    }

    public void cleanupOnChannelSwitch() {
        cleanupChannels();
    }

    /** 记录切换序列号：之前加入的频道的远端用户与首帧事件不再上报 */
    public void recordSwitchSequence() {
        // Sessions already joined keep their old stamp, so their onUserJoined, remote video and
        // first-frame events are dropped from here on. With a session stamped 3 and the sequence
        // raised to 4, those events are ignored until a join stamped 4.
        Logger.info("PKV2-I: [ChannelManager] switch sequence -> " + switchSequence.incrementAndGet());
    }

    public int renewMainChannelToken(String token) {
        RtcEngine rtc = engine;
        return rtc == null ? -Constants.ERR_NOT_INITIALIZED : rtc.renewToken(token);
    }

    public int renewSecondaryChannelToken(String token) {
        RtcEngine rtc = engine;
        RtcConnection connection = secondaryConnection;
        if (rtc == null) {
            return -Constants.ERR_NOT_INITIALIZED;
        }
        // The token for the secondary connection is updated through its media options; without a
        // connection the engine's refused code is returned.
        if (connection == null) {
            return -Constants.ERR_REFUSED;
        }
        ChannelMediaOptions options = new ChannelMediaOptions();
        options.token = token;
        return rtc.updateChannelMediaOptionsEx(options, connection);
    }

    // ===== 频道状态 =====

    public ChannelSession getMainChannel() {
        return mainChannel;
    }

    public boolean hasMainChannel() {
        return mainChannel != null;
    }

    /**
     * True only after onJoinChannelSuccess has marked the current main session as joined, not
     * merely after joinMainChannel returned 0.
     */
    public boolean isMainChannelReady() {
        ChannelSession session = mainChannel;
        return session != null && session.isJoined();
    }

    public boolean isInChannel() {
        return isMainChannelReady();
    }

    public String getMainChannelName() {
        ChannelSession session = mainChannel;
        return session != null ? session.config.channelId : null;
    }

    public boolean isSecondaryChannelJoined() {
        ChannelSession session = secondaryChannel;
        return session != null && session.isJoined();
    }

    public boolean isSecondaryChannelReady() {
        return isSecondaryChannelJoined();
    }

    public boolean isConnected() {
        return isSecondaryChannelJoined();
    }

    public String getSecondaryChannelId() {
        ChannelSession session = secondaryChannel;
        return session != null ? session.config.channelId : null;
    }

    public String getSecondaryChannelName() {
        return getSecondaryChannelId();
    }

    /** 同步房间ID */
    public void setRoomId(String roomId) {
        this.roomId = roomId != null ? roomId : "";
    }

    public int getChannelIdInt() {
        try {
            // A numeric room ID such as "12345" gives 12345; an empty or non-numeric one gives 0.
            return Integer.parseInt(roomId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setMode(int playMode) {
        this.playMode = playMode;
        Logger.info("PKV2-I: [ChannelManager] play mode -> " + playMode);
    }

    public void dispatchStatus(int status) {
        setMode(status);
    }

    // ===== 远端画面 =====

    /** 绑定远端画面：isMain=true 为主频道，false 为副频道；view 为 null 时解绑 */
    public void setupRemoteVideo(TextureView view, boolean isMain, int uid) {
        RtcEngine rtc = engine;
        RtcConnection connection = secondaryConnection;
        // The main channel needs only the engine; the secondary channel also needs a recorded
        // connection, otherwise the call is skipped with a warning.
        if (rtc == null || (!isMain && connection == null)) {
            Logger.warn("PKV2-W: [ChannelManager] setupRemoteVideo skipped, engine=" + (rtc != null)
                    + ", isMain=" + isMain + ", uid=" + uid);
            return;
        }
        VideoCanvas canvas = new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid);
        int result = isMain ? rtc.setupRemoteVideo(canvas) : rtc.setupRemoteVideoEx(canvas, connection);
        // The uid set follows the view argument, whatever the engine returned, so cleanupChannels
        // later unbinds every uid that was given a view.
        Set<Integer> bound = isMain ? mainCanvasUids : secondaryCanvasUids;
        if (view != null) {
            bound.add(uid);
        } else {
            bound.remove(uid);
        }
        Logger.info("PKV2-I: [ChannelManager] setupRemoteVideo isMain=" + isMain + ", uid=" + uid
                + ", view=" + (view != null) + " -> " + result);
    }

    public void bindVideoView(TextureView view, boolean isMain, int uid) {
        setupRemoteVideo(view, isMain, uid);
    }

    /** 重新绑定副频道远端画面 */
    public void rebindRemoteVideo(TextureView view, int uid) {
        setupRemoteVideo(view, false, uid);
    }

    /** 解绑副频道远端画面 */
    public void unbindSecondaryRemoteVideo(int uid) {
        setupRemoteVideo(null, false, uid);
    }

    // ===== 音频 =====

    public void muteAllRemoteAudio(boolean mute) {
        // Recorded even when there is no engine, so refreshRemoteMute can apply it once one
        // exists.
        allRemoteAudioMuted = mute;
        RtcEngine rtc = engine;
        if (rtc != null) {
            rtc.muteAllRemoteAudioStreams(mute);
            RtcConnection connection = secondaryConnection;
            if (connection != null) {
                // The secondary connection is muted separately, because the plain call covers only
                // the main channel.
                rtc.muteAllRemoteAudioStreamsEx(mute, connection);
            }
        }
        Logger.info("PKV2-I: [ChannelManager] muteAllRemoteAudio " + mute);
    }

    public int muteRemoteAudio(Integer uid, Boolean mute) {
        RtcEngine rtc = engine;
        if (rtc == null) {
            return -Constants.ERR_NOT_INITIALIZED;
        }
        // Recorded before the engine call so the choice survives for refreshRemoteMute. The
        // secondary connection is changed only when the main call returned 0, and the last nonzero
        // result is returned.
        remoteAudioMuted.put(uid, mute);
        int result = rtc.muteRemoteAudioStream(uid, mute);
        RtcConnection connection = secondaryConnection;
        if (result == 0 && connection != null) {
            result = rtc.muteRemoteAudioStreamEx(uid, mute, connection);
        }
        return result;
    }

    /** 重新应用远端音频的静音设置（网络恢复后刷新 RTC 通道） */
    public void refreshRemoteMute() {
        // The blanket setting goes first so the per-uid entries applied after it override it for
        // their uids.
        muteAllRemoteAudio(allRemoteAudioMuted);
        for (Map.Entry<Integer, Boolean> entry : remoteAudioMuted.entrySet()) {
            muteRemoteAudio(entry.getKey(), entry.getValue());
        }
    }

    // ===== 本地预览状态 =====

    public int startLocalPreview() {
        RtcEngine rtc = engine;
        if (rtc == null) {
            return -Constants.ERR_NOT_INITIALIZED;
        }
        // Video is enabled, the camera follows the saved switch and the local canvas is set by
        // PlayerManager before the preview starts.
        rtc.enableVideo();
        rtc.enableLocalVideo(videoEnabled);
        PlayerManager.getInstance().setupLocalPreview(rtc);
        return rtc.startPreview();
    }

    public int stopLocalPreview() {
        RtcEngine rtc = engine;
        return rtc == null ? -Constants.ERR_NOT_INITIALIZED : rtc.stopPreview();
    }

    public int setLocalVideoEnabled(Boolean enabled) {
        // Saved even when there is no engine, so a later join or preview uses it through
        // optionsFor and startLocalPreview.
        videoEnabled = enabled;
        RtcEngine rtc = engine;
        return rtc == null ? -Constants.ERR_NOT_INITIALIZED : rtc.enableLocalVideo(enabled);
    }

    public int setLocalAudioEnabled(Boolean enabled) {
        audioEnabled = enabled;
        RtcEngine rtc = engine;
        return rtc == null ? -Constants.ERR_NOT_INITIALIZED : rtc.enableLocalAudio(enabled);
    }

    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    /** 保存用户的视频设置到预览状态 */
    public void saveVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    // 以下均为“本地摄像头是否开启”：调用方都用它决定本地画面是否显示
    public boolean isLocalVideoEnabled() {
        return videoEnabled;
    }

    public boolean isCameraEnabled() {
        return videoEnabled;
    }

    public boolean isVideoAllowed() {
        return videoEnabled;
    }

    public boolean isPreviewVisible() {
        return videoEnabled;
    }

    public boolean isLocalVideoOn() {
        return videoEnabled;
    }

    public boolean isCameraOn() {
        return videoEnabled;
    }

    public boolean isLocalCameraOn() {
        return videoEnabled;
    }

    /** 是否在用前置摄像头 */
    public boolean isFrontCamera() {
        RtcEngine rtc = engine;
        // Reports true when no engine exists.
        return rtc == null || rtc.isFrontCamera();
    }

    // ===== 引擎回调 =====

    /** 主频道（session 为 null：当前主频道）或一个副频道会话的回调 */
    private final class Events extends IRtcEngineEventHandler {
        private final ChannelSession fixedSession;

        Events(ChannelSession fixedSession) {
            this.fixedSession = fixedSession;
        }

        private boolean isMain() {
            return fixedSession == null;
        }

        /** 私聊中（模式 7 或私聊已开始）：远端用户与画面交给 PrivateChatController */
        private boolean inPrivateChat() {
            return playMode == PlayMode.PRIVATE_CHAT.getValue()
                    || PrivateChatController.getInstance().isPrivateChatActive();
        }

        /** 当前会话；切换序列号变了之后返回 null（切换前房间的事件） */
        private ChannelSession current() {
            // Main handlers read mainChannel at event time; secondary handlers use the session
            // they were created for. Either way, a stamp differing from the current sequence
            // yields null.
            ChannelSession session = isMain() ? mainChannel : fixedSession;
            return session != null && session.switchSequence == switchSequence.get() ? session : null;
        }

        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            // Unlike current(), this ignores the switch sequence and only requires the channel ID
            // to match the session, so a late success still marks a replaced session as joined.
            ChannelSession session = isMain() ? mainChannel : fixedSession;
            if (session != null && session.config.channelId.equals(channel)) {
                session.setJoined(true);
            }
            Logger.info("PKV2-I: [ChannelManager] joined " + (isMain() ? "main" : "secondary") + " channel "
                    + channel + ", uid=" + uid + ", elapsed=" + elapsed);
            // Join state is read on the callback thread before posting, so Flutter gets the state
            // as of this event.
            boolean mainJoined = isMainChannelReady();
            boolean secondaryJoined = isSecondaryChannelJoined();
            mainHandler.post(() -> {
                FlutterPlayerKitV2Plugin.reportChannelState(mainJoined, secondaryJoined);
                // 私聊的画面由 PrivateChatController 自己绑定
                if (!inPrivateChat()) {
                    PlayerManager.getInstance().setupRtcVideoOutput();
                }
            });
        }

        @Override
        public void onLeaveChannel(String channel, int uid) {
            // Only a secondary session is marked as not joined here; the listener is called once
            // for each channel left.
            if (fixedSession != null) {
                fixedSession.setJoined(false);
            }
            Logger.info("PKV2-I: [ChannelManager] left channel " + channel + ", uid=" + uid);
            boolean mainJoined = isMainChannelReady();
            boolean secondaryJoined = isSecondaryChannelJoined();
            mainHandler.post(() -> {
                FlutterPlayerKitV2Plugin.reportChannelState(mainJoined, secondaryJoined);
                ChannelListener listener = leaveChannelCallback;
                if (listener != null) {
                    listener.onChannelLeft(channel);
                }
            });
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            if (current() == null) {
                return;
            }
            Logger.info("PKV2-I: [ChannelManager] remote user " + uid + " joined " + (isMain() ? "main" : "secondary"));
            // Only main-channel joins are forwarded, and only while in private chat.
            if (isMain()) {
                mainHandler.post(() -> {
                    if (inPrivateChat()) {
                        PrivateChatController.getInstance().onRemoteUserJoined(uid);
                    }
                });
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            Logger.info("PKV2-I: [ChannelManager] remote user " + uid + " left " + (isMain() ? "main" : "secondary")
                    + ", reason=" + reason);
        }

        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            // Dropped for stale sessions and for the secondary channel.
            if (current() == null || !isMain()) {
                return;
            }
            mainHandler.post(() -> {
                if (inPrivateChat()) {
                    PrivateChatController.getInstance().onRemoteVideoStateChanged(uid, state, reason);
                }
            });
        }

        @Override
        public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
            if (current() == null) {
                return;
            }
            String channelType = isMain() ? "main" : "secondary";
            Logger.info("PKV2-I: [ChannelManager] first remote frame, " + channelType + " uid=" + uid + ", "
                    + width + "x" + height + ", elapsed=" + elapsed);
            mainHandler.post(() -> {
                // If the player state under "rtc_player" is a PlaybackStatus it is marked as
                // having its first frame before FirstFrameManager is told.
                Object status = PlayerManager.getInstance().playerStates.get("rtc_player");
                if (status instanceof PlaybackStatus) {
                    ((PlaybackStatus) status).setFirstFrame(true);
                }
                FirstFrameManager.getInstance().onFirstFrame("rtc", uid, channelType);
            });
        }
    }
}
