// Stand-in for the Tencent live player (com.tencent.rtmp.TXLivePlayer): a native RTMP/FLV client, not to be had here.
// It plays nothing: it checks the URL it is given against the play type and answers through its listener on the
// main thread as the player does: connected, first video frame (the size of the view it renders into) and play
// begin for a well-formed URL; an error event for a missing or malformed URL or one the play type does not support.
// Events of a play that was stopped meanwhile are dropped.
package com.tencent.rtmp;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

public class TXLivePlayer {
    public static final int PLAY_TYPE_LIVE_RTMP = 0;
    public static final int PLAY_TYPE_LIVE_FLV = 1;

    public static final int PLAY_ERR_INVALID_URL = -1;
    public static final int PLAY_ERR_UNSUPPORTED_URL = -2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ITXLivePlayListener listener;
    private TXCloudVideoView view;
    private volatile int playId;
    private boolean playing;
    private boolean paused;
    private boolean muted;

    public TXLivePlayer(Context context) {
    }

    public void setPlayListener(ITXLivePlayListener listener) {
        this.listener = listener;
    }

    public void setPlayerView(TXCloudVideoView view) {
        this.view = view;
    }

    /** Returns 0 when the play starts, else the PLAY_ERR_* code that is also reported to the listener. */
    public int startLivePlay(String url, int playType) {
        int id = ++playId;
        Uri uri = url != null ? Uri.parse(url.trim()) : null;
        String scheme = uri != null ? uri.getScheme() : null;
        if (uri == null || scheme == null || uri.getHost() == null || uri.getHost().isEmpty()) {
            playing = false;
            report(id, PLAY_ERR_INVALID_URL, "invalid url: " + url, 0, 0);
            return PLAY_ERR_INVALID_URL;
        }
        String path = uri.getPath() != null ? uri.getPath() : "";
        boolean supported = playType == PLAY_TYPE_LIVE_RTMP ? scheme.equalsIgnoreCase("rtmp")
                : playType == PLAY_TYPE_LIVE_FLV && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                && path.toLowerCase().endsWith(".flv");
        if (!supported) {
            playing = false;
            report(id, PLAY_ERR_UNSUPPORTED_URL, "unsupported url for play type " + playType + ": " + url, 0, 0);
            return PLAY_ERR_UNSUPPORTED_URL;
        }
        playing = true;
        paused = false;
        report(id, TXLiveConstants.PLAY_EVT_CONNECT_SUCC, "connected to " + uri.getHost(), 0, 0);
        TXCloudVideoView target = view;
        report(id, TXLiveConstants.PLAY_EVT_RCV_FIRST_I_FRAME, "first frame of " + url,
                target != null ? target.getWidth() : 0, target != null ? target.getHeight() : 0);
        report(id, TXLiveConstants.PLAY_EVT_PLAY_BEGIN, "play begin: " + url, 0, 0);
        return 0;
    }

    /**
     * clearLastFrame is ignored here, while the live player uses it to blank the view or keep its
     * last frame.
     */
    public int stopPlay(boolean clearLastFrame) {
        playId++;
        playing = false;
        paused = false;
        return 0;
    }

    public void pause() {
        paused = playing;
    }

    public void resume() {
        paused = false;
    }

    /**
     * Only recorded here; the live player silences its audio.
     */
    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isPlaying() {
        return playing && !paused;
    }

    private void report(int id, int event, String msg, int param1, int param2) {
        Bundle param = new Bundle();
        param.putString(TXLiveConstants.EVT_DESCRIPTION, msg);
        param.putInt(TXLiveConstants.EVT_PARAM1, param1);
        param.putInt(TXLiveConstants.EVT_PARAM2, param2);
        mainHandler.post(() -> {
            ITXLivePlayListener current = listener;
            if (id == playId && current != null) {
                current.onPlayEvent(event, param);
            }
        });
    }
}
