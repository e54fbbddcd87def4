// Stand-in for Glide's com.bumptech.glide.RequestBuilder (Glide is served only as an AAR whose
// androidx dependencies the registry lacks): decodes the file with BitmapFactory on a worker thread,
// crops it round when asked, and hands the result (or the failure) to the target on the main thread.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;

import java.io.File;

public class RequestBuilder<T> {
    private final Context context;
    private final File file;
    private boolean circleCrop;

    RequestBuilder(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    public RequestBuilder<T> apply(RequestOptions options) {
        // Keeps only the circle-crop flag, whereas Glide's apply merges every option.
        circleCrop = circleCrop || options.circleCrop;
        return this;
    }

    /**
     * Unlike Glide, starts a new thread per load and decodes the whole file, with no cache, no
     * cancellation and no onLoadCleared call.
     */
    @SuppressWarnings("unchecked")
    public <Y extends CustomTarget<T>> Y into(Y target) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap == null) {
                main.post(() -> target.onLoadFailed(null));
                return;
            }
            Drawable drawable = new BitmapDrawable(context.getResources(), circleCrop ? circle(bitmap) : bitmap);
            main.post(() -> target.onResourceReady((T) drawable, null));
        }, "glide-stand-in").start();
        return target;
    }

    private static Bitmap circle(Bitmap src) {
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        m.setTranslate(-(src.getWidth() - size) / 2f, -(src.getHeight() - size) / 2f);
        shader.setLocalMatrix(m);
        paint.setShader(shader);
        new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }
}
