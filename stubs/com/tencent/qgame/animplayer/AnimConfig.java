// Stand-in for VAP's (com.tencent.qgame.animplayer) animation config: outside code, not to be had here.
// Read from the file's top-level "vapc" box (ISO-BMFF/MP4 file whose first box is "ftyp"), whose payload is
// JSON: {"info":{"w":width,"h":height,"fps":fps,"f":totalFrames}}.
package com.tencent.qgame.animplayer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps only the size, fps and frame count, while VAP's config also holds the video size and the
 * alpha and color areas its renderer needs.
 */
public class AnimConfig {
    public final int width;
    public final int height;
    public final int fps;
    public final int totalFrames;

    AnimConfig(int width, int height, int fps, int totalFrames) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.totalFrames = totalFrames;
    }

    /** Parses the config of a VAP file; IOException when the file is missing, unreadable or has no valid config. */
    static AnimConfig read(File file) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        boolean first = true;
        while (buf.remaining() >= 8) {
            int start = buf.position();
            long size = buf.getInt() & 0xffffffffL;
            byte[] type = new byte[4];
            buf.get(type);
            String name = new String(type, StandardCharsets.US_ASCII);
            if (size == 1) size = buf.getLong();
            if (size == 0) size = buf.limit() - start;
            if (first && !name.equals("ftyp")) throw new IOException("not an mp4 file: " + file);
            first = false;
            if (size < buf.position() - start || start + size > buf.limit()) throw new IOException("corrupt box " + name + " in " + file);
            if (name.equals("vapc")) {
                byte[] json = new byte[(int) (start + size - buf.position())];
                buf.get(json);
                try {
                    JSONObject info = new JSONObject(new String(json, StandardCharsets.UTF_8)).getJSONObject("info");
                    AnimConfig config = new AnimConfig(info.getInt("w"), info.getInt("h"), info.getInt("fps"), info.getInt("f"));
                    if (config.fps <= 0 || config.totalFrames <= 0) throw new IOException("bad fps/frames in vapc of " + file);
                    return config;
                } catch (org.json.JSONException e) {
                    throw new IOException("bad vapc config in " + file + ": " + e.getMessage());
                }
            }
            buf.position((int) (start + size));
        }
        throw new IOException((first ? "not an mp4 file: " : "no vapc config in ") + file);
    }
}
