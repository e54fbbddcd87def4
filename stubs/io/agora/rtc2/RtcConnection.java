// Stand-in for the Agora RTC SDK's connection id (io.agora.rtc2.RtcConnection): outside code, not to be had here.
// One channel joined by one local uid, besides the engine's default channel.
package io.agora.rtc2;

import java.util.Objects;

public class RtcConnection {
    public final String channelId;
    public final int localUid;

    public RtcConnection(String channelId, int localUid) {
        this.channelId = channelId;
        this.localUid = localUid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RtcConnection && Objects.equals(channelId, ((RtcConnection) o).channelId)
                && localUid == ((RtcConnection) o).localUid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(channelId, localUid);
    }
}
