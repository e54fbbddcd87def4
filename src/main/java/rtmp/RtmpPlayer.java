/*
 * Wraps one Tencent TXLivePlayer for a single stream. It keeps its own URL, state, pause and mute
 * flags so these survive the SDK player being dropped and recreated. play creates the SDK player
 * lazily and release discards it; the methods that touch it are synchronized on this object.
 * onPlayEvent receives SDK callbacks, updates the state, and pushes errors, playback start and the
 * first frame out to PlayerManager, the shared PlaybackStatus and FirstFrameManager. The many
 * same-meaning method names delegate to play, setVideoView, stop or isPlaying.
 */
package rtmp;

import android.content.Context;
import android.os.Bundle;

import app.player.FirstFrameManager;
import app.player.PlayerManager;
import app.state.PlaybackStatus;
import com.tencent.rtmp.ITXLivePlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import logging.Logger;

/**
 * 一路 RTMP/FLV 直播流播放器（腾讯直播播放器），画面输出到 TXCloudVideoView。
 * playerId 为 "rtmp_player_1"（主画面）或 "rtmp_player_2"（副画面）；首帧交给 FirstFrameManager，
 * 状态变化和错误记入 PlayerManager 中该播放器的 PlaybackStatus。
 */
public class RtmpPlayer implements ITXLivePlayListener {

    private final Context context;
    private final String playerId;
    private TXLivePlayer livePlayer;
    private TXCloudVideoView videoView;
    private volatile String url;
    private volatile PlaybackStatus.PlayerState state = PlaybackStatus.PlayerState.INITIALIZED;
    private volatile boolean paused;
    private volatile boolean muted;
    private volatile boolean firstFrameReported;

    public RtmpPlayer(Context context, String playerId) {
        this.context = context;
        this.playerId = playerId;
    }

    // ===== 播放 =====

    public synchronized void play(String streamUrl) {
        // The listener is registered only when the SDK player is created, so replaying reuses one
        // player and one listener.
        if (livePlayer == null) {
            livePlayer = new TXLivePlayer(context);
            livePlayer.setPlayListener(this);
        }
        url = streamUrl;
        paused = false;
        firstFrameReported = false;
        state = PlaybackStatus.PlayerState.CONNECTING;
        // The stored view and mute state are applied on every play, since they may have been set
        // while no SDK player existed.
        livePlayer.setPlayerView(videoView);
        livePlayer.setMute(muted);
        int playType = streamUrl != null && streamUrl.trim().toLowerCase().startsWith("rtmp")
                ? TXLivePlayer.PLAY_TYPE_LIVE_RTMP : TXLivePlayer.PLAY_TYPE_LIVE_FLV;
        // The start result is only logged. state stays CONNECTING until onPlayEvent reports
        // playback start or an error.
        int result = livePlayer.startLivePlay(streamUrl, playType);
        Logger.info("PKV2-I: [RtmpPlayer] " + playerId + " startLivePlay: " + streamUrl + ", result: " + result);
    }

    public void start(String streamUrl) {
        play(streamUrl);
    }

    public void startPlay(String streamUrl) {
        play(streamUrl);
    }

    // ===== 画面输出 =====

    public synchronized void setVideoView(TXCloudVideoView view) {
        // Without an SDK player, the view is only stored, and the next play binds it.
        videoView = view;
        if (livePlayer != null) {
            livePlayer.setPlayerView(view);
        }
    }

    public void setVideoOutput(TXCloudVideoView view) {
        setVideoView(view);
    }

    public void setPlayerView(TXCloudVideoView view) {
        setVideoView(view);
    }

    /** 把画面从 TXCloudVideoView 上解绑 */
    public void detachView() {
        setVideoView(null);
    }

    /** 把当前的 TXCloudVideoView 重新交给播放器 */
    public void rebindView() {
        setVideoView(videoView);
    }

    // ===== 停止与释放 =====

    /** 停止播放，clearLastFrame=false 时保留最后一帧画面（智能模式） */
    private synchronized void stop(boolean clearLastFrame) {
        if (livePlayer != null) {
            livePlayer.stopPlay(clearLastFrame);
        }
        paused = false;
        // A player that was never started stays INITIALIZED, so STOPPED always means a stream was
        // started before.
        if (state != PlaybackStatus.PlayerState.INITIALIZED) {
            state = PlaybackStatus.PlayerState.STOPPED;
        }
        Logger.info("PKV2-I: [RtmpPlayer] " + playerId + " stopped, clearLastFrame: " + clearLastFrame);
    }

    public void stop() {
        stop(true);
    }

    public void stopPlay() {
        stop(true);
    }

