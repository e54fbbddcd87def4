/*
 * Pairs the immutable join parameters of one RTC channel with two values. One is a joined flag
 * that callers set and read across threads; the other is the switch sequence current when the
 * session was made.
 */
package rtc;

/**
 * 一个 RTC 频道会话：加入时的参数（Config）与是否已加入。
 */
public class ChannelSession {

    /** 频道角色：主播发布音视频，观众只订阅 */
    public enum ClientRole {
        AUDIENCE, BROADCASTER
    }

    /** 加入频道的参数 */
    public static class Config {
        public final String channelId;
        public final String token;
        public final int uid;
        public final ClientRole role;

        public Config(String channelId, String token, int uid, ClientRole role) {
            this.channelId = channelId;
            this.token = token;
            this.uid = uid;
            this.role = role;
        }
    }

    public final Config config;
    /** 加入时的切换序列号：序列号变了之后，这个会话的事件属于切换前的房间 */
    public final int switchSequence;
    /**
     * Starts false, and only setJoined changes it. volatile makes the change visible to other
     * threads without locking.
     */
    private volatile boolean joined;

    public ChannelSession(Config config, int switchSequence) {
        this.config = config;
        this.switchSequence = switchSequence;
    }

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }
}
