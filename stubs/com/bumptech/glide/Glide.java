// Stand-in for Glide's entry point com.bumptech.glide.Glide (Glide is served only as an AAR whose
// androidx dependencies the registry lacks): with(Context) gives the request manager for that context.
package com.bumptech.glide;

import android.content.Context;

public class Glide {
    /**
     * Builds a new RequestManager on every call, unlike Glide, which reuses one per context.
     */
    public static RequestManager with(Context context) {
        return new RequestManager(context);
    }
}
