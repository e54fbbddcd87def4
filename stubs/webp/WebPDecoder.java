// Stand-in for the animated WebP library's (webp) decoder: outside code, not to be had here.
// decode reads a RIFF/WEBP stream: the ANMF frames with their durations and the ANIM loop count, or one frame for a
// still VP8/VP8L image; null when the stream is no WebP.
package webp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class WebPDecoder {
    private final int options;

    private WebPDecoder(int options) {
        this.options = options;
    }

    public static WebPDecoder create(int options) {
        return new WebPDecoder(options);
    }

    public WebPImage decode(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
        byte[] data = out.toByteArray();
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < 12 || !fourcc(buf, 0).equals("RIFF") || !fourcc(buf, 8).equals("WEBP")) {
            return null;
        }
        List<Integer> durations = new ArrayList<>();
        int loopCount = 0;
        boolean still = false;
        for (int pos = 12; pos + 8 <= data.length; ) {
            String type = fourcc(buf, pos);
            int size = buf.getInt(pos + 4);
            if (size < 0 || pos + 8 + size > data.length) return null;
            if (type.equals("ANIM") && size >= 6) loopCount = buf.getShort(pos + 12) & 0xffff;
            if (type.equals("ANMF") && size >= 16) durations.add((buf.getInt(pos + 20) & 0xffffff));
            if (type.equals("VP8 ") || type.equals("VP8L")) still = true;
            pos += 8 + size + (size & 1);
        }
        if (durations.isEmpty() && still) durations.add(0);
        if (durations.isEmpty()) return null;
        int[] frameDurations = new int[durations.size()];
        for (int i = 0; i < frameDurations.length; i++) frameDurations[i] = durations.get(i);
        return new WebPImage(data, frameDurations, loopCount);
    }

    private static String fourcc(ByteBuffer buf, int pos) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) b[i] = buf.get(pos + i);
        return new String(b, StandardCharsets.US_ASCII);
    }
}
