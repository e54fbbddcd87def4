// Stand-in for the Agora RTC SDK's event handler (io.agora.rtc2.IRtcEngineEventHandler): outside code, not to be
// had here. The stand-in engine calls these on its callback thread; each carries what the call or the channel gave.
package io.agora.rtc2;

public abstract class IRtcEngineEventHandler {
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(String channel, int uid) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
    }

    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
    }
}
