// Stand-in for the Agora RTC SDK's channel media options (io.agora.rtc2.ChannelMediaOptions): outside code,
// not to be had here. Unset (null) fields leave the current setting as it is.
package io.agora.rtc2;

public class ChannelMediaOptions {
    public Integer clientRoleType;
    public Boolean publishCameraTrack;
    /**
     * This engine never reads publishMicrophoneTrack.
     */
    public Boolean publishMicrophoneTrack;
    public String token;
}
