// Stand-in for the SVGA player's (com.opensource.svgaplayer, obfuscated b8) parser: outside code, not to be had here.
// z() reads the SVGA stream it is given, s() the one at the URL; each completes with the movie (d.b) or fails (d.a)
// on the main thread.
package b8;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class g {
    /** Parse completion callback: a() on failure, b(videoItem) with the parsed movie. */
    public interface d {
        void a();

        void b(j_2 videoItem);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public g(Context context) {
        this.context = context;
    }

    public void z(InputStream inputStream, String cacheKey, d callback, boolean closeInputStream) {
        j_2 videoItem;
        try {
            videoItem = j_2.parse(j_2.readAll(inputStream));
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
        final j_2 result = videoItem;
        mainHandler.post(() -> {
            if (result != null) callback.b(result); else callback.a();
        });
    }

    public void s(URL url, d callback, Object playCallback) {
        InputStream in;
        try {
            in = url.openStream();
        } catch (IOException | RuntimeException e) {
            mainHandler.post(callback::a);
            return;
        }
        z(in, url.toString(), callback, true);
    }
}
