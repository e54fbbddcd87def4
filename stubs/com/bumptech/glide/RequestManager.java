// Stand-in for Glide's com.bumptech.glide.RequestManager (Glide is served only as an AAR whose
// androidx dependencies the registry lacks): starts a load of a local image file as a Drawable.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;

public class RequestManager {
    private final Context context;

    RequestManager(Context context) {
        this.context = context;
    }

    public RequestBuilder<Drawable> load(File file) {
        return new RequestBuilder<>(context, file);
    }
}
