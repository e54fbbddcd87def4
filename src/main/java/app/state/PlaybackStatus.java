/*
 * Holds the mutable status of one player, which player callbacks update and other threads read.
 * Each field is volatile, so readers see the latest write without locking.
 */
package app.state;

/**
 * 单个播放器的状态：播放器 ID、类型、当前状态、状态变化时间、首帧、错误码与错误信息。
 * PlayerManager.playerStates 以 "rtc_player"、"rtmp_player_1"、"rtmp_player_2" 为键保存。
 */
public class PlaybackStatus {

    public enum PlayerState {
        INITIALIZED, CONNECTING, PLAYING, STOPPED, ERROR
    }

    /** PlayerState 的另一个名字：State.X 即 PlayerState.X */
    public static final class State {
        public static final PlayerState INITIALIZED = PlayerState.INITIALIZED;
        public static final PlayerState CONNECTING = PlayerState.CONNECTING;
        public static final PlayerState PLAYING = PlayerState.PLAYING;
        public static final PlayerState STOPPED = PlayerState.STOPPED;
        public static final PlayerState ERROR = PlayerState.ERROR;

        private State() {
        }
    }

    private final String playerId;
    private final String playerType;
    /**
     * A new status starts INITIALIZED, with stateChangeTime set to its creation time.
     */
    private volatile PlayerState state = PlayerState.INITIALIZED;
    private volatile long stateChangeTime = System.currentTimeMillis();
    /**
     * Stays false until setFirstFrame(true) is called. Nothing here clears it when the state
     * changes.
     */
    private volatile boolean firstFrame;
    private volatile int errorCode;
    private volatile String errorMessage;

    public PlaybackStatus(String playerId, String playerType) {
        this.playerId = playerId;
        this.playerType = playerType;
    }

    public String getPlayerId() {
        return playerId;
    }

    public String getPlayerType() {
        return playerType;
    }

    public PlayerState getState() {
        return state;
    }

    public PlayerState getCurrentState() {
        return state;
    }

    /**
     * Every call stamps the wall-clock time, even when the new state equals the old one. So
     * getStateChangeTime tells when setState was last called.
     */
    public void setState(PlayerState newState) {
        state = newState;
        stateChangeTime = System.currentTimeMillis();
    }

    public long getStateChangeTime() {
        return stateChangeTime;
    }

    public boolean hasFirstFrame() {
        return firstFrame;
    }

    public void setFirstFrame(boolean received) {
        firstFrame = received;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Recording an error does not change the state; callers set ERROR separately through setState.
     */
    public void setError(int code, String message) {
        errorCode = code;
        errorMessage = message;
    }
}
