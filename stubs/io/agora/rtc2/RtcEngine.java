// Stand-in for the Agora RTC engine (io.agora.rtc2.RtcEngine): a native client of a remote media service, not to be
// had here. This one plays the service inside the process: the channels of every engine sit in one table, so users
// that join the same channel here are reported to each other (joined, left, remote video state, first remote frame)
// through the handler each registered, on one background callback thread, as the SDK answers. A user sends video
// while it is a broadcaster that publishes its camera with video enabled and not muted; a remote frame shows once a
// canvas with a view is set up for that uid. Audio is not carried: the audio calls only record what they are asked.
package io.agora.rtc2;

import android.content.Context;
import android.view.View;

import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RtcEngine {

    private static final Object LOCK = new Object();
    private static final Map<String, List<Member>> CHANNELS = new HashMap<>();
    private static final ExecutorService CALLBACKS = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "rtc-callback");
        thread.setDaemon(true);
        return thread;
    });

    /** What one connection (null key = the default one) renders and mutes; kept whether joined or not. */
    private static final class Conn {
        final Map<Integer, VideoCanvas> canvases = new HashMap<>();
        final Set<Integer> mutedVideo = new HashSet<>();
        final Set<Integer> mutedAudio = new HashSet<>();
        boolean allAudioMuted;
    }

    /** One local user in one channel. */
    private static final class Member {
        final RtcEngine engine;
        final RtcConnection connection;
        final IRtcEngineEventHandler handler;
        final String channelId;
        final int uid;
        final long joinTime = System.currentTimeMillis();
        final Map<Integer, Integer> videoStates = new HashMap<>();
        final Map<Integer, View> shownIn = new HashMap<>();
        boolean broadcaster;
        boolean publishCamera = true;
        String token;

        Member(RtcEngine engine, RtcConnection connection, IRtcEngineEventHandler handler, String channelId, int uid) {
            this.engine = engine;
            this.connection = connection;
            this.handler = handler;
            this.channelId = channelId;
            this.uid = uid;
        }

        boolean sendsVideo() {
            return broadcaster && publishCamera && engine.videoEnabled && engine.localVideoEnabled
                    && !engine.localVideoMuted;
        }

        int elapsed() {
            return (int) (System.currentTimeMillis() - joinTime);
        }
    }

    private final IRtcEngineEventHandler handler;
    private final Map<RtcConnection, Conn> conns = new HashMap<>();
    private final Map<RtcConnection, Member> exMembers = new HashMap<>();
    private Member main;
    private boolean videoEnabled;
    private boolean localVideoEnabled = true;
    private boolean localVideoMuted;
    private boolean localAudioEnabled = true;
    private boolean previewing;
    private boolean speakerphone;
    private boolean frontCamera = true;
    private VideoCanvas localCanvas;
    private VideoEncoderConfiguration encoderConfig;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    /**
     * Each call makes a new engine, and appId is checked only for being present; the SDK supports
     * one engine per app and uses appId to identify the project on the service.
     */
    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null || appId == null || appId.isEmpty() || handler == null) {
            throw new IllegalArgumentException("context, appId and handler are required");
        }
        return new RtcEngine(handler);
    }

    /** Leaves every channel (each leave is reported) and drops the engine's state. */
    public void destroy() {
        // Called on an instance here, while the SDK's RtcEngine.destroy() is static and releases
        // its one engine.
        synchronized (LOCK) {
            leaveChannel();
            for (RtcConnection connection : new ArrayList<>(exMembers.keySet())) {
                leaveChannelEx(connection);
            }
            conns.clear();
        }
    }

    /**
     * A uid of 0 stays 0 and is reported as 0, while the SDK has the service assign one and
     * reports it in onJoinChannelSuccess. A second user with the same uid is kept beside the first
     * here, while the service removes the earlier one.
     */
    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        synchronized (LOCK) {
            if (channelId == null || channelId.isEmpty()) {
                return -Constants.ERR_INVALID_ARGUMENT;
            }
            if (main != null) {
                return -Constants.ERR_JOIN_CHANNEL_REJECTED;
            }
            main = join(null, handler, channelId, uid, token, options);
            return 0;
        }
    }

    public int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options,
                             IRtcEngineEventHandler eventHandler) {
        synchronized (LOCK) {
            if (connection == null || connection.channelId == null || connection.channelId.isEmpty()
                    || eventHandler == null) {
                return -Constants.ERR_INVALID_ARGUMENT;
            }
            if (exMembers.containsKey(connection)) {
                return -Constants.ERR_JOIN_CHANNEL_REJECTED;
            }
            exMembers.put(connection, join(connection, eventHandler, connection.channelId, connection.localUid,
                    token, options));
            return 0;
        }
    }

    public int leaveChannel() {
        synchronized (LOCK) {
            if (main != null) {
                leave(main);
                main = null;
            }
            return 0;
        }
    }

    public int leaveChannelEx(RtcConnection connection) {
        synchronized (LOCK) {
            Member member = exMembers.remove(connection);
            if (member != null) {
                leave(member);
            }
            return 0;
        }
    }

    public int renewToken(String token) {
        synchronized (LOCK) {
            if (token == null || token.isEmpty()) {
                return -Constants.ERR_INVALID_ARGUMENT;
            }
            if (main == null) {
                return -Constants.ERR_REFUSED;
            }
            main.token = token;
            return 0;
        }
    }

    public int updateChannelMediaOptions(ChannelMediaOptions options) {
        synchronized (LOCK) {
            return update(main, options);
        }
    }

    public int updateChannelMediaOptionsEx(ChannelMediaOptions options, RtcConnection connection) {
        synchronized (LOCK) {
            return update(exMembers.get(connection), options);
        }
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        return setupRemote(null, canvas);
    }

    public int setupRemoteVideoEx(VideoCanvas canvas, RtcConnection connection) {
        return connection == null ? -Constants.ERR_INVALID_ARGUMENT : setupRemote(connection, canvas);
    }

    /**
     * Only keeps the canvas; no camera is opened and nothing is drawn, while the SDK renders the
     * local camera into canvas.view.
     */
    public int setupLocalVideo(VideoCanvas canvas) {
        synchronized (LOCK) {
            localCanvas = canvas;
            return 0;
        }
    }

    public int enableVideo() {
        synchronized (LOCK) {
            videoEnabled = true;
            syncAll();
            return 0;
        }
    }

    public int startPreview() {
        synchronized (LOCK) {
            if (!videoEnabled) {
                return -Constants.ERR_NOT_INITIALIZED;
            }
            previewing = true;
            return 0;
        }
    }

    public int stopPreview() {
        synchronized (LOCK) {
            previewing = false;
            return 0;
        }
    }

    public int enableLocalVideo(boolean enabled) {
        synchronized (LOCK) {
            localVideoEnabled = enabled;
            syncAll();
            return 0;
        }
    }

    public int enableLocalAudio(boolean enabled) {
        synchronized (LOCK) {
            localAudioEnabled = enabled;
            return 0;
        }
    }

    public int muteLocalVideoStream(boolean muted) {
        synchronized (LOCK) {
            localVideoMuted = muted;
            syncAll();
            return 0;
        }
    }

    public int muteRemoteVideoStream(int uid, boolean muted) {
        synchronized (LOCK) {
            mark(conn(null).mutedVideo, uid, muted);
            if (main != null) {
                sync(main.channelId);
            }
            return 0;
        }
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        return muteRemoteAudioStreamEx(uid, muted, null);
    }

    public int muteRemoteAudioStreamEx(int uid, boolean muted, RtcConnection connection) {
        synchronized (LOCK) {
            mark(conn(connection).mutedAudio, uid, muted);
            return 0;
        }
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        return muteAllRemoteAudioStreamsEx(muted, null);
    }

    public int muteAllRemoteAudioStreamsEx(boolean muted, RtcConnection connection) {
        synchronized (LOCK) {
            conn(connection).allAudioMuted = muted;
            return 0;
        }
    }

    /**
     * Only records the flag, while the SDK switches the audio route between speaker and earpiece.
     */
    public int setEnableSpeakerphone(boolean enabled) {
        synchronized (LOCK) {
            speakerphone = enabled;
            return 0;
        }
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        return setEnableSpeakerphone(defaultToSpeaker);
    }

    public boolean isSpeakerphoneEnabled() {
        synchronized (LOCK) {
            return speakerphone;
        }
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        synchronized (LOCK) {
            if (config == null || config.dimensions == null) {
                return -Constants.ERR_INVALID_ARGUMENT;
            }
            encoderConfig = config;
            return 0;
        }
    }

    /**
     * Only flips the flag and opens no camera, while the SDK switches between the front and rear
     * cameras.
     */
    public int switchCamera() {
        synchronized (LOCK) {
            if (!videoEnabled) {
                return -Constants.ERR_NOT_INITIALIZED;
            }
            frontCamera = !frontCamera;
            return 0;
        }
    }

    public boolean isFrontCamera() {
        synchronized (LOCK) {
            return frontCamera;
        }
    }

    // ---- the in-process channel table ----

    private Conn conn(RtcConnection connection) {
        return conns.computeIfAbsent(connection, key -> new Conn());
    }

    private static void mark(Set<Integer> set, int uid, boolean on) {
        if (on) {
            set.add(uid);
        } else {
            set.remove(uid);
        }
    }

    private Member join(RtcConnection connection, IRtcEngineEventHandler eventHandler, String channelId, int uid,
                        String token, ChannelMediaOptions options) {
        Member member = new Member(this, connection, eventHandler, channelId, uid);
        // The token is stored and never checked, while the SDK sends it to the service to
        // authenticate the join.
        member.token = token;
        apply(member, options);
        List<Member> members = CHANNELS.computeIfAbsent(channelId, key -> new ArrayList<>());
        post(() -> eventHandler.onJoinChannelSuccess(channelId, uid, member.elapsed()));
        for (Member other : members) {
            post(() -> eventHandler.onUserJoined(other.uid, member.elapsed()));
            post(() -> other.handler.onUserJoined(uid, other.elapsed()));
        }
        members.add(member);
        sync(channelId);
        return member;
    }

    private static void leave(Member member) {
        List<Member> members = CHANNELS.get(member.channelId);
        if (members != null) {
            members.remove(member);
            if (members.isEmpty()) {
                CHANNELS.remove(member.channelId);
            }
        }
        post(() -> member.handler.onLeaveChannel(member.channelId, member.uid));
        if (members != null) {
            for (Member other : members) {
                other.videoStates.remove(member.uid);
                other.shownIn.remove(member.uid);
                post(() -> other.handler.onUserOffline(member.uid, Constants.USER_OFFLINE_QUIT));
            }
        }
    }

    private static void apply(Member member, ChannelMediaOptions options) {
        if (options == null) {
            return;
        }
        if (options.clientRoleType != null) {
            member.broadcaster = options.clientRoleType == Constants.CLIENT_ROLE_BROADCASTER;
        }
        if (options.publishCameraTrack != null) {
            member.publishCamera = options.publishCameraTrack;
        }
        if (options.token != null) {
            member.token = options.token;
        }
    }

    private int update(Member member, ChannelMediaOptions options) {
        if (member == null) {
            return -Constants.ERR_REFUSED;
        }
        if (options == null || (options.token != null && options.token.isEmpty())) {
            return -Constants.ERR_INVALID_ARGUMENT;
        }
        apply(member, options);
        sync(member.channelId);
        return 0;
    }

    private int setupRemote(RtcConnection connection, VideoCanvas canvas) {
        synchronized (LOCK) {
            if (canvas == null) {
                return -Constants.ERR_INVALID_ARGUMENT;
            }
            if (canvas.view == null) {
                conn(connection).canvases.remove(canvas.uid);
            } else {
                conn(connection).canvases.put(canvas.uid, canvas);
            }
            Member member = connection == null ? main : exMembers.get(connection);
            if (member != null) {
                sync(member.channelId);
            }
            return 0;
        }
    }

    private void syncAll() {
        if (main != null) {
            sync(main.channelId);
        }
        for (Member member : exMembers.values()) {
            sync(member.channelId);
        }
    }

    /** Reports to each member what changed in the video it gets from the others of its channel. */
    private static void sync(String channelId) {
        List<Member> members = CHANNELS.get(channelId);
        if (members == null) {
            return;
        }
        for (Member receiver : members) {
            Conn conn = receiver.engine.conn(receiver.connection);
            for (Member sender : members) {
                if (sender == receiver) {
                    continue;
                }
                boolean sends = sender.sendsVideo();
                int state = sends ? Constants.REMOTE_VIDEO_STATE_DECODING : Constants.REMOTE_VIDEO_STATE_STOPPED;
                Integer previous = receiver.videoStates.put(sender.uid, state);
                if (previous == null ? sends : previous != state) {
                    int reason = previous == null ? Constants.REMOTE_VIDEO_STATE_REASON_INTERNAL
                            : sends ? Constants.REMOTE_VIDEO_STATE_REASON_REMOTE_UNMUTED
                            : Constants.REMOTE_VIDEO_STATE_REASON_REMOTE_MUTED;
                    post(() -> receiver.handler.onRemoteVideoStateChanged(sender.uid, state, reason,
                            receiver.elapsed()));
                }
                VideoCanvas canvas = conn.canvases.get(sender.uid);
                boolean shows = sends && canvas != null && receiver.engine.videoEnabled
                        && !conn.mutedVideo.contains(sender.uid);
                if (!shows) {
                    receiver.shownIn.remove(sender.uid);
                } else if (receiver.shownIn.get(sender.uid) != canvas.view) {
                    receiver.shownIn.put(sender.uid, canvas.view);
                    VideoEncoderConfiguration config = sender.engine.encoderConfig;
                    // The reported size is the sender's encoder dimensions, or the view's size
                    // when it set none, while the SDK reports the size of the decoded video.
                    int width = config != null ? config.dimensions.width : canvas.view.getWidth();
                    int height = config != null ? config.dimensions.height : canvas.view.getHeight();
                    post(() -> receiver.handler.onFirstRemoteVideoFrame(sender.uid, width, height,
                            receiver.elapsed()));
                }
            }
        }
    }

    private static void post(Runnable callback) {
        CALLBACKS.execute(callback);
    }
}