    public void stopKeepingVideo() {
        stop(false);
    }

    public void stopAndClearVideo() {
        stop(true);
    }

    public void release() {
        release(false);
    }

    /** 停止并释放播放器；切换房间时保留视图绑定，供新房间继续使用 */
    public synchronized void release(boolean switchingRoom) {
        stop(true);
        if (livePlayer != null) {
            // The listener is removed before the player is dropped, so no further SDK events reach
            // this object; the next play builds a new player.
            livePlayer.setPlayListener(null);
            livePlayer.setPlayerView(null);
            livePlayer = null;
        }
        if (!switchingRoom) {
            videoView = null;
        }
    }

    // ===== 暂停、恢复、静音 =====

    /** pause(true) 暂停并静音；pause(false) 恢复播放并取消静音 */
    public synchronized void pause(boolean pause) {
        if (livePlayer != null) {
            if (pause) {
                livePlayer.pause();
            } else if (paused) {
                livePlayer.resume();
            }
        }
        paused = pause;
        setMuted(pause);
    }

    /** 网络恢复：暂停的恢复播放，出错中断的用原 URL 重新播放；有恢复时返回 true */
    public synchronized boolean resumeIfPaused() {
        // Pause is checked before error, so a paused player is only resumed. The restart through
        // play also resets first-frame reporting. A stopped or never-started player gives false.
        if (paused) {
            pause(false);
            return true;
        }
        if (state == PlaybackStatus.PlayerState.ERROR && url != null) {
            play(url);
            return true;
        }
        return false;
    }

    public synchronized void setMuted(boolean mute) {
        muted = mute;
        if (livePlayer != null) {
            livePlayer.setMute(mute);
        }
    }

    /** 下一次首帧重新上报 */
    public void resetFirstFrameState() {
        firstFrameReported = false;
    }

    // ===== 查询 =====

    public boolean isPlaying() {
        // CONNECTING counts as playing, so this is true from play until an error or a stop.
        return state == PlaybackStatus.PlayerState.CONNECTING || state == PlaybackStatus.PlayerState.PLAYING;
    }

    public boolean isRunning() {
        return isPlaying();
    }

    public boolean isActive() {
        return isPlaying();
    }

    public String getUrl() {
        return url;
    }

    public String getStreamUrl() {
        return url;
    }

    public String getChannelId() {
        return url;
    }

    public PlaybackStatus.PlayerState getPlayerState() {
        return state;
    }

    // ===== 播放器事件（主线程） =====

    @Override
    public void onPlayEvent(int event, Bundle param) {
        String msg = param != null ? param.getString(TXLiveConstants.EVT_DESCRIPTION) : null;
        // Negative event codes are errors. The state becomes ERROR, the code and description go
        // into PlaybackStatus, and PlayerManager is told.
        if (event < 0) {
            state = PlaybackStatus.PlayerState.ERROR;
            Logger.error("PKV2-E: [RtmpPlayer] " + playerId + " play error " + event + ": " + msg);
            PlaybackStatus status = statusOf();
            if (status != null) {
                status.setError(event, msg);
            }
            PlayerManager.getInstance().onPlayerStateChanged(playerId, PlaybackStatus.PlayerState.ERROR);
        } else if (event == TXLiveConstants.PLAY_EVT_PLAY_BEGIN) {
            state = PlaybackStatus.PlayerState.PLAYING;
            Logger.info("PKV2-I: [RtmpPlayer] " + playerId + " " + msg);
            PlayerManager.getInstance().onPlayerStateChanged(playerId, PlaybackStatus.PlayerState.PLAYING);
        } else if (event == TXLiveConstants.PLAY_EVT_RCV_FIRST_I_FRAME && !firstFrameReported) {
            firstFrameReported = true;
            Logger.info("PKV2-I: [RtmpPlayer] " + playerId + " " + msg);
            PlaybackStatus status = statusOf();
            if (status != null) {
                status.setFirstFrame(true);
            }
            FirstFrameManager.getInstance().onFirstFrame("rtmp", 0,
                    "rtmp_player_2".equals(playerId) ? "secondary" : "main");
        } else {
            Logger.debug("PKV2-I: [RtmpPlayer] " + playerId + " event " + event + ": " + msg);
        }
    }

    private PlaybackStatus statusOf() {
        // Returns null when PlayerManager has no entry for this id or the entry is not a
        // PlaybackStatus. In that case callers skip the update instead of failing.
        Object status = PlayerManager.getInstance().playerStates.get(playerId);
        return status instanceof PlaybackStatus ? (PlaybackStatus) status : null;
    }
}
