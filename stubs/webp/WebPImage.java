// Stand-in for the animated WebP library's (webp) decoded image: outside code, not to be had here.
// The file's bytes, its frame durations (ms) and its own loop count (0 = endless), as WebPDecoder read them.
package webp;

public class WebPImage {
    public final byte[] data;
    public final int[] frameDurations;
    public final int loopCount;

    WebPImage(byte[] data, int[] frameDurations, int loopCount) {
        this.data = data;
        this.frameDurations = frameDurations;
        this.loopCount = loopCount;
    }
}
