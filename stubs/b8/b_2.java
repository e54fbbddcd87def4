// Stand-in for the SVGA player's (com.opensource.svgaplayer, obfuscated b8) playback callback: outside code, not to be had here.
// a(): the animation finished its loops; b(frame, percentage): a frame was shown; c(): the animation was stopped.
package b8;

public interface b_2 {
    void a();

    void b(int frame, double percentage);

    void c();
}
