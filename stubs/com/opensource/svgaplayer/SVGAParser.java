// Stand-in for the SVGA player's (com.opensource.svgaplayer) SVGAParser: outside code, not to be had here.
// decodeFromInputStream() reads the SVGA stream it is given, decodeFromURL() the one at the URL; each completes with
// the movie (ParseCompletion.onComplete) or fails (ParseCompletion.onError) on the main thread.
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SVGAParser {
    /** Parse completion callback: onError() on failure, onComplete(videoItem) with the parsed movie. */
    public interface ParseCompletion {
        void onError();

        void onComplete(SVGAVideoEntity videoItem);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SVGAParser(Context context) {
        this.context = context;
    }

    /**
     * Reads and parses on the calling thread and posts only the result, while the SVGA player's
     * parser does this on worker threads.
     */
    public void decodeFromInputStream(InputStream inputStream, String cacheKey, ParseCompletion callback, boolean closeInputStream) {
        SVGAVideoEntity videoItem;
        try {
            videoItem = SVGAVideoEntity.parse(SVGAVideoEntity.readAll(inputStream));
        } catch (IOException | RuntimeException e) {
            videoItem = null;
        } finally {
            if (closeInputStream) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        final SVGAVideoEntity result = videoItem;
        mainHandler.post(() -> {
            if (result != null) callback.onComplete(result); else callback.onError();
        });
    }

    /**
     * Opens the URL on the calling thread, and playCallback is ignored.
     */
    public void decodeFromURL(URL url, ParseCompletion callback, Object playCallback) {
        InputStream in;
        try {
            in = url.openStream();
        } catch (IOException | RuntimeException e) {
            mainHandler.post(callback::onError);
            return;
        }
        decodeFromInputStream(in, url.toString(), callback, true);
    }
}
