// Stand-in for the SVGA player's (com.opensource.svgaplayer) SVGAVideoEntity: outside code, not to be had here.
// Holds the movie parameters read from an SVGA file: a zip (SVGA 1.x, JSON "movie.spec":
// {"movie":{"viewBox":{"width":w,"height":h},"fps":n,"frames":n}}) or a zlib stream (SVGA 2.x) of the protobuf
// MovieEntity, whose field 2 (MovieParams) holds viewBoxWidth(1, float), viewBoxHeight(2, float), fps(3), frames(4).
package com.opensource.svgaplayer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Keeps only the view box, fps and frames, while the SVGA player's entity also loads the sprites,
 * images and audio that it draws and plays.
 */
public class SVGAVideoEntity {
    public final float width;
    public final float height;
    public final int fps;
    public final int frames;

    SVGAVideoEntity(float width, float height, int fps, int frames) throws IOException {
        if (fps <= 0 || frames <= 0) throw new IOException("SVGA movie has no fps/frames");
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.frames = frames;
    }

    static SVGAVideoEntity parse(byte[] data) throws IOException {
        if (data.length > 4 && data[0] == 'P' && data[1] == 'K' && data[2] == 3 && data[3] == 4) {
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    if (entry.getName().equals("movie.binary")) return parseProto(readAll(zip));
                    if (entry.getName().equals("movie.spec")) {
                        try {
                            JSONObject movie = new JSONObject(new String(readAll(zip), StandardCharsets.UTF_8)).getJSONObject("movie");
                            JSONObject box = movie.getJSONObject("viewBox");
                            return new SVGAVideoEntity((float) box.getDouble("width"), (float) box.getDouble("height"), movie.getInt("fps"), movie.getInt("frames"));
                        } catch (org.json.JSONException e) {
                            throw new IOException("bad movie.spec: " + e.getMessage());
                        }
                    }
                }
            }
            throw new IOException("SVGA zip without movie.spec or movie.binary");
        }
        if (data.length > 2 && data[0] == 0x78) {
            return parseProto(readAll(new InflaterInputStream(new ByteArrayInputStream(data))));
        }
        throw new IOException("not an SVGA stream (neither zip nor zlib)");
    }

    private static SVGAVideoEntity parseProto(byte[] movie) throws IOException {
        ByteBuffer buf = ByteBuffer.wrap(movie).order(ByteOrder.LITTLE_ENDIAN);
        while (buf.hasRemaining()) {
            long key = varint(buf);
            if (key >> 3 == 2 && (key & 7) == 2) {
                int length = (int) varint(buf);
                ByteBuffer params = buf.slice().order(ByteOrder.LITTLE_ENDIAN);
                params.limit(length);
                float w = 0, h = 0;
                long fps = 0, frames = 0;
                while (params.hasRemaining()) {
                    long k = varint(params);
                    int field = (int) (k >> 3);
                    if (field == 1 || field == 2) {
                        float f = params.getFloat();
                        if (field == 1) w = f; else h = f;
                    } else if (field == 3) fps = varint(params);
                    else if (field == 4) frames = varint(params);
                    else skip(params, k);
                }
                return new SVGAVideoEntity(w, h, (int) fps, (int) frames);
            }
            skip(buf, key);
        }
        throw new IOException("SVGA movie without params");
    }

    private static long varint(ByteBuffer buf) throws IOException {
        long value = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            if (!buf.hasRemaining()) throw new IOException("truncated SVGA movie");
            byte b = buf.get();
            value |= (long) (b & 0x7f) << shift;
            if (b >= 0) return value;
        }
        throw new IOException("bad varint in SVGA movie");
    }

    private static void skip(ByteBuffer buf, long key) throws IOException {
        switch ((int) (key & 7)) {
            case 0: varint(buf); break;
            case 1: buf.position(buf.position() + 8); break;
            case 2: int length = (int) varint(buf); buf.position(buf.position() + length); break;
            case 5: buf.position(buf.position() + 4); break;
            default: throw new IOException("bad wire type in SVGA movie");
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) out.write(chunk, 0, n);
        return out.toByteArray();
    }
}
